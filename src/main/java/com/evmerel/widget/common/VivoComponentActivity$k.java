package com.evmerel.widget.common;

import android.os.Bundle;

public final class VivoComponentActivity$k implements Runnable {
    public final boolean allow;
    public final int widgetId;
    public final Bundle extras;

    public VivoComponentActivity$k(boolean z, int i, Bundle bundle) {
        this.allow = z;
        this.widgetId = i;
        this.extras = bundle;
    }

    @Override
    public final void run() {
        WidgetCmdHandle.getInstance().onExpandPip(this.allow, this.widgetId, this.extras);
    }
}
