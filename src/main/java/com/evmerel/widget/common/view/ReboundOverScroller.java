/*
 * Drives two-axis scroll positions either by a timed interpolation or by spring physics, with edge
 * bounce, spring back, page snapping and flywheel-accumulated flings. ReboundOverScroller owns one
 * AxisScroller per axis; each start method records the mode and sets up both axes (or just one),
 * and the caller then polls computeScrollOffset once per frame and reads getCurrX/getCurrY. In
 * FLING_MODE each axis's update integrates its Spring in 1 ms Runge-Kutta steps and moves between
 * states: a friction fling that leaves the range hands off to a bounce spring, which may in turn
 * become a spring back. Spring configs, the velocity scale and several thresholds are static and
 * shared by every instance, so changing them through one instance affects all.
 */
package com.evmerel.widget.common.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vivo.overscroll.FlingConstants;
import com.vivo.springkit.util.DisplayUtils;
import widget.sdk.physics.core.spring.FlingEstimator;
import widget.sdk.physics.core.spring.FlingListener;
import widget.sdk.physics.core.spring.Spring;
import com.vivo.springkit.rebound.SpringConfig;
import app.spring.SpringEstimator;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Each start method sets mMode: startScroll sets SCROLL_MODE, while fling, the springBack variants
 * and the scrollingPositioning variants set FLING_MODE. computeScrollOffset branches on the latest
 * value for both axes together.
 */
public class ReboundOverScroller {
    public static final int DEFAULT_DURATION = 250;
    public static final int FLING_MODE = 1;
    public static final String KEY_THRESHOLD_FLING_VELOCITY = "persist.debug.threshold_fling_velocity";
    public static final String KEY_THRESHOLD_FLING_VELOCITY_FLYWHEEL =
            "persist.debug.threshold_fling_velocity_flywheel";
    public static final int MAX_VELOCITY_FLYWHEEL = 30000;
    public static final int MAX_VELOCITY_SINGLE = 24000;
    public static final int SCROLL_MODE = 0;
    public static final String TAG = "ReboundOverScroller";
    public static final String TAG2 = "test_log >>";
    /**
     * Static flags and thresholds are shared by every instance; init() rewrites both
     * fling-velocity thresholds from system properties each time an instance is constructed,
     * replacing values set earlier through the setters.
     */
    public static boolean sEnableFlywheel = true;
    public static boolean sEnableThresholdVelocity = true;
    public static boolean sIsFlywheel = false;
    /**
     * Fallback rest displacements, used only when an axis's mRestDisplacementThreshold is not
     * positive: the Less value for scroll positioning, the More value for fling, spring-back and
     * edge-bounce springs.
     */
    public static int sRestDisplacementThresholdLess = 1;
    public static int sRestDisplacementThresholdMore = 5;
    /**
     * Speed below which a spring counts as resting; also the end velocity of the fling estimate.
     * It is copied into the spring when a motion starts, so a change applies from the next start
     * on.
     */
    public static int sRestThresholdVelocity = 25;
    public static int sThresholdFlingVelocityFlywheel = MAX_VELOCITY_FLYWHEEL;
    public static int sThresholdFlingVelocitySingle = MAX_VELOCITY_SINGLE;
    /**
     * Count of consecutive flywheel-qualifying flings per axis; 1 means no accumulation, and
     * flywheelCalculation picks a boost from it.
     */
    public int mFlywheelCountX;
    public int mFlywheelCountY;
    public final boolean mFlywheel;
    public Interpolator mInterpolator;
    /**
     * Wall-clock time (System.currentTimeMillis) of the previous fling, compared with
     * FlingConstants.MAX_WHEEL_FLING_INTERVAL to decide whether a new fling may accumulate
     * velocity.
     */
    public long mLastFlingTime;
    public int mMode;
    public final AxisScroller mScrollerX;
    public final AxisScroller mScrollerY;

    /**
     * Motion of one axis. mState selects how update() advances: 0 is a friction fling or scroll
     * positioning, 1 a spring back to a bound, 3 a bounce spring after an edge, 4 a timed linear
     * scroll; any other value makes update return true without moving the position.
     * mCurrentPosition is what callers read, mFinal the target, and every start method clears
     * mFinished.
     */
    static class AxisScroller {
        /**
         * These configs are static, so every axis of every instance shares them; setFriction and
         * setScrollConfig change fields in place, while initBounceConfig, initCubicConfig and
         * initFromContext swap in new objects. Bounce drives state 3, cubic drives
         * startSpringBack, fling the free fling, scroll the positioning spring.
         */
        public static SpringConfig sBounceConfig = new SpringConfig(176.0d, 28.0d);
        public static SpringConfig sCubicConfig = new SpringConfig(176.0d, 26.0d);
        /**
         * Ratio of logarithms, about 2.358; computeSplineDistance raises the scaled speed to
         * ratio/(ratio - 1), about 1.735.
         */
        public static float sDecelerationRatio = ((float) (Math.log(0.78d) / Math.log(0.9d)));
        public static SpringConfig sFlingConfig = new SpringConfig(0.0d, 2.2d);
        public static SpringConfig sScrollConfig = new SpringConfig(90.0d, 38.0d);
        /**
         * Multiplier on incoming velocities before they reach the spring; set by initFromContext.
         * scrollingPositioning keeps the unscaled value in mVelocity but gives the spring the
         * scaled one.
         */
        public static double sVelocityScale = 1.0d;
        public int mCurrentPosition;
        public int mDuration;
        public Interpolator mDecelerateInterpolator;
        public FlingEstimator mFlingEstimator;
        public SoftReference<FlingListener> mFlingListener;
        public float mFlingVelocity;
        /**
         * Distance allowed past mOverflingMinRange or mOverflingMaxRange; update clamps to that
         * band before bouncing back, and startSpringBack fixes it at 100.
         */
        public int mOver;
        public int mOverflingMaxRange;
        public int mOverflingMinRange;
        public float mPhysicalCoefficient;
        /**
         * -1, or any non-positive value, means the static Less/More defaults apply.
         */
        public int mRestDisplacementThreshold;
        public Spring mSpring;
        public SpringEstimator mSpringEstimator;
        /**
         * Written both by computeSplineDistance and by fling, so the last caller's value wins.
         */
        public int mSplineDistance;
        public float mSplineFriction;
        public int mStart;
        public long mStartTime;
        public int mState;
        public float mVelocity;
        public int mFinal;
        public boolean mFinished;

        /**
         * Starts finished and in state 0 with an unbounded upper fling range; the spring's rest
         * displacement starts at 1 until a motion start sets its own.
         */
        public AxisScroller(Context context) {
            this.mSplineFriction = ViewConfiguration.getScrollFriction();
            this.mState = 0;
            this.mOverflingMaxRange = Integer.MAX_VALUE;
            this.mOverflingMinRange = 0;
            this.mDecelerateInterpolator = new DecelerateInterpolator();
            this.mRestDisplacementThreshold = -1;
            Spring spring = new Spring();
            this.mSpring = spring;
            spring.displacementThreshold = 1.0d;
            VivoLog.d("ReboundSpring", "setContext");
            spring.contextReference = new WeakReference<>(context);
            this.mSpringEstimator = new SpringEstimator(context);
            this.mFlingEstimator = new FlingEstimator();
            this.mFinished = true;
            // Density times 160 times fixed factors; together with mSplineFriction it forms the
            // divisor inside logDeceleration and the scale on the spline distance, so the
            // predicted distance follows screen density.
            this.mPhysicalCoefficient = context.getResources().getDisplayMetrics().density * 160.0f * 386.0878f * 0.84f;
        }

        /**
         * Static accessors let the outer class read and write axis fields through one call each.
         */
        public static int getStart(AxisScroller scroller) {
            return scroller.mStart;
        }

        public static int getDuration(AxisScroller scroller) {
            return scroller.mDuration;
        }

        public static long getStartTime(AxisScroller scroller) {
            return scroller.mStartTime;
        }

        public static int setCurrentPosition(AxisScroller scroller, int position) {
            scroller.mCurrentPosition = position;
            return position;
        }

        public static void addFlingListener(AxisScroller scroller, FlingListener listener) {
            scroller.setFlingListener(listener);
        }

        public static boolean isFinished(AxisScroller scroller) {
            return scroller.mFinished;
        }

        /**
         * Returns its argument so forceFinished can chain the Y and X calls with the same flag.
         */
        public static boolean setFinished(AxisScroller scroller, boolean finished) {
            scroller.mFinished = finished;
            return finished;
        }

        public static int getSplineDistance(AxisScroller scroller) {
            return scroller.mSplineDistance;
        }

        /**
         * No-op when no listener was set; otherwise clears the soft reference and drops it so a
         * later setFlingListener starts fresh.
         */
        public static void clearFlingListener(AxisScroller scroller) {
            SoftReference<FlingListener> listener = scroller.mFlingListener;
            if (listener != null) {
                listener.clear();
                scroller.mFlingListener = null;
            }
        }

        public static int getState(AxisScroller scroller) {
            return scroller.mState;
        }

        public static int getCurrentPosition(AxisScroller scroller) {
            return scroller.mCurrentPosition;
        }

        public static int setFinal(AxisScroller scroller, int finalPosition) {
            scroller.mFinal = finalPosition;
            return finalPosition;
        }

        public static int getFinal(AxisScroller scroller) {
            return scroller.mFinal;
        }

        public static float getFlingVelocity(AxisScroller scroller) {
            return scroller.mFlingVelocity;
        }

        public static float getVelocity(AxisScroller scroller) {
            return scroller.mVelocity;
        }

        /**
         * Jumps the reported position straight to the target and stops the spring;
         * computeScrollOffset calls this when update reports the motion has ended.
         */
        public void abort() {
            this.mCurrentPosition = this.mFinal;
            this.mFinished = true;
            this.mSpring.setAtRest();
        }

        /**
         * Linear blend between start and target: start 100, final 300 and fraction 0.25 give 100 +
         * round(50) = 150. Fractions above 1 overshoot past mFinal.
         */
        public void applyFraction(float fraction) {
            this.mCurrentPosition = this.mStart + Math.round(fraction * (this.mFinal - this.mStart));
        }

        /**
         * Predicts how far a fling of this speed travels: with k = mSplineFriction *
         * mPhysicalCoefficient, distance = k * exp(ratio/(ratio - 1) * ln(|v| * 0.35 / k)).
         * Velocity 0 is special-cased to 0 because ln(0) is -Infinity. The sign of the velocity is
         * restored and the result truncated toward zero.
         */
        public void computeSplineDistance(int velocity) {
            double distance;
            if (velocity != 0) {
                Math.exp(logDeceleration(velocity) / (sDecelerationRatio - 1.0d));
                double logValue = logDeceleration(velocity);
                double ratio = sDecelerationRatio;
                double coefficient = this.mSplineFriction * this.mPhysicalCoefficient;
                distance = Math.exp(ratio / (ratio - 1.0d) * logValue) * coefficient;
            } else {
                distance = 0.0d;
            }
            this.mSplineDistance = (int) (Math.signum(velocity) * distance);
        }

        public void setFriction(float friction) {
            sFlingConfig.friction = friction;
        }

        public void setScrollConfig(float tension, float friction) {
            SpringConfig config = sScrollConfig;
            config.tension = tension;
            config.friction = friction;
        }

        /**
         * Springs from start to end with an initial velocity; startSpringBack replaces mFinal with
         * end and clears mFinished, so this always returns true.
         */
        public boolean springBackToEndWithVelocity(int start, int end, int velocity) {
            this.mFinal = start;
            this.mStart = start;
            this.mVelocity = velocity;
            this.mDuration = 0;
            startSpringBack(start, end, velocity);
            return !this.mFinished;
        }

        /**
         * Advances one frame and reports whether the axis is still moving; a false return makes
         * computeScrollOffset call abort. Outside state 4, mStartTime is moved to now at the end
         * of each call, so the next call integrates only the time since this one.
         */
        public boolean update() {
            long time = SystemClock.uptimeMillis();
            // State 4: timed scroll with a decelerate curve; once mDuration has passed it aborts
            // and lands on mFinal.
            if (this.mState == 4) {
                long interval = time - this.mStartTime;
                if (interval < this.mDuration) {
                    float fraction = this.mDecelerateInterpolator.getInterpolation((float) interval / this.mDuration);
                    if (!this.mFinished) {
                        applyFraction(fraction);
                    }
                    return true;
                }
                abort();
                return false;
            }
            Spring spring = this.mSpring;
            // Elapsed seconds since the previous update, capped at Spring.MAX_DELTA_TIME below so
            // a long pause cannot feed the integrator one huge step.
            double deltaSeconds = (time - this.mStartTime) / 1000.0d;
            boolean atRest = spring.isAtRest();
            // Integration is skipped only when the spring is at rest and an earlier update already
            // marked it so.
            if (!atRest || !spring.wasAtRest) {
                // Advance the spring in fixed 1 ms Runge-Kutta steps
                double adjustedDelta = deltaSeconds > Spring.MAX_DELTA_TIME ? Spring.MAX_DELTA_TIME : deltaSeconds;
                spring.timeAccumulator += adjustedDelta;
                SpringConfig config = spring.springConfig;
                double tension = config.tension;
                double friction = config.friction;
                Spring.PhysicsState current = spring.currentState;
                double position = current.position;
                double velocity = current.velocity;
                Spring.PhysicsState temp = spring.tempState;
                double tempPosition = temp.position;
                double tempVelocity = temp.velocity;
                double accumulator;
                // Each pass consumes 1 ms; 16.4 ms accumulated gives 16 steps and leaves 0.4 ms
                // for the blend below. The state before the last whole step is saved in
                // previousState for that blend, which then moves 40% of the way from it to the new
                // state.
                while (true) {
                    accumulator = spring.timeAccumulator;
                    if (!(accumulator >= 0.001d)) {
                        break;
                    }
                    spring.timeAccumulator = accumulator - 0.001d;
                    if (spring.timeAccumulator < 0.001d) {
                        Spring.PhysicsState previous = spring.previousState;
                        previous.position = position;
                        previous.velocity = velocity;
                    }
                    double endValue = spring.endValue;
                    // Four slope estimates of spring force tension*(end - position) minus damping
                    // friction*velocity, taken across the 1 ms step, are averaged with weights 1,
                    // 2, 2, 1 over 6 to update velocity, and the matching velocity estimates
                    // update position.
                    double aAcceleration = (endValue - tempPosition) * tension - friction * velocity;
                    double bVelocity = aAcceleration * 0.001d * 0.5d + velocity;
                    double bAcceleration = (endValue - (velocity * 0.001d * 0.5d + position)) * tension - friction * bVelocity;
                    double cVelocity = bAcceleration * 0.001d * 0.5d + velocity;
                    double cAcceleration = (endValue - (bVelocity * 0.001d * 0.5d + position)) * tension - friction * cVelocity;
                    tempPosition = cVelocity * 0.001d + position;
                    tempVelocity = cAcceleration * 0.001d + velocity;
                    position = ((bVelocity + cVelocity) * 2.0d + velocity + tempVelocity) * 0.16666666666666666d * 0.001d + position;
                    velocity = ((bAcceleration + cAcceleration) * 2.0d + aAcceleration
                            + ((endValue - tempPosition) * tension - friction * tempVelocity)) * 0.16666666666666666d * 0.001d + velocity;
                }
                Spring.PhysicsState tempState = spring.tempState;
                tempState.position = tempPosition;
                tempState.velocity = tempVelocity;
                Spring.PhysicsState currentState = spring.currentState;
                currentState.position = position;
                currentState.velocity = velocity;
                if (accumulator > 0.0d) {
                    // Interpolate between the previous and current state for the remaining time
                    double alpha = accumulator / 0.001d;
                    Spring.PhysicsState previous = spring.previousState;
                    currentState.position = previous.position * (1.0d - alpha) + currentState.position * alpha;
                    currentState.velocity = previous.velocity * (1.0d - alpha) + currentState.velocity * alpha;
                }
                // The motion ends when the spring reports rest, or when overshoot clamping is on
                // and the position has passed the end value in the direction of travel.
                if (spring.isAtRest() || (spring.overshootClampingEnabled && spring.springConfig.tension > 0.0d
                        && ((spring.startValue < spring.endValue && spring.currentState.position > spring.endValue)
                        || (spring.startValue > spring.endValue && spring.currentState.position < spring.endValue)))) {
                    // With crossingStandard and positive tension the spring snaps to its end
                    // value; otherwise the end value is moved to wherever the spring stopped.
                    // Velocity is zeroed either way.
                    if (spring.crossingStandard && tension > 0.0d) {
                        spring.startValue = spring.endValue;
                        spring.currentState.position = spring.endValue;
                    } else {
                        spring.endValue = spring.currentState.position;
                        spring.startValue = spring.endValue;
                    }
                    spring.setVelocity(0.0d);
                    atRest = true;
                }
                // wasAtRest is cleared and then set only on the update that detects rest, which is
                // what lets the check above skip later updates.
                if (spring.wasAtRest) {
                    spring.wasAtRest = false;
                }
                if (atRest) {
                    spring.wasAtRest = true;
                }
            }
            // Both velocity fields follow the spring, so getCurrVelocity and flywheelCalculation
            // read the live speed.
            this.mVelocity = (float) this.mSpring.currentState.velocity;
            this.mFlingVelocity = this.mVelocity;
            VivoLog.d(ReboundOverScroller.TAG2, "UPDATE : mVelocity=" + this.mVelocity);
            this.mStartTime = time;
            switch (this.mState) {
                case 0:
                    // State 0: friction fling or scroll positioning.
                    this.mCurrentPosition = (int) Math.round(this.mSpring.currentState.position);
                    VivoLog.d(ReboundOverScroller.TAG2, "SPLINE : mCurrentPosition=" + this.mCurrentPosition);
                    boolean needSpringBack = false;
                    // Below min triggers a bounce at any speed, above max only while still moving.
                    // Example: min 0, mOver 50 and position -80 start the bounce at -50, the band
                    // edge, toward 0; position -30 starts it at -30.
                    if (this.mState == 0 && (this.mCurrentPosition < this.mOverflingMinRange || (this.mCurrentPosition > this.mOverflingMaxRange && this.mVelocity != 0.0f))) {
                        needSpringBack = true;
                        VivoLog.d(ReboundOverScroller.TAG, "over fling need to spring back");
                        if (!(this.mFlingListener == null || this.mFlingListener.get() == null)) {
                            this.mFlingListener.get();
                        }
                        VivoLog.d(ReboundOverScroller.TAG, "mOverflingMinRange=" + this.mOverflingMinRange + " , mOverflingMaxRange=" + this.mOverflingMaxRange + " , mCurrentPosition=" + this.mCurrentPosition + " , mOver=" + this.mOver);
                        int upperBound = this.mOverflingMaxRange + this.mOver;
                        if (this.mCurrentPosition < this.mOverflingMinRange) {
                            if (this.mCurrentPosition < this.mOverflingMinRange - this.mOver) {
                                notifyEdgeReached(this.mOverflingMinRange - this.mOver, this.mOverflingMinRange, this.mOver);
                            } else {
                                notifyEdgeReached(this.mCurrentPosition, this.mOverflingMinRange, this.mOver);
                            }
                        }
                        if (this.mCurrentPosition > this.mOverflingMaxRange) {
                            if (this.mCurrentPosition > upperBound) {
                                notifyEdgeReached(upperBound, this.mOverflingMaxRange, this.mOver);
                            } else {
                                notifyEdgeReached(this.mCurrentPosition, this.mOverflingMaxRange, this.mOver);
                            }
                        }
                    }
                    // After a bounce hand-off this frame reports mFinal, which notifyEdgeReached
                    // just set to the edge. Otherwise a resting spring makes its stop point the
                    // new target.
                    if (needSpringBack) {
                        this.mCurrentPosition = this.mFinal;
                    } else if (this.mSpring.isAtRest()) {
                        this.mFinal = this.mCurrentPosition;
                    }
                    return !this.mSpring.isAtRest();
                case 1:
                    // State 1: spring back toward mFinal. The 0 written on rest is replaced by
                    // mFinal when computeScrollOffset answers the false return with abort.
                    this.mCurrentPosition = (int) Math.round(this.mSpring.currentState.position);
                    VivoLog.d(ReboundOverScroller.TAG2, "CUBIC : mCurrentPosition=" + this.mCurrentPosition);
                    if (!this.mSpring.isAtRest()) {
                        return true;
                    }
                    VivoLog.d(ReboundOverScroller.TAG, "case CUBIC : spring is reset");
                    this.mCurrentPosition = 0;
                    if (!this.mSpring.isAtRest()) {
                        this.mSpring.setAtRest();
                    }
                    return false;
                case 2:
                default:
                    return true;
                case 3:
                    // State 3: bounce after an edge. A position beyond the mOver band is clamped
                    // to the band edge and, if that point lies outside the range, restarted from
                    // there as a spring back in state 1.
                    this.mCurrentPosition = (int) Math.round(this.mSpring.currentState.position);
                    VivoLog.d(ReboundOverScroller.TAG2, "BOUNCE : mCurrentPosition=" + this.mCurrentPosition);
                    if (!(this.mCurrentPosition <= this.mOverflingMaxRange + this.mOver && this.mCurrentPosition >= this.mOverflingMinRange - this.mOver)) {
                        VivoLog.d(ReboundOverScroller.TAG, "case BOUNCE : current position is too over");
                        if (!this.mSpring.isAtRest()) {
                            this.mSpring.setAtRest();
                        }
                        if (this.mCurrentPosition < this.mOverflingMinRange) {
                            this.mCurrentPosition = this.mOverflingMinRange - this.mOver;
                            springBack(this.mCurrentPosition, this.mOverflingMinRange, this.mOverflingMaxRange);
                        } else if (this.mCurrentPosition > this.mOverflingMaxRange) {
                            this.mCurrentPosition = this.mOverflingMaxRange + this.mOver;
                            springBack(this.mCurrentPosition, this.mOverflingMinRange, this.mOverflingMaxRange);
                        }
                    }
                    if (!this.mSpring.isAtRest()) {
                        return true;
                    }
                    VivoLog.d(ReboundOverScroller.TAG, "case BOUNCE : spring is reset");
                    this.mCurrentPosition = 0;
                    if (!this.mSpring.isAtRest()) {
                        this.mSpring.setAtRest();
                    }
                    return false;
            }
        }

        /**
         * Sets the duration so the motion ends extend ms from now: time elapsed since mStartTime
         * plus extend. Only state 4 and SCROLL_MODE read mDuration for timing.
         */
        public void extendDuration(int extend) {
            this.mDuration = ((int) (AnimationUtils.currentAnimationTimeMillis() - this.mStartTime)) + extend;
            this.mFinished = false;
        }

        /**
         * Starts a friction fling. A start outside [min, max] becomes a spring back to the nearer
         * bound instead, and in that case the overfling range fields keep their earlier values.
         */
        public void fling(int start, int velocity, int min, int max, int over) {
            VivoLog.d(ReboundOverScroller.TAG, "start fling");
            int mappedVelocity = (int) (velocity * sVelocityScale);
            this.mOver = over;
            this.mFinished = false;
            this.mVelocity = mappedVelocity;
            this.mFlingVelocity = this.mVelocity;
            this.mDuration = 0;
            this.mStart = start;
            this.mCurrentPosition = start;
            if (start > max || start < min) {
                startSpringBack(start, start > max ? max : min, mappedVelocity);
                return;
            }
            this.mOverflingMaxRange = max;
            this.mOverflingMinRange = min;
            this.mState = 0;
            // Estimate the fling duration and distance from an exponential velocity decay
            FlingEstimator estimator = this.mFlingEstimator;
            // Speed is modelled as v0*exp(-f*t) decaying to sRestThresholdVelocity. Duration =
            // |ln(vEnd/v0)| / f seconds and distance = (v0/f)*(1 - exp(-f*T)). Example: v0 5000,
            // vEnd 25 and f 2.2 give T = 5.298/2.2 ≈ 2.408 s, so mDuration 2408, and distance ≈
            // 2272.7 * 0.995 ≈ 2261, signed by the direction of the velocity.
            estimator.endVelocity = ReboundOverScroller.sRestThresholdVelocity;
            estimator.startVelocity = Math.abs(this.mVelocity);
            estimator.friction = (float) sFlingConfig.friction;
            estimator.sign = Math.signum(this.mVelocity);
            double distance = 0.0d;
            // Zero velocity skips the estimate, leaving mDuration 0 and distance 0, so mFinal is
            // start clamped to the range.
            if (mappedVelocity != 0) {
                float durationMillis;
                if (estimator.startVelocity == 0.0f) {
                    VivoLog.e("FlingEstimateUtils", "StartVelocity shouldn't be 0");
                    durationMillis = 0.0f;
                } else if (estimator.friction != 0.0f) {
                    estimator.duration = (float) (Math.log(estimator.endVelocity / estimator.startVelocity) / estimator.friction);
                    estimator.duration = Math.abs(estimator.duration);
                    durationMillis = estimator.duration * 1000.0f;
                } else {
                    VivoLog.e("FlingEstimateUtils", "Friction shouldn't be 0");
                    durationMillis = 0.0f;
                }
                this.mDuration = (int) durationMillis;
                float estimatedDistance = 0.0f;
                if (estimator.startVelocity == 0.0f) {
                    VivoLog.e("FlingEstimateUtils", "StartVelocity shouldn't be 0");
                } else if (estimator.friction == 0.0f) {
                    VivoLog.e("FlingEstimateUtils", "Friction shouldn't be 0");
                } else {
                    float negativeFriction = -estimator.friction;
                    estimator.distance = estimator.sign * ((float) ((Math.exp(negativeFriction * estimator.duration) - 1.0d) * (estimator.startVelocity / negativeFriction)));
                    estimatedDistance = estimator.distance;
                }
                distance = estimatedDistance;
            }
            this.mSplineDistance = (int) distance;
            this.mFinal = this.mSplineDistance + start;
            // Only the predicted target is clamped; the spring itself is not, and update detects
            // the crossing and starts the bounce.
            if (this.mFinal < min) {
                this.mFinal = min;
            }
            if (this.mFinal > max) {
                this.mFinal = max;
            }
            this.mStartTime = SystemClock.uptimeMillis();
            // The spring starts at start with the scaled velocity and the fling config; its end
            // value is max unless start is already at or past max.
            this.mSpring.setCurrentValue(start);
            this.mSpring.setVelocity(mappedVelocity);
            this.mSpring.setSpringConfig(sFlingConfig);
            this.mSpring.crossingStandard = true;
            this.mSpring.velocityThreshold = ReboundOverScroller.sRestThresholdVelocity;
            this.mSpring.displacementThreshold = this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdMore;
            this.mSpring.setEndValue(start >= max ? min : max);
        }

        /**
         * Hands a fling over to the bounce spring: only from state 0, keeping the spring's current
         * velocity, starting at start and settling at end. From state 4 it finishes at position 0;
         * any other state is left untouched.
         */
        public void notifyEdgeReached(int start, int end, int over) {
            VivoLog.d(ReboundOverScroller.TAG, "start notify edge reached");
            if (this.mState == 0) {
                this.mOver = over;
                float velocity = (float) this.mSpring.currentState.velocity;
                this.mSpring.setSpringConfig(sBounceConfig);
                this.mState = 3;
                this.mStart = start;
                this.mStartTime = SystemClock.uptimeMillis();
                this.mSpring.setCurrentValue(start);
                this.mSpring.setVelocity(velocity);
                this.mSpring.crossingStandard = true;
                this.mSpring.velocityThreshold = ReboundOverScroller.sRestThresholdVelocity;
                this.mSpring.displacementThreshold = this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdMore;
                this.mSpring.setEndValue(end);
                this.mFinal = end;
            } else if (this.mState == 4) {
                this.mCurrentPosition = 0;
                this.mFinal = 0;
                this.mFinished = true;
            }
        }

        /**
         * A null listener is ignored and keeps any existing one. The soft reference lets the
         * listener be reclaimed under memory pressure.
         */
        public final void setFlingListener(FlingListener listener) {
            if (listener != null) {
                this.mFlingListener = new SoftReference<>(listener);
            }
        }

        /**
         * Springs from start to end with no initial velocity; it always returns true, since
         * startSpringBack clears mFinished.
         */
        public boolean springBackToEnd(int start, int end) {
            this.mFinished = true;
            this.mFinal = start;
            this.mStart = start;
            this.mVelocity = 0.0f;
            startSpringBack(start, end, 0);
            return !this.mFinished;
        }

        /**
         * Springs toward a chosen rest point, with the spring target set one rest threshold beyond
         * finalSpringBackValue in the direction of travel: start 500, final 300 and threshold 1
         * give mFinal 299, while start 100 gives 301.
         */
        public boolean scrollingPositioning(int start, int finalSpringBackValue, int velocity, int min, int max, int over) {
            VivoLog.d(ReboundOverScroller.TAG, "start scrolling positioning");
            this.mOver = over;
            this.mFinished = false;
            this.mFlingVelocity = velocity;
            this.mVelocity = velocity;
            this.mDuration = 0;
            this.mStart = start;
            this.mCurrentPosition = start;
            this.mFinal = start > finalSpringBackValue ? finalSpringBackValue - (this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdLess) : finalSpringBackValue + (this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdLess);
            // An out-of-range start springs back to the nearer bound instead, passing the unscaled
            // velocity, which startSpringBack then scales.
            if (start > max || start < min) {
                startSpringBack(start, start > max ? max : min, velocity);
                return !this.mFinished;
            }
            this.mOverflingMaxRange = max;
            this.mOverflingMinRange = min;
            this.mState = 0;
            this.mStartTime = SystemClock.uptimeMillis();
            this.mSpring.setSpringConfig(sScrollConfig);
            this.mSpring.setCurrentValue(start);
            int curFinalVelocity = (int) (velocity * sVelocityScale);
            this.mSpring.crossingStandard = false;
            this.mSpring.velocityThreshold = ReboundOverScroller.sRestThresholdVelocity;
            this.mSpring.displacementThreshold = this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdLess;
            this.mSpring.setVelocity(curFinalVelocity);
            this.mSpring.setEndValue(this.mFinal);
            // Estimated spring duration in seconds; -1 means no estimate, and 500 ms is used
            // instead. mDuration does not time the spring in update.
            this.mSpringEstimator.setup(start, this.mFinal, curFinalVelocity, sScrollConfig, this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdLess, ReboundOverScroller.sRestThresholdVelocity);
            float estimateDuration = this.mSpringEstimator.solution.getDuration();
            this.mDuration = (int) (Float.compare(estimateDuration, -1.0f) == 0 ? 500.0f : estimateDuration * 1000.0f);
            return !this.mFinished;
        }

        /**
         * Springs back only when start is outside [min, max]: start 120 with range 0..100 springs
         * to 100 and returns true. Inside the range the axis stays finished at start and it
         * returns false.
         */
        public boolean springBack(int start, int min, int max) {
            this.mFinished = true;
            this.mFinal = start;
            this.mStart = start;
            this.mVelocity = 0.0f;
            this.mDuration = 0;
            if (start < min) {
                startSpringBack(start, min, 0);
            } else if (start > max) {
                startSpringBack(start, max, 0);
            }
            return !this.mFinished;
        }

        /**
         * Timed linear scroll in state 4, timed with AnimationUtils, which computeScrollOffset
         * also reads in SCROLL_MODE.
         */
        public void startScroll(int start, int distance, int duration) {
            this.mFinished = false;
            this.mStart = start;
            this.mFinal = start + distance;
            this.mStartTime = AnimationUtils.currentAnimationTimeMillis();
            this.mDuration = duration;
            this.mVelocity = 0.0f;
            this.mState = 4;
        }

        /**
         * ln(|v| * 0.35 / (mSplineFriction * mPhysicalCoefficient)); a velocity of 0 gives
         * -Infinity, which is why computeSplineDistance checks for it first.
         */
        public final double logDeceleration(int velocity) {
            return Math.log(Math.abs(velocity) * 0.35f / (this.mSplineFriction * this.mPhysicalCoefficient));
        }

        /**
         * Common start of every spring back (state 1): cubic config, crossingStandard so it snaps
         * to the end on rest, and mOver fixed at 100. The caller's velocity is stored unscaled and
         * given to the spring scaled by sVelocityScale.
         */
        public final void startSpringBack(int start, int end, int velocity) {
            VivoLog.d(ReboundOverScroller.TAG, "start spring back");
            this.mFinished = false;
            this.mFlingVelocity = velocity;
            this.mVelocity = velocity;
            this.mState = 1;
            this.mStart = start;
            this.mCurrentPosition = start;
            this.mFinal = end;
            this.mOver = 100;
            this.mStartTime = SystemClock.uptimeMillis();
            this.mSpring.setSpringConfig(sCubicConfig);
            this.mSpring.setCurrentValue(start);
            int curFinalVelocity = (int) (velocity * sVelocityScale);
            this.mSpring.setVelocity(curFinalVelocity);
            this.mSpring.crossingStandard = true;
            this.mSpring.velocityThreshold = ReboundOverScroller.sRestThresholdVelocity;
            this.mSpring.displacementThreshold = this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdMore;
            this.mSpring.setEndValue(end);
            this.mSpringEstimator.setup(start, end, curFinalVelocity, sCubicConfig, this.mRestDisplacementThreshold > 0 ? this.mRestDisplacementThreshold : ReboundOverScroller.sRestDisplacementThresholdMore, ReboundOverScroller.sRestThresholdVelocity);
            float estimateDuration = this.mSpringEstimator.solution.getDuration();
            this.mDuration = (int) (Float.compare(estimateDuration, -1.0f) == 0 ? 500.0f : estimateDuration * 1000.0f);
        }
    }

    /**
     * Time curve used for SCROLL_MODE when no interpolator is given: a steep start that levels
     * off, normalised so input 1 maps to about 1.
     */
    static class OverScrollInterpolator implements Interpolator {
        public static final float OFFSET;
        /**
         * SCALE is set before the static block runs, since Java runs static initialisers in source
         * order, and OFFSET depends on it. curve(1) ≈ 0.99942, so SCALE ≈ 1.00058 and OFFSET is
         * near 0.
         */
        public static final float SCALE = (1.0f / curve(1.0f));

        public OverScrollInterpolator() {
        }

        static {
            OFFSET = 1.0f - (curve(1.0f) * SCALE);
        }

        /**
         * A linear-minus-exponential piece for 8t < 1 and an exponential approach for the rest;
         * both meet at t = 1/8 with value 0.36787945. At t = 0.5: 8t = 4 and exp(-3) ≈ 0.0498, so
         * 0.36788 + 0.9502 * 0.63212 ≈ 0.9685.
         */
        public static float curve(float t) {
            if (8.0f * t < 1.0d) {
                return (8.0f * t) - (1.0f - ((float) Math.exp(-(8.0f * t))));
            }
            return 0.36787945f + ((1.0f - ((float) Math.exp(1.0f - (8.0f * t)))) * 0.63212055f);
        }

        @Override
        public float getInterpolation(float v) {
            // OFFSET is added only to positive values, so input 0 still maps to exactly 0.
            float value = curve(v) * SCALE;
            if (value > 0.0f) {
                return OFFSET + value;
            }
            return value;
        }
    }

    /**
     * The flywheel default is read from sEnableFlywheel at construction; later setEnableFlywheel
     * calls do not change mFlywheel of existing instances.
     */
    public ReboundOverScroller(Context context) {
        this(context, null, sEnableFlywheel);
    }

    public ReboundOverScroller(Context context, double flingFriction, double velocityScale, double cubicFriction, double cubicTension, double boundFriction, double boundTension) {
        this(context, null, sEnableFlywheel, flingFriction, velocityScale, cubicFriction, cubicTension, boundFriction, boundTension);
    }

    public ReboundOverScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, sEnableFlywheel);
    }

    /**
     * A null interpolator falls back to OverScrollInterpolator. init() runs here, so each new
     * instance rereads the threshold system properties into the shared statics.
     */
    public ReboundOverScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.mFlywheelCountX = 1;
        this.mFlywheelCountY = 1;
        this.mLastFlingTime = 0;
        VivoLog.d(TAG, "flywheel=" + flywheel);
        if (interpolator == null) {
            interpolator = new OverScrollInterpolator();
        }
        this.mInterpolator = interpolator;
        this.mFlywheel = flywheel;
        this.mScrollerX = new AxisScroller(context);
        this.mScrollerY = new AxisScroller(context);
        init();
    }

    /**
     * Same as the three-argument constructor, then initFromContext replaces the shared static
     * spring configs and velocity scale for all instances; its argument order differs, so the call
     * reorders them.
     */
    public ReboundOverScroller(Context context, Interpolator interpolator, boolean flywheel, double flingFriction, double velocityScale, double cubicFriction, double cubicTension, double boundFriction, double boundTension) {
        this.mFlywheelCountX = 1;
        this.mFlywheelCountY = 1;
        this.mLastFlingTime = 0;
        VivoLog.d(TAG, "flywheel=" + flywheel);
        if (interpolator == null) {
            interpolator = new OverScrollInterpolator();
        }
        this.mInterpolator = interpolator;
        this.mFlywheel = flywheel;
        this.mScrollerX = new AxisScroller(context);
        this.mScrollerY = new AxisScroller(context);
        init();
        initFromContext(velocityScale, flingFriction, cubicTension, cubicFriction, boundTension, boundFriction);
    }

    /**
     * Combines a new fling with the previous one on the same axis. Opposite signs, or a zero on
     * one side, reset the count to 1. If both exceed the FlingConstants minimums, the count rises
     * and the previous velocity is added: previous 6000 and new 5000 give 11000; at count 8 this
     * is scaled by FLYWHEEL_BOOST_LOW, at 9 to 13 by FLYWHEEL_BOOST_HIGH, above 13 not at all.
     * Otherwise the count resets. The count is stored in the field named by id.
     */
    private int flywheelCalculation(int flywheelCount, float previousVelocity, int curFinalVelocity, String id) {
        String log;
        VivoLog.d(TAG, id + "-> " + Math.abs(previousVelocity) + " >" + FlingConstants.MIN_FLYWHEEL_VELOCITY + ":" + (Math.abs(previousVelocity) > FlingConstants.MIN_FLYWHEEL_VELOCITY)
                + "-> " + Math.abs(curFinalVelocity) + " >" + FlingConstants.MIN_FLYWHEEL_DISTANCE + ":" + (Math.abs(curFinalVelocity) > FlingConstants.MIN_FLYWHEEL_DISTANCE));
        if (Math.signum(curFinalVelocity) != Math.signum(previousVelocity)) {
            flywheelCount = 1;
            log = "Signum mFlywheelCount" + id + " = " + flywheelCount + "!";
        } else if (Math.abs(previousVelocity) > FlingConstants.MIN_FLYWHEEL_VELOCITY && Math.abs(curFinalVelocity) > FlingConstants.MIN_FLYWHEEL_DISTANCE) {
            flywheelCount++;
            curFinalVelocity = (int) (curFinalVelocity + previousVelocity);
            switch (flywheelCount) {
                case 8:
                    curFinalVelocity = (int) (FlingConstants.FLYWHEEL_BOOST_LOW * curFinalVelocity);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    curFinalVelocity = (int) (FlingConstants.FLYWHEEL_BOOST_HIGH * curFinalVelocity);
                    break;
            }
            log = "Satisfied mFlywheelCount" + id + " = " + flywheelCount + "!";
        } else {
            flywheelCount = 1;
            log = "Unsatisfied mFlywheelCount" + id + " = " + flywheelCount + "!";
        }
        VivoLog.d(TAG, log);
        if (id.equals("X")) {
            this.mFlywheelCountX = flywheelCount;
        } else if (id.equals("Y")) {
            this.mFlywheelCountY = flywheelCount;
        }
        return curFinalVelocity;
    }

    /**
     * Affects only the flywheel default of new instances and the shared single-fling threshold,
     * which init() in later constructors rereads from system properties.
     */
    public static void setEnableFlywheel(boolean enable) {
        sThresholdFlingVelocitySingle = enable ? MAX_VELOCITY_SINGLE : MAX_VELOCITY_FLYWHEEL;
        sEnableFlywheel = enable;
    }

    /**
     * Clamps the magnitude to FlingConstants.MAX_FLING_VELOCITY and keeps the sign, unless the
     * clamp is disabled; signum of a nonzero int is ±1, so a clamped result is exactly ±MAX.
     */
    private int thresholdVelocity(int velocity) {
        return (sEnableThresholdVelocity && Math.abs(velocity) > FlingConstants.MAX_FLING_VELOCITY) ? ((int) Math.signum(velocity)) * FlingConstants.MAX_FLING_VELOCITY : velocity;
    }

    public void abortAnimation() {
        this.mScrollerX.abort();
        this.mScrollerY.abort();
    }

    public void addFlingListener(FlingListener listener) {
        AxisScroller.addFlingListener(this.mScrollerX, listener);
        AxisScroller.addFlingListener(this.mScrollerY, listener);
    }

    /**
     * Offset from a position within a page to the nearest page boundary: more than half a page
     * rounds forward, otherwise back. With page 1000, 700 gives 300 and 300 gives -300; exactly
     * 500 rounds back. page / 2 truncates for odd pages.
     */
    public int computeDistance(int position, int page) {
        return Math.abs(position) > page / 2 ? page - position : -position;
    }

    /**
     * Call once per frame while animating. Returns false only if both axes were already finished
     * on entry; the call that finishes them still returns true, so callers read the final position
     * once more.
     */
    public boolean computeScrollOffset() {
        VivoLog.d(TAG2, "computeScrollOffset");
        if (isFinished()) {
            return false;
        }
        switch (this.mMode) {
            case SCROLL_MODE:
                // Both axes use the X axis's start time and duration, since startScroll gives them
                // the same values.
                long timePassed = AnimationUtils.currentAnimationTimeMillis() - AxisScroller.getStartTime(this.mScrollerX);
                int duration = AxisScroller.getDuration(this.mScrollerX);
                if (timePassed < duration) {
                    float fraction = this.mInterpolator.getInterpolation((float) timePassed / duration);
                    if (!AxisScroller.isFinished(this.mScrollerX)) {
                        this.mScrollerX.applyFraction(fraction);
                    }
                    if (!AxisScroller.isFinished(this.mScrollerY)) {
                        this.mScrollerY.applyFraction(fraction);
                    }
                } else {
                    abortAnimation();
                }
                break;
            case FLING_MODE:
                // Each unfinished axis advances its spring; one that reports it has stopped is
                // aborted, snapping to its mFinal.
                if (!AxisScroller.isFinished(this.mScrollerX) && !this.mScrollerX.update()) {
                    this.mScrollerX.abort();
                }
                if (!AxisScroller.isFinished(this.mScrollerY) && !this.mScrollerY.update()) {
                    this.mScrollerY.abort();
                }
                break;
        }
        return true;
    }

    @Deprecated
    public void extendDuration(int extend) {
        this.mScrollerX.extendDuration(extend);
        this.mScrollerY.extendDuration(extend);
    }

    public void fling(int startY, int velocityY, int minY, int maxY, int over) {
        // Vertical-only fling: X gets start 0, velocity 0 and range [0, 0], so it stays at 0.
        fling(0, startY, 0, velocityY, 0, 0, minY, maxY, 0, over);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        VivoLog.d(TAG, "fling: Vx=" + velocityX + " , Vy=" + velocityY + " , minVel=1200 , sX=" + startX + " , sY=" + startY);
        // If both magnitudes are under 1200, both are zeroed and each axis is pinned to its start,
        // so the flings that follow settle where they began.
        if (Math.abs(velocityX) < 1200 && Math.abs(velocityY) < 1200) {
            velocityX = 0;
            velocityY = 0;
            setCurrX(startX);
            setCurrY(startY);
        }
        // Flywheel: if the previous fling was more than MAX_WHEEL_FLING_INTERVAL ago the counts
        // reset and velocities pass through; otherwise each axis may add its still-running
        // velocity. The time is recorded either way, and the clamp below applies after any boost.
        long nowMillis = System.currentTimeMillis();
        VivoLog.d(TAG, "mFlywheel=" + this.mFlywheel);
        if (this.mFlywheel) {
            float previousVelocityX = AxisScroller.getFlingVelocity(this.mScrollerX);
            float previousVelocityY = AxisScroller.getFlingVelocity(this.mScrollerY);
            if (Math.abs(nowMillis - this.mLastFlingTime) > FlingConstants.MAX_WHEEL_FLING_INTERVAL) {
                this.mFlywheelCountX = 1;
                this.mFlywheelCountY = 1;
                VivoLog.d(TAG, "> sMaxWheelFlingInterval mFlywheelCountX/Y = 1!");
            } else {
                velocityX = flywheelCalculation(this.mFlywheelCountX, previousVelocityX, velocityX, "X");
                velocityY = flywheelCalculation(this.mFlywheelCountY, previousVelocityY, velocityY, "Y");
            }
        }
        this.mLastFlingTime = nowMillis;
        int clampedVelocityX = thresholdVelocity(velocityX);
        int clampedVelocityY = thresholdVelocity(velocityY);
        VivoLog.d(TAG, "mFlywheelCountX=" + this.mFlywheelCountX + " ,velocityX=" + clampedVelocityX);
        VivoLog.d(TAG, "mFlywheelCountY=" + this.mFlywheelCountY + " ,velocityY=" + clampedVelocityY);
        this.mMode = FLING_MODE;
        this.mScrollerX.fling(startX, clampedVelocityX, minX, maxX, overX);
        this.mScrollerY.fling(startY, clampedVelocityY, minY, maxY, overY);
    }

    public void flingX(int startX, int velocityX, int minX, int maxX, int over) {
        fling(startX, 0, velocityX, 0, minX, maxX, 0, 0, over, 0);
    }

    /**
     * Sets only the finished flags; positions, targets and springs are left as they are.
     */
    public final void forceFinished(boolean finished) {
        AxisScroller.setFinished(this.mScrollerX, AxisScroller.setFinished(this.mScrollerY, finished));
    }

    /**
     * Speed magnitude from both axes' live velocities: 300 and 400 give 500.
     */
    public float getCurrVelocity() {
        float[] squares = new float[2];
        squares[0] = AxisScroller.getFlingVelocity(this.mScrollerX) * AxisScroller.getFlingVelocity(this.mScrollerX);
        squares[1] = AxisScroller.getFlingVelocity(this.mScrollerY) * AxisScroller.getFlingVelocity(this.mScrollerY);
        return (float) Math.sqrt(squares[0] + squares[1]);
    }

    public float getCurrVelocityX() {
        return AxisScroller.getVelocity(this.mScrollerX);
    }

    public float getCurrVelocityY() {
        return AxisScroller.getVelocity(this.mScrollerY);
    }

    public final int getCurrX() {
        return AxisScroller.getCurrentPosition(this.mScrollerX);
    }

    public final int getCurrY() {
        return AxisScroller.getCurrentPosition(this.mScrollerY);
    }

    @Deprecated
    public final int getDuration() {
        // Longer of the two axes' durations, in ms.
        return Math.max(AxisScroller.getDuration(this.mScrollerX), AxisScroller.getDuration(this.mScrollerY));
    }

    public final int getFinalX() {
        return AxisScroller.getFinal(this.mScrollerX);
    }

    public final int getFinalY() {
        return AxisScroller.getFinal(this.mScrollerY);
    }

    /**
     * Predicts a fling distance for this velocity; it also overwrites the stored spline distance
     * of the axis.
     */
    public int getSplineFlingDistanceX(int velocity) {
        this.mScrollerX.computeSplineDistance(velocity);
        return AxisScroller.getSplineDistance(this.mScrollerX);
    }

    public int getSplineFlingDistanceY(int velocity) {
        this.mScrollerY.computeSplineDistance(velocity);
        return AxisScroller.getSplineDistance(this.mScrollerY);
    }

    public final int getStartX() {
        return AxisScroller.getStart(this.mScrollerX);
    }

    public final int getStartY() {
        return AxisScroller.getStart(this.mScrollerY);
    }

    /**
     * Reads the fling thresholds from system properties, with the default chosen by
     * sEnableFlywheel; a non-numeric property makes Integer.valueOf throw NumberFormatException.
     * It also re-enables the velocity clamp for all instances.
     */
    public void init() {
        sThresholdFlingVelocitySingle = Integer.valueOf(DisplayUtils.getSystemProperty(KEY_THRESHOLD_FLING_VELOCITY, sEnableFlywheel ? "24000" : "30000")).intValue();
        VivoLog.d(TAG, "THRESHOLD_FLING_VELOCITY=" + sThresholdFlingVelocitySingle);
        sThresholdFlingVelocityFlywheel = Integer.valueOf(DisplayUtils.getSystemProperty(KEY_THRESHOLD_FLING_VELOCITY_FLYWHEEL, "30000")).intValue();
        VivoLog.d(TAG, "THRESHOLD_FLING_VELOCITY_FLYWHEEL=" + sThresholdFlingVelocityFlywheel);
        sEnableThresholdVelocity = true;
    }

    /**
     * Replaces the shared bounce config for every instance; springs already running keep the
     * config object they were given.
     */
    public void initBounceConfig(double tension, double friction) {
        AxisScroller.sBounceConfig = new SpringConfig(tension, friction);
    }

    public void initCubicConfig(double tension, double friction) {
        AxisScroller.sCubicConfig = new SpringConfig(tension, friction);
    }

    /**
     * Argument order here differs from the constructor's. The fling config keeps tension 0 and
     * takes the given friction.
     */
    public void initFromContext(double velocityScale, double flingFriction, double cubicTension, double cubicFriction, double boundTension, double boundFriction) {
        AxisScroller.sVelocityScale = velocityScale;
        AxisScroller.sFlingConfig = new SpringConfig(0.0d, flingFriction);
        AxisScroller.sCubicConfig = new SpringConfig(cubicTension, cubicFriction);
        AxisScroller.sBounceConfig = new SpringConfig(boundTension, boundFriction);
    }

    public final boolean isFinished() {
        return AxisScroller.isFinished(this.mScrollerX) && AxisScroller.isFinished(this.mScrollerY);
    }

    public boolean isFlingXState() {
        // State 0 covers both a free fling and scroll positioning, and a freshly built axis also
        // starts in state 0.
        return AxisScroller.getState(this.mScrollerX) == 0;
    }

    public boolean isFlingYState() {
        return AxisScroller.getState(this.mScrollerY) == 0;
    }

    public boolean isOverScrolled() {
        // True while any unfinished axis is in a non-zero state: spring back, bounce or a timed
        // scroll.
        return (!AxisScroller.isFinished(this.mScrollerX) && AxisScroller.getState(this.mScrollerX) != 0) || (!AxisScroller.isFinished(this.mScrollerY) && AxisScroller.getState(this.mScrollerY) != 0);
    }

    public boolean isScrollingInDirection(float xvel, float yvel) {
        // Compares each velocity's sign with the planned travel final - start; a zero velocity
        // matches only an axis with no planned travel.
        int dx = AxisScroller.getFinal(this.mScrollerX) - AxisScroller.getStart(this.mScrollerX);
        int dy = AxisScroller.getFinal(this.mScrollerY) - AxisScroller.getStart(this.mScrollerY);
        return !isFinished() && Math.signum(xvel) == Math.signum(dx) && Math.signum(yvel) == Math.signum(dy);
    }

    public void notifyHorizontalEdgeReached(int startX, int finalX, int overX) {
        this.mScrollerX.notifyEdgeReached(startX, finalX, overX);
    }

    public void notifyVerticalEdgeReached(int startY, int finalY, int overY) {
        this.mScrollerY.notifyEdgeReached(startY, finalY, overY);
    }

    public void removeFlingListener() {
        AxisScroller.clearFlingListener(this.mScrollerX);
        AxisScroller.clearFlingListener(this.mScrollerY);
    }

    /**
     * Starts both axes unconditionally and returns true if either is running.
     */
    public boolean scrollingPositioning(int currentX, int finalRestX, int velocityX, int minX, int maxX, int overX, int currentY, int finalRestY, int velocityY, int minY, int maxY, int overY) {
        this.mMode = FLING_MODE;
        boolean runningX = this.mScrollerX.scrollingPositioning(currentX, finalRestX, velocityX, minX, maxX, overX);
        boolean runningY = this.mScrollerY.scrollingPositioning(currentY, finalRestY, velocityY, minY, maxY, overY);
        if (runningX || runningY) {
            return true;
        }
        return false;
    }

    public boolean scrollingPositioningX(int currentX, int finalRestX, int velocityX, int minX, int maxX, int overX) {
        this.mMode = FLING_MODE;
        return this.mScrollerX.scrollingPositioning(currentX, finalRestX, velocityX, minX, maxX, overX);
    }

    public boolean scrollingPositioningY(int currentY, int finalRestY, int velocityY, int minY, int maxY, int overY) {
        this.mMode = FLING_MODE;
        return this.mScrollerY.scrollingPositioning(currentY, finalRestY, velocityY, minY, maxY, overY);
    }

    /**
     * Sets the target as well as the position, so a later abort keeps the axis at newX instead of
     * jumping to an old target.
     */
    public void setCurrX(int newX) {
        AxisScroller.setCurrentPosition(this.mScrollerX, newX);
        AxisScroller.setFinal(this.mScrollerX, newX);
    }

    public void setCurrY(int newY) {
        AxisScroller.setCurrentPosition(this.mScrollerY, newY);
        AxisScroller.setFinal(this.mScrollerY, newY);
    }

    public void setEnableThresholdFlingVelocity(boolean enable) {
        sEnableThresholdVelocity = enable;
    }

    /**
     * Changes only the target and the finished flag; state and spring are untouched, so in spring
     * states the next update still follows the spring.
     */
    @Deprecated
    public void setFinalX(int newX) {
        this.mScrollerX.mFinal = newX;
        this.mScrollerX.mFinished = false;
    }

    @Deprecated
    public void setFinalY(int newY) {
        this.mScrollerY.mFinal = newY;
        this.mScrollerY.mFinished = false;
    }

    /**
     * Both calls write the same static fling config, so the friction applies to the next fling of
     * every instance.
     */
    public final void setFriction(float friction) {
        this.mScrollerX.setFriction(friction);
        this.mScrollerY.setFriction(friction);
    }

    public void setInterpolator(Interpolator interpolator) {
        if (interpolator == null) {
            this.mInterpolator = new OverScrollInterpolator();
        } else {
            this.mInterpolator = interpolator;
        }
    }

    /**
     * Per instance; zero or negative restores the static defaults. It takes effect when the next
     * motion starts.
     */
    public void setRestDisplacementThreshold(int displacementThreshold) {
        this.mScrollerX.mRestDisplacementThreshold = displacementThreshold;
        this.mScrollerY.mRestDisplacementThreshold = displacementThreshold;
        VivoLog.d(TAG, "mRestDisplacementThreshold = " + displacementThreshold);
    }

    public void setRestThresholdVelocity(int velocityThreshold) {
        sRestThresholdVelocity = velocityThreshold;
        VivoLog.d(TAG, "sRestThresholdVelocity = " + sRestThresholdVelocity);
    }

    /**
     * Mutates the shared scroll config in place, so scroll positioning in all instances uses it.
     */
    public final void setScrollingPositioningConfig(float tension, float friction) {
        this.mScrollerX.setScrollConfig(tension, friction);
        this.mScrollerY.setScrollConfig(tension, friction);
    }

    /**
     * Affects only the spline distance prediction used by getSplineFlingDistance* and
     * startScrollingPositioning*, not the fling spring.
     */
    public final void setSplineFlingDistanceFriction(float friction) {
        this.mScrollerX.mSplineFriction = friction;
        this.mScrollerY.mSplineFriction = friction;
    }

    /**
     * Shared static; the next constructor's init() overwrites it with the system property value.
     */
    public void setThresholdFlingVelocity(int velocity) {
        sThresholdFlingVelocitySingle = velocity;
    }

    public void setThresholdFlingVelocityFlywheel(int velocity) {
        sThresholdFlingVelocityFlywheel = velocity;
    }

    /**
     * Each axis springs back only if outside its range; true if either moves.
     */
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        this.mMode = FLING_MODE;
        boolean runningX = this.mScrollerX.springBack(startX, minX, maxX);
        boolean runningY = this.mScrollerY.springBack(startY, minY, maxY);
        if (runningX || runningY) {
            return true;
        }
        return false;
    }

    /**
     * Always returns true, as startSpringBack clears the finished flag even when start equals end.
     */
    public boolean springBackToEndX(int startX, int endX) {
        this.mMode = FLING_MODE;
        return this.mScrollerX.springBackToEnd(startX, endX);
    }

    public boolean springBackToEndX(int startX, int endX, int velocityX) {
        this.mMode = FLING_MODE;
        return this.mScrollerX.springBackToEndWithVelocity(startX, endX, velocityX);
    }

    public boolean springBackToEndY(int startY, int endY) {
        this.mMode = FLING_MODE;
        return this.mScrollerY.springBackToEnd(startY, endY);
    }

    public boolean springBackToEndY(int startY, int endY, int velocityY) {
        this.mMode = FLING_MODE;
        return this.mScrollerY.springBackToEndWithVelocity(startY, endY, velocityY);
    }

    public boolean springBackX(int startX, int minX, int maxX) {
        this.mMode = FLING_MODE;
        return this.mScrollerX.springBack(startX, minX, maxX);
    }

    public boolean springBackY(int startY, int minY, int maxY) {
        this.mMode = FLING_MODE;
        return this.mScrollerY.springBack(startY, minY, maxY);
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    /**
     * SCROLL_MODE: computeScrollOffset applies mInterpolator to both axes using the timing of X.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        this.mMode = SCROLL_MODE;
        this.mScrollerX.startScroll(startX, dx, duration);
        this.mScrollerY.startScroll(startY, dy, duration);
    }

    public void startScrollingPositioningX(int startX, int initVelocity, int page, int minX, int maxX, int overX) {
        // Snaps a fling to a page boundary: the predicted end is start plus spline distance, then
        // rounded to the nearest multiple of page by computeDistance. Example: start 0, predicted
        // 2700, page 1000: 2700 % 1000 = 700 > 500, so 2700 + 300 = 3000. A page of 0 makes %
        // throw ArithmeticException.
        int splineEndX = getSplineFlingDistanceX(initVelocity) + startX;
        VivoLog.d(TAG, "splineFlingDistanceX=" + getSplineFlingDistanceX(initVelocity));
        int finalRestX = computeDistance(splineEndX % page, page) + splineEndX;
        VivoLog.d(TAG, "finalPosition=" + finalRestX);
        scrollingPositioningX(startX, finalRestX, initVelocity, minX, maxX, overX);
    }

    public void startScrollingPositioningY(int startY, int initVelocity, int page, int minY, int maxY, int overY) {
        int splineEndY = getSplineFlingDistanceY(initVelocity) + startY;
        VivoLog.d(TAG, "splineFlingDistanceY=" + getSplineFlingDistanceY(initVelocity));
        int finalRestY = computeDistance(splineEndY % page, page) + splineEndY;
        VivoLog.d(TAG, "finalPosition=" + finalRestY);
        scrollingPositioningY(startY, finalRestY, initVelocity, minY, maxY, overY);
    }

    public int timePassed() {
        // Milliseconds since the earlier of the two axes' start times. Spring updates move
        // mStartTime to the time of each update, so during spring motion this measures time since
        // a recent frame, not since the motion began.
        return (int) (AnimationUtils.currentAnimationTimeMillis() - Math.min(AxisScroller.getStartTime(this.mScrollerX), AxisScroller.getStartTime(this.mScrollerY)));
    }
}
