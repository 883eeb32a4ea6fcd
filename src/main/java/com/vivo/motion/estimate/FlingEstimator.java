/*
 * Estimates how long a fling lasts and how far it travels when its speed decays exponentially,
 * v(t) = v0·e^(−f·t), until it reaches threshold. configure must run first; it stores the speed as
 * a magnitude and its sign in direction, so distances carry the sign. Below a speed of 2000 with
 * friction under FRICTION_CONSTANT, the decay rate FRICTION_CONSTANT is used throughout. Otherwise
 * the given friction applies until the speed reaches 2000, and a fixed tail covers the rest. A
 * zero speed or friction makes each estimate log an error and return 0.
 */
package com.vivo.motion.estimate;

import com.vivo.springkit.util.SpringLog;

public final class FlingEstimator {
    private float direction;
    private float duration;
    private float friction = 2.2F;
    private static int VELOCITY_FLOOR = 5;
    private float offset = 0.0F;
    private float position;
    private static int SPLINE_FACTOR = 25;
    private float startVelocity = Float.MIN_VALUE;
    private float threshold = Float.MIN_VALUE;
    private static float FRICTION_CONSTANT = 3.2F;
    private static float TAIL_DURATION = 1.157F;

    public final float getDuration() {
        float duration;
        if (startVelocity == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "StartVelocity shouldn't be 0");
            return 0.0F;
        } else if (friction == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "Friction shouldn't be 0");
            return 0.0F;
        } else {
            if (startVelocity < 2000.0 && FRICTION_CONSTANT > friction) {
                // Seconds for the speed to fall from v0 to threshold; e.g. v0 = 1000 and threshold
                // = 1 give ln(0.001)/−3.2 ≈ 2.159 s, returned as about 2159 ms.
                duration = (float) (Math.log(threshold / startVelocity) / (-FRICTION_CONSTANT));
                this.duration = Math.abs(duration);
            } else {
                duration = (float) (Math.log(threshold / startVelocity) / (-friction));
                this.duration = Math.abs(duration);
                duration = this.duration;
                // When threshold < 2000 < v0, the full decay time minus computeTailDuration is the
                // time to slow from v0 to 2000, and the fixed TAIL_DURATION takes the place of the
                // remainder.
                this.duration = duration - computeTailDuration() + TAIL_DURATION;
            }

            return this.duration * 1000.0F;
        }
    }

    public final float getDistance() {
        if (startVelocity == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "StartVelocity shouldn't be 0");
            return 0.0F;
        } else if (friction == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "Friction shouldn't be 0");
            return 0.0F;
        } else {
            float distance;
            if (startVelocity < 2000.0 && FRICTION_CONSTANT > friction) {
                // getDuration returns milliseconds, so this converts back to seconds for the
                // exponent.
                distance = getDuration() / 1000.0F;
                // Integral of v0·e^(−3.2t) from 0 to T; the example above gives 1000/3.2 × (1 −
                // 0.001) ≈ 312.2.
                this.position = (float) (
                        direction * (startVelocity / (-FRICTION_CONSTANT) * (Math
                                .exp((-FRICTION_CONSTANT) * distance) - 1.0D)));
                distance = this.position;
            } else {
                distance = computeDuration() / 1000.0F;
                this.position = (float) (
                        direction * (startVelocity / (-friction) * (Math
                                .exp((-friction) * distance) - 1.0D)));
                // Removes the distance covered while decaying from 2000 to threshold, then adds a
                // fixed 557, mirroring the tail split in getDuration.
                this.position -= direction * (float) (2000.0 / (-friction) * (
                        Math.exp((-friction) * computeTailDuration()) - 1.0D));
                this.position += direction * 557.0F;
                distance = this.position;
            }

            return distance;
        }
    }

    private float computeDuration() {
        float duration;
        if (startVelocity == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "StartVelocity shouldn't be 0");
            return 0.0F;
        } else if (friction == 0.0F) {
            SpringLog.error("FlingEstimateUtils", "Friction shouldn't be 0");
            return 0.0F;
        } else {
            // Uses the configured friction with no tail split, giving the full-curve time that
            // getDistance integrates over; it also overwrites the duration field.
            duration = (float) (Math.log(threshold / startVelocity) / (-friction));
            this.duration = Math.abs(duration);
            return this.duration * 1000.0F;
        }
    }

    private float computeTailDuration() {
        // Seconds the configured friction needs to bring a speed of 2000 down to threshold.
        float duration = (float) (Math.log(threshold / 2000.0) / (-friction));
        return Math.abs(duration);
    }

    public final void configure(float velocity, float threshold, float friction) {
        this.threshold = threshold;
        startVelocity = Math.abs(velocity);
        this.friction = friction;
        // signum gives −1, 0 or 1, which getDistance multiplies into every distance term.
        direction = Math.signum(velocity);
        offset = 0.0F;
    }
}
