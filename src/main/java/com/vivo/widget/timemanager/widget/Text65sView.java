/*
 * A TextView that RemoteViews may inflate and that swaps in the typeface held by TypefaceUtils.
 * Every constructor runs the matching TextView constructor, then calls TypefaceUtils.getInstance
 * before reading the static typeface, keeping that order in all four.
 */
package com.vivo.widget.timemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.widget.timemanager.util.TypefaceUtils;

@RemoteViews.RemoteView
public class Text65sView extends TextView {
    public Text65sView(Context context) {
        super(context);
        TypefaceUtils.getInstance();
        // Set after super returns, so it overrides any typeface that XML attributes or styles
        // applied during construction.
        setTypeface(TypefaceUtils.getTypeface());
    }

    public Text65sView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.getInstance();
        setTypeface(TypefaceUtils.getTypeface());
    }

    public Text65sView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceUtils.getInstance();
        setTypeface(TypefaceUtils.getTypeface());
    }

    public Text65sView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypefaceUtils.getInstance();
        setTypeface(TypefaceUtils.getTypeface());
    }
}
