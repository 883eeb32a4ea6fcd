/*
 * Handles the system broadcasts and the widget's own broadcasts for a home-screen widget that
 * shows either a guide view or a main usage view. The Light subclass reuses all of this with
 * isLight set. For each broadcast, onReceive gets the WidgetViewManager singleton, chooses a view
 * from the "current_desktop_type" setting and the time manager function switch, and writes flags
 * to Settings.System. It also reports trace events and, 500 ms later, sets click actions and the
 * base usage on the views. The static registered flag and the static dateChangeReceiver are shared
 * by both widget kinds, so the date receiver is registered once and reset flags that the
 * data-report actions set back to 0 every day.
 */
package com.vivo.widget.timemanager.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.vivo.widget.timemanager.util.EventReporter;
import com.vivo.widget.timemanager.util.ThreadPools;
import com.vivo.widget.timemanager.util.TimeManagerLog;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

/**
 * <p>功能: 时光管家桌面小部件</p>
 */
public class TimeManagerWidgetProvider extends AppWidgetProvider {

    /**
     * TAG
     */
    static final String TAG = "TimeManagerWidgetProvider";
    /**
     * 中转类
     */
    WidgetViewManager viewManager;
    /**
     * 日期广播是否已注册
     */
    private static boolean registered = false;
    /**
     * 是否为Light
     */
    public boolean isLight = false;

    /**
     * 延时任务Handler
     */
    private Handler handler = new Handler();

    /**
     * Get Component Name
     *
     * @param context Context
     * @return instance of ComponentName
     */
    public static ComponentName getComponentName(Context context) {
        // The method is static, so it always names the base class, even when called through the
        // Light subclass; onDisabled relies on this to find the other widget kind.
        return new ComponentName(context, TimeManagerWidgetProvider.class);
    }

    /**
     * 注册日期变化广播
     *
     * @param context Context
     */
    private void registerDateChange(Context context) {
        TimeManagerLog.debug(TAG, "registerDateChange");
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
            // Registration uses the application context so the receiver outlives this short-lived
            // provider instance. A failure is only logged, and callers still set registered to
            // true.
            context.getApplicationContext().registerReceiver(dateChangeReceiver, intentFilter);
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "registerDateChange error:" + e.getMessage());
        }
    }

    /**
     * AppWidgetProvider.onReceive calls this when the last widget of this kind is removed.
     */
    @Override
    public void onDisabled(Context context) {
        TimeManagerLog.info(TAG, "onDisabled");
        TimeManagerLog.debug(TAG, "unRegisterDateChange");
        try {
            // the receiver serves both kinds: it stays while widgets of the other kind are left
            ComponentName other = isLight ? getComponentName(context) : TimeManagerWidgetProviderLight.getLightComponentName(context);
            // Clearing registered lets the next update or enable broadcast register the receiver
            // again.
            if (registered && AppWidgetManager.getInstance(context).getAppWidgetIds(other).length == 0) {
                context.unregisterReceiver(dateChangeReceiver);
                registered = false;
            }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "unRegisterDateChange error:" + e.getMessage());
        }
        // viewManager is assigned in onReceive only after super.onReceive returns, so here it is
        // non-null only if this instance handled an earlier broadcast.
        if (viewManager != null) {
            viewManager.onDestroy();
        }

        super.onDisabled(context);
    }

    /**
     * 日期变化广播接收器
     */
    private static BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
        // Runs on every date change while registered, whichever widget kind registered it.
        @Override
        public final void onReceive(Context context, Intent intent) {
            // 日期变化
            String action = intent.getAction();
            TimeManagerLog.debug(TAG, "onReceive act=" + action);
            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                try {
                    // 手势动画状态重置
                    Settings.System.putInt(context.getContentResolver(), "widget_explore_guide", 0);
                    // 手势波浪动画状态重置
                    Settings.System.putInt(context.getContentResolver(), "widget_explore_wave", 0);
                    // 手势跳转动画状态重置
                    Settings.System.putInt(context.getContentResolver(), "widget_explore_list", 0);
                } catch (Exception e) {
                    TimeManagerLog.warn(TAG, "reset setting value error:" + e.toString());
                }
            }
        }
    };

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.
     * Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // With no content resolver no Settings access below can work, so the broadcast is dropped
        // before any processing.
        if (context.getContentResolver() == null || intent == null) {
            return;
        }
        // Calling super first means onUpdate, onDisabled and the other callbacks run before the
        // action switch below.
        super.onReceive(context, intent);

        // 获取广播的Action
        final String action = intent.getAction();
        TimeManagerLog.info(TAG, "onReceive action :" + action);

        // A null manager stops all handling, including receiver registration in the branches
        // below.
        viewManager = WidgetViewManager.getInstance(context);

        if (viewManager == null) {
            TimeManagerLog.debug(TAG, "onReceive return");
            return;
        }

        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                // Registered lazily here, in ACTION_APPWIDGET_ENABLED and in onUpdate, whichever
                // comes first.
                if (!registered) {
                    registerDateChange(context);
                    registered = true;
                }
                // Desktop type 1 also checks isDesktopFirstSet. Any other value chooses the view
                // from the function switch alone.
                int currDesktop = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
                if (currDesktop == 1) {
                    TimeManagerLog.info(TAG, "updateUI ignore func-open");
                    if (TimeManagerWidgetUtils.isDesktopFirstSet(context) || !TimeManagerUtils.isTimeManagerFunctionOpen(context)) {
                        // 第一次配置或者时光管家开关被关闭，显示引导界面
                        viewManager.showGuideView(true, isLight);
                    } else {
                        // 重置引导动画状态
                        viewManager.needGuideAnim(true, isLight);
                        // 主功能界面
                        viewManager.showGuideView(false, isLight);
                    }
                } else {
                    if (!TimeManagerUtils.isTimeManagerFunctionOpen(context)) {
                        TimeManagerLog.info(TAG, "updateUI func-close");
                        // 显示引导界面
                        viewManager.showGuideView(true, isLight);
                    } else {
                        TimeManagerLog.info(TAG, "updateUI func-open");
                        viewManager.needGuideAnim(true, isLight);
                        // 主功能界面
                        viewManager.showGuideView(false, isLight);
                    }
                }
                // 延时500ms设置点击事件
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TimeManagerLog.debug(TAG, "updateUI set intent");
                        viewManager.setGuideClickAction(context, isLight);
                        viewManager.setMainPageClickAction(context);
                        final long baseUsage = TimeManagerWidgetUtils.getBaseUsage(context);
                        viewManager.notifyWidgetBaseChange((int) baseUsage, isLight);
                        if (currDesktop == 1) {
                            // The flag is set on a background executor when not first-set, and
                            // reset otherwise. The write only happens when the stored value is not
                            // already 1.
                            if (!TimeManagerWidgetUtils.isDesktopFirstSet(context)) {
                                ThreadPools.getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int wedgetExFirstState = Settings.System.getInt(context.getContentResolver(), "widget_ex_desktop_first_set", 0);
                                            if (wedgetExFirstState != 1) {
                                                Settings.System.putInt(context.getContentResolver(), "widget_ex_desktop_first_set", 1);
                                            }
                                        } catch (Exception e) {
                                            TimeManagerLog.warn(TAG, "updateUI setRawSet error:" + e.toString());
                                        }
                                    }
                                });
                            } else {
                                TimeManagerWidgetUtils.resetDesktopFirstSet(context);
                            }
                        }
                    }
                }, 500);
                break;
            }
            // Registers the date receiver and schedules the same delayed click and base-usage
            // setup as an update, but does not switch views.
            case AppWidgetManager.ACTION_APPWIDGET_ENABLED: {
                if (!registered) {
                    registerDateChange(context);
                    registered = true;
                }
                // 延时500ms设置点击事件
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TimeManagerLog.debug(TAG, "FOR_ADDED set intent");
                        viewManager.setGuideClickAction(context, isLight);
                        viewManager.setMainPageClickAction(context);
                        final long baseUsage = TimeManagerWidgetUtils.getBaseUsage(context);
                        viewManager.notifyWidgetBaseChange((int) baseUsage, isLight);
                    }
                }, 500);
                break;
            }
            // On desktop type 1, removing a widget marks widget_ex_desktop_first_set as 1.
            case AppWidgetManager.ACTION_APPWIDGET_DELETED: {
                int currDesktopType = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
                if (currDesktopType == 1) {
                    try {
                        int firstState = Settings.System.getInt(context.getContentResolver(), "widget_ex_desktop_first_set", 0);
                        if (firstState != 1) {
                            // 标记为首次设置状态
                            Settings.System.putInt(context.getContentResolver(), "widget_ex_desktop_first_set", 1);
                        }
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "guide setRawSet error:" + e.toString());
                    }
                }
                break;
            }
            case "com.vivo.widget.timemanager.action.WIDGET_DATA_REPORT":
            case "com.vivo.widget.timemanager.action.WIDGET_DATA_REPORT_LIGHT": {
                // A missing extra counts as type 0. Type 0 never sets the first-set flag. Types 1
                // and 2 set it on desktop type 1 before setting their explore flag. Example: type
                // 1 on desktop type 1 writes 1 to widget_ex_desktop_first_set and to
                // widget_explore_wave, then reports its trace event.
                int type = intent.getIntExtra("widget_data_type", 0);
                int currDesktopType = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
                if (type != 0 && currDesktopType == 1) {
                    try {
                        int wedgetExFirstState = Settings.System.getInt(context.getContentResolver(), "widget_ex_desktop_first_set", 0);
                        if (wedgetExFirstState != 1) {
                            Settings.System.putInt(context.getContentResolver(), "widget_ex_desktop_first_set", 1);
                        }
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "setRawSet error:" + e.toString());
                    }
                }
                // 手势检查
                if (type == 0) {
                    // Each of types 0, 1 and 2 sets one explore flag to 1 until dateChangeReceiver
                    // clears it. Any other type only gets the first-set handling above.
                    try {
                        int wedgetExExplore = Settings.System.getInt(context.getContentResolver(), "widget_explore_guide", 0);
                        if (wedgetExExplore != 1) {
                            Settings.System.putInt(context.getContentResolver(), "widget_explore_guide", 1);
                        }
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "WIDGET_EXPLORE_GUIDE error:" + e.toString());
                    }
                    EventReporter.reportTraceEvent("A517|10001");
                } else if (type == 1) {
                    try {
                        int wedgetExExplore = Settings.System.getInt(context.getContentResolver(), "widget_explore_wave", 0);
                        if (wedgetExExplore != 1) {
                            Settings.System.putInt(context.getContentResolver(), "widget_explore_wave", 1);
                        }
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "WIDGET_EXPLORE_WAVE error:" + e.toString());
                    }
                    EventReporter.reportTraceEvent("A517|10003");
                } else if (type == 2) {
                    try {
                        int wedgetExExplore = Settings.System.getInt(context.getContentResolver(), "widget_explore_list", 0);
                        if (wedgetExExplore != 1) {
                            Settings.System.putInt(context.getContentResolver(), "widget_explore_list", 1);
                        }
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "WIDGET_EXPLORE_LIST error:" + e.toString());
                    }
                    EventReporter.reportTraceEvent("A517|10005");
                }
                break;
            }
            case "com.vivo.widget.WIDGET_GUIDE_ENTER": {
                // 点击引导
                EventReporter.reportTraceEvent("A517|10002");
                int currDesktopType = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
                TimeManagerLog.info(TAG, "Guide click type:" + currDesktopType + " ,switch:"
                        + TimeManagerUtils.isTimeManagerFunctionOpen(context));
                // Both animations are re-enabled before the view changes or the activity starts.
                viewManager.needAnim(true, isLight);
                viewManager.needGuideAnim(true, isLight);
                if (currDesktopType == 1) {
                    // 标记桌面首次设置状态
                    try {
                        // Written unconditionally here, unlike the other branches, which check the
                        // value first.
                        Settings.System.putInt(context.getContentResolver(), "widget_ex_desktop_first_set", 1);
                    } catch (Exception e) {
                        TimeManagerLog.warn(TAG, "guide setRawSet error:" + e.toString());
                    }
                    // With the switch on, the widget moves straight to the main view. With it off,
                    // the time manager activity opens instead.
                    if (TimeManagerUtils.isTimeManagerFunctionOpen(context)) {
                        // 开关已开启，显示主界面
                        viewManager.showGuideView(false, isLight);
                    } else {
                        TimeManagerUtils.startTimeManagerActivity(context, context.getPackageName());
                    }
                    // post, not postDelayed: the reset runs on the next pass of the handler's
                    // queue, after this onReceive returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TimeManagerLog.debug(TAG, "guide click set");
                            // 点击完成后重置状态
                            TimeManagerWidgetUtils.resetDesktopFirstSet(context);
                        }
                    });
                } else {
                    // On any other desktop type, a guide click always opens the activity, whatever
                    // the switch state.
                    TimeManagerUtils.startTimeManagerActivity(context, context.getPackageName());
                }
                break;
            }
            // Reapplies both click actions right away, without the 500 ms delay used elsewhere.
            case "com.vivo.widget.timemanager.action.HOME_ENTER": {
                TimeManagerLog.debug(TAG, "reset notify");
                viewManager.setGuideClickAction(context, isLight);
                viewManager.setMainPageClickAction(context);
                break;
            }
            case "com.vivo.widget.timemanager.action.WIDGET_STATE_RESET": {
                // 设置当前引导界面未显示状态
                try {
                    int currDesktopType = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
                    // Only desktop type 1 switches back to the main view. Other types ignore this
                    // action.
                    if (currDesktopType == 1) {
                        TimeManagerLog.info(TAG, "EXPLORE state reset");
                        viewManager.showGuideView(false, isLight);
                    }
                } catch (Exception e) {
                    TimeManagerLog.warn(TAG, "EXPLORE state reset error:" + e.toString());
                }
                break;
            }
            case "com.vivo.widget.timemanager.action.GUIDE_ANIM_COUNT":
            case "com.vivo.widget.timemanager.action.GUIDE_ANIM_COUNT_LIGHT": {
                // 引导计数
                try {
                    // Read, increment and write back: a stored 2 becomes 3, and a missing value
                    // becomes 1. If the write fails, the guide animation stays enabled because the
                    // exception skips needGuideAnim.
                    int animCount = Settings.System.getInt(context.getContentResolver(), "widget_guide_anim_count", 0);
                    animCount++;
                    TimeManagerLog.info(TAG, "count value:" + animCount);
                    Settings.System.putInt(context.getContentResolver(), "widget_guide_anim_count", animCount);
                    viewManager.needGuideAnim(false, isLight);
                } catch (Exception e) {
                    TimeManagerLog.warn(TAG, "put count error:" + e.toString());
                }
                break;
            }
            case "com.vivo.widget.timemanager.action.WIDGET_WAVE_CHECK":
            case "com.vivo.widget.timemanager.action.WIDGET_WAVE_CHECK_LIGHT": {
                EventReporter.reportTraceEvent("A517|10004");
                // The click notice and animation flag are passed with isLight, so only this widget
                // kind is affected.
                viewManager.notifyWidgetClick(true, isLight);
                viewManager.needAnim(true, isLight);
                break;
            }
            // Only reports the trace event. The views are not touched.
            case "com.vivo.widget.timemanager.action.WIDGET_LIST_CHECK":
            case "com.vivo.widget.timemanager.action.WIDGET_LIST_CHECK_LIGHT": {
                EventReporter.reportTraceEvent("A517|10006");
                break;
            }
            case "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_TimeManagerWidget": {
                //统一配置变更广播
                Bundle extras = intent.getExtras();
                // With no extras the method returns, which ends handling the same way as break.
                if (extras == null) {
                    return;
                }
                // Config is refreshed once for each matching identifier, so a repeated identifier
                // refreshes it more than once.
                String[] identifiers = (String[]) extras.get("identifiers");
                if (identifiers != null && identifiers.length > 0) {
                    for (String identifier : identifiers) {
                        TimeManagerLog.info(TAG, "identify: " + identifier);
                        if ("widget_timemanager_baseusage".equals(identifier)) {
                            TimeManagerWidgetUtils.updateWidgetConfig(context, viewManager, isLight);
                        }
                    }
                }
                break;
            }
            case "com.vivo.widget.timemanager.action.TODAY_USED": {
                try {
                    long value = Settings.System.getLong(context.getContentResolver(), "widget_timemanager_today_used", 0L);
                    // A missing extra reads as 0 and is written as 0. The write is skipped when
                    // the stored value already matches.
                    long param = intent.getLongExtra("widget_timemanager_today_used", 0L);
                    TimeManagerLog.info(TAG, "set value:" + value + " ,current:" + param);
                    if (value != param) {
                        Settings.System.putLong(context.getContentResolver(), "widget_timemanager_today_used", param);
                    }
                } catch (Exception e) {
                    TimeManagerLog.warn(TAG, "put today-used error:" + e.toString());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base AppWidgetProvider.onUpdate does nothing, so all work is below.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        TimeManagerLog.debug(TAG, "onUpdate");
        viewManager = WidgetViewManager.getInstance(context);
        if (viewManager == null) {
            TimeManagerLog.debug(TAG, "onUpdate return");
            return;
        }
        // The style is applied before the delayed click setup, so the click actions are set on the
        // updated views.
        viewManager.updateSimpleOrThemeTypeForSpecifyWidget(isLight);
        if (!registered) {
            registerDateChange(context);
            registered = true;
        }
        // The type is read only for logging. Unlike the onReceive update branch, no view is
        // switched here.
        int currDesktop = Settings.System.getInt(
                context.getContentResolver(), "current_desktop_type", 0);
        TimeManagerLog.debug(TAG, "onUpdate type:" + currDesktop);
        // For ACTION_APPWIDGET_UPDATE this runs inside super.onReceive, so the same setup is also
        // scheduled by the onReceive update branch and runs twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TimeManagerLog.debug(TAG, "onUpdate set intent");
                viewManager.setGuideClickAction(context, isLight);
                viewManager.setMainPageClickAction(context);
                final long baseUsage = TimeManagerWidgetUtils.getBaseUsage(context);
                viewManager.notifyWidgetBaseChange((int) baseUsage, isLight);
            }
        }, 500);
    }

}
