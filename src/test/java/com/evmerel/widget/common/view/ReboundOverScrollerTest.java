/*
 * Tests ReboundOverScroller's fling, whose final position is predicted up front, and its
 * springBack toward the nearest bound, stepping the scroller in 16 ms frames.
 */
package com.evmerel.widget.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReboundOverScrollerTest {

    /** Runs 16 ms frames until the scroller is done; returns the number of frames. */
    static int run(ReboundOverScroller scroller) {
        int frames = 0;
        // Capped at 400 frames (6.4 s) so a scroller that never finishes fails the assertions
        // instead of hanging.
        while (frames < 400 && !scroller.isFinished()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroller.computeScrollOffset();
            frames++;
        }
        return frames;
    }

    @Test
    public void flingComesToRestAtItsPredictedFinalPosition() {
        ReboundOverScroller scroller = new ReboundOverScroller(ApplicationProvider.getApplicationContext());
        // Start y 1000, velocity -5000, y range ±100000, wide enough that no bound is reached.
        scroller.fling(0, 1000, 0, -5000, 0, 0, -100000, 100000);
        // friction 2.2 takes v from 5000 down to the rest velocity 25 over (5000 - 25) / 2.2 px, upwards
        int predicted = scroller.getFinalY();
        // 1000 - (5000 - 25) / 2.2 = 1000 - 2261.4 ≈ -1261, within 1 px.
        assertEquals(-(5000 - 25) / 2.2f + 1000, predicted, 1);
        assertTrue(scroller.isScrollingInDirection(0, -5000));

        run(scroller);
        assertTrue(scroller.isFinished());
        // The run must end within 2 px of the predicted final y.
        assertEquals(predicted, scroller.getCurrY(), 2);
    }

    @Test
    public void springBackReturnsAnOverScrolledPositionToTheNearestBound() {
        ReboundOverScroller scroller = new ReboundOverScroller(ApplicationProvider.getApplicationContext());
        // y 300 lies above the range 0..200, so it springs to 200 and takes more than five frames.
        assertTrue(scroller.springBack(0, 300, 0, 0, 0, 200));
        assertTrue(run(scroller) > 5);
        assertEquals(200, scroller.getCurrY());
        // within the bounds there is nothing to do
        assertTrue(!scroller.springBack(0, 150, 0, 0, 0, 200));
    }
}
