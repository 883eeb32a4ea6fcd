package com.vivo.motion.estimate;

import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.vivo.springkit.rebound.SpringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringEstimatorTest {

    /** Distance from the end value at time t of a unit-mass spring (tension k, friction c), started x0 away with v0. */
    public static double displacement(double k, double c, double x0, double v0, double t) {
        // The sign of c^2 - 4k, from r^2 + c r + k = 0, picks the case: zero is critically damped,
        // above zero is over-damped, below zero is under-damped.
        double disc = c * c - 4 * k;
        if (disc == 0) {
            double r = -c / 2;
            return (x0 + (v0 - r * x0) * t) * Math.exp(r * t);
        } else if (disc > 0) {
            double r1 = (-c - Math.sqrt(disc)) / 2;
            double r2 = (-c + Math.sqrt(disc)) / 2;
            // b is chosen so that x(0) = x0 and x'(0) = v0.
            double b = (v0 - r1 * x0) / (r2 - r1);
            return (x0 - b) * Math.exp(r1 * t) + b * Math.exp(r2 * t);
        }
        double w = Math.sqrt(-disc) / 2;
        double r = -c / 2;
        // In the under-damped case the spring oscillates at frequency w inside an envelope that
        // decays as e^(-c t / 2).
        return Math.exp(r * t) * (x0 * Math.cos(w * t) + (v0 - r * x0) / w * Math.sin(w * t));
    }

    /**
     * A duration (ms) is a settle time: from then on the spring stays within +-threshold of its end,
     * and 60 ms earlier (under 4 frames) it was still outside.
     */
    public static void assertSettles(double k, double c, double x0, double v0, double threshold, float durationMs) {
        double t = durationMs / 1000.0;
        String what = "k=" + k + " c=" + c + " T=" + t;
        assertTrue(what, Math.abs(displacement(k, c, x0, v0, t - 0.06)) > threshold);
        // The check runs for 3 s in 5 ms steps, because an under-damped spring can swing back out
        // of the band after first entering it.
        for (double s = t; s < t + 3; s += 0.005) {
            assertTrue(what + " at " + s, Math.abs(displacement(k, c, x0, v0, s)) <= threshold);
        }
    }

    @Test
    public void durationIsTheSettleTimeOfUnderCriticallyAndOverDampedSprings() {
        SpringEstimator estimator = new SpringEstimator(ApplicationProvider.getApplicationContext());
        // tension/friction: 30^2 < 4*250 under-, 28^2 = 4*196 critically, 26^2 > 4*120 over-damped
        double[][] springs = {{250, 30}, {196, 28}, {120, 26}};
        for (double[] spring : springs) {
            // The spring starts 300 px from an end of 0 with velocity -1000. The 5 px position
            // threshold is the same one assertSettles checks.
            estimator.start(300f, 0f, -1000, new SpringConfig(spring[0], spring[1]), 5f, 25f);
            assertSettles(spring[0], spring[1], 300, -1000, 5, estimator.getDuration());
        }
    }

    @Test
    public void isFinishedWithinThePositionThresholdWhenSlowerThanTheVelocityThreshold() {
        SpringEstimator estimator = new SpringEstimator(ApplicationProvider.getApplicationContext());
        estimator.start(300f, 0f, -1000, new SpringConfig(120, 26), 5f, 25f);
        // over-damped: it creeps in at about 6 px/s per px of distance, so 3 px away it is still moving at ~18 px/s
        double t = 0;
        // This finds, to within 1 ms, the first time the spring is within 3 px of its end.
        while (Math.abs(displacement(120, 26, 300, -1000, t)) > 3) {
            t += 0.001;
        }
        // The speed comes from a central difference over 1 ms.
        double speed = Math.abs(displacement(120, 26, 300, -1000, t + 0.0005) - displacement(120, 26, 300, -1000, t - 0.0005)) / 0.001;
        assertTrue("speed " + speed, speed > 5 && speed < 25);
        // At that moment the spring is inside the 5 px threshold and slower than 25 px/s, so it
        // counts as finished.
        assertTrue(estimator.isFinished((float) t));
    }
}
