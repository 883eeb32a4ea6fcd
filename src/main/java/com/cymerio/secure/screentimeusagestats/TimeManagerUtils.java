/*
 * Static helpers for the screen-time feature: they read the feature's on/off flag and switch-on
 * time from Settings.Secure, do local-calendar day arithmetic, format durations and dates, query
 * installed packages and launch the time-manager app. The day helpers build on each other.
 * getStartTimeForLastDay and isLatestWeek both start from the local midnight that
 * getTimeStartForAnyDay returns, then step back whole calendar days, so their bounds stay on
 * midnights. There is no state beyond constants.
 */
package com.cymerio.secure.screentimeusagestats;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import vivo.log.VivoLogHelper;

/**
 * 时间管理（屏幕使用时间）功能的公共方法
 */
public class TimeManagerUtils {
    private static final String TAG = "TimeManagerUtils";
    /** Settings.Secure int written by the time-manager app: 1 = screen-time function on */
    public static final String FUNCTION_OPEN_KEY = "key_time_manager_function_open";
    /**
     * Extra name under which the caller's package is put on the launch intent.
     */
    private static final String EXTRA_CALLER_PKG = "callerPkg";

    /**
     * Any value other than 1 counts as off, including the default 0 when the setting was never
     * written.
     */
    public static boolean isTimeManagerFunctionOpen(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), FUNCTION_OPEN_KEY, 0) == 1;
    }

    /**
     * Returns 0 when the setting is absent.
     */
    public static long getTimeManagerSwitchOpenTime(Context context) {
        return Settings.Secure.getLong(context.getContentResolver(),
                TimeManagerWidgetUtils.functionOpenTimeKey, 0);
    }

    /**
     * Compares year and day-of-year in the given zone, so instants 1 ms apart across local
     * midnight are different days, and the same pair can be one day in one zone but not in
     * another.
     */
    public static boolean isSameDay(long time1, long time2, TimeZone timeZone) {
        Calendar c1 = Calendar.getInstance(timeZone);
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance(timeZone);
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** local midnight of the day dayCount days back (0 = today) */
    public static long getStartTimeForLastDay(int dayCount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTimeStartForAnyDay(System.currentTimeMillis()));
        // Steps back by calendar day rather than by dayCount * 24 h, so the result stays on a
        // midnight across a DST change; dayCount 6 gives the same window start that isLatestWeek
        // uses.
        c.add(Calendar.DAY_OF_MONTH, -dayCount);
        return c.getTimeInMillis();
    }

    /** openDate lies in the last seven days (today included) up to now */
    public static boolean isLatestWeek(Date openDate, Date now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTimeStartForAnyDay(now.getTime()));
        // Today's midnight minus 6 days covers seven days: today plus the six before it. Both
        // bounds are inclusive, so exactly that midnight passes, and any date after now fails.
        c.add(Calendar.DAY_OF_MONTH, -6);
        return !openDate.before(c.getTime()) && !openDate.after(now);
    }

    public static Date timeToDate(long time) {
        return new Date(time);
    }

    /** local midnight of the day that contains time */
    public static long getTimeStartForAnyDay(long time) {
        // Uses the default time zone, unlike isSameDay, which takes a zone explicitly.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String formatToDate(long time) {
        // A new formatter per call, because a SimpleDateFormat must not be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static String timeFormat(long time) {
        // Truncates to whole seconds, and hours are not capped at 24; for example 6,300,000 ms
        // becomes 6300 s, which gives "1h45m0s".
        long seconds = time / 1000;
        return seconds / 3600 + "h" + seconds % 3600 / 60 + "m" + seconds % 60 + "s";
    }

    public static int getVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a package that is not installed.
            return -1;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开时间管理应用（可从非 Activity 的 context 调用）
     */
    public static void startTimeManagerActivity(Context context, String callerPkg) {
        // Prefers the first package when it is installed. The fallback is not checked, so a
        // missing fallback shows up as a null launch intent below.
        String pkg = isAppInstalled(context, "com.vivo.familycare.local") ? "com.vivo.familycare.local" : "com.cymerio.secure";
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // Null when the package has no launcher activity or is not installed; the call is logged
        // and nothing is started.
        if (intent == null) {
            VivoLogHelper.logErrorMessage(TAG, "startTimeManagerActivity no launcher activity in " + pkg);
            return;
        }
        intent.putExtra(EXTRA_CALLER_PKG, callerPkg);
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VivoLogHelper.logErrorMessage(TAG, "startTimeManagerActivity no activity in " + pkg);
        }
    }
}
