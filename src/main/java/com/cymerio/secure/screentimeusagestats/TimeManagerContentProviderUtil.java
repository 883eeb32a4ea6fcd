/*
 * Queries a screen-time content provider through ContentResolver.call and turns the Bundle replies
 * into usage maps, lists and totals, using Gson JSON in both directions. Before each call, every
 * method picks one of two provider authorities, depending on whether a particular package is
 * installed, and stores it in the shared static TIME_MANAGER_URI. The instance methods share a
 * context, a resolver, a type value and a reused extras Bundle; the static methods take a Context
 * on each call. Every method returns an empty, zero or false result when TimeManagerUtils reports
 * the function off, and logs and swallows any exception, so callers get defaults rather than
 * errors.
 */
package com.cymerio.secure.screentimeusagestats;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import a.a.a.OptimizedJsonReader;
import a.a.a.OptimizedJsonWriter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vivo.log.VivoLogHelper;

public class TimeManagerContentProviderUtil{
    public static final String TAG = "TimeManagerContentProviderUtil";

    /**
     * Method names passed to ContentResolver.call; each is paired with a _KEY constant that names
     * the Bundle entry holding the provider's reply.
     */
    public static final String GET_TIME_DATA = "get_time_data";
    public static final String GET_TIME_DATA_KEY = "time_data";
    public static final String GET_SEVEN_AVARAGE_DATA = "get_seven_avarage";
    public static final String GET_SEVEN_AVARAGE_DATA_KEY = "seven_avarage";
    public static final String GET_TOTAL_TIME_DATA = "get_total_time";
    public static final String GET_TOTAL_TIME_DATA_KEY = "total_time";
    public static final String GET_TIME_MANAGER_SUPPORT_PROVIDER = "support_provider";
    public static final String GET_TIME_MANAGER_SUPPORT_PROVIDER_KEY = "is_support";
    public static final String GET_USAGE_LIST_DATA = "get_usage_list";
    public static final String GET_USAGE_LIST_DATA_KEY = "usage_list";
    public static final String GET_TYPE_LIST_DATA = "get_type_list";
    public static final String GET_TYPE_LIST_DATA_KEY = "type_list";

    /** the usage JSON's Gson: AppUsageInfo and AppUsageStats go through their optimized adapters */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only an exact raw-class match gets an optimized adapter, and each create call builds
            // a fresh reader and writer. Subclasses and all other types get null, so Gson falls
            // back to its own adapters.
            if (type.getRawType() == AppUsageInfo.class) {
                return new OptimizedAppUsageInfoTypeAdapter(gson, new OptimizedJsonReader(), new OptimizedJsonWriter());
            }
            if (type.getRawType() == AppUsageStats.class) {
                return new OptimizedAppUsageStatsTypeAdapter(gson, new OptimizedJsonReader(), new OptimizedJsonWriter());
            }
            return null;
        }
    }).create();

    /**
     * Static and mutable: every method overwrites it, so all instances and static callers share
     * whichever authority was chosen last.
     */
    public static String TIME_MANAGER_URI = "content://com.cymerio.secure.TimeManagerAppProvider";
    /**
     * getSevenDaysAvarage and getTotalTime reuse this Bundle, while initAppUsageStats replaces it
     * with a fresh one before putting "type".
     */
    private Bundle extras = new Bundle();
    private Context mContext;
    /**
     * Sent to the provider under "type" by all three instance methods; the constructor replaces
     * the default of 1.
     */
    private int mCurrentType = 1;
    private ContentResolver mTimeManagerContentResolver;
    private HashMap<String, AppUsageStats> mAppUsageStats = new HashMap<String, AppUsageStats>();
    /**
     * Captured once at construction, so instance methods act on this snapshot, while the static
     * methods re-check the setting on every call.
     */
    private boolean mTimeManagerSwitchIsOpen = false;

    public TimeManagerContentProviderUtil(Context context,int currentType) {
        mContext = context;
        mTimeManagerSwitchIsOpen = TimeManagerUtils.isTimeManagerFunctionOpen(mContext);
        mTimeManagerContentResolver = mContext.getContentResolver();
        // If the package named here is installed, its provider authority is used; otherwise the
        // default authority from the field initializer is used.
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(mContext,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        mCurrentType = currentType;
    }

    public HashMap<String, AppUsageStats> initAppUsageStats() {
        // With the function off, a new empty map is returned and the field is not touched.
        if(!mTimeManagerSwitchIsOpen){
            return new HashMap<String, AppUsageStats>();
        }
        VivoLogHelper.logDebug(TAG, "InitAppusageStats");
        if (mTimeManagerContentResolver == null) {
            mTimeManagerContentResolver = mContext.getContentResolver();
        }

        // Replaces the shared Bundle, so only "type" is sent with this request.
        extras = new Bundle();
        extras.putInt("type", mCurrentType);

        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(mContext,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        try {
            // A null reply makes getString throw; the catch absorbs that, and the method returns
            // the map held from before, which starts out empty.
            Bundle timeList = mTimeManagerContentResolver.call(Uri.parse(TIME_MANAGER_URI), GET_TIME_DATA, null, extras);
            String times = timeList.getString(GET_TIME_DATA_KEY);
            Type type = new TypeToken<HashMap<String, AppUsageStats>>() {
            }.getType();
            // The time_data JSON is read as a String-keyed map; each AppUsageStats value goes
            // through the optimized adapter registered on GSON.
            mAppUsageStats = GSON.fromJson(times, type);
            VivoLogHelper.logDebug(TAG, mAppUsageStats.toString());
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "get_time_data error");
        }
        return mAppUsageStats;
    }

    /**
     * Returns the long stored under seven_avarage, or 0 when it is absent. A switched-off function
     * or a failed call also yields 0, so callers cannot tell these cases apart.
     */
    public long getSevenDaysAvarage() {
        VivoLogHelper.logDebug(TAG, "getSevenDaysAvarage");
        if(!mTimeManagerSwitchIsOpen){
            return 0;
        }
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(mContext,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        long avarage = 0;
        try {
            // Writes into the shared extras, so any keys left there by earlier calls are sent as
            // well.
            extras.putInt("type", mCurrentType);
            if (mTimeManagerContentResolver == null) {
                mTimeManagerContentResolver = mContext.getContentResolver();
            }
            Bundle timeList = mTimeManagerContentResolver.call(Uri.parse(TIME_MANAGER_URI), GET_SEVEN_AVARAGE_DATA, null, extras);
            avarage = timeList.getLong(GET_SEVEN_AVARAGE_DATA_KEY, 0);
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "getSevenDaysAvarage error");
        }
        return avarage;
    }

    /**
     * Works like getSevenDaysAvarage but reads total_time, again with 0 as the value for absent
     * data, a disabled function or any failure.
     */
    public long getTotalTime() {
        VivoLogHelper.logDebug(TAG, "getTotalTime");
        if(!mTimeManagerSwitchIsOpen){
            return 0;
        }
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(mContext,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        long total = 0;
        try {
            extras.putInt("type", mCurrentType);
            if (mTimeManagerContentResolver == null) {
                mTimeManagerContentResolver = mContext.getContentResolver();
            }
            Bundle timeList = mTimeManagerContentResolver.call(Uri.parse(TIME_MANAGER_URI), GET_TOTAL_TIME_DATA, null, extras);
            total = timeList.getLong(GET_TOTAL_TIME_DATA_KEY, 0);
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "getTotalTime error");
        }
        return total;
    }

    /**
     * 将统计的应用使用数据交给时间管理 provider，返回其整理后的使用列表
     */
    public static List<AppUsageInfo> getAppTimeUsageList(Context context,TimeStatsHelper timeStatsHelper){
        VivoLogHelper.logDebug(TAG, "getAppTimeUsageList");
        List<AppUsageInfo> list = new ArrayList<>();
        if(!TimeManagerUtils.isTimeManagerFunctionOpen(context)){
            return list;
        }
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(context,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        try {
            Bundle extras = new Bundle();
            // The helper's usage map is serialized with GSON, so AppUsageStats values use the
            // optimized adapter, and it is sent under "mAppUsageMap".
            extras.putString("mAppUsageMap", GSON.toJson(timeStatsHelper.getAppUsageStats()));
            Bundle timeList = context.getContentResolver().call(Uri.parse(TIME_MANAGER_URI), GET_USAGE_LIST_DATA, null, extras);
            String times = timeList.getString(GET_USAGE_LIST_DATA_KEY);
            Type type = new TypeToken<List<AppUsageInfo>>() {
            }.getType();
            // If the reply has no usage_list entry, Gson returns null for the null string, so the
            // caller gets null instead of the empty list.
            list = GSON.fromJson(times, type);
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "getAppTimeUsageByTypeList error");
        }
        return list;
    }

    /**
     * 将应用使用列表交给时间管理 provider，返回其按类型整理后的列表
     */
    public static List<AppUsageInfo> getAppTimeUsageByTypeList(Context context,List<AppUsageInfo> list){
        VivoLogHelper.logDebug(TAG, "getAppTimeUsageByTypeList");
        List<AppUsageInfo> listAll = new ArrayList<>();
        if(!TimeManagerUtils.isTimeManagerFunctionOpen(context)){
            return listAll;
        }
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(context,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        try {
            Bundle extras = new Bundle();
            // The caller's list is sent as JSON under "mAppUsageList", with AppUsageInfo elements
            // written by the optimized adapter. The reply is parsed back from type_list the same
            // way.
            extras.putString("mAppUsageList", GSON.toJson(list));
            Bundle timeList = context.getContentResolver().call(Uri.parse(TIME_MANAGER_URI), GET_TYPE_LIST_DATA, null, extras);
            String times = timeList.getString(GET_TYPE_LIST_DATA_KEY);
            Type type = new TypeToken<List<AppUsageInfo>>() {
            }.getType();
            listAll = GSON.fromJson(times, type);
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "getAppTimeUsageByTypeList error");
        }
        return listAll;
    }

    /**
     * Reports the provider's is_support flag, defaulting to false when it is missing. It also
     * returns false when the function is off or the call throws; in that case the tried URI is
     * logged and the stack trace printed.
     */
    public static boolean isSupportTimeManagerProviderData(Context context){
        if(!TimeManagerUtils.isTimeManagerFunctionOpen(context)){
            return false;
        }
        TIME_MANAGER_URI = TimeManagerUtils.isAppInstalled(context,"com.vivo.familycare.local") ? "content://com.vivo.familycare.local.TimeManagerAppProvider" : "content://com.cymerio.secure.TimeManagerAppProvider";
        boolean result = false;
        try {
            Bundle extras = new Bundle();
            Bundle support = context.getContentResolver().call(Uri.parse(TIME_MANAGER_URI), GET_TIME_MANAGER_SUPPORT_PROVIDER, null, extras);
            result = support.getBoolean(GET_TIME_MANAGER_SUPPORT_PROVIDER_KEY,false);
        } catch (Exception e) {
            VivoLogHelper.logDebug(TAG, "isSupportTimeManagerProviderData error" + TIME_MANAGER_URI);
            e.printStackTrace();
        }
        VivoLogHelper.logDebug(TAG, "isSupportTimeManagerProviderData " + result);
        return result;
    }
}
