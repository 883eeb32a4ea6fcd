/*
 * Samples BounceInterpolator at ten inputs from 0 to 1 and compares each with an expected value
 * within 0.005. The expected curve rises to 1 near 0.2395, drops to 0.088 at 0.5, rebounds to
 * 0.298 at 0.6, and falls to 0 at 1.
 */
package com.vivo.widget.timemanager.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BounceInterpolatorTest {

    @Test
    public void curveRisesToOneThenBouncesDownToRest() {
        BounceInterpolator interpolator = new BounceInterpolator();
        float[][] points = {
                {0f, 0f}, {0.1f, 0.661f}, {0.2395f, 1f}, {0.3f, 0.936f}, {0.5f, 0.088f},
                {0.6f, 0.298f}, {0.7f, 0.160f}, {0.8f, 0.095f}, {0.9f, 0.012f}, {1f, 0f}};
        for (float[] point : points) {
            assertEquals("at " + point[0], point[1], interpolator.getInterpolation(point[0]), 0.005f);
        }
    }
}
