/*
 * Binds to a launcher service and wraps its binder in an IComponentEventProcess proxy, which
 * carries requests to show windows, update extras, send commands and check binding permission. On
 * connection it first drains the runnables queued in SdkManager and then registers a CallbackStub.
 * That stub routes each launcher call to the matching activity through SdkManager lookups. A
 * DeathWatcher linked to the binder schedules a rebind ten seconds after the remote process dies,
 * and only goes ahead if no proxy is set by then. Each outgoing request checks the proxy first and
 * logs failures instead of throwing them.
 */
package widget.sdk.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.componentevent.IComponentEventProcess;
import app.componentevent.IEventCallback;

import widget.sdk.SdkManager;
import widget.sdk.event.EventHolder;
import widget.sdk.state.StateHolder;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

/**
 * Binds to the launcher's component service and forwards requests to it over IPC.
 */
public final class ProtocolConnector {

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            VivoLog.d("ProtocolConnectorImpl", "onServiceConnected " + name);
            try {
                // A linkToDeath failure is only logged. The connection still proceeds, but without
                // the death watcher, so no automatic rebind will happen.
                service.linkToDeath(deathWatcher, 0);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onServiceConnected linkToDeath error", e);
            }

            // The proxy is set before the pending callbacks are drained, so isConnected already
            // reports true while they run.
            eventProcessProxy = IComponentEventProcess.Stub.asInterface(service);

            if (connectionCallback != null) {
                // The callback must be an SdkManager; the cast is how the connector reaches its
                // pendingCallbacks stack.
                SdkManager manager = (SdkManager) connectionCallback;
                if (manager.pendingCallbacks != null) {
                    // A Stack pops the newest entry first, so runnables queued later run earlier.
                    // Every entry is removed, including those whose runnable has already been
                    // collected. Everything runs on the thread that delivers the connection, which
                    // is the main thread.
                    while (!manager.pendingCallbacks.empty()) {
                        WeakReference<Runnable> reference = manager.pendingCallbacks.pop();
                        if (reference != null) {
                            Runnable runnable = reference.get();
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                }
            }

            try {
                // Registration comes after the pending runnables and uses the package name of
                // SdkManager's context. If it throws, the error is logged and the proxy stays set
                // with no callback registered.
                eventProcessProxy.registerCallback(SdkManager.getInstance().context.getPackageName(), callbackStub);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onServiceConnected addCallback error", e);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            VivoLog.d("ProtocolConnectorImpl", "onServiceDisconnected " + name);
            // Clearing the proxy makes isConnected false and lets a scheduled DeathWatcher rebind
            // go ahead. Queued runnables are discarded without being run.
            eventProcessProxy = null;
            if (connectionCallback != null) {
                Stack<WeakReference<Runnable>> pending = ((SdkManager) connectionCallback).pendingCallbacks;
                if (pending != null) {
                    pending.clear();
                }
            }
        }
    };

    /**
     * Holds the connector weakly so that the death recipient does not keep it alive.
     */
    public static final class DeathWatcher implements IBinder.DeathRecipient {

        public WeakReference<ProtocolConnector> ownerRef;
        public DeathWatcher(ProtocolConnector owner) {
            ownerRef = new WeakReference<ProtocolConnector>(owner);
        }
        @Override
        public final void binderDied() {
            VivoLog.d("ProtocolConnectorImpl", "binderDied");
            // Posts to SdkManager's background dispatch handler with a delay of 10 * 1000 ms,
            // which is 10 s, instead of rebinding inside the death callback itself.
            SdkManager.getInstance().dispatchHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ProtocolConnector connector = ownerRef.get();
                    // Skips the rebind when the connector has been collected or a proxy has been
                    // set again in the meantime.
                    if (connector != null && connector.eventProcessProxy == null) {
                        connector.bindService(SdkManager.getInstance().context);
                    }
                }
            }, 10 * 1000);
        }

    }

    /**
     * One watcher per connector, linked to every binder that onServiceConnected receives.
     */
    public final DeathWatcher deathWatcher = new DeathWatcher(this);
    public IComponentEventProcess eventProcessProxy;

    /**
     * Each launcher call looks up the SdkManager singleton when it arrives. Calls naming an id
     * with no matching activity are ignored, or return null or false.
     */
    public static final class CallbackStub extends IEventCallback.Stub {

        public final EventHolder eventHolder = new EventHolder();
        public final StateHolder stateHolder = new StateHolder();

        public CallbackStub() {
        }

        // launcher -> app: each call goes to the window (activity) it names
        @Override
        public final void onCommandToWidget(int type, int widgetId, Bundle extras) {
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(widgetId);
            if (activity != null) {
                activity.onCommandToWidget(type, widgetId, extras);
            }
        }

        @Override
        public final void onCommand(int widgetId, Bundle extras) {
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(widgetId);
            if (activity != null) {
                activity.onCommand(widgetId, extras);
            }
        }

        @Override
        public final void onWidgetColorChanged(int widgetId, String color, Bundle extras) {
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(widgetId);
            if (activity != null) {
                activity.onWidgetColorChanged(widgetId, color, extras);
            }
        }

        @Override
        public final void onWidgetActive(int widgetId, boolean active, int type, int category) {
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(widgetId);
            if (activity != null) {
                activity.onWidgetActive(widgetId, active, type, category);
            }
        }

        @Override
        public final List<String> getDeepShortcutData(int widgetId, ComponentName provider) {
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(widgetId);
            // Returns null when no component activity has this widget id.
            return activity == null ? null : activity.getDeepShortcutData(widgetId, provider);
        }

        @Override
        public final boolean onKeyEvent(ComponentName componentName, int windowId, KeyEvent event) {
            // Component activities are tried first, matched by component and window id, then
            // full-screen activities. The result is false when neither matches or when the
            // window's dispatch returns false.
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(componentName, windowId);
            if (activity != null) {
                return activity.onKeyEvent(componentName, windowId, event);
            }
            FullScreenActivity window = SdkManager.getInstance().findFullScreenActivity(componentName, windowId);
            return window != null && window.dispatchKey(componentName, windowId, event);
        }

        @Override
        public final boolean onTouchEvent(ComponentName componentName, int windowId, MotionEvent event) {
            // Uses the same two-step lookup as onKeyEvent.
            VivoComponentActivity activity = SdkManager.getInstance().findActivity(componentName, windowId);
            if (activity != null) {
                return activity.onTouchEvent(componentName, windowId, event);
            }
            FullScreenActivity window = SdkManager.getInstance().findFullScreenActivity(componentName, windowId);
            return window != null && window.dispatchTouch(componentName, windowId, event);
        }

        @Override
        public final void setActivityVisible(int windowId, boolean visible) {
            SdkManager.getInstance().setActivityVisible(windowId, visible);
        }

        @Override
        public final void requestCloseWindow(int windowId) {
            SdkManager.getInstance().requestCloseWindow(windowId);
        }

        @Override
        public final void pushExtraData(Bundle extras) {
            SdkManager.pushExtraData(extras);
        }
    }


    /**
     * A single stub per connector, registered with the launcher in onServiceConnected.
     */
    public IEventCallback callbackStub = new CallbackStub();


    public ConnectionCallback connectionCallback;

    /**
     * When no proxy is bound, only an error is logged and the command is lost.
     */
    public final void onCommandToLauncher(int action, int widgetId, ComponentName widgetComp, Bundle bundle) {
        VivoLog.d("ProtocolConnectorImpl", "onCommandToLauncher IEventProcessProxy " + eventProcessProxy + "; " + callbackStub);
        if (eventProcessProxy != null && callbackStub != null) {
            try {
                eventProcessProxy.onComponentEventWithExtras(action, widgetId, widgetComp, bundle);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onCommandToLauncher error", e);
            }
        } else {
            VivoLog.e("ProtocolConnectorImpl", "onCommandToLauncher error, " + eventProcessProxy + ";" + callbackStub);
        }
    }


    public final void requestUpdateExtraData(int windowId, ComponentName componentName, Bundle extras) {
        VivoLog.d("ProtocolConnectorImpl", "requestCloseWindow IEventProcessProxy " + eventProcessProxy + "; " + callbackStub);
        if (eventProcessProxy != null && callbackStub != null) {
            try {
                eventProcessProxy.onComponentChanged(windowId, componentName, extras);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestCloseWindow error", e);
            }
        } else {
            VivoLog.e("ProtocolConnectorImpl", "requestShowWindow error, " + eventProcessProxy + ";" + callbackStub);
        }
    }


    public final void requestShowWindow(ComponentName activity, int windowId, ComponentName provider, Bundle extras) {
        VivoLog.d("ProtocolConnectorImpl", "requestShowWindow IEventProcessProxy " + eventProcessProxy);
        if (eventProcessProxy != null && callbackStub != null) {
            try {
                eventProcessProxy.onComponentAddedWithExtras(activity, windowId, provider, extras);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestShowWindow error", e);
            }
        }
    }


    /**
     * Returns false both when unbound and when the remote call throws, so a caller cannot tell a
     * refusal from a failure.
     */
    public final boolean requestBindWidgetIdIfAllow(int requestCode, ComponentName activity, int widgetId, ComponentName provider) {
        VivoLog.d("ProtocolConnectorImpl", "requestBindWidgetIdIfAllow IEventProcessProxy " + eventProcessProxy);
        if (eventProcessProxy != null) {
            try {
                return eventProcessProxy.checkComponentEvent(requestCode, activity, widgetId, provider);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestBindWidgetIdIfAllow error", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds an intent restricted to the launcher package that carries the caller's package name
     * as an extra. BIND_AUTO_CREATE starts the service if it is not running. The method returns
     * bindService's result, or false for a null context or an exception.
     */
    public final boolean bindService(Context context) {
        boolean ret = false;
        if (context == null) {
            VivoLog.d("ProtocolConnectorImpl", "bindService false, context = null");
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction("vivo.intent.component.server.action");
                intent.setPackage("com.evmerel.launcher2");
                intent.putExtra("package", context.getPackageName());
                ret = context.bindService(intent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
                VivoLog.d("ProtocolConnectorImpl", "bindService " + ret);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "bindService error", e);
            }
        }
        return ret;
    }

    /**
     * A marker interface with no methods; onServiceConnected casts it to SdkManager.
     */
    public interface ConnectionCallback {
    }
}
