/*
 * Holds back widget updates while frozen and forwards state to the nested views that implement
 * IVivoWidgetBase. Each time a child is added, the whole view tree is walked again to rebuild the
 * list of those views, and each found view is told the widget id. Commands, the active state and
 * deep-shortcut data then go through that list. Launcher commands go out through the SDK's
 * protocol connector, if one is set.
 */
package widgetsdk.core.host.impl;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.evmerel.widget.common.IVivoWidgetBase;
import com.evmerel.widget.common.util.VivoLog;

import java.util.ArrayList;
import java.util.List;

import widget.sdk.SdkManager;
import widget.sdk.connect.ProtocolConnector;

/**
 * Hosts one widget in VivoComponentActivity and talks to the views of the widget that implement
 * IVivoWidgetBase: active state, commands, frozen state and deep-shortcut data.
 */
public class WidgetHostView extends AppWidgetHostView {

    /**
     * Holds only the views found by the latest tree walk in onViewAdded.
     */
    public ArrayList<IVivoWidgetBase> animViews = new ArrayList<IVivoWidgetBase>();
    public boolean frozen;
    public boolean visibleOnScreen;
    // the last update that came while frozen, applied when unfrozen
    private RemoteViews heldViews;

    public WidgetHostView(Context context) {
        super(context);
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        // While frozen, each new update replaces the held one, so unfreezing applies only the
        // newest.
        if (frozen) {
            heldViews = remoteViews;
            return;
        }
        super.updateAppWidget(remoteViews);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Cleared first so views found by an earlier walk are not listed twice.
        animViews.clear();
        collectAnimViews(this);
        VivoLog.d("VivoAppWidgetHostView", "onViewAdded mAnimViews " + animViews.size());
    }

    private void collectAnimViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof IVivoWidgetBase) {
                animViews.add((IVivoWidgetBase) child);
                ((IVivoWidgetBase) child).updateWidgetId(getAppWidgetId());
            }
            // A view that implements IVivoWidgetBase and is also a ViewGroup is both added and
            // searched.
            if (child instanceof ViewGroup) {
                collectAnimViews((ViewGroup) child);
            }
        }
    }

    public void sendCommand(int command, Bundle extras) {
        for (IVivoWidgetBase animView : animViews) {
            // These four state commands go to onWidgetStateChange; any other value goes to
            // onCommandToWidgetExtra.
            if (command == IVivoWidgetBase.ONACTIVE || command == IVivoWidgetBase.ONINACTIVE
                    || command == IVivoWidgetBase.SCREEN_CHANGE || command == IVivoWidgetBase.COLOR_CHANGE) {
                animView.onWidgetStateChange(command, extras);
            } else {
                animView.onCommandToWidgetExtra(command, extras);
            }
        }
    }

    public void setActive(boolean active, int type, int category) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("category", category);
        // For example, setActive(false, 0, -1) sends ONINACTIVE with type 0 and category -1.
        sendCommand(active ? IVivoWidgetBase.ONACTIVE : IVivoWidgetBase.ONINACTIVE, bundle);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (!frozen && heldViews != null) {
            RemoteViews views = heldViews;
            // Cleared before the call; frozen is already false, so the update reaches super
            // instead of being held again.
            heldViews = null;
            updateAppWidget(views);
        }
    }

    public List<String> getDeepShortcutData() {
        List<String> data = new ArrayList<String>();
        for (IVivoWidgetBase animView : animViews) {
            String shortcuts = animView.getWidgetDeepShortcutsData();
            // Null strings are skipped, so the list is empty when no view returns data.
            if (shortcuts != null) {
                data.add(shortcuts);
            }
        }
        return data;
    }

    // found by name through reflection (ConfigUtils)
    public void onCommandToLauncherExtra(int command, Bundle extras) {
        ProtocolConnector connector = SdkManager.getInstance().protocolConnector;
        if (connector != null) {
            AppWidgetProviderInfo info = getAppWidgetInfo();
            // The provider is null when no widget info is set, and the connector is still called.
            ComponentName provider = info == null ? null : info.provider;
            connector.onCommandToLauncher(command, getAppWidgetId(), provider, extras);
        }
    }
}
