/*
 * Keeps one process-wide manager that owns the app context, the system widget and keyguard
 * services, the lists of open component and full-screen activities, and the ProtocolConnector to
 * the launcher. Calls arriving from the launcher reach an activity by looking its window id up in
 * those lists. Outgoing requests go through the connector and are dropped when no connector
 * exists. init should run before connect, because connect hands the stored context to bindService,
 * which refuses a null context. The constructor also starts a background thread whose handler the
 * connector uses to delay rebinding.
 */
package widget.sdk;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.VivoWidgetApplication;
import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import widget.sdk.connect.ProtocolConnector;
import widget.sdk.core.client.DataHelper;
import widget.sdk.data.DataManager;

/**
 * Implements ConnectionCallback so that the connector can cast its callback back to SdkManager and
 * reach pendingCallbacks.
 */
public final class SdkManager implements ProtocolConnector.ConnectionCallback {
    public static SdkManager instance;
    public static String TAG = "SDKManager";
    public Context context;
    public AppWidgetManager appWidgetManager;
    public KeyguardManager keyguardManager;
    /**
     * Both lists are searched linearly by getWidgetId. The find methods return the first match,
     * while the request methods act on every activity that matches.
     */
    public final List<VivoComponentActivity> componentActivities = new ArrayList<VivoComponentActivity>();
    public final List<FullScreenActivity> fullScreenActivities = new ArrayList<FullScreenActivity>();
    public ProtocolConnector protocolConnector;
    public final Handler dispatchHandler;
    public DataHelper dataHelper;

    // Runnables run (and removed) once the launcher service connects; cleared on disconnect.
    public Stack<WeakReference<Runnable>> pendingCallbacks;

    public static final class DispatchHandler extends Handler {

        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }

    }

    /**
     * The thread must be started before getLooper is called, because getLooper returns null for an
     * unstarted HandlerThread. The random UUID suffix keeps the thread names of separate instances
     * distinct.
     */
    public SdkManager() {
        HandlerThread dispatchThread = new HandlerThread("component_dispatch_thread-" + UUID.randomUUID());
        dispatchThread.start();
        dispatchHandler = new DispatchHandler(dispatchThread.getLooper());
        DataManager.getInstance();
    }

    /**
     * Lazy singleton guarded by the class lock, so concurrent first calls still create only one
     * instance.
     */
    public static SdkManager getInstance() {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager();
            }
            return instance;
        }
    }


    /**
     * Static, and does nothing while the application instance has not been set.
     */
    public static void pushExtraData(Bundle extraData) {
        if (VivoWidgetApplication.mInstance != null) {
            VivoWidgetApplication.mInstance.updateExtraData(extraData);
        }
    }

    /**
     * Returns the first activity whose widget id equals windowId, or null. The component name is
     * ignored here, unlike in the two-argument overload.
     */
    public final VivoComponentActivity findActivity(int windowId) {
        VivoComponentActivity activity = null;
        if (componentActivities != null) {
            for (VivoComponentActivity item : componentActivities) {
                if (windowId == item.getWidgetId()) {
                    activity = item;
                    break;
                }
            }
        }
        return activity;
    }

    /**
     * Both a non-null, equal component name and the same widget id are required. For example, two
     * activities that both use window 7 are told apart by their component.
     */
    public final VivoComponentActivity findActivity(ComponentName name, int windowId) {
        VivoComponentActivity activity = null;
        if (componentActivities != null) {
            for (VivoComponentActivity item : componentActivities) {
                if (item.getComponentName() != null && item.getComponentName().equals(name) && windowId == item.getWidgetId()) {
                    activity = item;
                    break;
                }
            }
        }
        return activity;
    }

    /**
     * Sends one show request for each activity with this widget id, passing that activity's
     * component and provider. With no connector nothing is sent, and the connector itself drops
     * the request while no proxy is bound.
     */
    public final void requestShowWindow(int windowId, Bundle extras) {
        VivoLog.d(TAG, "requestShowWindow protocolConnector " + isConnected());

        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity item : componentActivities) {
                if (item.getWidgetId() == windowId) {
                    protocolConnector.requestShowWindow(item.getComponentName(), windowId, item.getProviderName(), extras);
                }
            }
        }
    }

    /**
     * Visibility maps inversely to the frozen flag: visible=false freezes every activity with this
     * id.
     */
    public final void setActivityVisible(int windowId, boolean visible) {
        if (componentActivities != null) {
            for (VivoComponentActivity item : componentActivities) {
                if (item.getWidgetId() == windowId) {
                    item.setWidgetFrozen(!visible);
                }
            }
        }
    }

    /**
     * Returns false when no connector exists; otherwise it returns the connector's answer.
     */
    public final boolean requestBindWidgetIdIfAllow(int requestCode, ComponentName activity, int widgetId, ComponentName provider) {
        VivoLog.d(TAG, "requestBindWidgetIdIfAllow protocolConnector connect " + isConnected());
        if (protocolConnector != null) {
            return protocolConnector.requestBindWidgetIdIfAllow(requestCode, activity, widgetId, provider);
        }
        return false;
    }

    public final FullScreenActivity findFullScreenActivity(ComponentName name, int windowId) {
        FullScreenActivity activity = null;
        if (fullScreenActivities != null) {
            for (FullScreenActivity item : fullScreenActivities) {
                if (item.getComponentName() != null && item.getComponentName().equals(name) && windowId == item.getWidgetId()) {
                    activity = item;
                    break;
                }
            }
        }
        return activity;
    }


    /**
     * Each field is set only while it is still null, so a later call with another context keeps
     * the first one. A null context changes nothing.
     */
    public final void init(Context context) {
        if (context != null) {
            if (this.context == null) {
                this.context = context;
            }

            if (dataHelper == null) {
                dataHelper = new DataHelper(this.context);
            }

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this.context);
            }

            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            }
        }
    }

    /**
     * An existing connector is reused, so repeated calls bind again with the same
     * ServiceConnection instead of creating a new connector.
     */
    public final void connect() {
        if (protocolConnector == null) {
            protocolConnector = new ProtocolConnector();
            protocolConnector.connectionCallback = this;
        }
        protocolConnector.bindService(context);
    }

    /**
     * Finishes every full-screen activity with this id; component activities are left untouched.
     */
    public final void requestCloseWindow(int windowId) {
        VivoLog.d(TAG, "requestCloseWindowV2 " + windowId);
        if (fullScreenActivities != null) {
            for (FullScreenActivity fullScreenActivity : fullScreenActivities) {
                if (fullScreenActivity.getWidgetId() == windowId) {
                    fullScreenActivity.finish();
                }
            }
        }
    }

    /**
     * Sends the update once for each matching activity, each time with that activity's provider
     * name.
     */
    public final void requestUpdateExtraData(int windowID, Bundle extraData) {
        VivoLog.d(TAG, "requestUpdateExtraData protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity item : componentActivities) {
                if (item.getWidgetId() == windowID) {
                    protocolConnector.requestUpdateExtraData(windowID, item.getProviderName(), extraData);
                }
            }
        }
    }

    /**
     * True only while the binder proxy is set. onServiceConnected sets the proxy and
     * onServiceDisconnected clears it.
     */
    public final boolean isConnected() {
        return protocolConnector != null && (protocolConnector.eventProcessProxy != null);
    }
}
