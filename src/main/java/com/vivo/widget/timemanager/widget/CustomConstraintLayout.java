/*
 * Wraps ConstraintLayout without changing its behavior and tags it with RemoteViews.RemoteView,
 * which RemoteViews requires before it will inflate a custom view class; each constructor just
 * forwards to the matching superclass constructor.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * 自定义ConstraintLayout，可用于RemoteViews
 */
@RemoteViews.RemoteView
public class CustomConstraintLayout extends ConstraintLayout {
    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
