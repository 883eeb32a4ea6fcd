/*
 * Robolectric tests of TimeStatsHelper and TimeManagerContentProviderUtil. Each usage session is a
 * RESUME/PAUSE event pair added to the shadow UsageStatsManager, with two launcher apps installed
 * and the feature switch on. The tests cover today's hourly buckets, the seven-day daily buckets
 * and average, and agreement between the provider path and the local path. They also expect empty
 * results when the switch is off or the provider is missing, and a window clipped by the switch-on
 * time. setUp moves the default zone so that local time is 18:xx, keeping every scripted time in
 * the past.
 */
package com.cymerio.secure.screentimeusagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.cymerio.secure.TimeManagerAppProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeStatsHelperTest {
    private static final String CHAT = "com.example.chat";
    private static final String VIDEO = "com.example.video";
    private static final String FAMILYCARE = "com.vivo.familycare.local";
    private static final long MIN = 60_000L;

    private Context context;
    private ShadowUsageStatsManager usage;
    private TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        // a zone without DST in which it is now 18:xx, so every event placed below is in the past
        savedZone = TimeZone.getDefault();
        // With UTC hour h the offset is 18 - h; for example h = 20 gives -2, and h = 3 gives +15,
        // which is folded to -9 because zones end at +14. The resulting offsets lie in -9..+14.
        int offset = 18 - (int) (System.currentTimeMillis() / 3_600_000L % 24);
        offset = offset > 14 ? offset - 24 : offset;
        // A fixed GMT offset has no DST, so every local day in these tests is 24 h long.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));

        context = ApplicationProvider.getApplicationContext();
        // Events added here are what the helper reads when it does not go through the provider.
        usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        installLauncherApp(CHAT, "Chat", 1);
        installLauncherApp(VIDEO, "Video", 1);
        // The switch starts on; functionSwitchOffGivesEmptyStats turns it off.
        Settings.Secure.putInt(context.getContentResolver(), TimeManagerUtils.FUNCTION_OPEN_KEY, 1);
    }

    @After
    public void tearDown() {
        // Restoring the zone keeps the shift from leaking into other tests in the same JVM.
        TimeZone.setDefault(savedZone);
    }

    private void installLauncherApp(String pkg, String label, int versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // This is the label the list assertions expect.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter gives the package a launcher activity, as a user-visible app has.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** local time daysBack days ago at hour:minute */
    private static long at(int daysBack, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Days are subtracted before the clock is set, so at(1, 0, 30) is 00:30 yesterday.
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void use(String pkg, long from, long to) {
        usage.addEvent(pkg, from, TimeStatsHelper.ACTIVITY_RESUME);
        usage.addEvent(pkg, to, TimeStatsHelper.ACTIVITY_PAUSE);
    }

    private void setOpenTime(long time) {
        // Written under the literal key, not through a TimeManagerUtils constant.
        Settings.Secure.putLong(context.getContentResolver(), "key_time_manager_function_open_time", time);
    }

    private static long bucket(TimeStatsHelper helper, String pkg, int interval) {
        // Throws NullPointerException when pkg has no stats.
        return helper.getAppUsageStats().get(pkg).getAppUsedTimeInAInterval(interval);
    }

    /** today's and the week's usage of the two apps used in every test but the switch ones */
    private void useTodayAndWeek() {
        // CHAT today 09:30-11:15 = 105 min, VIDEO today 13:05-13:25 = 20, CHAT four days back =
        // 60, VIDEO 23:30 two days back to 00:30 yesterday = 30 + 30. That gives 125 min today and
        // 245 min for the week.
        use(CHAT, at(0, 9, 30), at(0, 11, 15));
        use(VIDEO, at(0, 13, 5), at(0, 13, 25));
        use(CHAT, at(4, 10, 0), at(4, 11, 0));
        use(VIDEO, at(2, 23, 30), at(1, 0, 30));
    }

    @Test
    public void todayHourlyBucketsAndTotalFromUsageEvents() {
        useTodayAndWeek();
        // An extra 20 min VIDEO session starting exactly at 15:00.
        use(VIDEO, at(0, 15, 0), at(0, 15, 20));

        TimeStatsHelper today = new TimeStatsHelper(context, TimeStatsHelper.TYPE_TODAY);

        // RESUME 09:30, PAUSE 11:15 -> 1h45: 30 min in 09-10 (interval 10), 60 in 10-11, 15 in 11-12
        assertEquals(30 * MIN, bucket(today, CHAT, 10));
        // Interval n covers hour n-1 to n, so interval 11 is 10:00-11:00.
        assertEquals(60 * MIN, bucket(today, CHAT, 11));
        assertEquals(15 * MIN, bucket(today, CHAT, 12));
        assertEquals(105 * MIN, today.getAppUsageStats().get(CHAT).getAppTotalTime());
        // 13:05-13:25 falls in interval 14.
        assertEquals(20 * MIN, bucket(today, VIDEO, 14));
        // a session that starts on the hour stays in its own hour
        assertEquals(20 * MIN, bucket(today, VIDEO, 16));
        Map<Integer, Long> hours = today.getTotalEachIntervalUsedTime();
        // Interval 9 (08:00-09:00) has no usage but still has an entry of 0.
        assertEquals(Long.valueOf(0), hours.get(9));
        assertEquals(Long.valueOf(20 * MIN), hours.get(14));
        // 105 + 20 + 20 = 145 min.
        assertEquals(145 * MIN, today.getTotalUsedTime());
    }

    @Test
    public void lastSevenDaysDailyBucketsAndAverage() {
        useTodayAndWeek();

        TimeStatsHelper week = new TimeStatsHelper(context, TimeStatsHelper.TYPE_LAST_SEVEN_DAYS);

        // interval 1 = six days ago ... 7 = today; the session over midnight is split
        HashMap<Integer, Long> days = week.getTotalEachIntervalUsedTime();
        assertEquals(7, days.size());
        // Four days back is interval 3, two days back 5, yesterday 6; interval 2 (five days back)
        // is empty.
        assertEquals(Long.valueOf(0), days.get(2));
        assertEquals(Long.valueOf(60 * MIN), days.get(3));
        assertEquals(Long.valueOf(30 * MIN), days.get(5));
        assertEquals(Long.valueOf(30 * MIN), days.get(6));
        // Today gets 105 + 20 = 125 min.
        assertEquals(Long.valueOf(125 * MIN), days.get(7));
        assertEquals(245 * MIN, week.getTotalUsedTime());
        // the average counts the days from the first day with usage (5 days)
        assertEquals(49 * MIN, week.getSevenDaysAvarage());
    }

    @Test
    public void providerPathGivesTheSameStats() throws Exception {
        useTodayAndWeek();
        // Installs the FAMILYCARE package, with a launcher activity, under whose authority the
        // provider is registered next.
        installLauncherApp(FAMILYCARE, "Family care", 100009);
        Robolectric.setupContentProvider(TimeManagerAppProvider.class, FAMILYCARE + ".TimeManagerAppProvider");
        // The static flag stays set after this test.
        TimeManagerAppProvider.sSupport = true;

        assertTrue(TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(context));
        TimeStatsHelper today = new TimeStatsHelper(context, TimeStatsHelper.TYPE_TODAY);
        TimeStatsHelper week = new TimeStatsHelper(context, TimeStatsHelper.TYPE_LAST_SEVEN_DAYS);

        assertEquals(60 * MIN, bucket(today, CHAT, 11));
        assertEquals(20 * MIN, bucket(today, VIDEO, 14));
        // No extra 15:00 session here, so today totals 125 rather than 145.
        assertEquals(125 * MIN, today.getTotalUsedTime());
        assertEquals(30 * MIN, bucket(week, VIDEO, 6));
        assertEquals(245 * MIN, week.getTotalUsedTime());
        // 245 / 5 days = 49 min.
        assertEquals(49 * MIN, week.getSevenDaysAvarage());

        // the widget's top-apps list: posted stats back as a labelled list, most used first
        List<AppUsageInfo> list = TimeManagerContentProviderUtil.getAppTimeUsageList(context, today);
        // Only the two used apps appear, with CHAT (105 min) ahead of VIDEO (20 min).
        assertEquals(2, list.size());
        assertEquals(CHAT, list.get(0).packageName);
        assertEquals("Chat", list.get(0).label);
        assertEquals(105 * MIN, list.get(0).values);
        assertEquals("Video", list.get(1).label);
        assertEquals(20 * MIN, list.get(1).values);
    }

    @Test
    public void functionSwitchOffGivesEmptyStats() {
        useTodayAndWeek();
        // This time the provider is registered under the app's own authority, not FAMILYCARE's.
        Robolectric.setupContentProvider(TimeManagerAppProvider.class, "com.cymerio.secure.TimeManagerAppProvider");
        TimeManagerAppProvider.sSupport = true;
        Settings.Secure.putInt(context.getContentResolver(), TimeManagerUtils.FUNCTION_OPEN_KEY, 0);

        assertFalse(TimeManagerUtils.isTimeManagerFunctionOpen(context));
        assertFalse(TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(context));
        TimeManagerContentProviderUtil util = new TimeManagerContentProviderUtil(context, TimeStatsHelper.TYPE_TODAY);
        // With the switch off, the util gives empty stats and zeros even though a provider is
        // registered.
        assertTrue(util.initAppUsageStats().isEmpty());
        assertEquals(0, util.getSevenDaysAvarage());
        assertEquals(0, util.getTotalTime());
        TimeStatsHelper today = new TimeStatsHelper(context, TimeStatsHelper.TYPE_TODAY);
        assertTrue(TimeManagerContentProviderUtil.getAppTimeUsageList(context, today).isEmpty());
    }

    @Test
    public void missingProviderGivesZerosWithoutCrash() {
        useTodayAndWeek();

        // No provider is registered in this test.
        assertFalse(TimeManagerContentProviderUtil.isSupportTimeManagerProviderData(context));
        TimeManagerContentProviderUtil util = new TimeManagerContentProviderUtil(context, TimeStatsHelper.TYPE_LAST_SEVEN_DAYS);
        assertEquals(0, util.getSevenDaysAvarage());
        assertEquals(0, util.getTotalTime());
        assertTrue(util.initAppUsageStats().isEmpty());
        TimeStatsHelper today = new TimeStatsHelper(context, TimeStatsHelper.TYPE_TODAY);
        List<AppUsageInfo> list = TimeManagerContentProviderUtil.getAppTimeUsageList(context, today);
        assertNotNull(list);
        assertTrue(list.isEmpty());
        // the helper itself falls back to the local usage events
        assertEquals(125 * MIN, today.getTotalUsedTime());
    }

    @Test
    public void switchOpenTimeStartsTheDayWindow() {
        // opened today at 10:00 while CHAT was in the foreground since 09:00; VIDEO used before
        setOpenTime(at(0, 10, 0));
        // The VIDEO session ends before the 10:00 switch-on, so it must not appear at all.
        use(VIDEO, at(0, 8, 0), at(0, 8, 30));
        use(CHAT, at(0, 9, 0), at(0, 12, 30));
        TimeStatsHelper today = new TimeStatsHelper(context, TimeStatsHelper.TYPE_TODAY);
        // Interval 1 (00:00-01:00) is empty.
        assertEquals(0, bucket(today, CHAT, 1));
        assertEquals(0, bucket(today, CHAT, 10));
        // CHAT counts only from 10:00: 60 in interval 11, 60 in 12 and 30 in 13, 150 in total;
        // interval 10 (09:00-10:00) stays 0.
        assertEquals(60 * MIN, bucket(today, CHAT, 11));
        assertEquals(60 * MIN, bucket(today, CHAT, 12));
        assertEquals(30 * MIN, bucket(today, CHAT, 13));
        assertFalse(today.getAppUsageStats().containsKey(VIDEO));
        assertEquals(150 * MIN, today.getTotalUsedTime());

        // opened three days ago at 15:00: the week starts that midnight, earlier events that day are ignored
        setOpenTime(at(3, 15, 0));
        // The events added earlier in this test stay in the shadow and now count, because today is
        // after the new open time.
        use(CHAT, at(5, 10, 0), at(5, 11, 0));
        use(CHAT, at(3, 14, 0), at(3, 14, 30));
        use(CHAT, at(3, 16, 0), at(3, 17, 0));
        TimeStatsHelper week = new TimeStatsHelper(context, TimeStatsHelper.TYPE_LAST_SEVEN_DAYS);
        HashMap<Integer, Long> days = week.getTotalEachIntervalUsedTime();
        // Five days back (interval 2) is before the open day, so it is 0.
        assertEquals(Long.valueOf(0), days.get(2));
        // Three days back is interval 4. Only the 16:00-17:00 session (60) counts, because
        // 14:00-14:30 is before the 15:00 switch-on.
        assertEquals(Long.valueOf(60 * MIN), days.get(4));
        // Today: CHAT 09:00-12:30 (210) plus VIDEO 08:00-08:30 (30) = 240 min.
        assertEquals(Long.valueOf(240 * MIN), days.get(7));
        assertEquals(300 * MIN, week.getTotalUsedTime());
        // 60 + 240 = 300 min over the 4 days from the open day through today gives 75 min.
        assertEquals(75 * MIN, week.getSevenDaysAvarage());
    }
}
