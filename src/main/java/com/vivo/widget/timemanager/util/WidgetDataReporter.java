/*
 * Keeps one shared reporter that turns a widget data type into a broadcast addressed to a fixed
 * package. The broadcast is sent asynchronously through BroadcastUtils.
 */
package com.vivo.widget.timemanager.util;

import android.content.Context;
import android.content.Intent;

public class WidgetDataReporter {

    private static WidgetDataReporter instance = null;

    private final Context context;

    private WidgetDataReporter(Context c) {
        this.context = c;
    }

    /**
     * Double-checked lazy creation: only the context from the first call is kept, and later
     * callers' contexts are ignored.
     */
    public static WidgetDataReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (WidgetDataReporter.class) {
                if (instance == null) {
                    instance = new WidgetDataReporter(context);
                }
            }
        }
        return instance;
    }

    public final void sendWidgetData(int widgetDataType, boolean light) {
        Intent intent = new Intent();
        // light selects the action ending in _LIGHT, and false selects the plain action.
        intent.setAction(!light?"com.vivo.widget.timemanager.action.WIDGET_DATA_REPORT":"com.vivo.widget.timemanager.action.WIDGET_DATA_REPORT_LIGHT");
        // Setting the package limits delivery to receivers in that package.
        intent.setPackage("com.vivo.widget.timemanager");
        intent.putExtra("widget_data_type", widgetDataType);
        BroadcastUtils.sendBroadcastAsync(this.context, intent);
    }
}
