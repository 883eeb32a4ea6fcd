/*
 * Tests how CustomNestedScrollLayout handles upward swipes while a vertical two-page ViewPager2
 * sits on its last page. A lone swipe, or one made 1.5 s after the last, must stay in the widget.
 * A third swipe made right after the second must be passed to the host through
 * onCommandToLauncherExtra, carrying the widget id. LauncherHostView records the Bundles it gets,
 * and InflatedLayout builds the layout the way inflation would. swipe sends a down and a move, and
 * optionally an up followed by the spring-back.
 */
package com.vivo.widget.timemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.vivo.nestedscroll.NestedScrollLayoutTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomNestedScrollLayoutTest {

    /** The launcher's host view; the launcher declares onCommandToLauncherExtra, here it records the calls. */
    static class LauncherHostView extends AppWidgetHostView {
        final List<Bundle> commands = new ArrayList<>();

        LauncherHostView(Context context) {
            super(context);
        }

        void onCommandToLauncherExtra(int command, Bundle extra) {
            // Any command other than 200 fails the test at the moment the host receives it.
            assertEquals(200, command);
            commands.add(extra);
        }
    }

    /** The layout as the widget's XML gives it: the pager inside, inflation finished. */
    static class InflatedLayout extends CustomNestedScrollLayout {
        InflatedLayout(Context context, View pager) {
            super(context, null);
            setOrientation(LinearLayout.VERTICAL);
            addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // onFinishInflate runs only after the pager has been added, the same order inflation
            // gives.
            onFinishInflate();
        }
    }

    /** A swipe on the host; once lifted, frames are drawn until the layout's spring-back is over. */
    private static void swipe(ViewGroup host, float fromY, float toY, boolean lift) {
        long down = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // With 50 ms between the down and the move, the 300 px from y = 350 to 50 is an upward
        // move of about 6000 px/s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, toY, 0));
        if (lift) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, toY, 0));
            // The layout is taken as the host's first child.
            CustomNestedScrollLayout layout = (CustomNestedScrollLayout) host.getChildAt(0);
            // The spring-back is capped at 100 frames, 1.6 s of fake time.
            for (int i = 0; i < 100 && !layout.getOverScroller().isFinished(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                layout.computeScroll();
            }
            assertTrue(layout.getOverScroller().isFinished());
        }
    }

    @Test
    public void aRepeatedSwipeUpOnTheLastPageIsHandedToTheLauncher() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager2 pager = new ViewPager2(activity);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        pager.setAdapter(NestedScrollLayoutTest.rows(2, ViewGroup.LayoutParams.MATCH_PARENT));
        InflatedLayout layout = new InflatedLayout(activity, pager);
        layout.setCurrentPage(pager);
        // The id set here is the one the host is expected to find in the Bundle's "widgetId".
        layout.setWidgetId(7);
        LauncherHostView host = new LauncherHostView(activity);
        host.addView(layout, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(host);
        // smoothScroll false moves to the last page at once, so the swipes start there.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();

        swipe(host, 350, 50, true);
        assertTrue("a first swipe stays in the widget", host.commands.isEmpty());
        // 1.5 s of fake time separates the first and second swipes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        swipe(host, 350, 50, true);
        assertTrue("a swipe more than a second later stays in the widget", host.commands.isEmpty());

        // This swipe is never lifted, so the hand-off must happen during the move, and the lone
        // command must carry vertical_intercepted.
        swipe(host, 350, 50, false);
        assertEquals(1, host.commands.size());
        Bundle extra = host.commands.get(0);
        assertEquals(7, extra.getInt("widgetId"));
        assertTrue(extra.getBoolean("vertical_intercepted"));
        // The pager is still on page 1, so the swipe did not change the page.
        assertEquals(1, pager.getCurrentItem());
    }
}
