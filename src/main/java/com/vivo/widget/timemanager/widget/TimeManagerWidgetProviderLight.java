package com.vivo.widget.timemanager.widget;

import android.content.ComponentName;
import android.content.Context;

/**
 * Light样式的widget
 */
public class TimeManagerWidgetProviderLight extends TimeManagerWidgetProvider {

    public TimeManagerWidgetProviderLight() {
        isLight = true;
    }

    /**
     * Get Component Name
     *
     * @param context Context
     * @return instance of ComponentName
     */
    public static ComponentName getLightComponentName(Context context) {
        return new ComponentName(context, TimeManagerWidgetProviderLight.class);
    }
}
