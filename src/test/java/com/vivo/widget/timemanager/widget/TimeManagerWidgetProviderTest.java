/*
 * Drives the plain and light widget providers end to end under Robolectric. Widgets are created
 * through the shadow AppWidgetManager and broadcasts go to the app's own receivers. The tests then
 * read back hosted views, Settings values and EventTransfer's trace list. setUp clears
 * process-wide singletons, registers TimeManagerAppProvider, empties the traces and picks a time
 * zone where the local hour is 18, so usage placed earlier in the day counts as today. Since the
 * widget works partly on background threads, idle and await mix fake main-looper time with real
 * sleeps.
 */
package com.vivo.widget.timemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.core.app.ApplicationProvider;

import com.cymerio.secure.TimeManagerAppProvider;
import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;
import com.evmerel.widget.common.IVivoWidgetBase;
import com.vivo.daemonservice.unifiedconfigprovider.UnifiedConfigProvider;
import com.vivo.framework.themeicon.ThemeIconManager;
import com.vivo.vcodetransbase.EventTransfer;
import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The two widget providers as the system and the widget views call them: broadcasts to the manifest receivers. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerWidgetProviderTest {
    /**
     * Action names are appended to this prefix to form the broadcasts the providers receive.
     */
    private static final String ACTION = "com.vivo.widget.timemanager.action.";
    /**
     * The config test sends this action with missing or unrelated identifiers.
     */
    private static final String CONFIG_UPDATE = "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_TimeManagerWidget";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ContentResolver cr = app.getContentResolver();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * JUnit makes a new instance per test, so each test saves and tearDown restores the zone that
     * test started with.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // the widget process's singletons outlive one Robolectric application
        set(WidgetViewManager.class, "mInstance", null);
        set(TimeManagerWidgetProvider.class, "registered", false);
        set(ThemeIconManager.class, "sInstance", null);
        TimeManagerAppProvider.sSupport = true;
        // Registers the provider under this authority, so content queries from the widget reach it
        // inside the test application.
        Robolectric.setupContentProvider(TimeManagerAppProvider.class, "com.cymerio.secure.TimeManagerAppProvider");
        // EventTransfer is a shared instance, so its trace list is cleared here to hold only this
        // test's events.
        EventTransfer.getInstance().events.clear();
        // a zone without DST in which it is now 18:xx, so the usage placed below is earlier today
        int offset = 18 - (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** the base (minutes) the wave levels today's usage against */
    private static long baseOf(View wave) {
        try {
            // getDeclaredField looks only at the wave view's own runtime class, so the field must
            // be declared there and not on a superclass.
            java.lang.reflect.Field f = wave.getClass().getDeclaredField("mWidgetBaseUse");
            f.setAccessible(true);
            return f.getLong(wave);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // A null target works only for static fields, which is all that setUp resets.
        f.set(null, value);
    }

    private void send(Intent intent) {
        // setPackage limits delivery to this app's receivers. The idle that follows runs their
        // onReceive on the main looper.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for millis of fake time, letting the widget's background threads work in between. */
    private static void idle(long millis) throws InterruptedException {
        // Each step moves fake time 100 ms and sleeps 20 ms of real time, so idle(1000) takes 10
        // steps and about 200 ms of real time. Values that are not multiples of 100 round up.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done: up to 10 s of fake time, then up to 20 s more for slow background threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The first phase gives up to 10 s of fake time. The second idles without moving the
        // clock, waiting up to 400 × 50 ms = 20 s of real time. Neither phase fails on timeout, so
        // the callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private View widget(int id) {
        // The shadow manager keeps the view it inflated for each widget id, so the tests read the
        // widget's current state from it.
        return shadowOf(widgets).getViewFor(id);
    }

    private ViewFlipper flipper(int id) {
        // Child 0 of the flipper is the guide and child 1 is the usage page, as the first test
        // asserts.
        return widget(id).findViewById(R.id.flipper);
    }

    private void setFunctionOpen(boolean open) {
        // The function switch is stored as 1 or 0 in Settings.Secure.
        Settings.Secure.putInt(cr, TimeManagerUtils.FUNCTION_OPEN_KEY, open ? 1 : 0);
    }

    /** An app with a launcher activity, in the foreground today from..to (hour, minute). */
    private void usedToday(String pkg, int fromH, int fromM, int toH, int toM) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // One resume and one pause make a single foreground span. 10:05 to 10:25 is 20 min.
        shadowOf(usm).addEvent(pkg, today(fromH, fromM), TimeStatsHelper.ACTIVITY_RESUME);
        shadowOf(usm).addEvent(pkg, today(toH, toM), TimeStatsHelper.ACTIVITY_PAUSE);
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and millis are zeroed, so each span is a whole number of minutes in the zone
        // chosen in setUp.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** today's time as the usage page shows it under an hour */
    private static String shownToday(View widget) {
        return ((TextView) widget.findViewById(R.id.main_page_usage_empty)).getText().toString();
    }

    private List<String> traces() {
        return EventTransfer.getInstance().events;
    }

    @Test
    public void update_showsTheGuideWhenTheFunctionIsOff_andTheUsagePageWhenOn_forBothKinds() throws Exception {
        setFunctionOpen(true);
        int plain = shadowOf(widgets).createWidget(TimeManagerWidgetProvider.class, R.layout.widget_layout);
        int light = shadowOf(widgets).createWidget(TimeManagerWidgetProviderLight.class, R.layout.widget_layout_light);
        // The function is on before either widget is created, so both should reach the usage page
        // on their own.
        await(() -> flipper(plain).getDisplayedChild() == 1 && flipper(light).getDisplayedChild() == 1);
        assertEquals(1, flipper(plain).getDisplayedChild());
        assertEquals(1, flipper(light).getDisplayedChild());

        setFunctionOpen(false);
        // One update carries both ids, and each provider's receiver gets it because both belong to
        // this package.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{plain, light}));
        idle(1000);

        assertEquals(0, flipper(plain).getDisplayedChild());
        assertEquals(0, flipper(light).getDisplayedChild());
    }

    @Test
    public void waveCheck_makesTheNextShowRescan() throws Exception {
        setFunctionOpen(true);
        usedToday("com.example.chat", 10, 5, 10, 25);
        int id = shadowOf(widgets).createWidget(TimeManagerWidgetProvider.class, R.layout.widget_layout);
        // Waits until the first rescan shows the 20 minutes of chat use.
        await(() -> shownToday(widget(id)).startsWith("20"));
        IVivoWidgetBase flipper = (IVivoWidgetBase) flipper(id);
        // 3 s of fake time passes before the new usage is added.
        idle(3000);
        // 11:05 to 11:15 adds 10 min, so a fresh scan would show 30 min.
        usedToday("com.example.video", 11, 5, 11, 15);

        // shown again within the refresh gap: the cached figures
        flipper.onWidgetStateChange(IVivoWidgetBase.ONACTIVE, null);
        idle(1000);
        // Still 20 min, so the widget kept its cached figure despite the new usage.
        assertEquals("20 min", shownToday(widget(id)));

        send(new Intent(ACTION + "WIDGET_WAVE_CHECK"));
        flipper.onWidgetStateChange(IVivoWidgetBase.ONACTIVE, null);
        // After the wave-check broadcast, the next activation rescans and shows 20 + 10 = 30 min.
        await(() -> shownToday(widget(id)).startsWith("30"));

        assertEquals("30 min", shownToday(widget(id)));
        assertTrue(traces().contains("trace|A517|A517|10004"));
    }

    @Test
    public void themeIconColourChange_recoloursTheWidget() throws Exception {
        int id = shadowOf(widgets).createWidget(TimeManagerWidgetProvider.class, R.layout.widget_layout);
        idle(1000);

        // The fourth colour argument is the one the texts below are expected to take.
        ThemeIconManager.getInstance().setIconColors(1, 0xFF102030, 0xFF405060, 0xFF00C853, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Both the guide's title and the usage page's hour text change, so both pages take the new
        // colour.
        assertEquals(0xFF00C853, ((TextView) widget(id).findViewById(R.id.widget_guide_title1)).getCurrentTextColor());
        assertEquals(0xFF00C853, ((TextView) widget(id).findViewById(R.id.hour_text)).getCurrentTextColor());
    }

    @Test
    public void guideClick_opensTheTimeManager() throws Exception {
        ComponentName main = new ComponentName("com.cymerio.secure", "com.cymerio.secure.Main");
        // A launcher activity in the time-manager package gives the guide click an activity to
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        int id = shadowOf(widgets).createWidget(TimeManagerWidgetProvider.class, R.layout.widget_layout);
        idle(1000);
        // Events from widget creation are dropped, so only the click's trace is left to compare.
        EventTransfer.getInstance().events.clear();

        // the guide's click PendingIntent sends WIDGET_GUIDE_ENTER to the provider
        widget(id).findViewById(R.id.widget_guide_open_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Arrays.asList("trace|A517|A517|10002"), traces());
    }

    @Test
    public void dataReport_setsExploreFlags_andSendsTraceEventsOnce() throws Exception {
        send(new Intent(ACTION + "WIDGET_DATA_REPORT").putExtra("widget_data_type", 0));
        send(new Intent(ACTION + "WIDGET_DATA_REPORT").putExtra("widget_data_type", 1));
        send(new Intent(ACTION + "WIDGET_DATA_REPORT_LIGHT").putExtra("widget_data_type", 2));

        // getInt without a default throws if the key was never written, so these checks also prove
        // each key was written.
        assertEquals(1, Settings.System.getInt(cr, "widget_explore_guide"));
        assertEquals(1, Settings.System.getInt(cr, "widget_explore_wave"));
        assertEquals(1, Settings.System.getInt(cr, "widget_explore_list"));
        // Three broadcasts give three traces, one per data type, in the order sent.
        assertEquals(Arrays.asList("trace|A517|A517|10001", "trace|A517|A517|10003", "trace|A517|A517|10005"), traces());
    }

    @Test
    public void guideAnimCount_incrementsOncePerBroadcast() throws Exception {
        send(new Intent(ACTION + "GUIDE_ANIM_COUNT"));
        send(new Intent(ACTION + "GUIDE_ANIM_COUNT_LIGHT"));

        // One plain and one light broadcast give a count of exactly 2, so each kind counts once.
        assertEquals(2, Settings.System.getInt(cr, "widget_guide_anim_count"));
    }

    @Test
    public void todayUsed_storesTheMinutes() throws Exception {
        // The extra is a long, and it is read back with getLong.
        send(new Intent(ACTION + "TODAY_USED").putExtra("widget_timemanager_today_used", 95L));

        assertEquals(95L, Settings.System.getLong(cr, "widget_timemanager_today_used"));
    }

    @Test
    public void dateChanged_resetsTheExploreFlags() throws Exception {
        // An update is handled before the flags are set and the date change is sent. setUp reset
        // the provider's static registered flag, so this is the first update in the test.
        send(new Intent("android.appwidget.action.APPWIDGET_UPDATE"));
        for (String key : new String[]{"widget_explore_guide", "widget_explore_wave", "widget_explore_list"}) {
            Settings.System.putInt(cr, key, 1);
        }

        send(new Intent(Intent.ACTION_DATE_CHANGED));

        assertEquals(0, Settings.System.getInt(cr, "widget_explore_guide"));
        assertEquals(0, Settings.System.getInt(cr, "widget_explore_wave"));
        assertEquals(0, Settings.System.getInt(cr, "widget_explore_list"));
    }

    @Test
    public void unifiedConfig_storesTheNewBase_andRelevelsTheWaveOfBothKinds() throws Exception {
        int id = shadowOf(widgets).createWidget(TimeManagerWidgetProvider.class, R.layout.widget_layout);
        int light = shadowOf(widgets).createWidget(TimeManagerWidgetProviderLight.class, R.layout.widget_layout_light);
        idle(1000);
        // Registers the config provider and stores a JSON payload with a base of 300 for the
        // widget to read after the announcement.
        UnifiedConfigProvider.register();
        UnifiedConfigProvider.put("TimeManagerWidget", "widget_timemanager_baseusage", "1.0",
                "{\"widget_timemanager_baseusage\": 300}".getBytes(StandardCharsets.UTF_8));

        UnifiedConfigProvider.announce(app, app.getPackageName(), "TimeManagerWidget", "widget_timemanager_baseusage");
        shadowOf(Looper.getMainLooper()).idle();

        View wave = widget(id).findViewById(R.id.main_page_waveview);
        View lightWave = widget(light).findViewById(R.id.main_page_waveview);
        // Both kinds of widget must relevel, so the wait covers both wave views.
        await(() -> baseOf(wave) == 300 && baseOf(lightWave) == 300);

        assertEquals(300, TimeManagerWidgetUtils.getBaseUsage(app));
        assertEquals(300, baseOf(wave));
        assertEquals(300, baseOf(lightWave));
    }

    @Test
    public void configBroadcast_withoutExtrasOrIdentifiers_changesNothing() throws Exception {
        UnifiedConfigProvider.register();
        UnifiedConfigProvider.put("TimeManagerWidget", "widget_timemanager_baseusage", "1.0",
                "{\"widget_timemanager_baseusage\": 300}".getBytes(StandardCharsets.UTF_8));
        // The value is read after the payload is stored, so only the broadcasts below could change
        // it.
        long before = TimeManagerWidgetUtils.getBaseUsage(app);

        send(new Intent(CONFIG_UPDATE));
        send(new Intent(CONFIG_UPDATE).putExtra("identifiers", new String[0]));
        // The three broadcasts have, in turn, no extras, empty identifiers and only an unrelated
        // identifier.
        send(new Intent(CONFIG_UPDATE).putExtra("identifiers", new String[]{"other_key"}));
        idle(1000);

        assertEquals(before, TimeManagerWidgetUtils.getBaseUsage(app));
    }
}
