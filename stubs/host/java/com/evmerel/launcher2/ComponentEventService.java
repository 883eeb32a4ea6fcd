/*
 * Stand-in for the launcher's component service (package com.evmerel.launcher2, action
 * vivo.intent.component.server.action), which hosts the widget app's windows: it keeps the app's callback,
 * binds the widget ids the app asks for, opens the full-screen window, echoes extra data and answers the
 * PIP requests. Bound through Robolectric in place of a real service in another process.
 */
package com.evmerel.launcher2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import app.componentevent.IComponentEventProcess;
import app.componentevent.IEventCallback;

import com.evmerel.widget.common.IVivoWidgetBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentEventService extends IComponentEventProcess.Stub {

    public static final String ACTION = "vivo.intent.component.server.action";
    public static final String PACKAGE = "com.evmerel.launcher2";

    private final Application app;
    /** Callbacks registered per app package. */
    public final Map<String, IEventCallback> callbacks = Collections.synchronizedMap(new HashMap<>());
    /** What the app reported, as "call widgetId provider". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** Host setting: false refuses every checkComponentEvent. */
    public volatile boolean allowBind = true;
    /** The answer to PIP requests 32/34. */
    public volatile boolean allowPip = true;

    public ComponentEventService(Application app) {
        this.app = app;
    }

    /** Makes bindService(action, package) of the app reach this service. */
    public static ComponentEventService install(Application app) {
        ComponentEventService service = new ComponentEventService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, ComponentEventService.class.getName()), service);
        return service;
    }

    private void report(String call, int widgetId, ComponentName provider) {
        reports.add(call + " " + widgetId + " " + (provider == null ? null : provider.flattenToShortString()));
    }

    private IEventCallback callbackFor(ComponentName provider) {
        return callbacks.get(provider.getPackageName());
    }

    @Override
    public void registerCallback(String packageName, IEventCallback callback) {
        callbacks.put(packageName, callback);
    }

    @Override
    public boolean checkComponentEvent(int requestCode, ComponentName activity, int widgetId,
            ComponentName provider) {
        report("checkComponentEvent", widgetId, provider);
        if (!allowBind) {
            return false;
        }
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        return true;
    }

    @Override
    public void onComponentEventWithExtras(int action, int widgetId, ComponentName provider, Bundle extras)
            throws RemoteException {
        report("onComponentEventWithExtras " + action, widgetId, provider);
        if (action == IVivoWidgetBase.ALLOW_ENTER_PIP_MODE_COMMAND || action == IVivoWidgetBase.ALLOW_EXPAND_PIP_COMMAND) {
            Bundle answer = new Bundle();
            answer.putBoolean(action == IVivoWidgetBase.ALLOW_ENTER_PIP_MODE_COMMAND ? "pip" : "expand_pip", allowPip);
            callbackFor(provider).onCommandToWidget(action, widgetId, answer);
        }
    }

    @Override
    public void onComponentAddedWithExtras(ComponentName activity, int windowId, ComponentName provider,
            Bundle extras) {
        report("onComponentAddedWithExtras", windowId, provider);
        Intent intent = new Intent()
                .setClassName(activity.getPackageName(), "com.evmerel.widget.common.FullScreenActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("widgetId", windowId).putExtra("provider", provider);
        app.startActivity(intent);
    }

    @Override
    public void onComponentChanged(int windowId, ComponentName provider, Bundle extras) throws RemoteException {
        report("onComponentChanged", windowId, provider);
        callbackFor(provider).pushExtraData(extras);
    }

    @Override
    public void onActivityCreate(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityCreate", widgetId, provider);
    }

    @Override
    public void onActivityStart(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityStart", widgetId, provider);
    }

    @Override
    public void onActivityResume(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityResume", widgetId, provider);
    }

    @Override
    public void onActivityPause(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityPause", widgetId, provider);
    }

    @Override
    public void onActivityStop(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityStop", widgetId, provider);
    }

    @Override
    public void onActivityDestroy(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityDestroy", widgetId, provider);
    }

    @Override
    public void onActivityNewIntent(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityNewIntent", widgetId, provider);
    }

    @Override
    public void onActivityShowWidget(ComponentName activity, int widgetId, ComponentName provider) {
        report("onActivityShowWidget", widgetId, provider);
    }
}
