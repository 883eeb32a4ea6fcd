/*
 * Smooth-scrolls a RecyclerView to a target position in two phases. While the target view is not
 * laid out, onSeekTargetStep scrolls linearly along the layout manager's unit direction vector in
 * 10,000-pixel legs, and counts remainingDx and remainingDy down by each step. Once the view
 * appears, onTargetFound aligns it with the container edge that faces the scroll direction and
 * finishes with a decelerating scroll. targetPoint carries that direction from the first phase to
 * the second, and onStop clears all three fields so the scroller can be reused.
 */
package com.vivo.springkit.scroll;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.springkit.util.SpringLog;

public class SpringScroller extends RecyclerView.SmoothScroller {
    private static final String TAG = SpringScroller.class.getName();
    private final float millisecondsPerPixel;
    protected final LinearInterpolator linearInterpolator = new LinearInterpolator();
    protected final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    protected int remainingDx = 0;
    protected int remainingDy = 0;
    protected PointF targetPoint;

    public SpringScroller(Context context) {
        millisecondsPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
    }

    /**
     * Rounds up, so any nonzero distance takes at least 1 ms; the sign of dx is ignored.
     */
    private int calculateTimeForDistance(int dx) {
        SpringLog.verbose(TAG, "calculateTimeForScrolling : " + Math.ceil(Math.abs(dx) * millisecondsPerPixel));
        return (int) Math.ceil(Math.abs(dx) * millisecondsPerPixel);
    }

    /**
     * start and end are the view's edges including its margins, and startVal and endVal are the
     * container's padded edges; the result is how far the view must move. For SNAP_TO_START with
     * the view's left edge at 300 and padding 0, the result is -300. SNAP_TO_ANY moves only a view
     * that sticks out: past the start it aligns the start, past the end it aligns the end, and
     * otherwise it returns 0. Any other preference throws.
     */
    private static int calculateScrollDelta(int start,int end,int startVal,int endVal,int snapPreference){
        if (snapPreference == LinearSmoothScroller.SNAP_TO_START) {
            return startVal - start;
        } else if (snapPreference == LinearSmoothScroller.SNAP_TO_ANY) {
            int dtStart = startVal - start;
            if (dtStart > 0) {
                return dtStart;
            } else {
                int dtEnd = endVal - end;
                return Math.min(dtEnd, 0);
            }
        } else if (snapPreference == LinearSmoothScroller.SNAP_TO_END) {
            return endVal - end;
        }
        throw new IllegalArgumentException("snap preference should be one of the constants defined in SmoothScroller, starting with SNAP_");
    }

    // Returns 0 once the remaining distance is used up or its sign flips
    private static int computeRemainingScroll(int remaining,int currentScroll){
        // For example, remaining 100 and a step of 150 give -50, whose product with 100 is
        // negative, so 0 is returned; a remaining of 0 also yields 0.
        int result = remaining - currentScroll;
        return (remaining * result <= 0) ? 0 : result;
    }

    /**
     * This is 25 ms per inch of screen. At 480 dpi it is about 0.052 ms per pixel, so 10,000 px
     * take ceil(520.8) = 521 ms.
     */
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return  25f / displayMetrics.densityDpi;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
        remainingDy = 0;
        remainingDx = 0;
        targetPoint = null;
    }

    @Override
    protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        if (getChildCount() == 0) {
            stop();
            return;
        }
        remainingDx = computeRemainingScroll(remainingDx,dx);
        remainingDy = computeRemainingScroll(remainingDy,dy);
        // Still inside the current leg: returning without touching action lets the previous update
        // keep running.
        if (remainingDx != 0 || remainingDy != 0) {
            return;
        }else {
            PointF pf = computeScrollVectorForPosition(getTargetPosition());
            // No usable direction (a null or zero vector), so the scroller falls back to an
            // immediate jump to the position.
            if (pf == null || (pf.x == 0.0f && pf.y == 0.0f)) {
                action.jumpTo(getTargetPosition());
                stop();
                return;
            } else {
                // normalize makes the vector unit length, so one leg is 10,000 px split over the
                // axes; for example, (0, 1) gives a remainingDy of 10000.
                normalize(pf);
                targetPoint = pf;
                remainingDx = (int) (pf.x * 10000);
                remainingDy = (int) (pf.y * 10000);

                int time = calculateTimeForDistance(10000);
                // The action asks for 20% more distance and time than remaining tracks (12,000 px
                // over 1.2 times the time). Remaining therefore reaches zero, and a new leg is
                // issued while the old one is still moving.
                action.update((int) (remainingDx * 1.2f),
                        (int) (remainingDy * 1.2f),
                        (int) (time * 1.2f),
                        linearInterpolator);
            }
        }
    }

    @Override
    protected void onTargetFound(View view, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        int dx = 0;
        int dy = 0;
        int dxD = 1;
        int dyD = 1;
        int time = 0;

        // A positive component means scrolling forward, so the target is aligned to the end edge,
        // and a negative one aligns it to the start edge. No direction, including targetPoint
        // being null after a direct hit, uses SNAP_TO_ANY.
        if (targetPoint == null || targetPoint.x == 0.0f){
            dxD = LinearSmoothScroller.SNAP_TO_ANY;
        }else {
            dxD = targetPoint.x > 0.0f ? LinearSmoothScroller.SNAP_TO_END : LinearSmoothScroller.SNAP_TO_START;
        }

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null && layoutManager.canScrollHorizontally()) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            dx = calculateScrollDelta(layoutManager.getDecoratedLeft(view) - layoutParams.leftMargin,
                    layoutManager.getDecoratedRight(view) + layoutParams.rightMargin,
                    layoutManager.getPaddingLeft(),
                    layoutManager.getWidth() - layoutManager.getPaddingRight(),
                    dxD);
        }

        if (targetPoint == null || targetPoint.y  == 0.0f){
            dyD = LinearSmoothScroller.SNAP_TO_ANY;
        }else {
            dyD = targetPoint.y > 0.0f ? LinearSmoothScroller.SNAP_TO_END : LinearSmoothScroller.SNAP_TO_START;
        }

        if (layoutManager != null && layoutManager.canScrollVertically()) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            dy = calculateScrollDelta(layoutManager.getDecoratedTop(view) - layoutParams.topMargin,
                    layoutManager.getDecoratedBottom(view) + layoutParams.bottomMargin,
                    layoutManager.getPaddingTop(),
                    layoutManager.getHeight() - layoutManager.getPaddingBottom(),
                    dyD);
        }
        // The duration is the time for the straight-line distance divided by 0.3356, about three
        // times longer. For dx 300 and dy 400 the distance is 500 px, which is 27 ms at 480 dpi,
        // then ceil(80.45) = 81 ms.
        time = (int) Math.ceil(calculateTimeForDistance((int) Math.sqrt((dx * dx) + (dy * dy))) / 0.3356d);
        if (time > 0) {
            // Deltas are negated because the action takes a scroll distance, which moves content
            // opposite to the view movement returned by calculateScrollDelta. Nothing is issued
            // when the view is already aligned.
            action.update(-dx, -dy, time, decelerateInterpolator);
        }
    }
}
