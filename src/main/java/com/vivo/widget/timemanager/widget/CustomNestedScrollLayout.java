/*
 * Keeps a scrollable widget area from fighting with the pager and the desktop around it over
 * vertical swipes. dispatchTouchEvent records the down point and arms ResetInterceptRunnable,
 * which later lets the layout two levels up intercept touches. While the finger moves it re-arms
 * that task against a deadline measured from the down time, and on up or cancel it stores the
 * gesture's time and vertical direction. A move that repeats that direction within one second,
 * while the ViewPager2 from setCurrentPage is on page 1 (upward) or page 0 (downward), goes to the
 * parent and is reported to the desktop through ConfigUtils.notifyDesktop instead of reaching
 * NestedScrollLayout.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;

import androidx.viewpager2.widget.ViewPager2;

import com.vivo.nestedscroll.NestedScrollLayout;
import com.vivo.widget.timemanager.util.ConfigUtils;

/**
 * 处理小部件内嵌滑动冲突
 */

@RemoteViews.RemoteView
public class CustomNestedScrollLayout extends NestedScrollLayout {

    // 判定滑动冲突阈值时间
    private static final int CONFLICT_DETECT_TIMEOUT = 1 * 1000;

    // 按下坐标
    private float downX;
    private float downY;

    // 上次Touch时间
    private long lastEventTime = 0;

    // 上次滑动方向
    private int scrollDirection = 0;

    private int touchSlop;

    private boolean touchHandled;

    private int widgetId;

    /**
     * On each gesture this task fires at down time plus one long-press timeout if no move arrives,
     * or at down time plus two timeouts if moves keep arriving; up or cancel removes it first.
     */
    private ResetInterceptRunnable interceptResetTask = new ResetInterceptRunnable();

    /**
     * Must be set before the first ACTION_MOVE reaches dispatchTouchEvent, which reads its current
     * item there.
     */
    private ViewPager2 currentPage;

    public CustomNestedScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public CustomNestedScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * 判定滑动距离是否超过阈值
     *
     * @param x1 终点坐标
     * @param x2 起点坐标
     * @return 滑动方向 0 未超过阈值 1 终点小于起点 -1 终点大于起点
     */
    private int directionOf(float x1, float x2) {
        // Example with a slop of 8 px: end 100 and start 120 differ by 20, so the result is 1
        // (upward). End 115 and start 120 differ by 5, so the result is 0.
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (x1 < x2 && Math.abs(x1 - x2) > touchSlop) {
            return 1;
        } else if (x1 > x2 && Math.abs(x1 - x2) > touchSlop) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchHandled = false;
                // 长按定时器
                postDelayed(interceptResetTask, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                removeCallbacks(interceptResetTask);
                // 滑动冲突判定
                boolean isNestedRightScroll = currentPage.getCurrentItem() == 1 && scrollDirection == 1 && directionOf(ev.getY(), downY) == 1;
                boolean isNestedLeftScroll = currentPage.getCurrentItem() == 0 && scrollDirection == -1 && directionOf(ev.getY(), downY) == -1;
                // lastEventTime is the end of the previous gesture. If that gesture ended at 10000
                // ms and this move comes at 10600 ms, 600 < 1000 and the move is treated as a
                // conflict.
                if ((isNestedRightScroll || isNestedLeftScroll) && ev.getEventTime() - lastEventTime < CONFLICT_DETECT_TIMEOUT) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    ConfigUtils.notifyDesktop(this.widgetId, this);
                    // Returning false without calling super keeps NestedScrollLayout from
                    // scrolling on this move.
                    return false;
                }
                // Keeps the task's deadline at two long-press timeouts after the down event. With
                // a 400 ms timeout and a move 300 ms after down, the task is reposted 500 ms out.
                // A negative remainder is clamped to zero by Handler, so the task runs as soon as
                // possible.
                long remaining = ViewConfiguration.getLongPressTimeout() * 2 - (ev.getEventTime() - ev.getDownTime());
                postDelayed(interceptResetTask, remaining);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(interceptResetTask);
                // Saved for the next gesture's conflict check in ACTION_MOVE, which compares
                // against this time and direction.
                lastEventTime = ev.getEventTime();
                scrollDirection = directionOf(ev.getY(), downY);
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(interceptResetTask);
                lastEventTime = ev.getEventTime();
                scrollDirection = directionOf(ev.getY(), downY);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    final class ResetInterceptRunnable implements Runnable {
        @Override
        public final void run() {
            /*长按超时，允许外两层父布局拦截事件*/
            getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    public void setCurrentPage(ViewPager2 viewPager) {
        currentPage = viewPager;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }
}
