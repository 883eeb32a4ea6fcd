package com.evmerel.widget.common;

import widget.sdk.SdkManager;

import com.evmerel.widget.common.util.VivoLog;

public final class VivoComponentActivity$e implements Runnable {
    public final boolean isEqual;
    public final VivoComponentActivity activity;

    public VivoComponentActivity$e(VivoComponentActivity componentActivity) {
        this.activity = componentActivity;
        this.isEqual = false;
    }

    @Override
    public final void run() {
        boolean postDelay = SdkManager.getInstance().requestBindWidgetIdIfAllow(activity.requestCode, this.activity.getComponentName(), activity.widgetId, activity.providerName);
        VivoLog.d("VivoComponentActivity", "onStart isEqual 1" + this.isEqual + ";widgetId:" + activity.widgetId + ":post delay " + postDelay);
        if (postDelay) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    activity.showWidgetHost();
                }
            });
        }
    }
}
