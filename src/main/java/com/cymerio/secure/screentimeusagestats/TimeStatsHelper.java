/*
 * Computes per-app foreground time and notification counts in hourly buckets for today or daily
 * buckets for the last seven days. The constructor picks the source: it either copies ready-made
 * AppUsageStats from TimeManagerContentProviderUtil, or replays UsageStatsManager events through
 * getAllAppsTimeStatsByInterval. Both paths fill mAppUsageStats, which the public getters then sum
 * per app or per bucket. Because all work happens in the constructor, each instance is a snapshot,
 * and a fresh instance is needed to see newer data.
 */
package com.cymerio.secure.screentimeusagestats;

import android.app.AlarmManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import vivo.log.VivoLogHelper;

public class TimeStatsHelper {
    private static final String TAG = "TimeStatsHelper_iqoosdk";
    /**
     * These five values mirror the platform's UsageEvents.Event type codes, and they are the only
     * event types the replay loop processes.
     */
    public static final int ACTIVITY_RESUME = 1;
    public static final int ACTIVITY_PAUSE = 2;
    public static final int ACTIVITY_STOPPED = 23;
    public static final int KEYGUARD_HIDDEN = 18;
    public static final int NOTIFICATION_INTERRUPTION = 12;
    private Context mContext;
    private UsageStatsManager mUsageStatsManager;
    /**
     * Keyed by package name and filled only in the constructor; getAppUsageStats hands out this
     * same map.
     */
    private HashMap<String, AppUsageStats> mAppUsageStats = new HashMap<>();
    /**
     * Count of buckets. It stays 0 on the provider path, so getTotalEachIntervalUsedTime then
     * returns an empty map.
     */
    private long mIntervalNum = 0;
    private List<String> mAllLauncherAppList = new ArrayList<>();
    /**
     * Static, so every instance shares one list, and each event replay clears and refills it.
     */
    private static List<String> sAllInstalledApps = new ArrayList<>();

    public static int TYPE_TODAY = 1;
    public static int TYPE_LAST_SEVEN_DAYS = 2;
    private TimeManagerContentProviderUtil mTimeManagerContentProviderUtil;

    public TimeStatsHelper(Context context, int type) {
        mContext = context;
        mTimeManagerContentProviderUtil = new TimeManagerContentProviderUtil(mContext, type);
        // On the provider path mUsageStatsManager is never set, and only the event path below uses
        // it.
        if (TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(mContext)) {
            Map<String, AppUsageStats> statsMap = mTimeManagerContentProviderUtil.initAppUsageStats();
            if (statsMap != null) {
                for (AppUsageStats stats : statsMap.values()) {
                    mAppUsageStats.put(stats.pkgName, stats);
                }
            }
        } else {
            mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(
                    Context.USAGE_STATS_SERVICE);
            getAllAppsTimeStatsByInterval(context, type);
        }
    }

    /**
     * Replays usage events into mAppUsageStats and returns the summed total. The constructor
     * ignores that return value. Buckets are numbered from 1 and anchored at startTimeForLastXDay,
     * while events are only queried from startTime.
     */
    private long getAllAppsTimeStatsByInterval(Context context, int type) {

        mAllLauncherAppList = getNeedManageApp(context);
        // Clearing first makes getAllInstalledApps rebuild the shared list from the current
        // install set instead of appending to stale entries.
        sAllInstalledApps.clear();
        List<String> allInstalledApps = getAllInstalledApps(context);
        mAppUsageStats.clear();

        long interval = AlarmManager.INTERVAL_HOUR;
        long endTime = System.currentTimeMillis();
        long switchOpenTime = TimeManagerUtils.getTimeManagerSwitchOpenTime(context);
        long startTimeForLastXDay;
        long startTime;
        if (type == TYPE_TODAY) {
            long currentTime = System.currentTimeMillis();
            startTime = System.currentTimeMillis();
            // If the switch-open time lies in the future, startTime stays at now, so the query
            // window shrinks to the current instant.
            if (switchOpenTime <= currentTime) {
        	boolean isToday = TimeManagerUtils.isSameDay(switchOpenTime, startTime, TimeZone.getDefault());
        	startTime = isToday ? switchOpenTime : TimeManagerUtils.getStartTimeForLastDay(0);
            }

            startTimeForLastXDay = TimeManagerUtils.getStartTimeForLastDay(0);
        } else if (type == TYPE_LAST_SEVEN_DAYS) {
            // Seven-day mode switches to daily buckets and anchors them six day-starts back,
            // giving about seven buckets including the partial current day.
            interval = AlarmManager.INTERVAL_DAY;
            if(switchOpenTime > System.currentTimeMillis()) {
        	startTime = System.currentTimeMillis();
            } else {
        	boolean  isLatestWeek = TimeManagerUtils.isLatestWeek(TimeManagerUtils.timeToDate(switchOpenTime), new Date());
        	startTime = isLatestWeek ? TimeManagerUtils.getTimeStartForAnyDay(switchOpenTime) : TimeManagerUtils.getStartTimeForLastDay(6);
            }
            startTimeForLastXDay = TimeManagerUtils.getStartTimeForLastDay(6);
        } else {
            startTime = 0;
            startTimeForLastXDay = 0;
        }

        // a remainder above one second counts as an extra interval
        mIntervalNum = (endTime - startTimeForLastXDay) / interval;
        // Example: anchor 00:00 and end 14:30 in hourly mode gives 14 full hours plus a 30-minute
        // remainder, so mIntervalNum is 15.
        if ((endTime - startTimeForLastXDay) % interval > 1000) {
            mIntervalNum++;
        }
        VivoLogHelper.logInfo(TAG, "initTimeStatsByInterval startTime: " + TimeManagerUtils.formatToDate(startTime)
                + " endTime: " + TimeManagerUtils.formatToDate( endTime) + " interval: "
                + TimeManagerUtils.timeFormat(interval) + " mIntervalNum: " + mIntervalNum + " mAllNeedStatAppList: " + mAllLauncherAppList.size());
        
        UsageEvents usageEvents = mUsageStatsManager.queryEvents(startTime, endTime);
        int startIntervalNum = 1;
        int startIntervalUsageEventCount = 0;
        long startIntervalEndTime = 0;
        long totalTime = 0;
        UsageEvents.Event event = new UsageEvents.Event();
        AppUsageStats pausedApp = null;
        while (usageEvents.getNextEvent(event)) {
            int eventType = event.getEventType();
            if (eventType != ACTIVITY_RESUME
                    && eventType != ACTIVITY_PAUSE
                    && eventType != ACTIVITY_STOPPED
                    && eventType != KEYGUARD_HIDDEN && eventType != NOTIFICATION_INTERRUPTION) {
                continue;
            }
            long now = event.getTimeStamp();
            // The first accepted event sets up bucket 1, which ends one interval after the anchor.
            if (startIntervalEndTime == 0) {
                startIntervalEndTime = startTimeForLastXDay + startIntervalNum * interval;
            }
            // advance to the interval that contains this event
            while (now > startIntervalEndTime) {
                startIntervalNum++;
                startIntervalEndTime = startTimeForLastXDay + startIntervalNum * interval;
                // Resetting the count lets the first-event-in-bucket check below apply again for
                // each new bucket.
                startIntervalUsageEventCount = 0;
            }

            long startIntervalStartTime = startIntervalEndTime - interval;
            if (startIntervalStartTime < startTimeForLastXDay) {
                startIntervalStartTime = startTimeForLastXDay;
            }
            // Keyguard events never add time. Beyond moving the bucket cursor, they can at most
            // create an empty stats entry.
            if (eventType == KEYGUARD_HIDDEN) {
                if (now > switchOpenTime) continue;
            }

            // A new resume while an earlier app still has a foreground start means that app's
            // pause was never seen. Its time up to this resume is credited to the current bucket,
            // and its start is cleared.
            if (pausedApp != null && eventType == ACTIVITY_RESUME) {
                if (pausedApp.lastMoveToFTime > 0) {
                	long appTime = now - pausedApp.lastMoveToFTime;
                    pausedApp = mAppUsageStats.get(pausedApp.pkgName);
                    pausedApp.totalUsedTime += appTime;
                    pausedApp.addAppTime(startIntervalNum, appTime);
                    pausedApp.lastMoveToFTime = 0;
                    pausedApp = null;
        	}
            }
            
            // This count is taken before the package and switch-time filters, so events from
            // skipped packages still affect the first-event-in-bucket test.
            if (eventType == ACTIVITY_RESUME || eventType == ACTIVITY_PAUSE
                    || eventType == ACTIVITY_STOPPED) {
                startIntervalUsageEventCount++;
            }

            String pkgName = event.getPackageName();
            // Only installed packages that have no launcher entry are skipped. Packages that are
            // not installed, or no longer installed, are still counted.
            if (!mAllLauncherAppList.contains(pkgName) && allInstalledApps.contains(pkgName)) {
                continue;
            }

            AppUsageStats stats = null;
            if (mAppUsageStats.containsKey(pkgName)) {
            	stats =  mAppUsageStats.get(pkgName);
            } else {
        	stats =  new AppUsageStats(mIntervalNum);
        	    stats.pkgName = pkgName;
                mAppUsageStats.put(pkgName, stats);
            }

	    // Notifications are counted only after the switch-open time, and every other event before
	    // that time is dropped.
	    if (eventType == NOTIFICATION_INTERRUPTION
                    && now > switchOpenTime) {
                stats.addAppNotifications(startIntervalNum);
                stats.totalNotifications++;
                continue;
            } else if (now < switchOpenTime) {
        	    continue;
            }

            // first event of the interval is a pause/stop: the app was already in the foreground at start
            if (startIntervalUsageEventCount == 1
                    && (eventType == ACTIVITY_PAUSE || eventType == ACTIVITY_STOPPED) && stats.lastMoveToFTime < 0) {
                long appTime = now - startTime;
                // Example with hourly buckets, startTime and anchor at 00:00, and a pause at 02:20
                // in bucket 3: bucket 1 gets 60 min, bucket 2 gets 60 min, then appTime becomes 20
                // min for bucket 3.
                if (appTime > interval && startIntervalNum > 1) {
                	for(int i = 1; i < startIntervalNum; i++) {
                		long time = startTimeForLastXDay + i * interval;
                		if (time > startTime) {
                			stats.addAppTime(i, Math.min(interval, time - startTime));
                			stats.totalUsedTime += Math.min(interval, time - startTime);
                		}
                	}
                	appTime = now - startIntervalStartTime;
                }
                stats.addAppTime(startIntervalNum, appTime);
                stats.totalUsedTime += appTime;
            } else if (eventType == ACTIVITY_RESUME) {
            	// Marks the app as foreground from this moment. pausedApp lets the next resume
            	// close this span if no pause arrives.
            	stats.lastMoveToFTime = now;
                stats.lastEventsType = ACTIVITY_RESUME;
                pausedApp = stats;
            }

            // The paused class is remembered so that a following stop of the same activity is
            // skipped and the span is not counted twice.
            if (eventType == ACTIVITY_PAUSE) {
                    stats.lastPauseClassName = event.getClassName();
            }
            if (eventType == ACTIVITY_STOPPED) {
            	if (TextUtils.equals(stats.lastPauseClassName, event.getClassName())) {
            		continue;
            	}
            }
			// Time is only credited for a pause or stop that directly follows a resume of the same
			// app.
			if (stats.lastEventsType != ACTIVITY_RESUME
                    || !(eventType == ACTIVITY_PAUSE || eventType == ACTIVITY_STOPPED)) {
                continue;
            }
            stats.lastEventsType = eventType;
            if (stats.lastMoveToFTime > 0) {
                long appTime = now - stats.lastMoveToFTime;
        		if (stats.lastMoveToFTime < startIntervalStartTime) {
        			// split the foreground time over the intervals it spans
        			int intervalNum = 0;
        			while (stats.lastMoveToFTime < startIntervalStartTime - (intervalNum * interval)) {
        			    if(intervalNum == 0) {
        				    appTime = now - startIntervalStartTime;
        			    } else {
        				    appTime = interval;
        			    }
        				stats.totalUsedTime += appTime;
        			    stats.addAppTime(startIntervalNum-intervalNum, appTime);
        				intervalNum++;
        			}
        			// Example with hourly buckets: resume 01:40, pause 03:15 in bucket 4
        			// (03:00–04:00). The loop gives bucket 4 15 min and bucket 3 60 min, then
        			// stops at k=2. The offset is 02:00, so bucket 2 gets 20 min, 95 min in total.
        			long offset = (startIntervalStartTime - (intervalNum * interval)) + interval;
        			appTime = offset - stats.lastMoveToFTime;
        			stats.totalUsedTime += appTime;
        			stats.addAppTime(startIntervalNum-intervalNum, appTime);
        		} else {
                            stats.totalUsedTime += appTime;
                            stats.addAppTime(startIntervalNum, appTime);
                        }

                // Clearing the start keeps later events and the after-loop pass from counting this
                // span again.
                stats.lastMoveToFTime = 0;
			} else {
				continue;
			}
        }

        // Apps with a foreground start still set are treated as in use until endTime and are
        // closed by getIntervalLastUsageTime.
        for (AppUsageStats stats : mAppUsageStats.values()) {
            if (stats.lastMoveToFTime > 0) {
                getIntervalLastUsageTime(stats, startTimeForLastXDay, endTime, interval, (int)mIntervalNum);
            }
            totalTime += stats.getAppTotalTime();
        }

        VivoLogHelper.logInfo(TAG, "mTotalTime   ========== " + totalTime);
        return totalTime;
    }


    /**
     * Appends names not already present and returns the shared static list itself, so later calls
     * change what earlier callers hold.
     */
    public static List<String> getAllInstalledApps(Context context){
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> installPackages = pm.getInstalledPackages(0);
        for (PackageInfo info : installPackages) {
            if (!sAllInstalledApps.contains(info.packageName)) {
                sAllInstalledApps.add(info.packageName);
            }
        }
        return sAllInstalledApps;
    }

    /**
     * Closes a still-open foreground span at endTime, spreading it backward from the last bucket
     * the same way the pause branch does. Example: 15 hourly buckets from 00:00, end 14:30, resume
     * 13:50: bucket 15 gets 30 min and bucket 14 gets 10 min.
     */
    private void getIntervalLastUsageTime(AppUsageStats stats, long startTimeForLastXDay, long endTime, final long interval, final int totalIntervalNum) {
        long lastIntervalStartTime = startTimeForLastXDay + interval * (totalIntervalNum - 1);
        long lastIntervalUsedTime = endTime - stats.lastMoveToFTime;

        VivoLogHelper.logInfo(TAG, "getIntervalLastUsageTime pkg: " + stats.pkgName + " lastIntervalUsedTime: "
            + lastIntervalUsedTime + " interval: " + interval + " totalIntervalNum: "
            + totalIntervalNum + " lastIntervalStartTime: " + lastIntervalStartTime);

        if (stats.lastMoveToFTime < lastIntervalStartTime) {
			int intervalNum = 0;
			long appTime = 0;
			while (stats.lastMoveToFTime < lastIntervalStartTime - (intervalNum * interval)) {
			    if(intervalNum == 0) {
				    appTime = endTime - lastIntervalStartTime;
			    } else {
				    appTime = interval;
			    }
			    stats.addAppTime(totalIntervalNum - intervalNum, appTime);
				stats.totalUsedTime += appTime;
				intervalNum++;
			}
			long offset = (lastIntervalStartTime - (intervalNum * interval)) + interval;
			appTime = offset - stats.lastMoveToFTime;
			stats.addAppTime(totalIntervalNum - intervalNum, appTime);
			stats.totalUsedTime += appTime;
        } else {
        		stats.addAppTime(totalIntervalNum, lastIntervalUsedTime);
        		stats.totalUsedTime += lastIntervalUsedTime;
        }
    }

    /**
     * Collects the packages of every launcher-category activity, then adds one fixed package name
     * and removes three others.
     */
    private List<String> getNeedManageApp(Context context) {
        List<String> launcherAppList = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                launcherAppList.add(resolveInfo.activityInfo.packageName);
            }
        }
        launcherAppList.add("com.vivo.hybrid");
        launcherAppList.remove("com.vivo.childrenmode");
        launcherAppList.remove("com.vivo.simplelauncher");
        launcherAppList.remove("com.android.bbk.lockscreen3");
        return launcherAppList;
    }

    public HashMap<String, AppUsageStats> getAppUsageStats() {
        return mAppUsageStats;
    }

    /**
     * Provider mode delegates the average. Otherwise per-bucket totals are walked in map iteration
     * order, counting zero buckets until the first one with usage, and the total is divided by the
     * remaining day count.
     */
    public long getSevenDaysAvarage() {
        long avarageTime = 0;
        if (!TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(mContext)) {
            // count leading days without usage
            int used = 0;
            for(Long u : getTotalEachIntervalUsedTime().values()) {
                VivoLogHelper.logInfo(TAG, "getLastWeekAverageUsed used: " + u);
        	    if(u <= 0) {
                    used++;
                    continue;
        	    }
                break;
            }
            // Example: two leading zero days give 5, so 10 h total averages 2 h. When all seven
            // days are zero the divisor would be 0, and the range check returns 0 instead.
            int lastUsedDayNumFromNow = 7 - used;
            avarageTime = (lastUsedDayNumFromNow > 0
                && lastUsedDayNumFromNow <= 7)
                    ? getTotalUsedTime() / (lastUsedDayNumFromNow) : 0;
        } else {
        	if(mTimeManagerContentProviderUtil == null) {
        		return 0;
        	}
        	avarageTime = mTimeManagerContentProviderUtil.getSevenDaysAvarage();
        }
        return avarageTime;
    }

    /**
     * Every bucket 1..mIntervalNum starts at 0, so days without use still appear. Bucket keys
     * outside that range are ignored.
     */
    public HashMap<Integer, Long> getTotalEachIntervalUsedTime() {
        HashMap<Integer, Long> eachUsageTime = new HashMap<Integer, Long>();
        for (int i = 1; i <= mIntervalNum; i++) {
            eachUsageTime.put(i, 0L);
        }
        for (AppUsageStats stats : mAppUsageStats.values()) {
            for (int j : stats.getAppEachIntervalTimeUsage().keySet()) {
                long time = stats.getAppUsedTimeInAInterval(j);
                if (time > 0 && eachUsageTime.containsKey(j)) {
                    eachUsageTime.put(j, eachUsageTime.get(j) + time);
                }
            }
        }
        return eachUsageTime;
    }

    public long getTotalUsedTime() {
        long totleTime = 0;
        int version = TimeManagerUtils.getVersion(mContext, "com.vivo.familycare.local");
        // The provider total is used only when the fixed package reports version 100009 or higher,
        // is installed, and the provider is supported. In every other case the per-app totals are
        // summed.
        if (version >= 100009 && TimeManagerUtils.isAppInstalled(mContext, "com.vivo.familycare.local")) {
            if (!TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(mContext)) {
                for (AppUsageStats s : mAppUsageStats.values()) {
                    totleTime += s.getAppTotalTime();
                }
            } else {
            	if(mTimeManagerContentProviderUtil == null) {
            		return 0;
            	}
            	totleTime = mTimeManagerContentProviderUtil.getTotalTime();
            }
        } else {
            for (AppUsageStats s : mAppUsageStats.values()) {
                totleTime += s.getAppTotalTime();
            }
        }
        return totleTime;
    }

}
