/*
 * Pushes display state to the home-screen widgets of two providers, one with a full layout and one
 * with a light layout. It builds RemoteViews that call methods on custom views inside those
 * layouts and hands them to AppWidgetManager. One shared instance, made through getInstance,
 * listens for theme changes through a broadcast receiver and for icon color changes through a
 * ThemeIconManager listener. Both feed a Bundle of simple-mode and color values into
 * updateSimpleOrThemeType. Callers choose the layout with an isLight flag, and onDestroy undoes
 * both registrations.
 */
package com.vivo.widget.timemanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.vivo.framework.themeicon.ThemeIconManager;
import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.TimeManagerLog;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

import vivo.app.themeicon.IconColorListener;

public class WidgetViewManager {
    private static final String TAG = "TimeManagerViewManager";
    /**
     * Application context when one exists, so the shared instance does not hold on to a
     * short-lived component.
     */
    private Context mContext;
    private AppWidgetManager mWidgetManager;
    private ThemeIconManager mThemeIconManager = null;
    /**
     * Last known simple-mode flag, written by the color listener and the theme receiver and read
     * when a single widget kind is refreshed.
     */
    private boolean mIsSimpleMode = false;
    /**
     * Guards against registering or unregistering mReceiver twice; unregistering a receiver that
     * is not registered throws.
     */
    private boolean mIsBroadcastRegistered = false;
    private static WidgetViewManager mInstance = null;

    /**
     * Lazily creates the shared instance under a class lock, checking twice so later calls skip
     * the lock; only the context from the first call is used, later ones are ignored.
     */
    public static WidgetViewManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (WidgetViewManager.class) {
                if (mInstance == null) {
                    mInstance = new WidgetViewManager(context);
                }
            }
        }
        return mInstance;
    }

    public WidgetViewManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        // A failure here, of any Error or Exception, is only logged, and construction goes on
        // without the theme icon state it would have set.
        try{
            initThemeIconManager();
        } catch (Error | Exception e) {
            TimeManagerLog.warn(TAG, "initThemeIconManager error" + e.getMessage());
        }
        // Must follow initThemeIconManager, which creates the manager and the listener that
        // registerIconColorObserver hands over.
        registerBroadcastReceiver();
        registerIconColorObserver();
    }

    private void initThemeIconManager() {
        TimeManagerLog.info(TAG, "initThemeIconManager");
        mThemeIconManager = ThemeIconManager.getInstance();
        int iconColorMode = mThemeIconManager.getIconColorMode();
        TimeManagerLog.info(TAG, "initViews iconColorMode = " + iconColorMode);
        // Color modes 1 and 2 are the simple icon styles
        mIsSimpleMode = iconColorMode == 1 || iconColorMode == 2;
        // Seeds every widget of both kinds with the current icon colors at start-up, using the
        // same keys the listener later sends.
        Bundle data = new Bundle();
        data.putBoolean("is_simple_mode", mIsSimpleMode);
        data.putInt("simple_mode_color_back", mThemeIconManager.getIconBackColor());
        data.putInt("simple_mode_color_fore", mThemeIconManager.getIconForeColor());
        data.putInt("simple_mode_color_main", mThemeIconManager.getIconMainColor());
        data.putBoolean("is_mono_style", mThemeIconManager.getIconIsMonoStyle());
        updateSimpleOrThemeType(data);
        // Each color change rebuilds the full Bundle from the callback values and refreshes both
        // widget kinds; the reload flag is not read.
        iconColorListener = new IconColorListener() {
            @Override
            public void onIconColorChanged(int colorMode, int backColor, int foreColor, int mainColor, boolean reload,
                                           boolean isMonoStyle) {
                TimeManagerLog.info(TAG, "onIconColorChanged mode = " + colorMode + ", backColor = " + backColor + ", foreColor = "
                        + foreColor + ", mainColor = " + mainColor + ", isMonoStyle = " + isMonoStyle);
                mIsSimpleMode = colorMode == 1 || colorMode == 2;
                Bundle data = new Bundle();
                data.putBoolean("is_simple_mode", mIsSimpleMode);
                data.putInt("simple_mode_color_back", backColor);
                data.putInt("simple_mode_color_fore", foreColor);
                data.putInt("simple_mode_color_main", mainColor);
                data.putBoolean("is_mono_style", isMonoStyle);
                updateSimpleOrThemeType(data);
            }
        };
    }

    private void registerBroadcastReceiver() {
        TimeManagerLog.info(TAG, "registerBroadcastReceiver");
        if (!mIsBroadcastRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.theme.changed");
            mContext.registerReceiver(mReceiver, intentFilter);
            mIsBroadcastRegistered = true;
        }
    }
    /**
     * Set in initThemeIconManager; stays null if that method fails before reaching its assignment.
     */
    private IconColorListener iconColorListener;

    private void registerIconColorObserver() {
        TimeManagerLog.info(TAG, "registerIconColorObserver ");
        try{
            // The manager is null when ThemeIconManager.getInstance failed during construction, so
            // registration is skipped; any other failure is caught and logged.
            if (null != mThemeIconManager) {
                TimeManagerLog.info(TAG, "registerIconColorObserver mThemeIconManager != null");
                mThemeIconManager.registerIconColorChangeListener(iconColorListener);
            }
        } catch (Error | Exception e) {
            TimeManagerLog.warn(TAG, "registerIconColorObserver error" + e.getMessage());
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TimeManagerLog.info(TAG, "mReceiver action = " + action);
            // Only a whole-theme change acts here: it forces simple mode off and sends a Bundle
            // holding just that flag, with no color values.
            if (TextUtils.equals("intent.action.theme.changed", action)) {
                if (TimeManagerWidgetUtils.isWholeTheme()) {
                    mIsSimpleMode = false;
                    Bundle data = new Bundle();
                    data.putBoolean("is_simple_mode", mIsSimpleMode);
                    updateSimpleOrThemeType(data);
                }
            }
        }
    };

    private void unregisterBroadcastReceiver() {
        TimeManagerLog.info(TAG, "unregisterBroadcastReceiver");
        if (mIsBroadcastRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsBroadcastRegistered = false;
        }
    }

    private void unregisterIconColorObserver() {
        try{
            if (null != mThemeIconManager) {
                mThemeIconManager.unregisterIconColorChangeListener(iconColorListener);
            }
        } catch (Error | Exception e) {
            TimeManagerLog.warn(TAG, "unregisterIconColorObserver error" + e.getMessage());
        }
    }

    /**
     * Picks the provider by isLight and sends the same RemoteViews to each of its widget ids,
     * telling the flipper view its id before each update. The object is reused, so setWidgetId
     * actions accumulate and apply in order with the current id last; for ids 5 and 9 the second
     * update carries both and ends on 9. With no ids nothing is sent.
     */
    private void updateRemoteView(RemoteViews views, boolean isLight) {
        if (!isLight) {
            int[] widgetIds = mWidgetManager.getAppWidgetIds(TimeManagerWidgetProvider.getComponentName(mContext));
            for (int widgetId : widgetIds) {
                views.setInt(R.id.flipper, "setWidgetId", widgetId);
                mWidgetManager.updateAppWidget(widgetId, views);
            }
        }else {
            int[] widgetIds = mWidgetManager.getAppWidgetIds(TimeManagerWidgetProviderLight.getLightComponentName(mContext));
            for (int widgetId : widgetIds) {
                views.setInt(R.id.flipper, "setWidgetId", widgetId);
                mWidgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * Passes the enter flag to the flipper's needAnim method on every widget of the chosen kind;
     * the widget host invokes the named method on the view.
     */
    public void needAnim(boolean enter, boolean isLight) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        views.setBoolean(R.id.flipper, "needAnim", enter);
        updateRemoteView(views, isLight);
    }

    /**
     * Same path as needAnim, for the guide animation flag.
     */
    public void needGuideAnim(boolean needAnim, boolean isLight) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        views.setBoolean(R.id.flipper, "needGuideAnim", needAnim);
        updateRemoteView(views, isLight);
    }

    /**
     * Shows or hides the guide on every widget of the chosen kind through the flipper view.
     */
    public void showGuideView(boolean show, boolean isLight) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        views.setBoolean(R.id.flipper, "showGuideView", show);
        updateRemoteView(views, isLight);
    }

    /**
     * Sends one Bundle to both widget kinds at once, whichever kind it concerns, calling
     * updateSimpleOrThemeType on each layout's root view.
     */
    public void updateSimpleOrThemeType(Bundle data) {
        TimeManagerLog.info(TAG, "updateSimpleOrThemeType");
        // Ids here come from ComponentNames built on the provider classes, while updateRemoteView
        // uses the providers' own component-name helpers.
        int[] lightIds = mWidgetManager.getAppWidgetIds(new ComponentName(mContext,TimeManagerWidgetProviderLight.class));
        int[] fullIds = mWidgetManager.getAppWidgetIds(new ComponentName(mContext, TimeManagerWidgetProvider.class));
        RemoteViews remoteViewsLight = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_light);
        RemoteViews remoteViewsFull = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
        remoteViewsLight.setBundle(R.id.widget_root_layout_light, "updateSimpleOrThemeType", data);
        remoteViewsFull.setBundle(R.id.widget_root_layout, "updateSimpleOrThemeType", data);
        // The array form of updateAppWidget sends the views to all listed widgets in one call.
        AppWidgetManager.getInstance(mContext).updateAppWidget(lightIds, remoteViewsLight);
        AppWidgetManager.getInstance(mContext).updateAppWidget(fullIds, remoteViewsFull);
    }

    /**
     * Refreshes one widget kind from the stored simple-mode flag and the manager's current colors;
     * if the manager is null or a call throws an Exception, it is logged and nothing is sent.
     */
    public void updateSimpleOrThemeTypeForSpecifyWidget(boolean isLightWidget) {
        TimeManagerLog.info(TAG, "updateSimpleOrThemeTypeForSpecifyWidget");
        try{
            Bundle data = new Bundle();
            data.putBoolean("is_simple_mode", mIsSimpleMode);
            data.putInt("simple_mode_color_back", mThemeIconManager.getIconBackColor());
            data.putInt("simple_mode_color_fore", mThemeIconManager.getIconForeColor());
            data.putInt("simple_mode_color_main", mThemeIconManager.getIconMainColor());
            data.putBoolean("is_mono_style", mThemeIconManager.getIconIsMonoStyle());

            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),!isLightWidget ? R.layout.widget_layout : R.layout.widget_layout_light);
            // The root view id must match the chosen layout so the bundle call reaches a view that
            // exists in it.
            int layout_id = !isLightWidget ? R.id.widget_root_layout : R.id.widget_root_layout_light;
            remoteViews.setBundle(layout_id, "updateSimpleOrThemeType", data);
            updateRemoteView(remoteViews, isLightWidget);
        } catch (Exception e) {
            TimeManagerLog.info(TAG, "updateSimpleOrThemeType e " + e.toString());
        }
    }

    /**
     * Routes taps on the guide's two titles, image and open button to a broadcast with the
     * guide-enter action, addressed to the provider of the chosen kind.
     */
    public void setGuideClickAction(Context context, boolean isLight){
        TimeManagerLog.info(TAG, "setGuideClickAction");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        Intent intent = new Intent(context, !isLight ? TimeManagerWidgetProvider.class : TimeManagerWidgetProviderLight.class);
        intent.setAction("com.vivo.widget.WIDGET_GUIDE_ENTER");
        // Request code 0 and no flags; all four views share this single PendingIntent.
        PendingIntent goGuidePendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_guide_title1, goGuidePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_guide_title2, goGuidePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_guide_img, goGuidePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_guide_open_btn, goGuidePendingIntent);
        updateRemoteView(remoteViews, isLight);
    }

    public void setMainPageClickAction(Context context){
        TimeManagerLog.info(TAG, "setMainPageClickAction");
    }

    /**
     * Passes the click flag to the flipper on every widget of the chosen kind.
     */
    public void notifyWidgetClick(boolean click, boolean isLight) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        views.setBoolean(R.id.flipper, "notifyWidgetClick", click);
        updateRemoteView(views, isLight);
    }

    /**
     * Logs the base value, then hands it to the wave view on every widget of the chosen kind.
     */
    public void notifyWidgetBaseChange(int base, boolean isLight) {
        TimeManagerLog.info(TAG, "Wbase:" + base);
        RemoteViews views = new RemoteViews(mContext.getPackageName(), !isLight ? R.layout.widget_layout : R.layout.widget_layout_light);
        views.setInt(R.id.main_page_waveview, "notifyWidgetBaseChange", base);
        updateRemoteView(views, isLight);
    }
    /**
     * Undoes both registrations; the flag and the null check let this run after a partly failed
     * setup or a second call.
     */
    public void onDestroy() {
        unregisterBroadcastReceiver();
        unregisterIconColorObserver();
    }
}
