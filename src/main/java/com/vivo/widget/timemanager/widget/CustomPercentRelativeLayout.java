/*
 * Wraps the support library's PercentRelativeLayout without adding behavior and tags it with
 * RemoteViews.RemoteView, which RemoteViews requires before inflating a custom view class; each of
 * the three constructors forwards to its superclass counterpart.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import android.support.percent.PercentRelativeLayout;

/**
 * 自定义PercentRelativeLayout，可用于RemoteViews
 */
@RemoteViews.RemoteView
public class CustomPercentRelativeLayout extends PercentRelativeLayout {
    public CustomPercentRelativeLayout(Context context) {
        super(context);
    }

    public CustomPercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
