/*
 * Lazily builds one shared Typeface: weight 600 of the default family on API 28 and later,
 * otherwise the medium sans-serif family. getTypeface returns null until getInstance has run once,
 * because only the constructor sets the static field.
 */
package com.vivo.widget.timemanager.util;

import android.graphics.Typeface;
import android.os.Build;

/** The medium-weight ("65") typeface of the widget's titles. */
public final class TypefaceUtils {
    private static TypefaceUtils sInstance;
    private static Typeface sTypeface;

    private TypefaceUtils() {
        sTypeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Typeface.create(Typeface.DEFAULT, 600, false)
                : Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static synchronized TypefaceUtils getInstance() {
        if (sInstance == null) {
            sInstance = new TypefaceUtils();
        }
        return sInstance;
    }

    public static Typeface getTypeface() {
        return sTypeface;
    }
}
