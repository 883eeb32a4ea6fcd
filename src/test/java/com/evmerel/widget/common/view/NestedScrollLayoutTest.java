/*
 * Tests that NestedScrollLayout reads its two boolean attributes, swallows touches when touch is
 * disabled, damps a nested over-pull and springs it back to zero through mScroller, then bounces a
 * fling off the top edge. Frames are simulated by advancing the main looper 16 ms and calling
 * computeScroll.
 */
package com.evmerel.widget.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.evmerel.widget.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollLayoutTest {

    @Test
    public void readsItsAttributesAndSpringsAPulledChildBackToZero() {
        Context context = ApplicationProvider.getApplicationContext();
        // Both attributes are set to false, the opposite of what the later assertions would show
        // if the attributes were ignored.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.disallowintercept_enable, "false")
                .addAttribute(R.attr.touch_enable, "false")
                .build();
        NestedScrollLayout layout = new NestedScrollLayout(context, attrs);
        assertFalse(layout.mIsDisallowIntercept);
        assertFalse(layout.mIsTouchEnable);
        // This child fails the test if any touch reaches it, so the dispatch below proves the
        // layout consumed the down event itself.
        View child = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                throw new AssertionError("touch reached the child of a touch-disabled layout");
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(child, new LinearLayout.LayoutParams(480, 800));
        // onFinishInflate is called by hand because the layout is built in code, not inflated.
        layout.onFinishInflate();
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertTrue(layout.dispatchTouchEvent(down));

        // a nested scroll child pulled down 300 px past its top edge, then let go
        assertTrue(layout.onStartNestedScroll(child, child, View.SCROLL_AXIS_VERTICAL));
        // An unconsumed dy of -300 is a pull past the top; the resulting translation must lie
        // between 50 and 300, meaning it is damped but not ignored.
        layout.onNestedScroll(child, 0, 0, 0, -300);
        float pulled = child.getTranslationY();
        assertTrue("pulled " + pulled, pulled > 50 && pulled < 300);
        layout.onStopNestedScroll(child);
        // At most 300 frames of 16 ms (4.8 s); each frame must not move the child further out than
        // the pulled position.
        for (int i = 0; i < 300 && !layout.mScroller.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
            assertTrue(child.getTranslationY() <= pulled);
        }
        assertTrue(layout.mScroller.isFinished());
        // the spring's last position, 0, reaches the content
        assertEquals(0f, child.getTranslationY(), 0f);

        // a fling toward the top edge (after the frame that sees the spring finished) bounces off it and rests at 0
        layout.computeScroll();
        layout.onNestedPreFling(child, 0, -4000);
        float bounce = 0;
        // Tracks the largest distance from rest, which must exceed 10 px before the fling settles
        // exactly at 0.
        for (int i = 0; i < 300 && !layout.mScroller.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
            bounce = Math.max(bounce, Math.abs(child.getTranslationY()));
        }
        assertTrue("bounce " + bounce, bounce > 10);
        assertEquals(0f, child.getTranslationY(), 0f);
    }
}
