/*
 * Checks that SpringScroller, used as a RecyclerView smooth scroller, brings a target row fully
 * into view, aligned with the edge it was approached from. scrollTo starts the scroller on the
 * layout manager and pumps 16 ms frames until it stops running. The test scrolls down to row 40
 * and then back up to row 10, in a list of 100 rows of 100 px shown 800 px tall.
 */
package com.vivo.springkit.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.nestedscroll.NestedScrollLayoutTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpringScrollerTest {

    private static void scrollTo(RecyclerView list, int position) {
        SpringScroller scroller = new SpringScroller(list.getContext());
        scroller.setTargetPosition(position);
        list.getLayoutManager().startSmoothScroll(scroller);
        // The loop is capped at 600 frames, 9.6 s of fake time. The assertion after it fails if
        // the scroll is still running.
        for (int i = 0; i < 600 && scroller.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(scroller.isRunning());
    }

    @Test
    public void scrollsARecyclerViewUntilTheTargetRowIsAlignedWithTheNearEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(NestedScrollLayoutTest.rows(100, 100));
        // Setting the list as the activity's content attaches it to a window, so the idle below
        // lays out the first rows before any scroll starts.
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        shadowOf(Looper.getMainLooper()).idle();

        // scrolling down, the target ends up as the last row, its bottom on the list's bottom
        scrollTo(list, 40);
        assertEquals(40, layoutManager.findLastCompletelyVisibleItemPosition());
        // Row 40's bottom at 800 puts its top at 700, so rows 33 to 40 exactly fill the 800 px
        // list.
        assertEquals(800, layoutManager.findViewByPosition(40).getBottom());

        // scrolling up, it ends up as the first row, its top on the list's top
        scrollTo(list, 10);
        assertEquals(10, layoutManager.findFirstCompletelyVisibleItemPosition());
        // Row 10's top at 0 means rows 10 to 17 fill the list.
        assertEquals(0, layoutManager.findViewByPosition(10).getTop());
    }
}
