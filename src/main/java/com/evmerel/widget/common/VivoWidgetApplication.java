/*
 * Registers this application as a static singleton, starts the SDK and forwards widget window
 * commands. Setup happens in attachBaseContext, before onCreate: the instance is stored, then
 * SdkManager is initialized, connected and its data helper told to listen. The request methods
 * take a widget id and pass it to SdkManager, while showWindow, closeWindow and updateExtraData
 * hand their Bundle to WidgetCmdHandle.
 */
package com.evmerel.widget.common;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import widget.sdk.core.client.DataHelper;
import widget.sdk.SdkManager;

public class VivoWidgetApplication extends Application {
    public static VivoWidgetApplication mInstance;

    public static VivoWidgetApplication getInstance() {
        return mInstance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Assigned before SDK setup, so getInstance() already returns this application while init
        // and connect run.
        mInstance = this;
        SdkManager.getInstance().init(mInstance);
        SdkManager.getInstance().connect();
        DataHelper dataHelper = SdkManager.getInstance().dataHelper;
        // The helper may be absent after connect; listening starts only when one exists.
        if (dataHelper != null) {
            dataHelper.startListening();
        }
    }

    public void closeWindow(Bundle extras) {
        WidgetCmdHandle.getInstance().closeWindow(extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void requestCloseWindow(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestCloseWindow(widgetId);
    }

    public void requestSetExtraData(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestUpdateExtraData(widgetId, extras);
    }

    public void requestShowWindow(int widgetId, int resourceId, Bundle extras) {
        // A null Bundle is replaced so the resource id can still be attached; a caller's own
        // Bundle is changed in place under "resId".
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("resId", resourceId);
        SdkManager.getInstance().requestShowWindow(widgetId, extras);
    }

    public void requestShowWindow(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestShowWindow(widgetId, extras);
    }

    public void showWindow(ViewGroup root, Bundle extras) {
        WidgetCmdHandle.getInstance().showWindow(root, extras);
    }

    public void updateExtraData(Bundle extras) {
        WidgetCmdHandle.getInstance().updateExtraData(extras);
    }
}
