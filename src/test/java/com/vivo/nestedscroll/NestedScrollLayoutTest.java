/*
 * Checks under Robolectric that NestedScrollLayout lets its content be pulled or flung past an
 * edge and then springs it back to a translation of exactly zero. One test drags a RecyclerView by
 * touch and the other hands a nested fling up from a vertical ViewPager2. Each test wraps one
 * child with layoutAround, feeds it touch events or nested-scroll calls, and then steps the
 * layout's over-scroller frame by frame with settle until it reports finished. The rows adapter is
 * public and static because other test classes reuse it.
 */
package com.vivo.nestedscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollLayoutTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Adapter of plain rows of the given height. */
    public static RecyclerView.Adapter<RecyclerView.ViewHolder> rows(int count, int height) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // The height may be ViewGroup.LayoutParams.MATCH_PARENT, which the pager tests
                // pass so that each row fills a whole page. With 30 rows of 100 px, the list is
                // 3000 px tall inside an 800 px layout.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    /** A vertical layout around the given content, inflated and laid out at 480 x 800. */
    private NestedScrollLayout layoutAround(View content) {
        NestedScrollLayout layout = new NestedScrollLayout(context, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content, new LinearLayout.LayoutParams(480, 800));
        // Called by hand because no inflater runs here. The measure and layout that follow give
        // the child its 480 x 800 frame before any event arrives.
        layout.onFinishInflate();
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        return layout;
    }

    /** Draws frames (16 ms each) until the over-scroller is done; returns the largest translation seen. */
    static float settle(NestedScrollLayout layout, View content) {
        float peak = 0;
        // The loop is capped at 300 frames, about 4.8 s of fake time, so a spring that never
        // finishes ends the loop instead of hanging. The caller's assertions then catch it.
        for (int i = 0; i < 300 && !layout.getOverScroller().isFinished(); i++) {
            // The main looper's clock moves 16 ms before each computeScroll, so every step sees
            // one more frame of elapsed time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
            peak = Math.max(peak, Math.abs(content.getTranslationY()));
        }
        // One more computeScroll after the loop gives the layout a last pass once the scroller has
        // finished, so the translation the caller reads next is the resting one.
        layout.computeScroll();
        return peak;
    }

    private static void touch(View view, long downTime, int action, float y) {
        // Every event of a gesture shares downTime and sits at x = 200, so the layout sees one
        // continuous pointer stream timed by the fake clock.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 200, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragPastTheTopEdgeAndReleaseSpringsBackToRestAtZero() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(rows(30, 100));
        NestedScrollLayout layout = layoutAround(list);

        long downTime = SystemClock.uptimeMillis();
        touch(layout, downTime, MotionEvent.ACTION_DOWN, 100);
        // Twenty moves from y = 120 to 500, in 20 px steps 40 ms apart, pull 400 px downward on a
        // list that starts at its top and so cannot scroll that way.
        for (int y = 120; y <= 500; y += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            touch(layout, downTime, MotionEvent.ACTION_MOVE, y);
        }
        float pulled = list.getTranslationY();
        // The content must move, but by less than the finger: a 400 px pull has to give more than
        // 50 and less than 400 px of translation.
        assertTrue("pulled " + pulled, pulled > 50 && pulled < 400);
        touch(layout, downTime, MotionEvent.ACTION_UP, 500);

        settle(layout, list);
        assertTrue(layout.getOverScroller().isFinished());
        assertEquals(0f, list.getTranslationY(), 0f);
    }

    @Test
    public void flingAtThePagerEdgeBouncesOutAndSettlesAtZero() {
        ViewPager2 pager = new ViewPager2(context);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        pager.setAdapter(rows(2, ViewGroup.LayoutParams.MATCH_PARENT));
        NestedScrollLayout layout = layoutAround(pager);
        // ViewPager2 keeps its pages in an inner RecyclerView as its first child. That list is the
        // nested-scroll child that would call the layout.
        View pagerList = pager.getChildAt(0);

        // the pager's list flings towards its first page: the fling goes past the top edge
        layout.onStartNestedScroll(pagerList, pagerList, View.SCROLL_AXIS_VERTICAL);
        // onNestedPreFling is called directly, with no touch stream, so only the layout's own
        // fling handling can move the pager.
        layout.onNestedPreFling(pagerList, 0, -5000);
        float peak = settle(layout, pager);
        // A peak above 20 px shows the pager really left rest before coming back, rather than
        // never moving.
        assertTrue("bounced out to " + peak, peak > 20);
        assertEquals(0f, pager.getTranslationY(), 0f);
    }
}
