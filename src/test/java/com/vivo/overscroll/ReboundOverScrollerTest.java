/*
 * Tests ReboundOverScroller's per-axis springs directly, stepping frames by hand with frame
 * instead of going through a view. The tests cover three cases: a bounce started with
 * startBoundBackY that returns to zero, a free fling that coasts to the distance its friction
 * allows, and a fling that replaces a running bounce. A fourth case checks that abort jumps to an
 * estimated end. Where adaptiveDecay is switched off, the expected fling distance is the closed
 * form given in the test's comment.
 */
package com.vivo.overscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.vivo.overscroll.ReboundOverScroller.ReboundSpring;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReboundOverScrollerTest {

    /** One 16 ms frame of both axes, advanced the way NestedScrollLayout.computeScroll does it; returns the y position. */
    static int frame(ReboundOverScroller scroller) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // An axis whose update returns false is finished at once, so a spring that has come to
        // rest stops counting as running and isFinished can turn true.
        if (!ReboundSpring.isFinished(scroller.scrollerX) && !scroller.scrollerX.update()) {
            scroller.scrollerX.finish();
        }
        if (!ReboundSpring.isFinished(scroller.scrollerY) && !scroller.scrollerY.update()) {
            scroller.scrollerY.finish();
        }
        return ReboundSpring.getPosition(scroller.scrollerY);
    }

    @Test
    public void bounceReturnsToZeroThenALaterFlingCoastsToItsRestingDistance() {
        ReboundOverScroller scroller = new ReboundOverScroller(ApplicationProvider.getApplicationContext());
        scroller.scrollerY.adaptiveDecay = false;

        assertTrue(scroller.startBoundBackY(3000));
        int peak = 0;
        // The bounce is capped at 300 frames, 4.8 s of fake time.
        for (int i = 0; i < 300 && !scroller.isFinished(); i++) {
            peak = Math.max(peak, frame(scroller));
        }
        // startBoundBackY got a positive velocity, so a positive peak above 20 px shows the spring
        // went outward before returning.
        assertTrue("bounced out to " + peak, peak > 20);
        assertTrue(scroller.isFinished());
        assertEquals(0, ReboundSpring.getPosition(scroller.scrollerY));

        // tension 0, friction 2: v(t) = v0 e^(-2t) comes to rest (|v| <= 25) after (v0 - 25) / 2 px
        scroller.fling(0, -6000, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (int i = 0; i < 400 && !scroller.isFinished(); i++) {
            frame(scroller);
        }
        assertTrue(scroller.isFinished());
        // (6000 - 25) / 2 in integer arithmetic is 2987, so the fling must rest at -2987 within 2
        // px, which allows for rounding over the frames.
        assertEquals(-(6000 - 25) / 2, ReboundSpring.getPosition(scroller.scrollerY), 2);
    }

    @Test
    public void abortedFlingJumpsToItsEstimatedEndOnTheFlingSide() {
        ReboundOverScroller scroller = new ReboundOverScroller(ApplicationProvider.getApplicationContext());
        scroller.fling(0, -6000, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (int i = 0; i < 5; i++) {
            // Five 16 ms frames all sit on the negative side, the direction of the -6000 px/s
            // fling.
            assertTrue(frame(scroller) < 0);
        }
        scroller.abort();
        // estimate: decay from 6000 to 2000 px/s with friction 2, then a 557 px tail
        assertEquals(-((6000 - 2000) / 2 + 557), ReboundSpring.getPosition(scroller.scrollerY), 1);
    }

    @Test
    public void flingDuringABounceCoastsAsAFreshFling() {
        ReboundOverScroller scroller = new ReboundOverScroller(ApplicationProvider.getApplicationContext());
        scroller.scrollerY.adaptiveDecay = false;
        assertTrue(scroller.startBoundBackY(3000));
        // One frame in, the bounce is at a positive position, so it is still live when the fling
        // replaces it.
        assertTrue(frame(scroller) > 0);

        // the bounce's velocity-reverse listener belongs to the bounce, not to the fling that replaces it
        scroller.fling(0, -6000, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (int i = 0; i < 400 && !scroller.isFinished(); i++) {
            frame(scroller);
        }
        assertTrue(scroller.isFinished());
        // The same -2987 rest as a fling from zero shows that nothing from the bounce carries over
        // into the fling.
        assertEquals(-(6000 - 25) / 2, ReboundSpring.getPosition(scroller.scrollerY), 2);
    }
}
