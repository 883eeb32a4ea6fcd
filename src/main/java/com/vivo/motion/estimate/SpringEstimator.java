/*
 * Models a mass-spring-damper, m·x'' + d·x' + k·x = 0, where x is the displacement from target,
 * and predicts when it settles. start takes a frame time from the refresh rate, clamps stiffness
 * and damping, and uses the sign of d² − 4mk to pick a critically damped, overdamped or
 * underdamped closed form. Each solution's constructor searches for its settle time immediately,
 * reading the outer thresholds, spring parameters and deltaTime, so start assigns those first.
 * getPosition and isFinished evaluate the solution and add target back; getDuration reports the
 * settle time in milliseconds.
 */
package com.vivo.motion.estimate;

import android.content.Context;
import android.os.SystemClock;

import com.vivo.springkit.rebound.SpringConfig;
import com.vivo.springkit.util.DisplayUtils;
import com.vivo.springkit.util.SpringLog;
import com.vivo.springkit.util.math.MathUtils;

import java.lang.ref.WeakReference;

public final class SpringEstimator {
    public float mass;
    private WeakReference<Context> contextRef;
    private int refreshRate;
    protected float velocityThreshold;
    protected float positionThreshold;
    /**
     * Closed-form motion built by start; while it is null, getPosition returns 0.
     */
    public SolutionBase solution;
    /**
     * Frame time in milliseconds chosen in start; findTime and bisect divide each sampling window
     * by it.
     */
    float deltaTime;
    public float damping;
    public float stiffness;
    private float baseScale;
    /**
     * Written by the solution constructors with the velocity at the point where the settle search
     * begins.
     */
    public float currentVelocity;
    protected float target;
    protected float startPosition;
    /**
     * elapsedRealtime when start installed the current solution; negative times passed to
     * getPosition and isFinished are measured from it.
     */
    protected long startTimeMs;
    protected float initialVelocity;

    public SpringEstimator(Context context) {
        refreshRate = 60;
        contextRef = null;
        deltaTime = 16.0F;
        baseScale = 1.0F;
        positionThreshold = Float.MIN_VALUE;
        velocityThreshold = Float.MIN_VALUE;
        target = 0.0F;
        startPosition = 0.0F;
        startTimeMs = 0L;
        initialVelocity = 0.0F;
        damping = 15.0F;
        stiffness = 800.0F;
        mass = 1.0F;
        // The context is held weakly; start reads the refresh rate through it and keeps the
        // previous deltaTime when it has been cleared.
        contextRef = new WeakReference<>(context);
        baseScale = 1.0F;
        // With baseScale 1 the default thresholds are 0.75 for position and 0.75 × 62.5 = 46.875
        // for velocity; start replaces both.
        positionThreshold = Math.abs(baseScale * 3.0F / 4.0F);
        velocityThreshold = positionThreshold * 62.5F;
    }

    /**
     * Strict comparison: a value equal to point is neither below nor above it, so both the halving
     * loop and the Newton loop in the solvers stop when |position| equals the threshold.
     */
    public static boolean isBelow(float value, float point) {
        return value < point - 0.0F;
    }

    private static boolean isWithin(float value, float point, float threshold) {
        return value > point - threshold && value < point + threshold;
    }

    public static boolean isAbove(float value, float point) {
        return value > point - 0.0F;
    }

    public final float getDuration() {
        float settleTime = solution.getSettleTime();
        // Exactly −1, the solvers' marker for a search that ran out of steps, maps to a fixed 500
        // ms; any other settle time goes from seconds to milliseconds, e.g. 0.35 → 350.
        return Float.compare(settleTime, -1.0F) == 0 ? 500.0F : settleTime * 1000.0F;
    }

    public final float getPosition(float timeSec) {
        // A negative time means now: the seconds elapsed since start installed the solution.
        if (timeSec < 0.0F) {
            timeSec = (float) ((SystemClock.elapsedRealtime() - startTimeMs) / 1000.0D);
        }

        // Solutions work in displacement from target, so target is added back.
        return solution != null ? solution.getPosition(timeSec) + target : 0.0F;
    }

    public final float getTarget() {
        return target;
    }

    public final void start(float start, float target, int velocity, SpringConfig springConfig,
                            float positionTh,
                            float velocityTh) {
        SpringLog.verbose("SpringEstimateUtils", "setMaxDeltaTimeSec");
        String message;
        if (contextRef == null) {
            message = "null == mContextWeakReference";
            SpringLog.verbose("SpringEstimateUtils", message);
        } else {
            Context context = contextRef.get();
            if (context == null) {
                message = "null == context";
                SpringLog.verbose("SpringEstimateUtils", message);
            } else {
                // Maps the standard refresh rate to a frame time in milliseconds, e.g. 60 Hz → 16
                // and 120 Hz → 8; any other rate leaves the previous deltaTime, which is 16 after
                // construction.
                refreshRate = DisplayUtils.getStandardRefreshRate(context);
                switch (refreshRate) {
                    case 30:
                        deltaTime = 33.0F;
                        break;
                    case 60:
                        deltaTime = 16.0F;
                        break;
                    case 72:
                        deltaTime = 14.0F;
                        break;
                    case 90:
                        deltaTime = 11.0F;
                        break;
                    case 120:
                        deltaTime = 8.0F;
                        break;
                    case 144:
                        deltaTime = 7.0F;
                    default:
                        break;
                }

                message = "DELTA_TIME_SEC=" + deltaTime;
                SpringLog.verbose("SpringEstimateUtils", message);
            }
        }

        mass = 1.0F;
        double dampingValue;
        double stiffnessValue;
        // Type 0 supplies damping and stiffness directly; any other type supplies a damping ratio
        // and tension, where damping comes from MathUtils.scaleBySqrt of the two and tension
        // becomes the stiffness, while stiffnessValue briefly holds the ratio.
        if (springConfig.type == 0) {
            dampingValue = springConfig.damping;
            stiffnessValue = springConfig.stiffness;
        } else {
            stiffnessValue = springConfig.dampingRatio;
            double tension = springConfig.tension;
            dampingValue = MathUtils.scaleBySqrt(stiffnessValue, tension);
            stiffnessValue = tension;
        }

        // Stiffness is clamped to [1, 999] and damping to [1, 99] with mass fixed at 1, so the
        // root formulas below never divide by zero; the defaults, damping 15 and stiffness 800,
        // give d² = 225 < 4mk = 3200, the underdamped branch.
        stiffness = Math.min(Math.max(1.0F, (float) stiffnessValue), 999.0F);
        damping = Math.min(Math.max(1.0F, (float) dampingValue), 99.0F);
        solution = null;
        startPosition = start;
        this.target = target;
        initialVelocity = velocity;
        startTimeMs = 0L;
        // The solution constructors below read these thresholds, so they must be set before the
        // solution is built; the position threshold is kept as a magnitude.
        positionThreshold = Math.abs(positionTh);
        velocityThreshold = velocityTh;
        // c1 is the starting displacement from target; each solution is built so that x(0) = c1
        // and x'(0) equals the start velocity.
        float c1 = startPosition - this.target;
        float startVelocity = initialVelocity;
        float d = damping;
        float m = mass;
        float k = stiffness;
        float delta =
                damping * damping - 4.0F * m * k;
        // The critical branch needs d² exactly equal to 4mk, e.g. damping 20 with stiffness 100
        // (400 = 400).
        int compare = Float
                .compare(d * d, 4.0F * m * k);
        SpringLog.verbose("SpringEstimateUtils", "compare=" + compare);
        SolutionBase solution;
        if (compare == 0) {
            // Repeated root r = −d/2m gives x = (c1 + c3·t)·e^(rt), and x'(0) = r·c1 + c3 = v0
            // yields c3.
            float c2 = -d / (m * 2.0F);
            float c3 = startVelocity - c2 * c1;
            solution = new CriticallyDampedSolution(c1, c3, c2);
        } else {
            float coefficientB;
            float c2;
            float c3;
            if (compare > 0) {
                // Two real roots r1 < r2 < 0, since √(d² − 4mk) < d; B = (v0 − r1·c1)/(r2 − r1)
                // and A = c1 − B satisfy A + B = c1 and A·r1 + B·r2 = v0.
                double sqrtDelta = Math.sqrt(delta);
                c2 = (float) ((-d - sqrtDelta) / (m * 2.0F));
                c3 = (float) ((-d + sqrtDelta) / (m * 2.0F));
                coefficientB = (startVelocity - c2 * c1) / (c3 - c2);
                solution = new OverdampedSolution(c1 - coefficientB, coefficientB, c2, c3);
            } else {
                // Complex roots −d/2m ± iω with ω = √(4mk − d²)/2m; x'(0) = −d/2m·c1 + B·ω = v0
                // yields B, and the defaults give ω = √2975/2 ≈ 27.27 rad/s with a decay rate of
                // −7.5.
                double sqrtDelta = Math.sqrt((double) (4.0F * m * k) - d * d);
                c2 = (float) (sqrtDelta / (m * 2.0F));
                c3 = -d / (2.0F * m);
                coefficientB = (startVelocity - c3 * c1) / c2;
                solution = new UnderdampedSolution(c1, coefficientB, c2, c3);
            }
        }

        this.solution = solution;
        // The clock starts only after the solution constructor has run its settle search.
        startTimeMs = SystemClock.elapsedRealtime();
    }

    public final boolean isFinished(float timeSec) {
        if (timeSec < 0.0F) {
            timeSec = (float) ((SystemClock.elapsedRealtime() - startTimeMs) / 1000.0D);
        }

        float position = getPosition(timeSec);
        // Finished only when the position is strictly within positionThreshold of target and the
        // solution's velocity is strictly within velocityThreshold of zero.
        if (isWithin(position, target, positionThreshold)) {
            float velocity;
            if (timeSec < 0.0F) {
                timeSec = (float) ((SystemClock.elapsedRealtime() - startTimeMs) / 1000.0D);
            }

            velocity = solution != null ? solution.getVelocity(timeSec) : 0.0F;
            return isWithin(velocity, 0.0F, velocityThreshold);
        } else {
            return false;
        }
    }

    public final float getStartPosition() {
        return startPosition;
    }

    /**
     * Underdamped motion x = e^(decay·t)·(A·cos ωt + B·sin ωt); the constructor steps from one
     * zero crossing of the displacement to the next, half a period apart, until the velocity there
     * is within velocityThreshold, then refines the settle time with findTime.
     */
    final class UnderdampedSolution extends SpringEstimator.SolutionBase {
        float coefficientA;
        float coefficientB;
        float angularFrequency;
        float decayRate;

        public UnderdampedSolution(float coefficientA, float coefficientB,
                                   float angularFrequency,
                                   float decayRate) {
            super();
            this.coefficientA = coefficientA;
            this.coefficientB = coefficientB;
            this.angularFrequency = angularFrequency;
            this.decayRate = decayRate;
            SpringLog.verbose("SpringEstimateUtils", "Solution3 doEstimateDuration");
            // The damping ratio, natural frequency and damped frequency ωn·√(1 − ζ²) are derived
            // again from the clamped outer spring values, so the damped frequency matches
            // angularFrequency.
            float dampingRatio = (float) Math
                    .sqrt(damping * damping / (4.0F * mass * stiffness));
            float naturalFrequency = (float) Math
                    .sqrt(stiffness / mass);
            float dampedFrequency = (float) Math
                    .sqrt(1.0F - dampingRatio * dampingRatio) * naturalFrequency;
            // half period of the damped oscillation
            float offsetAdjustment = 3.14159274F / dampedFrequency;
            // atan(B/A) is NaN only when A and B are both 0, i.e. the spring starts at target with
            // zero velocity and is already at rest, so the settle time is 0.
            float phaseShiftAngle = (float) Math.atan(coefficientB / coefficientA);
            if (Float.isNaN(phaseShiftAngle)) {
                settleTime = 0.0F;
            } else {
                // A·cos ωt + B·sin ωt is zero where ωt = atan(B/A) + π/2, taken mod π; atan lies
                // in (−π/2, π/2), so this is the first zero crossing in [0, π/ω).
                float offsetTimeSec = (phaseShiftAngle + (float) Math.acos(0.0D))
                        % 3.14159274F / angularFrequency;
                float epsTimeSec = (float) Math
                        .atan(dampedFrequency / (dampingRatio * naturalFrequency));
                float curTimeSec = offsetTimeSec;
                float velocity = getVelocity(offsetTimeSec);
                currentVelocity = velocity;
                SpringLog.verbose("SpringEstimateUtils", "Solution3 curVelocity=" + currentVelocity);
                float startVelocityTimeSec = 0.0F;
                // From here dampedFrequency holds a time: adding atan(ωd/(ζ·ωn)) to the phase
                // gives the instant where the velocity is zero, the first displacement peak, also
                // reduced to within one half period.
                dampedFrequency = ((float) Math.acos(0.0D) + epsTimeSec
                        + phaseShiftAngle) % 3.14159274F / dampedFrequency;
                float idx = 0.0F;

                // Each pass advances the zero-crossing time, a counter that starts at 0 and the
                // peak time by one half period; it stops once |velocity| at the zero crossing is
                // within velocityThreshold or after 999 steps.
                while (true) {
                    if (Math.abs(velocity) <= velocityThreshold) {
                        break;
                    }
                    if (idx >= 999.0F) {
                        break;
                    }
                    curTimeSec = curTimeSec + offsetAdjustment;
                    velocity = getVelocity(curTimeSec);
                    startVelocityTimeSec = startVelocityTimeSec + offsetAdjustment;
                    dampedFrequency = dampedFrequency + offsetAdjustment;
                    ++idx;
                }

                float res;
                if (idx < 999.0F) {
                    // A peak inside [counter, zero crossing], or no steps at all, means searching
                    // the half period that starts at the peak; a peak after the zero crossing
                    // means searching the half period before it, clamped at 0; any other layout
                    // yields −1.
                    if (startVelocityTimeSec <= dampedFrequency && dampedFrequency < curTimeSec
                            || startVelocityTimeSec
                            == curTimeSec) {
                        res = findTime(dampedFrequency, dampedFrequency + offsetAdjustment);
                        SpringLog.verbose("SpringEstimateUtils", "res=" + res);
                    } else if (startVelocityTimeSec < curTimeSec && curTimeSec < dampedFrequency) {
                        res = findTime(Math.max(0.0F, dampedFrequency - offsetAdjustment),
                                dampedFrequency);
                    } else {
                        res = -1.0F;
                    }

                    settleTime = res;
                } else {
                    // 999 steps did not bring the velocity down, so −1 marks the failure, which
                    // getDuration maps to 500 ms.
                    settleTime = -1.0F;
                }
            }

        }

        @Override
        public final float getSettleTime() {
            return settleTime;
        }

        @Override
        public final float getPosition(float timeSec) {
            // Math.pow(Math.E, ·) is e^(decay·t); the value is also cached in positionValue.
            this.positionValue = (float) Math.pow(Math.E, decayRate * timeSec) * (
                    coefficientA * (float) Math.cos(angularFrequency * timeSec)
                            + coefficientB * (float) Math
                            .sin(angularFrequency * timeSec));
            return this.positionValue;
        }

        @Override
        public final float getVelocity(float timeSec) {
            // Product-rule derivative of getPosition: decay times x(t) plus the exponential times
            // the bracket's derivative.
            float e = (float) Math.pow(Math.E, decayRate * timeSec);
            float cos = (float) Math.cos(angularFrequency * timeSec);
            float sin = (float) Math.sin(angularFrequency * timeSec);
            settleVelocity =
                    decayRate * e * (coefficientB * sin + coefficientA * cos) + e * (
                            coefficientB * angularFrequency * cos - angularFrequency * coefficientA
                                    * sin);
            return settleVelocity;
        }

        @Override
        public final float getSettlePosition() {
            float dampingRatio = (float) Math.sqrt(damping * damping / (
                    4.0F * mass * stiffness));
            float naturalFrequency = (float) Math
                    .sqrt(stiffness / mass);
            float dampedFrequency = (float) (naturalFrequency * Math
                    .sqrt(1.0F - dampingRatio * dampingRatio));
            float phaseShiftAngle = (float) Math
                    .atan(coefficientB / coefficientA);
            // Same first-peak time as in the constructor, so this returns the first extreme
            // displacement, measured from target.
            float timeSec = (float) ((Math.acos(0.0D) + (float) Math
                    .atan(dampedFrequency / (dampingRatio * naturalFrequency))
                    + phaseShiftAngle) % Math.PI / dampedFrequency);
            return getPosition(timeSec);
        }
    }

    /**
     * Overdamped motion x = A·e^(r1·t) + B·e^(r2·t); the constructor runs solveTime immediately to
     * find when |x| falls to positionThreshold.
     */
    final class OverdampedSolution extends SpringEstimator.SolutionBase {
        float coefficientB;
        float coefficientA;
        float rootOne;
        float rootTwo;

        public OverdampedSolution(float coefficientA, float coefficientB, float rootOne,
                                  float rootTwo) {
            super();
            SpringLog.verbose("SpringEstimateUtils",
                    "Solution2 c1=" + coefficientA + " , c2=" + coefficientB + " , r1=" + rootOne
                            + " , r2=" + rootTwo);
            this.coefficientA = coefficientA;
            this.coefficientB = coefficientB;
            this.rootOne = rootOne;
            this.rootTwo = rootTwo;
            this.solveTime();
        }

        private void solveTime() {
            SpringLog.verbose("SpringEstimateUtils", "Solution2 doEstimateDuration");
            int iterations;
            float position;
            float velocity;
            // Solves x''(t) = 0, i.e. A·r1²·e^(r1·t) = −B·r2²·e^(r2·t), for the inflection time
            // where the velocity reaches its extreme.
            float timeSec =
                    ((float) Math.log(Math.abs(coefficientA * rootOne * rootOne)) - (float) Math
                            .log(Math.abs(-coefficientB * rootTwo * rootTwo)))
                            / (rootTwo - rootOne);
            // A negative, infinite or NaN inflection time is dropped and the Newton search starts
            // at 0.
            if (!(timeSec < 0.0F) && !Float.isInfinite(timeSec) && !Float.isNaN(timeSec)) {
                position = getPosition(timeSec);

                iterations = 0;

                // While the starting point is already inside the threshold, the time is halved
                // toward 0 so Newton starts from outside it; after 999 halvings the current time
                // is taken as the settle time.
                while (SpringEstimator.isBelow(Math.abs(position), positionThreshold)) {
                    ++iterations;
                    if (iterations > 999.0F) {
                        break;
                    }

                    timeSec = (timeSec + 0.0F) / 2.0F;
                    position = getPosition(timeSec);
                }

                if (iterations > 999.0F) {
                    settleTime = timeSec;
                    return;
                }
            } else {
                timeSec = 0.0F;
            }

            position = getPosition(timeSec);
            velocity = getVelocity(timeSec);
            currentVelocity = velocity;
            SpringLog.verbose("SpringEstimateUtils", "Solution2 curVelocity=" + currentVelocity);

            // Newton iteration towards the position threshold
            for (iterations = 0; SpringEstimator.isAbove(Math.abs(position), positionThreshold);
                 position = getPosition(
                         timeSec)) {
                ++iterations;
                if (iterations > 999.0F) {
                    break;
                }

                // Newton step t −= x/x'; an iterate that is negative, NaN or infinite (a zero
                // velocity gives an infinite step) ends the search with a settle time of 0.
                timeSec -= position / velocity;
                if (!(timeSec < 0.0F) && !Float.isNaN(timeSec) && !Float.isInfinite(timeSec)) {
                    velocity = getVelocity(timeSec);
                } else {
                    timeSec = 0.0F;
                    settleTime = timeSec;
                    return;
                }
            }

            // More than 999 Newton steps marks the failure with −1, which getDuration maps to 500
            // ms.
            if (iterations > 999.0F) {
                settleTime = -1.0F;
            } else {
                settleTime = timeSec;
            }

        }

        @Override
        public final float getSettleTime() {
            return settleTime;
        }

        @Override
        public final float getPosition(float timeSec) {
            this.positionValue =
                    coefficientA * (float) Math.pow(Math.E, rootOne * timeSec) + coefficientB * (
                            float) Math.pow(Math.E, rootTwo * timeSec);
            return this.positionValue;
        }

        @Override
        public final float getVelocity(float timeSec) {
            settleVelocity = coefficientA * rootOne * (float) Math
                    .pow(Math.E, rootOne * timeSec) + coefficientB * rootTwo * (float) Math
                    .pow(Math.E, rootTwo * timeSec);
            return settleVelocity;
        }

        @Override
        public final float getSettlePosition() {
            // Solves x'(t) = 0, i.e. A·r1·e^(r1·t) = −B·r2·e^(r2·t), for the displacement's
            // extreme; a negative or infinite time falls back to 0, which returns the starting
            // displacement A + B.
            float peakTime =
                    ((float) Math.log(Math.abs(coefficientA * rootOne)) - (float) Math
                            .log(Math.abs(-coefficientB * rootTwo))) / (rootTwo - rootOne);
            float clampedPeakTime =
                    peakTime < 0.0F || Float.isInfinite(peakTime) ? 0.0F : peakTime;
            return this.getPosition(clampedPeakTime);
        }
    }

    /**
     * Critically damped motion x = (A + B·t)·e^(r·t), settled with the same halving-then-Newton
     * search as the overdamped case.
     */
    final class CriticallyDampedSolution extends SpringEstimator.SolutionBase {
        float coefficientA;
        float coefficientB;
        float rate;

        public CriticallyDampedSolution(float coefficientA, float coefficientB, float rate) {
            super();
            SpringLog.verbose("SpringEstimateUtils",
                    "Solution3 c1=" + coefficientA + " , c2=" + coefficientB + " , r=" + rate);
            this.coefficientA = coefficientA;
            this.coefficientB = coefficientB;
            this.rate = rate;
            this.solveTime();
        }

        private void solveTime() {
            // x'' = e^(rt)·(r²A + r²Bt + 2rB) vanishes at t = −(2B/r + A)/B, the inflection time;
            // B = 0 makes this infinite or NaN, so the search starts at 0.
            float timeSec = -(coefficientB * 2.0F / rate + coefficientA) / coefficientB;
            int iterations;
            float position;
            float velocity;
            if (!(timeSec < 0.0F) && !Float.isInfinite(timeSec) && !Float.isNaN(timeSec)) {
                position = getPosition(timeSec);

                iterations = 0;
                while (SpringEstimator.isBelow(Math.abs(position), positionThreshold)) {
                    ++iterations;
                    if (iterations > 999.0F) {
                        break;
                    }

                    timeSec = (timeSec + 0.0F) / 2.0F;
                    position = getPosition(timeSec);
                }

                if (iterations > 999.0F) {
                    settleTime = timeSec;
                    return;
                }
            } else {
                timeSec = 0.0F;
            }

            position = getPosition(timeSec);
            velocity = getVelocity(timeSec);
            currentVelocity = velocity;
            SpringLog.verbose("SpringEstimateUtils", "Solution1 curVelocity=" + currentVelocity);

            for (iterations = 0; SpringEstimator.isAbove(Math.abs(position), positionThreshold);
                 position = getPosition(
                         timeSec)) {
                ++iterations;
                if (iterations > 999.0F) {
                    break;
                }

                timeSec -= position / velocity;
                if (!(timeSec < 0.0F) && !Float.isNaN(timeSec) && !Float.isInfinite(timeSec)) {
                    velocity = getVelocity(timeSec);
                } else {
                    timeSec = 0.0F;
                    settleTime = timeSec;
                    return;
                }
            }

            if (iterations > 999.0F) {
                settleTime = -1.0F;
            } else {
                settleTime = timeSec;
            }

        }

        @Override
        public final float getSettleTime() {
            return settleTime;
        }

        @Override
        public final float getPosition(float timeSec) {
            this.positionValue = (float) ((coefficientA + coefficientB * timeSec) * Math.pow(Math.E,
                            rate * timeSec));
            return this.positionValue;
        }

        @Override
        public final float getVelocity(float timeSec) {
            float e = (float) Math.pow(Math.E, rate * timeSec);
            // Product-rule derivative of (A + B·t)·e^(rt).
            settleVelocity = rate * (coefficientA + timeSec * coefficientB) * e + coefficientB * e;
            return settleVelocity;
        }

        @Override
        public final float getSettlePosition() {
            // x' = e^(rt)·(rA + rBt + B) is zero at t = −(B/r + A)/B, the displacement's extreme.
            float peakTime = -(coefficientB / rate + coefficientA) / coefficientB;
            if (peakTime < 0.0F || Float.isInfinite(peakTime)) {
                peakTime = 0.0F;
            }

            return this.getPosition(peakTime);
        }
    }

    /**
     * Base for the three closed forms: subclasses supply position and velocity and set settleTime
     * in their constructors, while findTime locates a crossing of ±positionThreshold inside a time
     * window using the shared samples buffer.
     */
    public abstract class SolutionBase {
        protected float velocityValue = 0.0F;
        protected float settleVelocity = 0.0F;
        /**
         * Seconds until settled, or −1 when a search ran out of steps; 0 until a subclass
         * constructor sets it.
         */
        protected float settleTime = 0.0F;
        protected float positionValue = 0.0F;
        /**
         * 17 positions written by findTime and read by bisect, so bisect only makes sense right
         * after a fill over the same window.
         */
        private float[] samples = new float[17];

        protected SolutionBase() {

        }

        public abstract float getPosition(float timeSec);

        public abstract float getVelocity(float timeSec);

        public abstract float getSettleTime();

        public abstract float getSettlePosition();

        // Interpolates between the sampled positions to find where epsilon is crossed.
        private float bisect(float epsilon, float left, float right) {
            // With deltaTime 16, sample i at left + i·delta makes the 17 samples end exactly at
            // right; the velocity at the window's middle decides whether the crossing is sought
            // rising or falling.
            float delta = (right - left) / deltaTime;
            SpringLog.verbose("SpringEstimateUtils", "delta=" + delta);
            float velocity = getVelocity((right + left) / 2.0F);
            boolean increasing = velocity > 0.0F;

            for (int i = 1; i < 17; ++i) {
                float d1 = samples[i] - samples[i - 1];
                // The first sample at or past epsilon in the travel direction is interpolated
                // linearly with the one before; e.g. samples 0.5 then 1.0 with epsilon 0.75 give
                // left + (i − 1 + 0.5)·delta, and a flat step returns the earlier sample's time.
                if (increasing && !(samples[i] < epsilon)) {
                    if (d1 == 0.0F) {
                        return left + (i - 1) * delta;
                    }

                    return left + ((i - 1) + (epsilon - samples[i - 1]) / d1) * delta;
                }

                if (!increasing && !(samples[i] > epsilon)) {
                    if (d1 == 0.0F) {
                        return left + (i - 1) * delta;
                    }

                    return left + (i - (samples[i] - epsilon) / d1) * delta;
                }
            }

            // No sample reached epsilon, so the window end is returned unchanged.
            return right;
        }

        public final float findTime(float left, float right) {
            // Fills samples at 17 evenly spaced times starting at left.
            float delta = (right - left) / deltaTime;
            for (int i = 0; i < 17; ++i) {
                samples[i] = getPosition(i * delta + left);
            }

            boolean bracketed = false;
            float epsilon = 0.0F;
            // A sign change of (sample − level) between neighbours brackets a crossing of
            // +positionThreshold or −positionThreshold; the first such pair fixes epsilon to that
            // level.
            for (int i = 1; i < 17; ++i) {
                if ((samples[i - 1] - positionThreshold)
                        * (samples[i] - positionThreshold) < 0.0F) {
                    epsilon = positionThreshold;
                    bracketed = true;
                    break;
                }

                if ((samples[i - 1] + positionThreshold)
                        * (samples[i] + positionThreshold) < 0.0F) {
                    epsilon = -positionThreshold;
                    bracketed = true;
                    break;
                }
            }

            // With no crossing in the window, its start is returned as the settle time.
            if (!bracketed) {
                return left;
            }

            float newEndTime = right;
            // Repeatedly interpolates the crossing, makes it the new window end and resamples
            // [left, end]; stops once the position there is no longer strictly inside the
            // threshold or the end moved by less than 0.0625 s.
            while (true) {
                float newStartTime = bisect(epsilon, left, newEndTime);
                float previousEndTime = newEndTime;
                newEndTime = newStartTime;
                if (!(Math.abs(this.getPosition(newEndTime)) < positionThreshold)
                        || !(previousEndTime - newEndTime >= 0.0625F)) {
                    break;
                }

                // shrink the window to [left, newEndTime] and sample it again
                float step = (newEndTime - left) / deltaTime;
                for (int i = 0; i < 17; ++i) {
                    samples[i] = this.getPosition(i * step + left);
                }
            }

            float position = this.getPosition(newEndTime);
            float velocity = this.getVelocity(newEndTime);
            float tempCount = 0.0F;
            // Newton polish from the last end until |x| ≤ positionThreshold; reaching 999 steps
            // sets the count to 1000, so the check below returns −1.
            while (!(Math.abs(position) <= positionThreshold)) {
                float nextCount = 1.0F + tempCount;
                if (tempCount >= 999.0F) {
                    tempCount = nextCount;
                    break;
                }

                newEndTime -= position / velocity;
                position = this.getPosition(newEndTime);
                velocity = this.getVelocity(newEndTime);
                tempCount = nextCount;
            }

            if (tempCount <= 999.0F) {
                return newEndTime;
            }
            return -1.0F;
        }
    }
}
