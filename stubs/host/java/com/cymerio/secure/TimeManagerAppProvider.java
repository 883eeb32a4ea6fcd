/*
 * Stand-in for the time-manager app's provider (com.cymerio.secure.TimeManagerAppProvider, or
 * com.vivo.familycare.local.TimeManagerAppProvider when com.vivo.familycare.local is installed):
 * answers every ContentResolver.call TimeManagerContentProviderUtil makes, computing from the
 * device's usage events (through the project's own TimeStatsHelper) and from the posted JSON.
 * The host registers it (tests: Robolectric.setupContentProvider under the authority).
 */
package com.cymerio.secure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cymerio.secure.screentimeusagestats.AppUsageInfo;
import com.cymerio.secure.screentimeusagestats.AppUsageStats;
import com.cymerio.secure.screentimeusagestats.TimeManagerContentProviderUtil;
import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeManagerAppProvider extends ContentProvider {
    /** whether the provider reports support_provider = true (set by the host) */
    public static boolean sSupport = true;
    /** set while this thread computes: its own nested support query answers false (local path) */
    private static final ThreadLocal<Boolean> sComputing = ThreadLocal.withInitial(() -> false);

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (TimeManagerContentProviderUtil.GET_TIME_MANAGER_SUPPORT_PROVIDER.equals(method)) {
            out.putBoolean(TimeManagerContentProviderUtil.GET_TIME_MANAGER_SUPPORT_PROVIDER_KEY,
                    sSupport && !sComputing.get());
            return out;
        }
        if (TimeManagerContentProviderUtil.GET_USAGE_LIST_DATA.equals(method)) {
            out.putString(TimeManagerContentProviderUtil.GET_USAGE_LIST_DATA_KEY,
                    new Gson().toJson(usageList(extras == null ? null : extras.getString("mAppUsageMap"))));
            return out;
        }
        if (TimeManagerContentProviderUtil.GET_TYPE_LIST_DATA.equals(method)) {
            out.putString(TimeManagerContentProviderUtil.GET_TYPE_LIST_DATA_KEY,
                    new Gson().toJson(typeList(extras == null ? null : extras.getString("mAppUsageList"))));
            return out;
        }
        int type = extras == null ? TimeStatsHelper.TYPE_TODAY : extras.getInt("type", TimeStatsHelper.TYPE_TODAY);
        sComputing.set(true);
        try {
            TimeStatsHelper helper = new TimeStatsHelper(getContext(), type);
            if (TimeManagerContentProviderUtil.GET_TIME_DATA.equals(method)) {
                out.putString(TimeManagerContentProviderUtil.GET_TIME_DATA_KEY, new Gson().toJson(helper.getAppUsageStats()));
            } else if (TimeManagerContentProviderUtil.GET_SEVEN_AVARAGE_DATA.equals(method)) {
                out.putLong(TimeManagerContentProviderUtil.GET_SEVEN_AVARAGE_DATA_KEY, helper.getSevenDaysAvarage());
            } else if (TimeManagerContentProviderUtil.GET_TOTAL_TIME_DATA.equals(method)) {
                out.putLong(TimeManagerContentProviderUtil.GET_TOTAL_TIME_DATA_KEY, helper.getTotalUsedTime());
            } else {
                return null;
            }
        } finally {
            sComputing.set(false);
        }
        return out;
    }

    /** the posted stats map as a list: apps with usage, with labels, most used first */
    private List<AppUsageInfo> usageList(String json) {
        List<AppUsageInfo> list = new ArrayList<>();
        Map<String, AppUsageStats> map = json == null ? null
                : new Gson().<HashMap<String, AppUsageStats>>fromJson(json, new TypeToken<HashMap<String, AppUsageStats>>() { }.getType());
        if (map == null) {
            return list;
        }
        PackageManager pm = getContext().getPackageManager();
        for (AppUsageStats stats : map.values()) {
            if (stats.totalUsedTime <= 0) {
                continue;
            }
            AppUsageInfo info = new AppUsageInfo();
            info.packageName = stats.pkgName;
            info.values = stats.totalUsedTime;
            try {
                info.label = pm.getApplicationInfo(stats.pkgName, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                info.label = stats.pkgName;
            }
            list.add(info);
        }
        list.sort(Comparator.comparingLong((AppUsageInfo i) -> i.values).reversed());
        return list;
    }

    /** the posted list grouped by typeId: one entry per type with the summed time and its apps */
    private List<AppUsageInfo> typeList(String json) {
        List<AppUsageInfo> apps = json == null ? null
                : new Gson().<List<AppUsageInfo>>fromJson(json, new TypeToken<List<AppUsageInfo>>() { }.getType());
        Map<Integer, AppUsageInfo> types = new LinkedHashMap<>();
        if (apps != null) {
            for (AppUsageInfo app : apps) {
                AppUsageInfo group = types.get(app.typeId);
                if (group == null) {
                    group = new AppUsageInfo();
                    group.typeId = app.typeId;
                    types.put(app.typeId, group);
                }
                group.values += app.values;
                group.mAppUsageInfoList.add(app);
            }
        }
        List<AppUsageInfo> list = new ArrayList<>(types.values());
        list.sort(Comparator.comparingLong((AppUsageInfo i) -> i.values).reversed());
        return list;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
