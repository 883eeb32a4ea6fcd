/*
 * A FrameLayout that RemoteViews may inflate and that hosts the single ViewPager2 given to
 * setPager, which getPager hands back. It renders with a software layer and lets children draw
 * outside their bounds.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.viewpager2.widget.ViewPager2;

/**
 * 定义垂直滑动View类
 */
@RemoteViews.RemoteView
public class VerticalScrollView extends FrameLayout {

    /**
     * Null until setPager is called, so getPager returns null before then.
     */
    private ViewPager2 mViewPager;

    public VerticalScrollView(Context context) {
        this(context, null);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // 不裁剪子View
        setClipChildren(false);
    }

    /**
     * 获取横滑控件
     *
     * @return 横滑控件
     */
    public ViewPager2 getPager() {
        return mViewPager;
    }

    public void setPager(ViewPager2 viewPager) {
        this.mViewPager = viewPager;
        // Clears earlier children so a repeated call replaces the old pager instead of stacking a
        // second one.
        removeAllViews();
        addView(mViewPager);
    }
}
