/*
 * Tests FlingEstimator's duration and distance for a fast fling, which decays to 2000 px/s and
 * then adds a fixed tail, for a slow fling under the stronger friction, and for a zero velocity.
 */
package com.vivo.motion.estimate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlingEstimatorTest {

    @Test
    public void fastFlingDecaysTo2000ThenAddsTheFixedTail() {
        FlingEstimator estimator = new FlingEstimator();
        estimator.configure(-5000f, 25f, 2f);
        // from 5000 to 2000 px/s at friction 2 takes ln(2.5) / 2 s and covers 3000 / 2 px; the tail is 1.157 s, 557 px
        assertEquals((Math.log(2.5) / 2 + 1.157) * 1000, estimator.getDuration(), 0.5);
        // 1500 + 557 = 2057 px, negative because the velocity is negative.
        assertEquals(-(3000f / 2 + 557), estimator.getDistance(), 0.5f);
    }

    @Test
    public void slowFlingUsesTheStrongerFrictionAndNoVelocityMeansNoFling() {
        FlingEstimator estimator = new FlingEstimator();
        estimator.configure(1000f, 25f, 2f);
        // 1000 px/s starts below 2000, so it decays straight to 25 at friction 3.2: ln(40) / 3.2 ≈
        // 1.153 s, about 1153 ms.
        assertEquals(Math.log(1000 / 25.0) / 3.2 * 1000, estimator.getDuration(), 0.5);

        // A zero velocity yields zero duration and zero distance.
        estimator.configure(0f, 25f, 2f);
        assertEquals(0f, estimator.getDuration(), 0f);
        assertEquals(0f, estimator.getDistance(), 0f);
    }
}
