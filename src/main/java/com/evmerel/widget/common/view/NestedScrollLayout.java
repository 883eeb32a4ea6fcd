/*
 * Lays out one content child and shifts it with a translation to give an elastic over-scroll,
 * driven by the platform nested-scrolling callbacks. As a nested-scrolling parent on its own
 * orientation axis, it uses onNestedPreScroll to undo an existing offset and onNestedScroll to
 * turn unconsumed distance into a damped offset. onStopNestedScroll starts a spring back to rest.
 * On a fling, onNestedPreFling starts its own scroller, and computeScroll follows it until the
 * child can scroll no further, then switches to a spring that drives the translation frame by
 * frame. mMoveDistance is the shared offset, and the per-edge flags and limits gate every move;
 * onFinishInflate must run before layout or configuration.
 */
package com.evmerel.widget.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.core.widget.ListViewCompat;

import widget.sdk.support.util.scroll.DisplayRefreshRate;

import com.evmerel.widget.common.R;
import com.evmerel.widget.common.util.VivoLog;

/** A LinearLayout that lays out its first child and translates it to give an
 *  elastic over-scroll effect during nested scrolling and flinging. */
@RemoteViews.RemoteView
public class NestedScrollLayout extends LinearLayout {
    public final String TAG = "NestedScrollLayout";
    /**
     * Direction codes for overScroll and doSpringBack: computeScroll passes DOWN or RIGHT when a
     * backward fling hits the start edge, and UP or LEFT when a forward fling hits the end edge.
     */
    public final int ORIENTATION_UP = 0;
    public final int ORIENTATION_DOWN = 1;
    public final int ORIENTATION_LEFT = 2;
    public final int ORIENTATION_RIGHT = 3;
    public final int MAX_PULL_VERTICAL_DISTANCE = 700;
    public final int MAX_PULL_HORIZONTAL_DISTANCE = 500;

    /**
     * Multiplier applied to damped movement in onScroll. The default -1 makes positive unconsumed
     * scroll produce a negative offset; setScrollFriction(f) stores -f.
     */
    public float mScrollFactor = -1.0f;
    /**
     * Created once in onFinishInflate and shared by the fling tracking, the edge spring and the
     * release spring.
     */
    public ReboundOverScroller mScroller;
    /**
     * Last scroller position seen by computeScroll; the difference from it gives the per-frame
     * delta. onPreFling resets it to 0 because each fling starts at 0.
     */
    public int mLastScrollY;
    public int mLastScrollX;
    /**
     * Per-direction pull limits. Zero means onScroll ignores that direction; transContent rejects
     * any offset whose magnitude exceeds the larger of the two limits on the axis.
     */
    public int mMaxPullDownDistance;
    public int mMaxPullUpDistance;
    public int mMaxPullLeftDistance;
    public int mMaxPullRightDistance;
    /**
     * While true, computeScroll skips the edge checks and copies the scroller position straight
     * into the translation; it is cleared once the scroller finishes.
     */
    public boolean mIsOverScrollTriggered;
    /**
     * Edge flags; transContent and onNestedPreFling consult them, and the setters keep the
     * matching pull limits in step.
     */
    public boolean mIsTopOverScrollEnabled = true;
    public boolean mIsBottomOverScrollEnabled = true;
    public boolean mIsLeftOverScrollEnabled = true;
    public boolean mIsRightOverScrollEnabled = true;
    /**
     * The first child only; it alone is laid out and translated.
     */
    public View mContentLayout;
    /**
     * Raw position of ACTION_DOWN, not updated on moves, so move deltas are totals since the touch
     * began.
     */
    public float mLastX, mLastY;
    public boolean mConsumeMoveEvent;//拦截父中的touch事件
    /**
     * Counts moves since ACTION_DOWN; after the third move the parent-intercept decision is
     * frozen.
     */
    public int mMoveIndex;
    /**
     * When false, dispatchTouchEvent swallows every event, so children receive none.
     */
    public boolean mIsTouchEnable = true;
    public boolean mIsDisallowIntercept = true;
    /**
     * Set on ACTION_DOWN so that the first ACTION_MOVE stops any running spring or fling once.
     */
    public boolean mNeedStartScroll = false;
    /**
     * Scales the scroller's current velocity when the edge spring starts in doSpringBack.
     */
    public float mMultiplier = 1.0f;

    /**
     * 记录mContentLayout的位移量
     */
    public float mMoveDistance;

    public NestedScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Enables nested scrolling on Lollipop and later, then applies only the attributes actually
     * present in XML; the TypedArray is recycled in finally even if a setter throws.
     */
    public NestedScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNestedScrollingEnabled(true);
        }

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.NestedScrollLayout, defStyle, 0);
        try {
            int indexCount = array.getIndexCount();
            for (int i = 0; i<indexCount; i++) {
                int attrsId = array.getIndex(i);
                if (attrsId == R.styleable.NestedScrollLayout_disallowintercept_enable) {
                    setDisallowIntercept(array.getBoolean(attrsId, false));
                } else if (attrsId == R.styleable.NestedScrollLayout_touch_enable) {
                    setTouchEnable(array.getBoolean(attrsId, true));
                }
            }
        } finally {
            array.recycle();
        }
    }

    /**
     * Example: friction 0.5 stores -0.5, so a damped step of 50 moves the content by -25.
     */
    public final void setScrollFriction(float friction) {
        mScrollFactor = -1 * friction;
    }

    /**
     * Idempotent, so a repeated onFinishInflate keeps the existing scroller and its spring
     * configuration.
     */
    private void initScroller() {
        if (mScroller != null) {
            return;
        }
        mScroller = new ReboundOverScroller(getContext());
    }

    /**
     * Throws when there is no child, since onLayout, transContent and the scroll checks all rely
     * on this reference.
     */
    private void initContentView() {
        mContentLayout = getChildAt(0);
        if (mContentLayout == null) {
            throw new RuntimeException("NestedScrollLayout must have at least one child!");
        }
    }

    /**
     * Stops only a running animation; a null or finished scroller is left untouched.
     */
    private void abortScroller() {
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    /**
     * The scroller position is used directly as the offset, because every spring settles toward 0,
     * the rest position.
     */
    private void onSpringScroll(float distance) {
        transContent(distance);
    }


    /**
     * Runs once per gesture, on the first move, so a finger landing during a spring freezes the
     * content where it is.
     */
    private void onStartScroll() {
        abortScroller();
        mNeedStartScroll = false;
    }

    /**
     * Converts unconsumed nested scroll into extra offset, damped harder the farther the content
     * is already pulled.
     */
    private void onScroll(float distance) {
        if (distance == 0) {
            return;
        }
        float maxPull = 0;
        if (getOrientation() == LinearLayout.VERTICAL) {
            maxPull = (distance > 0) ? mMaxPullUpDistance : mMaxPullDownDistance;
        } else {
            maxPull = (distance > 0) ? mMaxPullLeftDistance : mMaxPullRightDistance;
        }
        // A zero limit means that edge is disabled or unset, so no movement is applied.
        if (maxPull == 0) {
            return;
        }
        //y = ax*ax + bx，这里使用二元方程进行移动，x的因子从2逐渐电渐渐变大
        float factor = (float) Math.pow(mMoveDistance / maxPull, 2) * 4 + 2;
        // The cast truncates toward zero, so distances smaller than the factor add nothing.
        float realMoveY = (int) (distance / factor);

        VivoLog.d(TAG, "distance = " + realMoveY + ", mMoveDistance = " + mMoveDistance
                + " , damping = " + factor);

        transContent(realMoveY * mScrollFactor + mMoveDistance);

    }

    /**
     * Sole writer of mMoveDistance and the translation. A rejected value leaves both unchanged, so
     * the pull stops at the last accepted offset instead of clamping.
     */
    private void transContent(float distance) {
        VivoLog.d(TAG, "transContent : distance = " + distance);
        // 当前方向上的起始边界（上或左）不可越界时，不再向下位移
        boolean vertical = getOrientation() == VERTICAL;
        // Positive offsets show the start edge (top or left) and negative ones the end edge, so
        // each sign is gated by its own flag.
        if (!(vertical ? mIsTopOverScrollEnabled : mIsLeftOverScrollEnabled) && distance > 0){
            return; // 此时不再向下位移
        }
        if (!(vertical ? mIsBottomOverScrollEnabled : mIsRightOverScrollEnabled) && distance < 0){
            return; // 此时不再向上位移
        }
        if (getOrientation() == VERTICAL) {
            if (Math.abs(distance) > Math.max(mMaxPullDownDistance, mMaxPullUpDistance)) {
                return;
            }
        } else {
            if (Math.abs(distance) > Math.max(mMaxPullLeftDistance, mMaxPullRightDistance)) {
                return;
            }
        }

        // The offset is recorded even without a content child, so the spring and fling logic stay
        // consistent.
        mMoveDistance = distance;
        if (mContentLayout != null) {
            if (getOrientation() == LinearLayout.VERTICAL) {
                mContentLayout.setTranslationY(mMoveDistance);
            } else {
                mContentLayout.setTranslationX(mMoveDistance);
            }
        }

    }

    /**
     * Places only the first child at padding plus margins with its measured size, ignoring
     * LinearLayout stacking; it needs mContentLayout from onFinishInflate and MarginLayoutParams.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        MarginLayoutParams margin = (MarginLayoutParams) mContentLayout.getLayoutParams();
        mContentLayout.layout(
                getPaddingLeft() + margin.leftMargin,
                getPaddingTop() + margin.topMargin,
                getPaddingLeft() + margin.leftMargin + mContentLayout.getMeasuredWidth(),
                getPaddingTop() + margin.topMargin + mContentLayout.getMeasuredHeight());
    }

    /**
     * After LinearLayout measures, each child is measured again against the full spec with no
     * space counted as used, so every child can take the whole area.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for(int i = 0; i < getChildCount(); i++){
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

    }

    // -----------------------ScrollView实现-------------
    @Override
    public void onFinishInflate() {
        // Child lookup and scroller creation must happen here, because children do not exist yet
        // when the constructor runs.
        super.onFinishInflate();
        initContentView();
        initScroller();
        int bottomScrollBoundary = DisplayRefreshRate.getMaxPullVerticalDistance(getContext());
        int rightScrollBoundary = DisplayRefreshRate.getMaxPullHorizontalDistance(getContext());

        // Limits follow flags as they are at inflation; setters called later update both. The top
        // flag controls the pull-down limit, the bottom flag the pull-up limit, and likewise left
        // and right.
        mMaxPullDownDistance = mIsTopOverScrollEnabled ? bottomScrollBoundary : 0;
        mMaxPullUpDistance = mIsBottomOverScrollEnabled ? bottomScrollBoundary : 0;
        mMaxPullLeftDistance = mIsRightOverScrollEnabled ? rightScrollBoundary : 0;
        mMaxPullRightDistance = mIsLeftOverScrollEnabled ? rightScrollBoundary : 0;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Prevents a running spring from continuing to invalidate a view that is off-window.
        abortScroller();
    }


    // ---------------------迁移滑动和越界仿弹性回弹-----------------------
    @Override
    public void computeScroll() {
        // Runs each frame while the scroller animates; a finished or absent scroller ends any
        // spring state.
        if (mScroller == null || mScroller.isFinished() || !mScroller.computeScrollOffset()) {
            mIsOverScrollTriggered = false;
        } else {
            int currPos;
            // The horizontal branch mirrors the vertical one below, using X positions and
            // horizontal scroll checks.
            if (getOrientation() != LinearLayout.VERTICAL) {
                currPos = mScroller.getCurrX();
                int deltaX = currPos - mLastScrollX;
                mLastScrollX = currPos;
                // A ListView is checked through ListViewCompat.canScrollList; any other child
                // through canScrollHorizontally. When the check fails, the spring starts from the
                // fling's current velocity and this frame moves nothing.
                if (!mIsOverScrollTriggered && deltaX < 0
                        && mMoveDistance >= 0 && mContentLayout instanceof ListView) {
                    if (!ListViewCompat.canScrollList(((ListView) mContentLayout), -1)) {
                        VivoLog.d(TAG, "ORIENTATION_RIGHT overScroll");
                        overScroll(ORIENTATION_RIGHT, deltaX);
                        invalidate();
                        return;
                    }
                } else if (!mIsOverScrollTriggered && deltaX < 0
                        && mMoveDistance >= 0 && mContentLayout instanceof View) {
                    if (!mContentLayout.canScrollHorizontally(-1)) {
                        VivoLog.d(TAG, "ORIENTATION_RIGHT overScroll");
                        overScroll(ORIENTATION_RIGHT, deltaX);
                        invalidate();
                        return;
                    }
                }
                if (!mIsOverScrollTriggered && deltaX > 0
                        && mMoveDistance <= 0 && mContentLayout instanceof ListView) {
                    if (!ListViewCompat.canScrollList(((ListView) mContentLayout), 1)) {
                        VivoLog.d(TAG, "ORIENTATION_LEFT overScroll");
                        overScroll(ORIENTATION_LEFT, deltaX);
                        invalidate();
                        return;
                    }
                } else if (!mIsOverScrollTriggered && deltaX > 0
                        && mMoveDistance <= 0 && mContentLayout instanceof View) {
                    if (!mContentLayout.canScrollHorizontally(1)) {
                        VivoLog.d(TAG, "ORIENTATION_LEFT overScroll");
                        overScroll(ORIENTATION_LEFT, deltaX);
                        invalidate();
                        return;
                    }
                }

                // Once triggered, each frame sets the translation to the spring position; before
                // that, the child handles the fling itself and this layout only tracks the deltas.
                if (mIsOverScrollTriggered) {
                    VivoLog.d(TAG, "currX=" + currPos);
                    onSpringScroll(currPos);
                }
            } else {
                // Backward movement (deltaY < 0) only springs while the offset is not negative,
                // and forward movement only while it is not positive, so a fling never springs
                // against an existing opposite pull.
                currPos = mScroller.getCurrY();
                int deltaY = currPos - mLastScrollY;
                mLastScrollY = currPos;

                if (!mIsOverScrollTriggered && deltaY < 0
                        && mMoveDistance >= 0 && mContentLayout instanceof ListView) {
                    if (!ListViewCompat.canScrollList(((ListView) mContentLayout), -1)) {
                        VivoLog.d(TAG, "ORIENTATION_DOWN overScroll");
                        overScroll(ORIENTATION_DOWN, deltaY);
                        invalidate();
                        return;
                    }
                } else if (!mIsOverScrollTriggered && deltaY < 0
                        && mMoveDistance >= 0 && mContentLayout instanceof View) {
                    if (!mContentLayout.canScrollVertically(-1)) {
                        VivoLog.d(TAG, "ORIENTATION_DOWN overScroll");
                        overScroll(ORIENTATION_DOWN, deltaY);
                        invalidate();
                        return;
                    }
                }
                if (!mIsOverScrollTriggered && deltaY > 0
                        && mMoveDistance <= 0 && mContentLayout instanceof ListView) {
                    if (!ListViewCompat.canScrollList(((ListView) mContentLayout), 1)) {
                        VivoLog.d(TAG, "ORIENTATION_UP overScroll");
                        overScroll(ORIENTATION_UP, deltaY);
                        invalidate();
                        return;
                    }
                } else if (!mIsOverScrollTriggered && deltaY > 0
                        && mMoveDistance <= 0 && mContentLayout instanceof View) {
                    if (!mContentLayout.canScrollVertically(1)) {
                        VivoLog.d(TAG, "ORIENTATION_UP overScroll");
                        overScroll(ORIENTATION_UP, deltaY);
                        invalidate();
                        return;
                    }
                }

                if (mIsOverScrollTriggered) {
                    onSpringScroll(currPos);
                }
            }
            // Keeps computeScroll being called each frame until the scroller reports it is done.
            invalidate();
        }
    }

    /**
     * Sets the flag first so the following frames bypass the edge checks and follow the spring.
     */
    private void overScroll(int direction, int offset) {
        VivoLog.d(TAG, "overScroll, orientation = " + direction + ", offset = " + offset);
        mIsOverScrollTriggered = true;
        doSpringBack(direction, offset);
    }

    /**
     * Before the child scrolls, movement toward rest undoes the offset. Only the part needed to
     * reach 0 is consumed; the rest passes on to the child.
     */
    private void onPreScroll(int dx, int dy, int[] consumed) {
        if (getOrientation() == VERTICAL) {
            if (dy > 0 && mMoveDistance > 0) {
                if (dy > mMoveDistance) {//已经被拉动了100单位的距离，当向上滑动150单位的距离时，那么向上移动100单位的距离
                    consumed[1] += mMoveDistance;
                    transContent(0);
                } else {//已经被拉动了100单位的距离，当向上滑动50单位的距离时，那么向上移动消耗掉这50单位的距离
                    consumed[1] += dy;
                    transContent(mMoveDistance - dy);
                }
            } else if (dy < 0 && mMoveDistance < 0) {
                // Example: offset -80 and dy -30 give consumed -30 and an offset of -50; dy -120
                // gives consumed -80 and an offset of 0. The float is truncated when added to the
                // int array.
                if (dy < mMoveDistance) {
                    consumed[1] += mMoveDistance;
                    transContent(0);
                } else {
                    consumed[1] += dy;
                    transContent(mMoveDistance - dy);
                }
            }
        } else {
            if (dx > 0 && mMoveDistance > 0) {
                if (dx > mMoveDistance) {
                    consumed[0] += mMoveDistance;
                    transContent(0);
                } else {
                    consumed[0] += dx;
                    transContent(mMoveDistance - dx);
                }
            } else if (dx < 0 && mMoveDistance < 0) {
                if (dx < mMoveDistance) {
                    consumed[0] += mMoveDistance;
                    transContent(0);
                } else {
                    consumed[0] += dx;
                    transContent(mMoveDistance - dx);
                }
            }
        }
    }

    /**
     * Each fling starts from position 0 with unbounded limits on the layout's axis only;
     * computeScroll then reads positions relative to the reset last value.
     */
    private void onPreFling(float velocityX, float velocityY) {
        if (getOrientation() == VERTICAL) {
            mLastScrollY = 0;
            mScroller.fling(0, 0, 0, (int) (velocityY), 0, 0
                    , Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else {
            mLastScrollX = 0;
            mScroller.fling(0, 0, (int) (velocityX), 0, Integer.MIN_VALUE
                    , Integer.MAX_VALUE, 0, 0);
        }
        invalidate();
    }


    /**
     * Takes the scroller's current fling velocity, scaled by mMultiplier and negated, as the start
     * of a spring that begins and ends at 0. The direction tests always match the orientation for
     * the calls in computeScroll.
     */
    private void doSpringBack(int direction, float offset) {
        VivoLog.d(TAG, "doSpringBack orientation=" + direction + " , offset = " + offset);
        if (getOrientation() == VERTICAL) {
            int velocityY = (int) (mScroller.getCurrVelocityY() * mMultiplier);
            VivoLog.d(TAG, "doSpringBack velocity=" + velocityY);
            if (direction == ORIENTATION_DOWN || direction == ORIENTATION_UP) {
                mScroller.springBackToEndY(0, 0, -velocityY);
            }
        } else if (getOrientation() == HORIZONTAL) {
            int velocityX = (int) (mScroller.getCurrVelocityX() * mMultiplier);
            VivoLog.d(TAG, "doSpringBack velocity=" + velocityX);
            if (direction == ORIENTATION_RIGHT || direction == ORIENTATION_LEFT) {
                mScroller.springBackToEndX(0, 0, -velocityX);
            }
        }
        // computeScrollOffset advances the newly started spring once before the next frame reads
        // it.
        postInvalidateOnAnimation();
        mScroller.computeScrollOffset();
    }

    /**
     * Starts fling tracking and reports the fling as consumed only when it moves the same way as
     * the current offset, so the child does not fling then. Example: offset 40 with velocityY 800
     * returns true; velocityY -800 returns false.
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            VivoLog.d(TAG, "onNestedPreFling, velocityX = " + velocityX + ", velocityY = " + velocityY
                    + ", moveDistance = " + mMoveDistance);
            // At rest, a fling toward a disabled edge is declined before the scroller starts, so
            // no spring can follow.
            if (mMoveDistance == 0) {
                if (getOrientation() == VERTICAL) {
                    if (!mIsTopOverScrollEnabled && velocityY < 0) {
                        return false;
                    } else if (!mIsBottomOverScrollEnabled && velocityY > 0) {
                        return false;
                    }
                } else if (getOrientation() == HORIZONTAL) {
                    if (!mIsRightOverScrollEnabled && velocityX < 0) {
                        return false;
                    } else if (!mIsLeftOverScrollEnabled && velocityX > 0) {
                        return false;
                    }
                }
            }
            onPreFling(velocityX, velocityY);

            if (getOrientation() == VERTICAL) {
                return (velocityY > 0 && mMoveDistance > 0) || (velocityY < 0 && mMoveDistance < 0);
            } else {
                return (velocityX > 0 && mMoveDistance > 0) || (velocityX < 0 && mMoveDistance < 0);
            }
        }
        return false;
    }

    /**
     * Below Lollipop this reports the fling as consumed without delegating.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        }
        return true;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onPreScroll(dx, dy, consumed);
        }
    }

    /**
     * Only the unconsumed part on the layout's own axis becomes offset; the consumed part has
     * already scrolled the child.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            VivoLog.d(TAG, "onNestedScroll, dyConsumed = " + dyConsumed + ", dyUnconsumed = " + dyUnconsumed);
            if (getOrientation() == VERTICAL) {
                onScroll(dyUnconsumed);
            } else {
                onScroll(dxUnconsumed);
            }
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        super.onNestedScrollAccepted(child, target, nestedScrollAxes);
    }

    /**
     * Accepts nested scrolling only on the axis matching the orientation, so onNestedPreScroll and
     * onNestedScroll get events only for that axis.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getOrientation() == VERTICAL) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            } else {
                return (axes & View.SCROLL_AXIS_HORIZONTAL) != 0;
            }
        }
        return false;
    }

    /**
     * On release, any remaining offset starts a zero-velocity spring from the current translation;
     * setting the flag makes computeScroll copy its position into the translation each frame.
     */
    @Override
    public void onStopNestedScroll(View target) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            VivoLog.d(TAG, "onStopNestedScroll, mMoveDistance = " + mMoveDistance);
            if (mMoveDistance != 0) {
                mIsOverScrollTriggered = true;
                if (getOrientation() == VERTICAL) {
                    mScroller.springBackToEndY((int) mMoveDistance, 0, 0);
                } else {
                    mScroller.springBackToEndX((int) mMoveDistance, 0, 0);
                }
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Same effect as setDisallowInterceptEnable; both write the single flag read by
     * dispatchTouchEvent.
     */
    public void setDisallowIntercept(boolean disallowIntercept) {
        VivoLog.d(TAG, "setDisallowIntercept, disallow = " + disallowIntercept);
        mIsDisallowIntercept = disallowIntercept;
    }

    public void setTouchEnable(boolean enable) {
        mIsTouchEnable = enable;
    }

    public void setDisallowInterceptEnable(boolean enable) {
        VivoLog.d(TAG, "setDisalowInterceptEnable, enable = " + enable);
        mIsDisallowIntercept = enable;
    }

    /**
     * @param flag : false: 在顶端越界时将不再越界滚动
     */
    public void setTopOverScrollEnable(boolean flag) {
        mMaxPullDownDistance = (flag ? DisplayRefreshRate.getMaxPullVerticalDistance(getContext()) : 0);
        mIsTopOverScrollEnabled = flag;
    }

    /**
     * @param flag : false: 在底端越界时将不再越界滚动
     */
    public void setBottomOverScrollEnable(boolean flag) {
        mMaxPullUpDistance = (flag ? DisplayRefreshRate.getMaxPullVerticalDistance(getContext()) : 0);
        mIsBottomOverScrollEnabled = flag;
    }

    /**
     * @param flag : false: 在左端越界时将不再越界滚动
     */
    public void setLeftOverScrollEnable(boolean flag) {
        mMaxPullRightDistance = (flag ? DisplayRefreshRate.getMaxPullHorizontalDistance(getContext()) : 0);
        mIsLeftOverScrollEnabled = flag;
    }

    /**
     * @param flag : false: 在右端越界时将不再越界滚动
     */
    public void setRightOverScrollEnable(boolean flag) {
        mMaxPullLeftDistance = (flag ? DisplayRefreshRate.getMaxPullHorizontalDistance(getContext()) : 0);
        mIsRightOverScrollEnabled = flag;
    }

    /**
     * Both config setters use the scroller directly, so they are only valid after onFinishInflate
     * has created it.
     */
    public void setSpringConfig(double tension, double friction) {
        mScroller.initCubicConfig(tension, friction);
    }

    public void setBounceConfig(double tension, double friction) {
        mScroller.initBounceConfig(tension, friction);
    }

    public void setVelocityMultiplier(float multiplier) {
        mMultiplier = multiplier;
    }


    /**
     * Watches raw touch positions to decide whether the parent may intercept, then always hands
     * the event to normal dispatch unless touch is disabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {//拦截父中的touch事件
        // Returning true without calling super consumes the whole gesture here.
        if (!mIsTouchEnable) {
            return true;
        }

        int actionMask = ev.getActionMasked();

        switch (actionMask) {
            // Resets the per-gesture state that the following moves depend on.
            case MotionEvent.ACTION_DOWN:
                mNeedStartScroll = true;
                mMoveIndex = 0;
                mConsumeMoveEvent = false;
                mLastX = ev.getRawX();
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mNeedStartScroll) {// 手指开始拖动时停止正在进行的滚动
                    onStartScroll();
                }

                // Offsets from the ACTION_DOWN position, not from the previous move.
                float dx = ev.getRawX() - mLastX;
                float dy = ev.getRawY() - mLastY;
                if (!mConsumeMoveEvent && mIsDisallowIntercept) {
                    ViewParent viewParent = getParent();
                    int orientation = getOrientation();
                    float absX = Math.abs(dx);
                    float absY = Math.abs(dy);
                    // Claims the gesture when its dominant direction matches the orientation:
                    // horizontal needs absX >= absY and vertical needs absY > absX. Otherwise the
                    // parent is allowed to intercept.
                    if (orientation == HORIZONTAL ? absX >= absY : absX < absY) {//水平布局
                        viewParent.requestDisallowInterceptTouchEvent(true);
                    } else {
                        viewParent.requestDisallowInterceptTouchEvent(false);
                    }
                }

                // The decision is made on moves 1 to 3; the third move sets mMoveIndex to 3, which
                // freezes it.
                mMoveIndex++;
                if (mMoveIndex > 2) {
                    mConsumeMoveEvent = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling always returns intercept control to the parent when the
                // feature is on.
                if (mIsDisallowIntercept) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            default:
                break;
        }
        // Every event reaches normal dispatch, so children still get touches and start their own
        // nested scrolls.
        return super.dispatchTouchEvent(ev);
    }
}
