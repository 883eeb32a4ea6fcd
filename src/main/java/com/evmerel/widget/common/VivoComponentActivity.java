/*
 * Hosts a single app widget full screen inside an activity and reports the activity's lifecycle to
 * a remote event process. onCreate reads the widget id, request code and provider from the
 * launching intent, connects the SDK singleton and registers the activity with it. onStart reuses
 * a widget id already bound to that provider, or allocates a new one and shows the widget only
 * after a bind request succeeds, deferring that request while the SDK is disconnected. Outside
 * commands, colors, key and touch events are mostly moved onto the UI thread and applied to
 * widgetView, which stays null until showWidgetHost runs.
 */
package com.evmerel.widget.common;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.componentevent.IComponentEventProcess;
import widget.sdk.SdkManager;
import widget.sdk.connect.ProtocolConnector;
import widget.sdk.core.client.DataHelper;
import widget.sdk.core.client.view.ViewUtils;
import widgetsdk.core.host.impl.WidgetHostView;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * State lives in public fields so the nested runnables and the SDK side can read it; most readers
 * of widgetView guard against it still being null.
 */
public final class VivoComponentActivity extends Activity {

    /**
     * Container from the layout that the widget view is added to, filling it in both directions.
     */
    public FrameLayout rootLayout;
    public WidgetHostView widgetView;

    /**
     * Starts as the intent's widgetId extra, which is 0 when absent, and is replaced in onStart by
     * a freshly allocated id when the bound provider does not match providerName.
     */
    public int widgetId;

    /**
     * Passed unchanged to the SDK bind request made by the show runnables.
     */
    public int requestCode;

    public ComponentName providerName;

    /**
     * Delay in milliseconds before ShowWidgetRunnable runs on the SDK dispatch handler when the
     * SDK is already connected in onStart.
     */
    public int showDelayMillis = 500;

    /**
     * Holds the strong reference to a deferred PendingShowRunnable; the SDK's pending stack keeps
     * only a weak reference, so clearing this field in onDestroy lets that entry be collected.
     */
    public Runnable pendingRunnable;

    /**
     * Adjusts display density before the base context is attached, so this activity's resources
     * resolve with the adjusted value. When the current densityDpi differs from the device's
     * stable density, a 1440-pixel-wide display is forced to DENSITY_XXXHIGH (640) and any other
     * width falls back to the stable density; e.g. width 1440 with density 560 against a stable
     * 480 gives 640. When the densities already match, the original context passes through
     * untouched.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        Resources resources = newBase.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The configuration is copied so the shared Resources object is left alone; only the
        // context created from the copy sees the new density.
        Configuration config = new Configuration(resources.getConfiguration());
        VivoLog.d("VivoComponentActivity", "attachBaseContext: currentDensityDp: " + config.densityDpi
                + " widthPixels: " + metrics.widthPixels + " deviceDefault: "
                + DisplayMetrics.DENSITY_DEVICE_STABLE);
        if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            if (metrics.widthPixels == 1440) {
                config.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
            } else {
                config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            VivoLog.d("VivoComponentActivity", "attachBaseContext: result: " + config.densityDpi);
            // createConfigurationContext returns a new context; the incoming one keeps its own
            // configuration.
            newBase = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Logs each key event before normal dispatch; onKeyEvent replays remote key events through
     * this method.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        VivoLog.d("VivoComponentActivity", "dispatchKeyEvent " + event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Logs each touch event before normal dispatch; onTouchEvent replays remote touch events
     * through this method.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        VivoLog.d("VivoComponentActivity", "dispatchTouchEvent " + event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Tells the hosted widget about the new window state with a SCREEN_CHANGE command carrying the
     * multi-window flag and an orientation string that is landscape only for ORIENTATION_LANDSCAPE
     * and the portrait label otherwise; nothing is sent before the widget view exists.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (widgetView != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("multi_window", isInMultiWindowMode());
            bundle.putString("screen_orientation", newConfig.orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            widgetView.sendCommand(IVivoWidgetBase.SCREEN_CHANGE, bundle);
        }
        VivoLog.d("VivoComponentActivity", "onConfigurationChanged " + newConfig);
    }

    /**
     * Sets up a title-less full-screen window, inflates the root layout and strips the decor
     * shadows, then reads the launch extras, connects the SDK, registers this activity in
     * SdkManager.componentActivities and reports the creation to the remote event process.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        VivoLog.d("VivoComponentActivity", "onCreate");
        // Must come before setContentView; the platform rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Flags are applied before super.onCreate; FLAG_NOT_TOUCH_MODAL lets touches outside this
        // window go to windows behind it.
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
        rootLayout = findViewById(R.id.root_layout);
        ViewUtils.applyStyle(rootLayout, ViewUtils.DEFAULT_STYLE);
        // Runs after setContentView, when the decor view has been created, so the reflective
        // lookup has a decor view to inspect.
        clearDecorShadowDrawables();
        // The SDK is initialised with the application before connect is called; onStart handles
        // both a connected and a not-yet-connected SDK.
        SdkManager.getInstance().init(getApplication());
        if (getIntent() != null) {
            // Missing extras default to 0 for the ids and null for the provider; a null provider
            // makes the provider match in onStart fail, so a new id is allocated.
            widgetId = getIntent().getIntExtra("widgetId", 0);
            requestCode = getIntent().getIntExtra("requestCode", 0);
            providerName = getIntent().getParcelableExtra("provider");
            getIntent().getParcelableExtra("locationArea");
        }
        SdkManager.getInstance().connect();
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityCreate protocolConnector connect " + sdkManager.isConnected());
        // Added here and removed at the end of onDestroy, so the SDK's list holds this activity
        // for its whole created lifetime.
        sdkManager.componentActivities.add(this);
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityCreate IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                // Remote failures are only logged, so a broken connection cannot abort the
                // lifecycle callback.
                try {
                    eventProcess.onActivityCreate(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityCreate error, " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Cancels any deferred show request, reports the destruction remotely while this activity is
     * still in the SDK's list, and only then unregisters it.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        VivoLog.d("VivoComponentActivity", "onDestroy");
        // Dropping the field leaves only the weak reference in the SDK's pending stack, so a show
        // request queued while disconnected is not kept alive by this activity.
        if (this.pendingRunnable != null) {
            rootLayout.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityDestroy protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityDestroy IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityDestroy(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityDestroy error, " + e.getMessage(), e);
                }
            }
        }
        sdkManager.componentActivities.remove(this);
    }

    /**
     * Same SCREEN_CHANGE notification as onConfigurationChanged, but the multi-window flag comes
     * from the callback argument instead of being queried.
     */
    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (widgetView != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("multi_window", isInMultiWindowMode);
            bundle.putString("screen_orientation", newConfig.orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            widgetView.sendCommand(IVivoWidgetBase.SCREEN_CHANGE, bundle);
        }
        VivoLog.d("VivoComponentActivity", "onMultiWindowModeChanged " + isInMultiWindowMode + "," + newConfig);
    }

    /**
     * Only forwards the new-intent event; the incoming intent's extras are not read, so widgetId
     * and providerName keep their values from onCreate or onStart.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityNewIntent protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityNewIntent IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityNewIntent(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityNewIntent error, " + e.getMessage(), e);
                }
            }
        }
        VivoLog.d("VivoComponentActivity", "onNewIntent");
    }

    /**
     * Reports the pause to the remote event process after the platform has handled it.
     */
    @Override
    public final void onPause() {
        super.onPause();
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityPause protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityPause IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityPause(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityPause error, " + e.getMessage(), e);
                }
            }
        }
        VivoLog.d("VivoComponentActivity", "onPause");
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        VivoLog.d("VivoComponentActivity", "onRestart");
    }

    /**
     * Reports the resume to the remote event process after the platform has handled it.
     */
    @Override
    public final void onResume() {
        super.onResume();
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityResume protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityResume IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityResume(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityCreate error, " + e.getMessage(), e);
                }
            }
        }
        VivoLog.d("VivoComponentActivity", "onResume");
    }

    /**
     * Starts the widget host listening, then, only while widgetView is still null, decides how to
     * show the widget, and finally reports the start remotely with the possibly new widgetId.
     */
    @Override
    public final void onStart() {
        super.onStart();
        DataHelper appWidgetHost = SdkManager.getInstance().dataHelper;
        AppWidgetManager appWidgetManager = SdkManager.getInstance().appWidgetManager;
        appWidgetHost.startListening();
        if (widgetView == null) {
            // The current widgetId is reused only when the manager has provider info for it and
            // that provider equals providerName; an id the manager knows nothing about yields null
            // info and a new id.
            boolean isSame = false;
            AppWidgetProviderInfo appProviderInfo = appWidgetManager.getAppWidgetInfo(widgetId);
            if ((appProviderInfo != null) && (providerName != null) && providerName.equals(appProviderInfo.provider)) {
                isSame = true;
            }
            if (!isSame) {
                // The new id goes to requestBindWidgetIdIfAllow inside the show runnables before
                // any view is created for it.
                widgetId = appWidgetHost.allocateAppWidgetId();
                if (SdkManager.getInstance().isConnected()) {
                    // Connected: the show request runs after showDelayMillis on the SDK's dispatch
                    // handler, which then moves the view creation to the UI thread.
                    SdkManager.getInstance().dispatchHandler.postDelayed(new ShowWidgetRunnable(this), showDelayMillis);
                } else {
                    // Not connected yet: queue the show request until the connection is up
                    pendingRunnable = new PendingShowRunnable(this);
                    SdkManager sdkManager = SdkManager.getInstance();
                    // The stack is created lazily; each entry is a weak reference that can be
                    // cleared once this activity drops pendingRunnable.
                    if (sdkManager.pendingCallbacks == null) {
                        sdkManager.pendingCallbacks = new Stack<>();
                    }
                    sdkManager.pendingCallbacks.push(new WeakReference<>(pendingRunnable));
                }
            } else {
                // Already bound to the expected provider: the view is created right away on the UI
                // thread with no bind request.
                showWidgetHost();
            }
        }
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityStart protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityStart IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityStart(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityStart error, " + e.getMessage(), e);
                }
            }
        }
        VivoLog.d("VivoComponentActivity", "onStart");
    }

    /**
     * Reports the stop to the remote event process after the platform has handled it.
     */
    @Override
    public final void onStop() {
        super.onStop();
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityStop protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityStop IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityStop(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityStop error, " + e.getMessage(), e);
                }
            }
        }
        VivoLog.d("VivoComponentActivity", "onStop");
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Logs the window's current focus rather than the hasFocus argument.
        VivoLog.d("VivoComponentActivity", "onWindowFocusChanged hasWindowFocus " + hasWindowFocus());
    }

    // Releases the freeform shadow drawables held by the system decor view via reflection
    private void clearDecorShadowDrawables() {
        // One message is logged at the end: the summary of what was cleared, or the message of any
        // reflective failure, such as a field missing on this platform's decor view.
        String excMsg;
        try {
            Window window = this.getWindow();
            if (window == null) {
                VivoLog.d("VivoUtils", "window null, return");
                return;
            }
            View decorView = window.getDecorView();
            if (decorView == null) {
                VivoLog.d("VivoUtils", "decorView null, return");
                return;
            }
            // Read from a private field of the decor view's own class; NoSuchFieldException goes
            // to the catch below, so nothing is cleared when the field is absent.
            Field innerDecorField = decorView.getClass().getDeclaredField("mVivoDecorView");
            innerDecorField.setAccessible(true);
            Object innerDecorView = innerDecorField.get(decorView);
            if (innerDecorView == null) {
                VivoLog.d("VivoUtils", "vivoDecorView null, return");
                return;
            }
            Class<?> innerDecorClass = innerDecorView.getClass();
            Field shadowField = innerDecorClass.getDeclaredField("mFreeformShadowBackgroundDrawable");
            shadowField.setAccessible(true);
            Field noFocusShadowField = innerDecorClass
                    .getDeclaredField("mFreeformNoFocusShadowBackgroundDrawable");
            noFocusShadowField.setAccessible(true);
            Field backgroundViewField = innerDecorClass.getDeclaredField("mBackgroundView");
            backgroundViewField.setAccessible(true);
            Object shadowDrawable = shadowField.get(innerDecorView);
            Object noFocusShadowDrawable = noFocusShadowField.get(innerDecorView);
            Object backgroundView = backgroundViewField.get(innerDecorView);
            // Clearing callbacks unlinks each drawable from the view it would invalidate.
            if (shadowDrawable instanceof Drawable) {
                ((Drawable) shadowDrawable).setCallback(null);
            }
            if (noFocusShadowDrawable instanceof Drawable) {
                ((Drawable) noFocusShadowDrawable).setCallback(null);
            }
            // The background view keeps its field but loses its background, whose callback is
            // cleared as well.
            if (backgroundView instanceof View) {
                Drawable background = ((View) backgroundView).getBackground();
                ((View) backgroundView).setBackground(null);
                if (background != null) {
                    background.setCallback(null);
                }
            }
            // Only the two shadow fields are nulled; mBackgroundView itself stays set.
            shadowField.set(innerDecorView, null);
            noFocusShadowField.set(innerDecorView, null);
            // Requests a collection after the references are dropped; the VM is free to ignore it.
            System.gc();
            excMsg = "setVivoActivityDrawableNull " + shadowDrawable + "; " + noFocusShadowDrawable + "; "
                    + backgroundView;
        } catch (Exception e) {
            excMsg = e.getMessage();
        }
        VivoLog.d("VivoUtils", excMsg);
    }

    public final int getWidgetId() {
        return widgetId;
    }

    /**
     * The parameters are not used; the data comes from the currently shown widget view, and null
     * is returned before showWidgetHost has run.
     */
    public final List<String> getDeepShortcutData(int widgetId, ComponentName providerName) {
        VivoLog.d("VivoComponentActivity", "onGetDeepShortcutData " + widgetView);
        WidgetHostView hostView = widgetView;
        return (hostView == null) ? null : hostView.getDeepShortcutData();
    }

    /**
     * Routes a command to the widget: the four special types are handled on the UI thread, while
     * any other type goes to the widget view directly on the calling thread. Pip and
     * launcher-animation commands without extras are dropped.
     */
    public final void onCommandToWidget(int type, int widgetId, final Bundle extras) {
        VivoLog.d("VivoComponentActivity", "onCommandToWidget " + type + "; " + widgetId);
        switch (type) {
            case IVivoWidgetBase.ALLOW_ENTER_PIP_MODE_COMMAND:
                if (extras != null) {
                    boolean floatWindowsEnterPip = extras.getBoolean("pip", false);
                    // The pip flag, false when the key is missing, goes to WidgetCmdHandle rather
                    // than the widget view, so this case does not depend on widgetView existing.
                    runOnUiThread(new PipModeRunnable(floatWindowsEnterPip, widgetId, extras));
                    return;
                }
                break;
            case IVivoWidgetBase.FROZEN_COMMAND:
                // Both widgetView and extras are checked inside the runnable, on the UI thread,
                // when it actually runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (widgetView != null) {
                            if (extras != null) {
                                boolean frozen = extras.getBoolean("frozen", false);
                                widgetView.setFrozen(frozen);
                            }
                        }
                    }
                });
                break;
            case IVivoWidgetBase.LAUNCHER_ANIM_STATUS_COMMAND:
                if (extras != null) {
                    // The status read from the extras, 0 when the key is missing, is itself used
                    // as the command type sent to the widget, with no bundle.
                    final int launcherAnimStatus = extras.getInt("keyLauncherAnimStatus");
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (widgetView != null) {
                                widgetView.sendCommand(launcherAnimStatus, null);
                            }
                        }
                    });
                    return;
                }
                return;
            case IVivoWidgetBase.ALLOW_EXPAND_PIP_COMMAND:
                if (extras != null) {
                    boolean expandPip = extras.getBoolean("expand_pip", false);
                    // expand_pip, false when missing, goes to WidgetCmdHandle on the UI thread, as
                    // with the pip case.
                    runOnUiThread(new ExpandPipRunnable(expandPip, widgetId, extras));
                    return;
                }
                return;
            default:
                if (widgetView != null) {
                    // Not moved to the UI thread, unlike the cases above.
                    widgetView.sendCommand(type, extras);
                }
                break;
        }
    }

    /**
     * widgetId is not used; only the frozen flag from extras, false when missing, is applied on
     * the UI thread, and null extras leave the frozen state unchanged.
     */
    public final void onCommand(int widgetId, final Bundle extras) {
        VivoLog.d("VivoComponentActivity", "onCommand " + widgetView);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (widgetView != null) {
                    if (extras != null) {
                        boolean frozen = extras.getBoolean("frozen", false);
                        widgetView.setFrozen(frozen);
                    }
                }
            }
        });
    }

    /**
     * Sends a COLOR_CHANGE state change to every animated view of the widget, with the suggested
     * color added to the bundle under color_suggested.
     */
    public final void onWidgetColorChanged(int widgetId, final String color, final Bundle extras) {
        VivoLog.d("VivoComponentActivity", "onWidgetColorChanged " + widgetView);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (widgetView != null) {
                    Bundle bundle = extras;
                    VivoLog.d("VivoAppWidgetHostView", "onWidgetColorChange mAnimViews " + widgetView.animViews.size());
                    ArrayList<IVivoWidgetBase> animViews = widgetView.animViews;
                    if (animViews != null) {
                        for (IVivoWidgetBase animView : animViews) {
                            // The bundle is created at most once and shared by all views; when
                            // extras is given it is that same object, so the caller's bundle gains
                            // the color key.
                            if (bundle == null) {
                                bundle = new Bundle();
                            }
                            bundle.putString("color_suggested", color);
                            animView.onWidgetStateChange(IVivoWidgetBase.COLOR_CHANGE, bundle);
                        }
                    }
                }
            }
        });
    }

    /**
     * Applied on the UI thread; widgetId is not used and the call does nothing if no widget view
     * exists yet.
     */
    public final void onWidgetActive(int widgetId, final boolean active, final int type, final int category) {
        VivoLog.d("VivoComponentActivity", "onWidgetActive " + widgetView);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (widgetView != null) {
                    widgetView.setActive(active, type, category);
                }
            }
        });
    }

    /**
     * Writes the frozen field directly on the calling thread, whereas onCommand goes through
     * setFrozen on the UI thread.
     */
    public final void setWidgetFrozen(boolean frozen) {
        if (widgetView != null) {
            widgetView.frozen = frozen;
        }
    }

    public final ComponentName getProviderName() {
        return providerName;
    }

    /**
     * Returns true at once, before the event has been dispatched; the dispatch happens later on
     * the UI thread through dispatchKeyEvent.
     */
    public final boolean onKeyEvent(ComponentName componentName, int windowId, final KeyEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                dispatchKeyEvent(event);
            }
        });
        return true;
    }

    /**
     * Returns true at once, before the event has been dispatched; the dispatch happens later on
     * the UI thread through dispatchTouchEvent.
     */
    public final boolean onTouchEvent(ComponentName componentName, int windowId, final MotionEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                dispatchTouchEvent(event);
            }
        });
        return true;
    }

    /**
     * Creates the widget view for the current widgetId through the SDK's host, lets it fill
     * rootLayout, marks it visible and active, and reports the shown widget remotely. Every caller
     * reaches it on the UI thread, and onStart calls it only while widgetView is null.
     */
    public final void showWidgetHost() {
        AppWidgetHost appWidgetHost = SdkManager.getInstance().dataHelper;
        AppWidgetProviderInfo appProviderInfo = SdkManager.getInstance().appWidgetManager.getAppWidgetInfo(widgetId);
        // The cast requires the SDK host to create WidgetHostView instances; the provider info is
        // null for an id the manager does not know.
        widgetView = (WidgetHostView) appWidgetHost.createView(getApplication(), widgetId, appProviderInfo);
        widgetView.setAppWidget(widgetId, appProviderInfo);
        widgetView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(widgetView, lp);
        VivoLog.d("VivoComponentActivity", "showWidgetHost widgetId:" + widgetId + ":" + widgetView + ":" + widgetView.getChildCount());
        widgetView.visibleOnScreen = true;
        // Active with type 0 and category -1; onWidgetActive later calls the same method with
        // values from outside.
        widgetView.setActive(true, 0, -1);
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "onActivityShowWidget protocolConnector connect " + sdkManager.isConnected());
        ProtocolConnector connector = sdkManager.protocolConnector;
        if (connector != null) {
            VivoLog.d("ProtocolConnectorImpl", "onActivityShowWidget IEventProcessProxy "
                    + connector.eventProcessProxy + "; " + connector.callbackStub);
            IComponentEventProcess eventProcess = connector.eventProcessProxy;
            if (eventProcess != null) {
                try {
                    eventProcess.onActivityShowWidget(getComponentName(), widgetId, providerName);
                } catch (Exception e) {
                    VivoLog.d("ProtocolConnectorImpl", "onActivityShowWidget error, " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Show step used when the SDK was connected in onStart: it runs on the SDK dispatch handler
     * and creates the view on the UI thread only if requestBindWidgetIdIfAllow returns true;
     * otherwise this runnable creates no view.
     */
    public static final class ShowWidgetRunnable implements Runnable {
        /**
         * Set to false by the constructor and only written into the log line.
         */
        public final boolean isEqual;
        public final VivoComponentActivity activity;

        public ShowWidgetRunnable(VivoComponentActivity componentActivity) {
            this.activity = componentActivity;
            this.isEqual = false;
        }

        @Override
        public final void run() {
            // Reads the activity's fields when it runs, so the widgetId allocated in onStart is
            // the one passed.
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

    /**
     * Same steps as ShowWidgetRunnable, but held weakly on the SDK's pending stack instead of
     * posted, for when the SDK was not yet connected in onStart; the two differ only in their log
     * text.
     */
    public static final class PendingShowRunnable implements Runnable {
        public final boolean isEqual;
        public final VivoComponentActivity activity;

        public PendingShowRunnable(VivoComponentActivity componentActivity) {
            this.activity = componentActivity;
            this.isEqual = false;
        }

        @Override
        public final void run() {
            boolean postDelay = SdkManager.getInstance().requestBindWidgetIdIfAllow(activity.requestCode, this.activity.getComponentName(), activity.widgetId, activity.providerName);
            VivoLog.d("VivoComponentActivity", "onStart isEqual 2" + this.isEqual + ";widgetId:" + activity.widgetId + ":post delay " + postDelay);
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

    /**
     * Carries the pip decision from onCommandToWidget onto the UI thread and hands it to
     * WidgetCmdHandle with the widget id and extras unchanged.
     */
    public static final class PipModeRunnable implements Runnable {
        public final boolean allow;
        public final int widgetId;
        public final Bundle extras;

        public PipModeRunnable(boolean allow, int widgetId, Bundle extras) {
            this.allow = allow;
            this.widgetId = widgetId;
            this.extras = extras;
        }

        @Override
        public final void run() {
            WidgetCmdHandle.getInstance().onAllowEnterPip(this.allow, this.widgetId, this.extras);
        }
    }

    /**
     * Counterpart of PipModeRunnable for expand_pip commands, calling onExpandPip instead.
     */
    public static final class ExpandPipRunnable implements Runnable {
        public final boolean allow;
        public final int widgetId;
        public final Bundle extras;

        public ExpandPipRunnable(boolean allow, int widgetId, Bundle extras) {
            this.allow = allow;
            this.widgetId = widgetId;
            this.extras = extras;
        }

        @Override
        public final void run() {
            WidgetCmdHandle.getInstance().onExpandPip(this.allow, this.widgetId, this.extras);
        }
    }
}
