/*
 * Buckets the default display's refresh rate into a standard value, reads screen size in pixels
 * from resource display metrics, and reads a system property by reflection. The logging class
 * calls the property reader when it loads to decide whether logging is on.
 */
package com.vivo.springkit.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class DisplayUtils {

    public static int getStandardRefreshRate(Context context) {
        int refreshRate;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float fps = display.getRefreshRate();
        SpringLog.verbose("getRefreshRate", "rate=" + fps);
        // Buckets are half-open ranges, so 60.0 gives 60, 89.9 gives 72 and 100.0 gives 90.
        if (fps >= 20.0f && fps < 59.0f) {
            refreshRate = 30;
        } else if (fps >= 59.0f && fps < 65.0f) {
            refreshRate = 60;
        } else if (fps >= 65.0f && fps < 90.0f) {
            refreshRate = 72;
        } else if (fps >= 90.0f && fps < 120.0f) {
            refreshRate = 90;
        } else if (fps >= 120.0f && fps < 140.0f) {
            refreshRate = 120;
        } else if (fps < 140.0f || fps >= 150.0f) {
            refreshRate = (int) fps;
        } else {
            refreshRate = 144;
        }
        return refreshRate;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A missing class or method, or a failed invoke, is caught and def is returned instead.
     */
    public static String getSystemProperty(String key, String def) {
        String result = def;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class, String.class);
            result = (String) (method.invoke(spClz, key, def));
        } catch (Exception e) {
            // fall back to the default value
        }
        return result;
    }
}
