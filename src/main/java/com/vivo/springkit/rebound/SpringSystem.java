/*
 * A single damped spring that the caller configures with setConfig, setCurrentValue, setVelocity
 * and setEndValue, then drives by calling advance with each frame's elapsed seconds. advance adds
 * the capped frame time to an accumulator and spends it in fixed solver steps. It then blends the
 * last two steps for the leftover fraction and snaps the spring once it rests or, with clamping
 * on, overshoots. advance does nothing only while the spring is at rest and was already at rest
 * after the previous call. start clears that flag, so even a resting spring runs one more advance
 * and notifies its listeners.
 */
package com.vivo.springkit.rebound;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One damped spring of unit mass: a = tension * (end - x) - friction * v, velocities in px/s.
 * {@link #advance(double)} integrates it with Runge-Kutta in 1 ms steps, the same way as
 * com.evmerel.widget.common.view.ReboundOverScroller.AxisScroller#update.
 */
public class SpringSystem {
    /**
     * Caps the time taken from one frame, so a 500 ms stall advances only 64 ms (64 solver steps)
     * instead of jumping.
     */
    private static final double MAX_DELTA_TIME_SEC = 0.064d;
    private static final double SOLVER_TIMESTEP_SEC = 0.001d;

    public static class PhysicsState {
        public double position;
        public double velocity;
    }

    /**
     * Public so that callers read position and velocity directly after each advance.
     */
    public final PhysicsState currentState = new PhysicsState();
    /**
     * Snapshot taken just before the last solver step of an advance, used to interpolate the
     * leftover fraction.
     */
    private final PhysicsState previousState = new PhysicsState();
    /**
     * Carries the end-point estimate between advances; its position feeds the first acceleration
     * stage of the next step.
     */
    private final PhysicsState tempState = new PhysicsState();
    private final Set<SpringListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Zero tension and friction until setConfig is called: there is no restoring force, so
     * isAtRest ignores displacement.
     */
    private SpringConfig config = new SpringConfig(0.0d, 0.0d);
    private double startValue;
    private double endValue;
    /**
     * Time below one solver step that is carried into the next advance.
     */
    private double timeAccumulator;
    /**
     * True until start is called; after that, each advance records whether it ended at rest.
     */
    private boolean wasAtRest = true;

    public WeakReference<Context> contextRef;
    public boolean fixedStep;
    public boolean overshootClamping;
    /**
     * Thresholds for isAtRest, in the same units as position and velocity.
     */
    public double restDisplacement = 0.005d;
    public double restVelocity = 0.005d;

    public void setConfig(SpringConfig config) {
        this.config = config;
    }

    public void setCurrentValue(double value) {
        // Resetting startValue matters because isOvershooting compares against it to know the
        // direction of travel.
        startValue = value;
        currentState.position = value;
    }

    public void setVelocity(double velocity) {
        currentState.velocity = velocity;
    }

    public void setEndValue(double value) {
        // The current position becomes the start, so overshoot is judged from here toward the new
        // end.
        startValue = currentState.position;
        endValue = value;
    }

    public void start() {
        wasAtRest = false;
    }

    /** Comes to rest where it is and drops its listeners (they belong to the finished animation). */
    public void stop() {
        endValue = currentState.position;
        // Seeding tempState with the resting position keeps the next step's first stage from
        // reading a stale estimate. wasAtRest is left unchanged, so a moving spring gets one more
        // advance that settles it.
        tempState.position = endValue;
        currentState.velocity = 0.0d;
        listeners.clear();
    }

    public void addListener(SpringListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public boolean isAtRest() {
        // With zero tension only the velocity matters, since there is no end value to settle on.
        return Math.abs(currentState.velocity) <= restVelocity
                && (Math.abs(endValue - currentState.position) <= restDisplacement || config.tension == 0.0d);
    }

    public boolean isMoving() {
        return !wasAtRest;
    }

    private boolean isOvershooting() {
        // Direction comes from startValue versus endValue, so equal values or zero tension never
        // count as overshooting.
        return config.tension > 0.0d
                && ((startValue < endValue && currentState.position > endValue)
                || (startValue > endValue && currentState.position < endValue));
    }

    public void advance(double seconds) {
        boolean atRest = isAtRest();
        if (atRest && wasAtRest) {
            return;
        }
        timeAccumulator += seconds > MAX_DELTA_TIME_SEC ? MAX_DELTA_TIME_SEC : seconds;
        double tension = config.tension;
        double friction = config.friction;
        double position = currentState.position;
        double velocity = currentState.velocity;
        // State is copied into locals for the loop and written back once after it.
        double tempPosition = tempState.position;
        double tempVelocity = tempState.velocity;
        while (timeAccumulator >= SOLVER_TIMESTEP_SEC) {
            timeAccumulator -= SOLVER_TIMESTEP_SEC;
            // The pre-step state is saved only before the final step of this call, so
            // previousState and the result bracket the leftover fraction.
            if (timeAccumulator < SOLVER_TIMESTEP_SEC) {
                previousState.position = position;
                previousState.velocity = velocity;
            }
            // Stages a to d take the acceleration at the start, at two midpoints and at the end of
            // the step. Stage a reads tempPosition, the end-point estimate left by the previous
            // step or by stop, not position.
            double aAcceleration = (endValue - tempPosition) * tension - friction * velocity;
            double bVelocity = velocity + aAcceleration * SOLVER_TIMESTEP_SEC * 0.5d;
            double bAcceleration = (endValue - (position + velocity * SOLVER_TIMESTEP_SEC * 0.5d)) * tension
                    - friction * bVelocity;
            double cVelocity = velocity + bAcceleration * SOLVER_TIMESTEP_SEC * 0.5d;
            double cAcceleration = (endValue - (position + bVelocity * SOLVER_TIMESTEP_SEC * 0.5d)) * tension
                    - friction * cVelocity;
            tempPosition = position + cVelocity * SOLVER_TIMESTEP_SEC;
            tempVelocity = velocity + cAcceleration * SOLVER_TIMESTEP_SEC;
            double dAcceleration = (endValue - tempPosition) * tension - friction * tempVelocity;
            // The stages are combined with weights 1, 2, 2, 1 over 6.
            position += (velocity + 2.0d * (bVelocity + cVelocity) + tempVelocity) / 6.0d * SOLVER_TIMESTEP_SEC;
            velocity += (aAcceleration + 2.0d * (bAcceleration + cAcceleration) + dAcceleration) / 6.0d
                    * SOLVER_TIMESTEP_SEC;
        }
        tempState.position = tempPosition;
        tempState.velocity = tempVelocity;
        currentState.position = position;
        currentState.velocity = velocity;
        if (timeAccumulator > 0.0d) {
            // Example: a 16.6 ms frame runs 16 steps and leaves 0.6 ms, so alpha is 0.6 and the
            // result is 0.6 × new + 0.4 × previous; the 0.6 ms stays in the accumulator for the
            // next frame.
            double alpha = timeAccumulator / SOLVER_TIMESTEP_SEC;
            currentState.position = position * alpha + previousState.position * (1.0d - alpha);
            currentState.velocity = velocity * alpha + previousState.velocity * (1.0d - alpha);
        }
        if (isAtRest() || (overshootClamping && isOvershooting())) {
            // With tension the spring lands exactly on endValue; without it the end moves to where
            // the spring stopped. Either way velocity is zeroed and this call counts as at rest.
            if (tension > 0.0d) {
                startValue = endValue;
                currentState.position = endValue;
            } else {
                endValue = currentState.position;
                startValue = endValue;
            }
            currentState.velocity = 0.0d;
            atRest = true;
        }
        // Recorded after snapping, so the next advance returns early unless something moved the
        // spring or start was called.
        wasAtRest = atRest;
        // Runs on every advance that isn't skipped, including the one that settles. The
        // copy-on-write set lets a listener change the listener set during the loop.
        for (SpringListener listener : listeners) {
            listener.onSpringUpdate(this);
        }
    }
}
