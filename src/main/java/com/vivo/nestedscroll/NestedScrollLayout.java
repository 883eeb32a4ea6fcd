/*
 * Lets one scrolling child be pulled past its edges and then springs it back, acting as a
 * nested-scrolling parent that moves the child with translation rather than layout. Scroll
 * distance the child cannot use reaches pullContent, which damps it and hands it to transContent.
 * transContent is the only writer of moveDistance, the current offset, and every other path reads
 * that offset. When the scroll stops, onStopNestedScroll starts a spring in overScroller, and
 * computeScroll feeds its positions back through transContent on each frame. Flings are mirrored
 * in the same scroller, and computeScroll starts a bound-back when the child hits an edge
 * mid-fling.
 */
package com.vivo.nestedscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.widget.ListViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.evmerel.widget.common.R;
import com.vivo.overscroll.ReboundOverScroller;
import com.vivo.springkit.util.DisplayUtils;
import com.vivo.springkit.util.SpringLog;
import com.vivo.springkit.util.math.MathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * LinearLayout that lets its scrolling child be pulled past its edges and springs it back.
 */
public class NestedScrollLayout extends LinearLayout implements NestedScrollingParent {
    /**
     * Only whether this is set matters here: setupScrollListener does nothing while it is null.
     */
    private NestedScrollListener nestedListener;
    /**
     * In pager mode its velocity replaces the scroller's velocity when a bound-back starts.
     */
    private VivoPagerSnapHelper pagerSnapHelper;
    /**
     * Current translation of contentView along the layout axis, in pixels; 0 means at rest,
     * positive means moved down or right.
     */
    protected float moveDistance;
    /**
     * Created in onFinishInflate when null; shared by the mirrored flings, the release spring and
     * the bound-back.
     */
    protected ReboundOverScroller overScroller;
    /**
     * The single child that is translated and laid out; chosen in onFinishInflate from
     * contentIndex.
     */
    private View contentView;
    /**
     * Effective pull limits derived by updateMaxDistances; 0 blocks pulling in that direction, and
     * pullContent returns early on 0.
     */
    private int maxPullDownDistance;
    private int maxPullUpDistance;
    private int maxPullLeftDistance;
    private int maxPullRightDistance;
    /**
     * User limits; a value of 0 or less means the screen height or width is used instead.
     */
    private int userMaxPullDownDistance;
    private int userMaxPullUpDistance;
    private int userMaxPullLeftDistance;
    private int userMaxPullRightDistance;
    /**
     * Scroller position on the previous frame, reset to 0 when a mirrored fling starts, so
     * computeScroll can work out per-frame deltas.
     */
    private int lastScrollX;
    private int lastScrollY;
    protected final String tag = "NestedScrollLayout";
    /**
     * Multiplies the damped pull; with -1, an unconsumed dy of +30 at the bottom moves the content
     * by a negative amount, which is up.
     */
    private float scrollFactor = -1.0f;
    protected boolean overScrolling = false;
    protected boolean topOverScrollEnable = true;
    protected boolean bottomOverScrollEnable = true;
    protected boolean leftOverScrollEnable = true;
    protected boolean rightOverScrollEnable = true;
    /**
     * Raw screen position at ACTION_DOWN; finger deltas on each move are measured from here, not
     * from the previous event.
     */
    private float downRawX = 0.0f;
    private float downRawY = 0.0f;
    /**
     * Set after the third move of a gesture; from then on the intercept decision in
     * dispatchTouchEvent is no longer re-evaluated.
     */
    private boolean scrollStarted = false;
    private int moveCount = 0;
    /**
     * When false, dispatchTouchEvent consumes every event without passing it to children.
     */
    private boolean touchEnable = true;
    /**
     * When true, each gesture's direction decides whether the parent and disallowParents may
     * intercept.
     */
    private boolean disallowIntercept = false;
    /**
     * Extra ancestors that receive the same intercept requests as getParent(); null entries are
     * skipped.
     */
    private final List<ViewParent> disallowParents = new ArrayList<>();
    /**
     * Set on DOWN so that the first MOVE aborts a running spring exactly once per gesture.
     */
    private boolean touchDown = false;
    /**
     * Scales the velocity handed to the bound-back in doSpringBack.
     */
    private float velocityMultiplier = 1.0f;
    /**
     * Coefficients of the damping divisor in pullContent; at offset 0 the divisor is dampCoeffFix,
     * which is 1 by default.
     */
    private float dampCoeffZoom = 2.5f;
    private float dampCoeffPow = 1.0f;
    private float dampCoeffFix = 1.0f;
    private float dampCoeffFactorPow = 1.2f;
    /**
     * -1 means no child chosen yet; onFinishInflate fills it in.
     */
    private int contentIndex = -1;
    protected final int[] nestedOffsets = new int[2];
    /**
     * Switches doSpringBack to the water-back animation and enables the custom bounce config.
     */
    private boolean isViewPager = false;
    /**
     * Passed to ReboundOverScroller.setBounceConfig, but only in pager mode.
     */
    private float springFriction = 30.0f;
    private float springTension = 250.0f;
    /**
     * Set when a DOWN lands outside child 0; the content then follows the finger directly, and UP
     * or CANCEL springs it back.
     */
    boolean nestedScrolling = false;
    // 滑动助手类
    protected final NestedScrollingParentHelper scrollHelper = new NestedScrollingParentHelper(this);

    public NestedScrollLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Only attributes actually present in the XML are visited, so missing ones keep the field
     * defaults.
     */
    public NestedScrollLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Nested scrolling on the view itself exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNestedScrollingEnabled(true);
        }

        TypedArray typedArray = context
                .obtainStyledAttributes(attributeSet, R.styleable.NestedScrollLayout, defStyleAttr, 0);
        try {
            int indexCount = typedArray.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.NestedScrollLayout_disallowintercept_enable) {
                    setDisallowIntercept(typedArray.getBoolean(attr, false));
                } else if (attr == R.styleable.NestedScrollLayout_touch_enable) {
                    setTouchEnable(typedArray.getBoolean(attr, true));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            typedArray.recycle();
        }
    }

    /**
     * A positive user limit wins over the screen size, and a disabled edge forces 0. The left
     * limit is gated by the right-edge flag and the right limit by the left-edge flag, the same
     * pairing the setters use.
     */
    private void updateMaxDistances() {
        int height = DisplayUtils.getScreenHeight(getContext());
        int width = DisplayUtils.getScreenWidth(getContext());
        this.maxPullDownDistance = this.userMaxPullDownDistance > 0 ? (this.topOverScrollEnable ? this.userMaxPullDownDistance : 0) : (this.topOverScrollEnable ? height : 0);
        this.maxPullUpDistance = this.userMaxPullUpDistance > 0 ? (this.bottomOverScrollEnable ? this.userMaxPullUpDistance : 0) : (this.bottomOverScrollEnable ? height : 0);
        this.maxPullLeftDistance = this.userMaxPullLeftDistance > 0 ? (this.rightOverScrollEnable ? this.userMaxPullLeftDistance : 0) : (this.rightOverScrollEnable ? width : 0);
        this.maxPullRightDistance = this.userMaxPullRightDistance > 0 ? (this.leftOverScrollEnable ? this.userMaxPullRightDistance : 0) : (this.leftOverScrollEnable ? width : 0);
    }

    /**
     * Damps unconsumed scroll more strongly the further the content is already pulled. Example:
     * limit 2000, offset -500 gives ratio 0.25 and divisor 1.25^1.2 + 2.5*0.25 ≈ 1.93; distance 30
     * becomes 15 after int truncation, times -1 gives an offset of -515.
     */
    private void pullContent(float distance) {
        float maxPull;
        if (distance == 0.0f) {
            return;
        }
        if (getOrientation() == VERTICAL) {
            // A positive delta means the child tried to scroll further forward, so it is checked
            // against the up (or left) limit.
            maxPull = distance > 0.0f ? this.maxPullUpDistance : this.maxPullDownDistance;
        } else {
            maxPull = distance > 0.0f ? this.maxPullLeftDistance : this.maxPullRightDistance;
        }
        // A disabled direction has limit 0; returning here also avoids dividing by zero.
        if (maxPull == 0.0f) {
            return;
        }
        float pullRatio = Math.abs(this.moveDistance) / maxPull;
        // The int cast drops small results, so a 1 px delta at a ratio of 0.25 (1/1.93) adds
        // nothing.
        int dampedDistance = (int) (distance / ((this.dampCoeffFix * ((float) Math.pow(1.0f + pullRatio, this.dampCoeffFactorPow))) + (this.dampCoeffZoom * ((float) Math.pow(pullRatio, this.dampCoeffPow)))));
        // transContent may still reject the new offset, leaving moveDistance unchanged.
        transContent(this.moveDistance + (dampedDistance * this.scrollFactor));
    }

    /**
     * dir is the edge code from computeScroll: 0 and 1 are vertical, 2 and 3 horizontal. Outside
     * pager mode the bound-back starts only when the code matches the orientation, while pager
     * mode uses the water-back for any code. offset is only logged.
     */
    private void doSpringBack(int dir, float offset) {
        SpringLog.verbose(this.tag, "doSpringBack orientation=" + dir + " , offset = " + offset);
        if (getOrientation() == VERTICAL) {
            // The velocity the mirrored fling had when it reached the edge.
            int velocity = (int) ReboundOverScroller.ReboundSpring.getVelocity(this.overScroller.scrollerY);
            if (this.isViewPager && this.pagerSnapHelper != null) {
                // The helper's velocity is negated on the vertical axis only.
                velocity = (int) (-this.pagerSnapHelper.getVelocity());
            }
            int scaledVelocity = (int) (velocity * this.velocityMultiplier);
            SpringLog.verbose(this.tag, "doSpringBack velocityX=" + scaledVelocity);
            if (!this.isViewPager) {
                if (dir == 0 || dir == 1) {
                    this.overScroller.startBoundBackY(-scaledVelocity);
                }
            } else {
                this.overScroller.startWaterBackY(-scaledVelocity);
            }
        } else if (getOrientation() == HORIZONTAL) {
            int velocity = (int) ReboundOverScroller.ReboundSpring.getVelocity(this.overScroller.scrollerX);
            if (this.isViewPager && this.pagerSnapHelper != null) {
                velocity = (int) this.pagerSnapHelper.getVelocity();
            }
            int scaledVelocity = (int) (velocity * this.velocityMultiplier);
            SpringLog.verbose(this.tag, "doSpringBack velocityX=" + scaledVelocity);
            if (!this.isViewPager) {
                if (dir == 2 || dir == 3) {
                    this.overScroller.startBoundBackX(-scaledVelocity);
                }
            } else {
                this.overScroller.startWaterBackX(-scaledVelocity);
            }
        }
        // Schedules the next computeScroll, which drives the new animation.
        postInvalidateOnAnimation();
    }

    /**
     * Setting overScrolling first makes computeScroll treat the scroller position as a translation
     * instead of testing edges again.
     */
    private void overScroll(int direction, int offset) {
        SpringLog.verbose(this.tag, "overScroll, orientation = " + direction + ", offset = " + offset);
        this.overScrolling = true;
        doSpringBack(direction, offset);
    }

    private void requestDisallowIntercept(boolean disallowIntercept) {
        Iterator<ViewParent> it = this.disallowParents.iterator();

        while (it.hasNext()) {
            ViewParent next = it.next();
            if (next != null) {
                next.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }
    }

    /**
     * Skipped before the scroller exists; onFinishInflate applies the values then, if pager mode
     * is on. The config is set on the class, not on overScroller.
     */
    private void updateSpringConfig() {
        if (this.isViewPager && this.overScroller != null) {
            ReboundOverScroller.setBounceConfig(this.springTension, this.springFriction);
        }
    }

    /**
     * The spring position is used as the absolute offset, not as a delta.
     */
    private void onSpringScroll(float distance) {
        SpringLog.verbose(this.tag, "onSpringScroll:" + distance);
        transContent(distance);
    }

    /**
     * Aborting is skipped when nothing is running.
     */
    private void stopSpring() {
        if (this.overScroller != null && !this.overScroller.isFinished()) {
            this.overScroller.abort();
        }
    }

    /**
     * Sole writer of moveDistance and the child's translation. A positive offset is refused when
     * the top (or left) edge is disabled and a negative one when the bottom (or right) edge is; 0
     * always passes. An out-of-range offset is ignored, not clamped: with limits 0 and 2000, -2100
     * leaves the content where it was.
     */
    private void transContent(float distance) {
        SpringLog.verbose(this.tag, "transContent : distance = " + distance + " mMaxPullDownDistance = " + this.maxPullDownDistance + " mMaxPullUpDistance = " + this.maxPullUpDistance);
        boolean vertical = getOrientation() == VERTICAL;
        if ((!(vertical ? this.topOverScrollEnable : this.leftOverScrollEnable) && distance > 0.0f) || (!(vertical ? this.bottomOverScrollEnable : this.rightOverScrollEnable) && distance < 0.0f)) {
            return;
        }
        if (getOrientation() == VERTICAL) {
            if (Math.abs(distance) > Math.max(this.maxPullDownDistance, this.maxPullUpDistance)) {
                return;
            }
        } else if (Math.abs(distance) > Math.max(this.maxPullLeftDistance, this.maxPullRightDistance)) {
            return;
        }
        this.moveDistance = distance;
        if (this.contentView != null) {
            if (getOrientation() == VERTICAL) {
                this.contentView.setTranslationY(this.moveDistance);
            } else {
                this.contentView.setTranslationX(this.moveDistance);
            }
        }
    }

    /**
     * Needs a chosen child, API above M, and a listener. In pager mode the listener goes on the
     * pager's first inner child instead of the pager.
     */
    private void setupScrollListener() {
        View childAt;
        View view;
        if (this.contentIndex >= 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.M && this.nestedListener != null && (childAt = getChildAt(this.contentIndex)) != null) {
            if (this.isViewPager) {
                view = ((ViewGroup) childAt).getChildAt(0);
            } else {
                view = childAt;
            }
            view.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            });
        }
    }

    /**
     * Runs on each frame while invalidated. The first half advances the scroller: mode 0
     * interpolates over a fixed duration, and mode 1 steps the spring physics until update()
     * returns false. The second half either detects the child hitting an edge during a mirrored
     * fling or applies the spring position to the content.
     */
    @Override
    public void computeScroll() {
        boolean finished;
        ReboundOverScroller scroller = this.overScroller;
        if (scroller == null || scroller.isFinished()) {
            finished = true;
        } else {
            // advance the scroller by one frame
            SpringLog.verbose("test_log >>", "computeScrollOffset");
            boolean running;
            if (scroller.isFinished()) {
                running = false;
            } else {
                int mode = scroller.flingMode;
                if (mode == 0) {
                    // Time and duration come from scrollerX, and the same interpolation is applied
                    // to both axes.
                    long elapsed = AnimationUtils.currentAnimationTimeMillis()
                            - ReboundOverScroller.ReboundSpring.getStartTime(scroller.scrollerX);
                    int duration = ReboundOverScroller.ReboundSpring.getDuration(scroller.scrollerX);
                    if (elapsed < duration) {
                        float interpolation = scroller.interpolator.getInterpolation((float) elapsed / duration);
                        if (!ReboundOverScroller.ReboundSpring.isFinished(scroller.scrollerX)) {
                            scroller.scrollerX.interpolatePosition(interpolation);
                        }
                        if (!ReboundOverScroller.ReboundSpring.isFinished(scroller.scrollerY)) {
                            scroller.scrollerY.interpolatePosition(interpolation);
                        }
                    } else {
                        // Time is up, so both axes stop at once.
                        scroller.abort();
                    }
                } else if (mode == 1) {
                    // An axis whose physics step reports no further motion is marked finished.
                    if (!ReboundOverScroller.ReboundSpring.isFinished(scroller.scrollerX) && !scroller.scrollerX.update()) {
                        scroller.scrollerX.finish();
                    }
                    if (!ReboundOverScroller.ReboundSpring.isFinished(scroller.scrollerY) && !scroller.scrollerY.update()) {
                        scroller.scrollerY.finish();
                    }
                }
                // Any unfinished scroller counts as running, whatever its mode.
                running = true;
            }
            finished = !running;
        }
        if (!finished) {
            if (getOrientation() != VERTICAL) {
                int position = ReboundOverScroller.ReboundSpring.getPosition(this.overScroller.scrollerX);
                // Per-frame movement of the mirrored fling; its sign tells which edge it is
                // heading for.
                int deltaX = position - this.lastScrollX;
                this.lastScrollX = position;
                // The fling moves toward the start edge, the content is not already pulled the
                // opposite way, and the child cannot scroll further that way (ListView is asked
                // via ListViewCompat). This hands over to bound-back code 2 and returns without
                // applying this frame's position.
                if (!this.overScrolling && deltaX < 0 && this.moveDistance >= 0.0f) {
                    View content = this.contentView;
                    if (content instanceof ListView ? !ListViewCompat.canScrollList((ListView) content, -1) : !content.canScrollHorizontally(-1)) {
                        SpringLog.verbose(this.tag, "ORIENTATION_RIGHT overScroll");
                        overScroll(2, deltaX);
                        invalidate();
                        return;
                    }
                }
                // Mirror case toward the end edge, which starts bound-back code 3.
                if (!this.overScrolling && deltaX > 0 && this.moveDistance <= 0.0f) {
                    View content = this.contentView;
                    if (content instanceof ListView ? !ListViewCompat.canScrollList((ListView) content, 1) : !content.canScrollHorizontally(1)) {
                        SpringLog.verbose(this.tag, "ORIENTATION_LEFT overScroll");
                        overScroll(3, deltaX);
                        invalidate();
                        return;
                    }
                }
                // Once a bound-back or release spring runs, its position becomes the translation.
                if (this.overScrolling) {
                    SpringLog.verbose(this.tag, "currX=" + position);
                    onSpringScroll(position);
                }
            } else {
                int position = ReboundOverScroller.ReboundSpring.getPosition(this.overScroller.scrollerY);
                int deltaY = position - this.lastScrollY;
                this.lastScrollY = position;
                // Same edge test on the vertical axis: -1 asks whether the child can still scroll
                // up, and a hit gives code 0 (top) or 1 (bottom).
                if (!this.overScrolling && deltaY < 0 && this.moveDistance >= 0.0f) {
                    View content = this.contentView;
                    if (content instanceof ListView ? !ListViewCompat.canScrollList((ListView) content, -1) : !content.canScrollVertically(-1)) {
                        SpringLog.verbose(this.tag, "ORIENTATION_DOWN overScroll");
                        overScroll(0, deltaY);
                        invalidate();
                        return;
                    }
                }
                if (!this.overScrolling && deltaY > 0 && this.moveDistance <= 0.0f) {
                    View content = this.contentView;
                    if (content instanceof ListView ? !ListViewCompat.canScrollList((ListView) content, 1) : !content.canScrollVertically(1)) {
                        SpringLog.verbose(this.tag, "ORIENTATION_UP overScroll");
                        overScroll(1, deltaY);
                        invalidate();
                        return;
                    }
                }
                if (this.overScrolling) {
                    onSpringScroll(position);
                }
            }
            // Keeps the frame loop alive until the scroller finishes.
            invalidate();
            return;
        }
        // With the animation over, the next fling tests edges again.
        this.overScrolling = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes the event, so children see no touches at all.
        if (!this.touchEnable) {
            return true;
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDown = true;
                this.moveCount = 0;
                this.scrollStarted = false;
                this.downRawX = motionEvent.getRawX();
                this.downRawY = motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.disallowIntercept) {
                    // Gives interception back to the ancestors when the gesture ends.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    requestDisallowIntercept(false);
                }
                if (this.nestedScrolling) {
                    // A finger-driven offset is released into the spring, just as a child's nested
                    // scroll would be.
                    onStopNestedScroll(this.contentView);
                }
                this.nestedScrolling = false;
                return super.dispatchTouchEvent(motionEvent);
            case MotionEvent.ACTION_MOVE:
                if (this.touchDown) {
                    // A new drag grabs the content mid-animation instead of fighting the spring.
                    stopSpring();
                    this.touchDown = false;
                }
                float rawX = motionEvent.getRawX() - this.downRawX;
                float rawY = motionEvent.getRawY() - this.downRawY;
                if (this.nestedScrolling) {
                    // Finger-driven offsets follow the total movement since DOWN, undamped;
                    // transContent still enforces the enabled edges and limits.
                    transContent(getOrientation() == VERTICAL ? rawY : rawX);
                }
                if (!this.scrollStarted && this.disallowIntercept) {
                    ViewParent parent = getParent();
                    int orientation = getOrientation();
                    float absX = Math.abs(rawX);
                    float absY = Math.abs(rawY);
                    // In a vertical layout, horizontal-dominant motion lets the ancestors
                    // intercept, and vertical-dominant motion blocks them; the horizontal layout
                    // is the mirror case. Example: rawX 12, rawY 3 in a vertical layout lets the
                    // parent intercept.
                    if (orientation != HORIZONTAL ? absX >= absY : absX < absY) {
                        parent.requestDisallowInterceptTouchEvent(false);
                        requestDisallowIntercept(false);
                    } else {
                        parent.requestDisallowInterceptTouchEvent(true);
                        requestDisallowIntercept(true);
                    }
                }
                this.moveCount++;
                // The check above runs before the counter, so the decision can change on the first
                // three moves only.
                if (this.moveCount > 2) {
                    this.scrollStarted = true;
                }
                return super.dispatchTouchEvent(motionEvent);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Null until onFinishInflate has run.
     */
    public ReboundOverScroller getOverScroller() {
        return this.overScroller;
    }

    public float getScrollFactor() {
        return this.scrollFactor;
    }

    public float getSpringFriction() {
        return this.springFriction;
    }

    public float getSpringTension() {
        return this.springTension;
    }

    public int getUserMaxPullDownDistance() {
        return this.userMaxPullDownDistance;
    }

    public int getUserMaxPullLeftDistance() {
        return this.userMaxPullLeftDistance;
    }

    public int getUserMaxPullRightDistance() {
        return this.userMaxPullRightDistance;
    }

    public int getUserMaxPullUpDistance() {
        return this.userMaxPullUpDistance;
    }

    public float getVelocityMultiplier() {
        return this.velocityMultiplier;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animation so no frames keep moving a detached child.
        stopSpring();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Picks the first RecyclerView, NestedScrollView or ViewPager2. A non-matching child sets
        // 0 and the loop moves on, so with no match the first child is used.
        if (this.contentIndex == -1) {
            for (int i = 0; i < getChildCount(); i++) {
                View childAt = getChildAt(i);
                SpringLog.verbose(this.tag, i + " = " + childAt.getClass());
                if ((childAt instanceof RecyclerView) || (childAt instanceof NestedScrollView)) {
                    this.contentIndex = i;
                    break;
                }
                try {
                    // the pager class is optional, so it is looked up by name
                    if (Class.forName("androidx.viewpager2.widget.ViewPager2").isInstance(childAt)) {
                        this.isViewPager = true;
                        this.contentIndex = i;
                        break;
                    }
                } catch (ClassNotFoundException e) {
                }
                this.contentIndex = 0;
            }
        }
        SpringLog.verbose(this.tag, "Is ViewPager?= " + this.isViewPager);
        this.contentView = getChildAt(this.contentIndex);
        if (this.contentView == null) {
            // The layout cannot work without a content child.
            throw new RuntimeException("NestedScrollLayout must have at least one child!");
        }
        if (this.overScroller == null) {
            this.overScroller = new ReboundOverScroller(getContext());
            // Adaptive decay is turned off on both axes so flings and springs follow the
            // scroller's fixed behaviour.
            this.overScroller.scrollerX.adaptiveDecay = false;
            this.overScroller.scrollerY.adaptiveDecay = false;
            if (this.isViewPager) {
                ReboundOverScroller.setBounceConfig(this.springTension, this.springFriction);
            }
        }
        // Limits depend on the screen size from the context and on flags set before inflation
        // finished.
        updateMaxDistances();
        setupScrollListener();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.contentView.getLayoutParams();
        // Only contentView is positioned, at its top-left margin inside the padding and at its
        // measured size; translation is applied on top of this.
        this.contentView.layout(layoutParams.leftMargin + getPaddingLeft(), layoutParams.topMargin + getPaddingTop(), layoutParams.leftMargin + getPaddingLeft() + this.contentView.getMeasuredWidth(), layoutParams.topMargin + getPaddingTop() + this.contentView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured again against the full parent specs with no used space, so
            // siblings do not shrink one another.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        }
        // Below API 21 the fling is reported as consumed.
        return true;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SpringLog.verbose(this.tag, "onNestedPreFling, velocityX = " + velocityX + ", velocityY = " + velocityY + ", moveDistance = " + this.moveDistance);
            // At rest, a fling toward a disabled edge is left alone so no mirrored fling or
            // bound-back can start there.
            if (this.moveDistance == 0.0f) {
                if (getOrientation() == VERTICAL) {
                    if (!this.topOverScrollEnable && velocityY < 0.0f) {
                        return false;
                    }
                    if (!this.bottomOverScrollEnable && velocityY > 0.0f) {
                        return false;
                    }
                } else {
                    if (!this.rightOverScrollEnable && velocityX < 0.0f) {
                        return false;
                    }
                    if (!this.leftOverScrollEnable && velocityX > 0.0f) {
                        return false;
                    }
                }
            }
            if (this.overScrolling) {
                SpringLog.verbose(this.tag, "PreFling forbidden, Is over scrolling!");
                // Returning true consumes the fling, so the child does not fling while the content
                // is springing.
                return true;
            }
            if (getOrientation() == VERTICAL) {
                // A fling in the same sign as the offset is consumed as well; for example, an
                // offset of +40 with a fling velocity of +800 is consumed.
                if ((velocityY > 0.0f && this.moveDistance > 0.0f) || (velocityY < 0.0f && this.moveDistance < 0.0f)) {
                    SpringLog.verbose(this.tag, "PreFling forbidden!");
                    return true;
                }
            } else if ((velocityX > 0.0f && this.moveDistance > 0.0f) || (velocityX < 0.0f && this.moveDistance < 0.0f)) {
                SpringLog.verbose(this.tag, "PreFling forbidden!");
                return true;
            }
            if (getOrientation() == VERTICAL) {
                this.lastScrollY = 0;
                // Mirrors the child's fling with an unbounded range; computeScroll then watches it
                // to spot the moment the child hits an edge. Returning false lets the child fling
                // as usual.
                this.overScroller.fling(0, (int) velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            } else {
                this.lastScrollX = 0;
                this.overScroller.fling((int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            }
            invalidate();
        }
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getOrientation() == VERTICAL) {
                // The content is offset and the child scrolls back toward rest, so the offset is
                // used up before the child scrolls. Example: offset 40, dy 15 consumes 15 and
                // leaves 25; dy 60 consumes 40, returns to 0 and leaves 20 for the child.
                if (dy > 0 && this.moveDistance > 0.0f) {
                    if (dy > this.moveDistance) {
                        consumed[1] = (int) (consumed[1] + this.moveDistance);
                        transContent(0.0f);
                        return;
                    }
                    consumed[1] = consumed[1] + dy;
                    transContent(this.moveDistance - dy);
                    return;
                } else if (dy < 0 && this.moveDistance < 0.0f) {
                    // Negative mirror: offset -40 with dy -60 adds -40 to consumed and resets to
                    // 0.
                    if (dy < this.moveDistance) {
                        consumed[1] = (int) (consumed[1] + this.moveDistance);
                        transContent(0.0f);
                        return;
                    }
                    consumed[1] = consumed[1] + dy;
                    transContent(this.moveDistance - dy);
                    return;
                } else {
                    return;
                }
            } else if (dx > 0 && this.moveDistance > 0.0f) {
                if (dx > this.moveDistance) {
                    consumed[0] = (int) (consumed[0] + this.moveDistance);
                    transContent(0.0f);
                    return;
                }
                consumed[0] = consumed[0] + dx;
                // Same consumption on the horizontal axis, added to any amount already in
                // consumed.
                transContent(this.moveDistance - dx);
            } else if (dx < 0 && this.moveDistance < 0.0f) {
                if (dx < this.moveDistance) {
                    consumed[0] = (int) (consumed[0] + this.moveDistance);
                    transContent(0.0f);
                    return;
                }
                consumed[0] = consumed[0] + dx;
                transContent(this.moveDistance - dx);
            }
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SpringLog.verbose(this.tag, "onNestedScroll, dyConsumed = " + dyConsumed + ", dyUnconsumed = " + dyUnconsumed);
            if (getOrientation() == VERTICAL) {
                // Only the layout axis is pulled; unconsumed movement on the other axis is
                // dropped.
                pullContent(dyUnconsumed);
            } else {
                pullContent(dxUnconsumed);
            }
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SpringLog.verbose(this.tag, "onNestedScrollAccepted");
            // The helper records the accepted axes for this nested scroll.
            this.scrollHelper.onNestedScrollAccepted(child, target, axes);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        boolean accepted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getOrientation() == VERTICAL) {
                // Only nested scrolls on the layout's own axis are accepted; below API 21, none
                // are.
                if ((nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) == 0) {
                    accepted = false;
                }
                return accepted;
            } else if ((nestedScrollAxes & View.SCROLL_AXIS_HORIZONTAL) != 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onStopNestedScroll(View target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SpringLog.verbose(this.tag, "onStopNestedScroll, mMoveDistance = " + this.moveDistance);
            this.scrollHelper.onStopNestedScroll(target);
            // Only a non-zero offset needs springing back; otherwise the scroll just ends.
            if (this.moveDistance != 0.0f) {
                this.overScrolling = true;
                if (getOrientation() == VERTICAL) {
                    this.overScroller.flingMode = 1;
                    ReboundOverScroller.frameDeltaTime = this.overScroller.getFrameDeltaTime();
                    // Starts physics mode (flingMode 1) from the truncated offset, sharing the
                    // frame time through the class field. overScrolling routes each spring
                    // position to onSpringScroll.
                    this.overScroller.scrollerY.start((int) this.moveDistance, 0, 1);
                } else {
                    this.overScroller.flingMode = 1;
                    ReboundOverScroller.frameDeltaTime = this.overScroller.getFrameDeltaTime();
                    this.overScroller.scrollerX.start((int) this.moveDistance, 0, 1);
                }
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean inChild = false;
        // A DOWN outside child 0 (its vertical bounds shifted by scrollY) starts finger-driven
        // movement, and returning true keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int y = (int) event.getY();
            int x = (int) event.getX();
            if (getChildCount() > 0) {
                int scrollY = getScrollY();
                View child = getChildAt(0);
                if (y >= child.getTop() - scrollY && y < child.getBottom() - scrollY && x >= child.getLeft() && x < child.getRight()) {
                    inChild = true;
                }
            }
            if (!inChild) {
                this.nestedScrolling = true;
            }
        }
        return this.nestedScrolling;
    }

    public void setBottomOverScrollEnable(boolean bottomOverScrollEnable) {
        // Only the limit tied to this edge is recomputed, and only when the flag actually changes;
        // a current offset is not reset.
        if (bottomOverScrollEnable != this.bottomOverScrollEnable) {
            this.maxPullUpDistance = this.userMaxPullUpDistance > 0 ? (bottomOverScrollEnable ? this.userMaxPullUpDistance : 0) : (bottomOverScrollEnable ? DisplayUtils.getScreenHeight(getContext()) : 0);
            this.bottomOverScrollEnable = bottomOverScrollEnable;
        }
    }

    /**
     * The four damping setters take effect on the next pullContent call.
     */
    public void setDampCoeffFactorPow(float dampingFactorCoefficient) {
        this.dampCoeffFactorPow = dampingFactorCoefficient;
    }

    public void setDampCoeffFix(float dampingFixedCoefficient) {
        this.dampCoeffFix = dampingFixedCoefficient;
    }

    public void setDampCoeffPow(float dampingDistanceCoefficient) {
        this.dampCoeffPow = dampingDistanceCoefficient;
    }

    public void setDampCoeffZoom(float dampingZoomCoefficient) {
        this.dampCoeffZoom = dampingZoomCoefficient;
    }

    public void setDisallowIntercept(boolean disallowIntercept) {
        SpringLog.verbose(this.tag, "setDisallowIntercept, disallow = " + disallowIntercept);
        this.disallowIntercept = disallowIntercept;
    }

    /**
     * Sets the same flag as setDisallowIntercept.
     */
    public void setDisallowInterceptEnable(boolean enable) {
        SpringLog.verbose(this.tag, "setDisalowInterceptEnable, enable = " + enable);
        this.disallowIntercept = enable;
    }

    public void setIsViewPager(boolean isViewPager) {
        // Affects later spring calls only; the content child chosen in onFinishInflate stays as it
        // is.
        this.isViewPager = isViewPager;
    }

    public void setLeftOverScrollEnable(boolean leftOverScrollEnable) {
        if (leftOverScrollEnable != this.leftOverScrollEnable) {
            // The left-edge flag gates the right pull limit.
            this.maxPullRightDistance = this.userMaxPullRightDistance > 0 ? (leftOverScrollEnable ? this.userMaxPullRightDistance : 0) : (leftOverScrollEnable ? DisplayUtils.getScreenWidth(getContext()) : 0);
            this.leftOverScrollEnable = leftOverScrollEnable;
        }
    }

    public void setNestedListener(NestedScrollListener nestedListener) {
        this.nestedListener = nestedListener;
        // Reinstalls the scroll listener at once if a content child is already chosen.
        setupScrollListener();
    }

    public void setRightOverScrollEnable(boolean rightOverScrollEnable) {
        if (rightOverScrollEnable != this.rightOverScrollEnable) {
            // The right-edge flag gates the left pull limit.
            this.maxPullLeftDistance = this.userMaxPullLeftDistance > 0 ? (rightOverScrollEnable ? this.userMaxPullLeftDistance : 0) : (rightOverScrollEnable ? DisplayUtils.getScreenWidth(getContext()) : 0);
            this.rightOverScrollEnable = rightOverScrollEnable;
        }
    }

    public void setScrollFactor(float scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    public void setSpringDampingRatio(float dampingRatio) {
        // Friction is derived from the current tension, so setting tension afterwards leaves
        // friction unchanged; set stiffness first.
        this.springFriction = (float) MathUtils.scaleBySqrt(dampingRatio, this.springTension);
        updateSpringConfig();
    }

    public void setSpringFriction(float refreshSpringDamping) {
        this.springFriction = refreshSpringDamping;
        updateSpringConfig();
    }

    public void setSpringStiffness(float stiffness) {
        // Same field as setSpringTension.
        this.springTension = stiffness;
        updateSpringConfig();
    }

    public void setSpringTension(float refreshSpringTension) {
        this.springTension = refreshSpringTension;
        updateSpringConfig();
    }

    public void setTopOverScrollEnable(boolean topOverScrollEnable) {
        if (topOverScrollEnable != this.topOverScrollEnable) {
            this.maxPullDownDistance = this.userMaxPullDownDistance > 0 ? (topOverScrollEnable ? this.userMaxPullDownDistance : 0) : (topOverScrollEnable ? DisplayUtils.getScreenHeight(getContext()) : 0);
            this.topOverScrollEnable = topOverScrollEnable;
        }
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setUserMaxPullDownDistance(int userMaxPullDownDistance) {
        // Recomputes all four limits, so the edge flags are applied to the new value as well.
        this.userMaxPullDownDistance = userMaxPullDownDistance;
        updateMaxDistances();
    }

    public void setUserMaxPullLeftDistance(int userMaxPullLeftDistance) {
        this.userMaxPullLeftDistance = userMaxPullLeftDistance;
        updateMaxDistances();
    }

    public void setUserMaxPullRightDistance(int userMaxPullRightDistance) {
        this.userMaxPullRightDistance = userMaxPullRightDistance;
        updateMaxDistances();
    }

    public void setUserMaxPullUpDistance(int userMaxPullUpDistance) {
        this.userMaxPullUpDistance = userMaxPullUpDistance;
        updateMaxDistances();
    }

    public void setVelocityMultiplier(float velocityMultiplier) {
        // Applied to the next bound-back velocity.
        this.velocityMultiplier = velocityMultiplier;
    }

    public void setVivoPagerSnapHelper(VivoPagerSnapHelper pagerSnapHelper) {
        // Used only in pager mode, as the velocity source for the bound-back.
        this.pagerSnapHelper = pagerSnapHelper;
    }
}
