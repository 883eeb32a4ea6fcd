/*
 * Helpers for picking the unified-config content provider URI and for sending a command to the
 * widget host view. getProviderUri relies on isNewConfigProvider, whose answer is computed once
 * per process and cached in a static field. notifyDesktop finds the enclosing AppWidgetHostView
 * and calls its onCommandToLauncherExtra method by reflection.
 */
package com.vivo.widget.timemanager.util;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.Method;

public class ConfigUtils {
    /**
     * -1 means not yet computed, 1 means the new provider and 0 the old one.
     */
    private static int cachedSupportState = -1;

    public static String getProviderUri(Context context) {
        boolean newConfigProvider = isNewConfigProvider(context);
        return newConfigProvider ? "content://com.vivo.abe.unifiedconfig.provider/configs" : "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
    }

    /**
     * Returns the declared method made accessible, or null when the class is null, the name is
     * empty or the lookup fails, which is logged. getDeclaredMethod sees only methods declared on
     * that exact class, not inherited ones.
     */
    private static Method reflectMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        if (cls != null) {
            if (!TextUtils.isEmpty(methodName)) {
                try {
                    Method declaredMethod = cls.getDeclaredMethod(methodName, parameterTypes);
                    declaredMethod.setAccessible(true);
                    return declaredMethod;
                } catch (Exception e) {
                    TimeManagerLog.info("ConfigUtils", "reflectMethod:" + e);
                }
            }
        }
        return null;
    }

    public static void notifyDesktop(int appWidgetId, View view) {
        AppWidgetHostView appWidgetHostView;

        // Walk up the view tree to the hosting AppWidgetHostView
        while (true) {
            if (view.getParent() != null) {
                view = (View) view.getParent();
                if (view instanceof AppWidgetHostView) {
                    appWidgetHostView = (AppWidgetHostView) view;
                    break;
                } else if (view != null) {
                    continue;
                }
            }
            appWidgetHostView = null;
            break;
        }

        // The host gets command 200 with a bundle carrying the widget id, vertical_intercepted set
        // to true and the flattened provider component; an exception from invoke is caught and
        // logged.
        Method method = reflectMethod(appWidgetHostView.getClass(), "onCommandToLauncherExtra", Integer.TYPE, Bundle.class);
        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", appWidgetId);
        bundle.putBoolean("vertical_intercepted", true);
        bundle.putString("provider", new ComponentName("com.vivo.widget.timemanager", "com.vivo.widget.timemanager.widget.TimeManagerWidgetProviderLight").flattenToString());
        int command = 200;
        try {
            method.invoke(appWidgetHostView, command, bundle);
        } catch (Exception e) {
            TimeManagerLog.info("ConfigUtils", "notifyDesktop:" + e);
        }
    }

    private static boolean isNewConfigProvider(Context context) {
        // The unsynchronized read skips locking once the value is set, and the second check under
        // the class lock lets only one thread compute it.
        if (cachedSupportState == -1) {
            synchronized (ConfigUtils.class) {
                if (cachedSupportState == -1) {
                    boolean isNewProvider = true;
                    // The old provider is chosen when the package's version code is below 40700,
                    // which includes 0 for a missing package, or when the SDK is Android 8.1 or
                    // earlier.
                    if (getVivoAbeVersionCode(context) < 40700 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        isNewProvider = false;
                    }
                    cachedSupportState = isNewProvider ? 1 : 0;
                }
            }
        }
        return cachedSupportState == 1;
    }

    /**
     * Returns 0 when the package is not installed, so the check above treats it as too old.
     */
    private static int getVivoAbeVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo("com.vivo.abe", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TimeManagerLog.error("ConfigUtils", "packageCode: ", e);
            return 0;
        }
    }
}
