/*
 * Formats app-usage durations given in milliseconds into localized text, styled spannable text and
 * hour/minute/second parts, reads launcher settings and a theme directory, and loads a base-usage
 * value from a content-provider config source. formatUsageText produces the two-element array that
 * buildTimeSpannable expects: display text first, then total minutes as a numeric string.
 * updateWidgetConfig runs the config query on a background executor and, on success, writes the
 * value to the shared preferences file, the static baseUsage field and the stored
 * WidgetViewManager. getBaseUsage later reads the stored value back, falling back to the static
 * field.
 */
package com.vivo.widget.timemanager.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.widget.WidgetViewManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import vivo.log.VivoLogHelper;

public final class TimeManagerWidgetUtils {
    private static final String TAG = "TimeManagerWidgetUtils";
    /**
     * Replaced on every updateWidgetConfig call with non-null arguments; the background task reads
     * it when it finishes, so the most recent manager gets the notification.
     */
    private static WidgetViewManager widgetViewManager;
    public static boolean fullWeekRecorded = false;
    public static String functionOpenTimeKey = "key_time_manager_function_open_time";
    /**
     * Sent as the current-version argument of the config query.
     */
    public static String configVersion = "1.0";
    /**
     * Default base usage, used by getBaseUsage while nothing is stored and overwritten after a
     * successful config fetch.
     */
    public static long baseUsage = 480;
    public static String themeDirPath = "/data/bbkcore/theme/";

    /**
     * Reads true until resetDesktopFirstSet has stored false, because the preference defaults to
     * true.
     */
    public static boolean isDesktopFirstSet(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_timemanager_config_prefs", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean("widget_ex_desktop_first_set", true);
    }

    public static void resetDesktopFirstSet(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_timemanager_config_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("widget_ex_desktop_first_set", false);
        edit.commit();
    }

    /**
     * Returns {display text, total minutes}; for example 5,430,000 ms gives 5430 s, so 1 hour with
     * 1830 s left, then 30 minutes, giving the hour-and-minute plural text and "90".
     */
    public static String[] formatUsageText(long usageTime, Context context){
        if (context == null){
            return new String[]{"",""};
        }
        // Zero or negative usage short-circuits to the less-than-a-minute text with "0" minutes.
        if (usageTime <= 0) {
            return new String[]{context.getString(R.string.less_minute), "0"};
        }
        String[] usage = new String[]{"", ""};
        try {
            int hours = 0;
            long time = usageTime / 1000;
            if (time >= 3600) {
                hours = (int) (time / 3600);
                time %= 3600;
            }
            int minutes = 0;
            if (time >= 60) {
                minutes = (int) (time / 60);
            }
            int seconds = 0;
            // Seconds are only taken when less than a minute remains after removing hours; for an
            // exact hour the value is 1 but is ignored because the hour text is already set.
            if (time < 60){
                seconds = (int) ((time) <= 0 ? 1 : time);
            }
            if (hours > 0 && minutes > 0) {
                usage[0] = context.getResources().getQuantityString(R.plurals.time_hour_and_minute, hours, hours, minutes, minutes);
            } else if (hours > 0) {
                usage[0] = context.getResources().getQuantityString(R.plurals.hour, hours, hours);
            } else if (minutes > 0) {
                usage[0] = context.getResources().getQuantityString(R.plurals.minute, minutes, minutes);
            }
            // Reached only when hours and minutes are both zero, e.g. 45,000 ms gives "45 " plus
            // the seconds word and "0" minutes, since seconds is always below 60 here.
            if (TextUtils.isEmpty(usage[0])) {
                usage[0] = seconds + " " + context.getString(R.string.widget_time_sec);
                usage[1] = String.valueOf(seconds / 60);
            } else {
                usage[1] = String.valueOf(hours * 60 + minutes);
            }
        } catch (Exception e) {
            TimeManagerLog.debug(TAG, "formatForUsageList error:" + e.toString());
        }
        return usage;
    }

    /**
     * Expects data[0] as display text and data[1] as a whole-minute count; if data[1] is not an
     * integer the NumberFormatException is caught and only the space spans are kept.
     */
    public static SpannableString buildTimeSpannable(Context context, String[] data, boolean changeColor, int worldClockFontColor, boolean needSpannableStyle, boolean highMenu, boolean forceHighClMenu, boolean allSpannble) {
        SpannableString sp;
        String str_hour = context.getResources().getString(R.string.widget_time_hour);
        String str_min = context.getResources().getString(R.string.widget_time_min);
        String str_min_widget = context.getResources().getString(R.string.widget_time_min_list);
        String str_sec = context.getResources().getString(R.string.widget_time_sec);

        sp = new SpannableString(data[0]);
        try {
            int index;
            // Every space in the text gets its own span: styleSpecial when highMenu is set,
            // blankStyle otherwise.
            if (data[0] != null && !data[0].isEmpty()) {
                index = data[0].indexOf(" ");
                while (index != -1) {
                    TextAppearanceSpan textAppearSpanSpecial = new TextAppearanceSpan(context,
                            highMenu ? R.style.styleSpecial : R.style.blankStyle);
                    sp.setSpan(textAppearSpanSpecial, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = data[0].indexOf(" ", index + 1);
                }
            }
                //小于60分钟
                if (Integer.valueOf(data[1]) < 60) {
                    TextAppearanceSpan textAppearSpanSecond;
                    // Same precedence as createUnitSpan: an explicit size and color first, then
                    // forced styleSpecial, then a light or normal style chosen by changeColor.
                    if (needSpannableStyle) {
                        textAppearSpanSecond = new TextAppearanceSpan(null, 0, context.getResources().getDimensionPixelSize(R.dimen.time_usage_list_unit_size),
                            ColorStateList.valueOf(worldClockFontColor), null);
                    } else if (forceHighClMenu && !allSpannble) {
                        textAppearSpanSecond = new TextAppearanceSpan(context, R.style.styleSpecial);
                    } else {
                        textAppearSpanSecond = new TextAppearanceSpan(context, changeColor ?
                                R.style.styleSpecialLight : R.style.styleSpecial);
                    }
                    // indexOf finds only the first occurrence of each unit word, so a repeated
                    // unit is styled once.
                    index = data[0].indexOf(str_min);
                    int index2 = data[0].indexOf(str_sec);
                    if(index >= 0){
                        sp.setSpan(textAppearSpanSecond, index, index + str_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if(index2 >= 0){
                        sp.setSpan(textAppearSpanSecond, index2, index2 + str_sec.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    return sp;
                }

                // From 60 minutes up, the hour, minute and list-minute words each get a fresh span
                // from createUnitSpan.
                int index3 = data[0].indexOf(str_hour);
                int index4 = data[0].indexOf(str_min);
                int index5 = data[0].indexOf(str_min_widget);
                if (index3 >= 0) {
                    sp.setSpan(createUnitSpan(needSpannableStyle, worldClockFontColor, changeColor, context, forceHighClMenu, allSpannble),
                          index3, index3 + str_hour.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (index4 >= 0) {
                    sp.setSpan(createUnitSpan(needSpannableStyle, worldClockFontColor, changeColor, context, forceHighClMenu, allSpannble),
                          index4, index4 + str_min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The list-minute word is styled only when the plain minute word was not found or
                // sits at position 0.
                if (index4 <= 0 && index5 >= 0) {
                    sp.setSpan(createUnitSpan(needSpannableStyle, worldClockFontColor, changeColor, context, forceHighClMenu, allSpannble),
                          index5, index5 + str_min_widget.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "formatForUsageList timeStr error:" + data + " -->" + e.toString());
        }
        return sp;
    }

    /**
     * Builds a new span on each call, so every unit range gets its own object. needSpannableStyle
     * wins and uses the unit-size dimension with textColor. Otherwise forceHighClMenu without
     * allSpannble forces styleSpecial, and the remaining cases pick styleSpecialLight or
     * styleSpecial from changeColor.
     */
    private static TextAppearanceSpan createUnitSpan(boolean needSpannableStyle, int textColor, boolean changeColor, Context context, boolean forceHighClMenu, boolean allSpannble) {
        if (needSpannableStyle) {
            return new TextAppearanceSpan(null, 0, context.getResources().getDimensionPixelSize(R.dimen.time_usage_list_unit_size),
                ColorStateList.valueOf(textColor), null);
        }
        if (forceHighClMenu && !allSpannble) {
            return new TextAppearanceSpan(context, R.style.styleSpecial);
        }
        return new TextAppearanceSpan(context, changeColor ? R.style.styleSpecialLight : R.style.styleSpecial);
    }

    /**
     * Reports a whole theme when a "vivo" entry exists under themeDirPath; the result is logged on
     * every call.
     */
    public static boolean isWholeTheme() {
        boolean whole = false;
        File fileDir = new File(themeDirPath + File.separator + "vivo");
        if (fileDir != null && fileDir.exists()) {
            whole = true;
        }
        TimeManagerLog.info(TAG, "isWholeTheme ret = " + whole);
        return whole;
    }

    /**
     * Any failure, such as an unknown package, is logged and yields an empty string instead of an
     * exception.
     */
    public static String getAppLabel(Context context, String pkgName) {
        String appName;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            ApplicationInfo ai = pi.applicationInfo;
            appName = ai.loadLabel(pm).toString();
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, e.toString());
            return "";
        }
        return appName;
    }

    public static boolean isDefaultDesktop(Context context) {
        boolean isDefaultDesktop = false;
        try {
            // A missing setting reads as 0, which counts as the default desktop; a failed read
            // returns false.
            int currentDesktopType = Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0);
            if (currentDesktopType == 0) {
                isDefaultDesktop = true;
            }
            return isDefaultDesktop;
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "isDefaultDesktop e " + e);
            return false;
        }
    }

    public static boolean isDefaultLayout(Context context) {
        try {
            // Only layout value 3 is treated as non-default; a missing value reads as 1 and a
            // failed read returns true.
            if (Settings.Global.getInt(context.getContentResolver(), "current_desktop_layout", 1) == 3) {
                return false;
            }
            return true;
        } catch (Exception e) {
            TimeManagerLog.warn(TAG, "isDefaultLayout error:" + e.toString());
            return true;
        }
    }

    /**
     * Same arithmetic as formatUsageText but numeric: {hours, minutes, seconds}. For example
     * 45,000 ms gives {0,0,45}, 90,000 ms gives {0,1,0}, and 3,600,000 ms gives {1,0,1} because
     * seconds is filled whenever under a minute remains after the hours.
     */
    public static int[] splitDuration(long usageTime, Context context) {
        if (context == null || usageTime <= 0){
            return new int[]{0,0,0};
        }
        int hours = 0;
        long time = usageTime / 1000;
        if (time >= 3600) {
            hours = (int) (time / 3600);
            time %= 3600;
        }
        int minutes = 0;
        if (time >= 60) {
            minutes = (int) (time / 60);
        }
        int seconds = 0;
        if (time < 60){
            seconds = (int) ((time) <= 0 ? 1 : time);
        }
        int[] usage = new int[]{0,0,0};
        if (hours > 0 && minutes > 0) {
            usage[0] = hours;
            usage[1] = minutes;
        } else if (hours > 0) {
            usage[0] = hours;
            usage[1] = 0;
        } else if (minutes > 0) {
            usage[0] = 0;
            usage[1] = minutes;
        }
        usage[2] = seconds;
        return usage;
    }

    /**
     * Does nothing when either argument is null. Otherwise the query runs off the calling thread,
     * and a failed or non-positive result leaves preferences, the static field and the widget
     * unchanged.
     */
    public static void updateWidgetConfig(final Context context, WidgetViewManager widgetview, final boolean update) {
        if(context != null && widgetview != null){
            widgetViewManager = widgetview;
            ThreadPools.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Module, app version, config version and key are passed to the provider as
                    // the four selection arguments.
                    byte[] result = getConfigBytes(context, ConfigUtils.getProviderUri(context), "TimeManagerWidget", "1", configVersion, "widget_timemanager_baseusage");
                    int baseUsage = -1;
                    String error = "";
                    if (result != null) {
                        TimeManagerLog.debug(TAG, "config center data not null");
                        // The blob is decoded with the platform default charset before JSON
                        // parsing.
                        String json = new String(result);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("widget_timemanager_baseusage")) {
                                baseUsage = jsonObject.getInt("widget_timemanager_baseusage");
                            }
                        } catch (JSONException e) {
                            error = "json error: " + e.getMessage();
                            Log.w(VivoLogHelper.withVivoPrefix("TimeManager/" + TAG), error);
                        }
                    }
                    if (result != null && baseUsage > 0) {
                        TimeManagerLog.info(TAG, "updateConfig: update local base-usage " + baseUsage);
                        SharedPreferences config = context.getSharedPreferences("widget_timemanager_config_prefs", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = config.edit();
                        editor.putLong("widget_timemanager_baseusage", baseUsage);
                        editor.commit();
                        TimeManagerWidgetUtils.baseUsage = baseUsage;
                        // The update flag is passed through unchanged from the caller.
                        widgetViewManager.notifyWidgetBaseChange(baseUsage,update);
                    }
                }
            });
        }
    }

    /**
     * Returns null when no client can be acquired, when the provider has no rows or when the query
     * fails. With several rows, the blob from the last row is returned.
     */
    private static byte[] getConfigBytes(Context context, String uriStr, String module, String appVersion, String currentVersion, String configKey) {
        Cursor cursor = null;
        ContentProviderClient client = null;
        byte[] result = null;
        try {
            client = context.getContentResolver().acquireContentProviderClient(Uri.parse(uriStr));
        } catch (Exception e) {
            TimeManagerLog.error(TAG, "acquireContentProviderClient", e);
        }
        if (client == null) {
            return null;
        }
        String[] provider = new String[]{module, appVersion, currentVersion, configKey};
        try {
            // A null selection with non-null selection arguments leaves it to the provider to read
            // the four values positionally.
            cursor = client.query(Uri.parse(uriStr), null, null, provider, null);
            boolean hasCursor = cursor != null;
            TimeManagerLog.info(TAG, "cursor != null " + hasCursor);
            if (cursor == null) {
                TimeManagerLog.info(TAG, "cursor is null, lock failed, continue checking for update!");
            } else {
                // The cursor is moved to the first row before the count check so that the loop
                // starts on the first row.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        int inner_id = cursor.getInt(cursor.getColumnIndex("id"));
                        String innerModule = cursor.getString(cursor.getColumnIndex("identifier"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        result = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                        cursor.moveToNext();
                        TimeManagerLog.debug(TAG, "getConfigBytes: id=" + inner_id + " targetIdentifier=" + innerModule + " fileVersion=" + fileVersion);
                    }
                } else {
                    TimeManagerLog.info(TAG, "no data!");
                }
            }
            // Returning inside the try still runs the finally block, so the cursor and client are
            // closed on both success and failure.
            return result;
        } catch (Exception e2) {
            TimeManagerLog.info(TAG, "open database error!");
            TimeManagerLog.error(TAG, "", e2);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                // ContentProviderClient.close exists from API 24; older releases need release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else {
                    client.release();
                }
            }
        }
        return result;
    }

    public static long getBaseUsage(Context context) {
        // A stored preference takes priority; the static field is only the default when the key
        // has never been written.
        return  context.getSharedPreferences("widget_timemanager_config_prefs", Context.MODE_MULTI_PROCESS).getLong("widget_timemanager_baseusage", baseUsage);
    }

}
