package com.vivo.widget.timemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.vivo.daemonservice.unifiedconfigprovider.UnifiedConfigProvider;
import com.vivo.vcodetransbase.EventTransfer;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The two widget providers as the system and the widget views call them: broadcasts to the manifest receivers. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerWidgetProviderTest {
    private static final String ACTION = "com.vivo.widget.timemanager.action.";
    private static final String CONFIG_UPDATE = "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_TimeManagerWidget";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // the widget process's singletons outlive one Robolectric application
        set(WidgetViewManager.class, "mInstance", null);
        set(TimeManagerWidgetProvider.class, "registered", false);
        EventTransfer.getInstance().events.clear();
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> traces() {
        return EventTransfer.getInstance().events;
    }

    @Test
    public void guideEnter_opensTheTimeManager() {
        ComponentName main = new ComponentName("com.cymerio.secure", "com.cymerio.secure.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        send(new Intent("com.vivo.widget.WIDGET_GUIDE_ENTER").setClass(app, TimeManagerWidgetProvider.class));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Arrays.asList("trace|A517|A517|10002"), traces());
    }

    @Test
    public void dataReport_setsExploreFlags_andSendsTraceEventsOnce() throws Exception {
        send(new Intent(ACTION + "WIDGET_DATA_REPORT").putExtra("widget_data_type", 0));
        send(new Intent(ACTION + "WIDGET_DATA_REPORT").putExtra("widget_data_type", 1));
        send(new Intent(ACTION + "WIDGET_DATA_REPORT_LIGHT").putExtra("widget_data_type", 2));

        assertEquals(1, Settings.System.getInt(cr, "widget_explore_guide"));
        assertEquals(1, Settings.System.getInt(cr, "widget_explore_wave"));
        assertEquals(1, Settings.System.getInt(cr, "widget_explore_list"));
        assertEquals(Arrays.asList("trace|A517|A517|10001", "trace|A517|A517|10003", "trace|A517|A517|10005"), traces());
    }

    @Test
    public void guideAnimCount_incrementsOncePerBroadcast() throws Exception {
        send(new Intent(ACTION + "GUIDE_ANIM_COUNT"));
        send(new Intent(ACTION + "GUIDE_ANIM_COUNT_LIGHT"));

        assertEquals(2, Settings.System.getInt(cr, "widget_guide_anim_count"));
    }

    @Test
    public void todayUsed_storesTheMinutes() throws Exception {
        send(new Intent(ACTION + "TODAY_USED").putExtra("widget_timemanager_today_used", 95L));

        assertEquals(95L, Settings.System.getLong(cr, "widget_timemanager_today_used"));
    }

    @Test
    public void dateChanged_resetsTheExploreFlags() throws Exception {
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
    public void unifiedConfig_storesTheNewBase() throws Exception {
        UnifiedConfigProvider.register();
        UnifiedConfigProvider.put("TimeManagerWidget", "widget_timemanager_baseusage", "1.0",
                "{\"widget_timemanager_baseusage\": 300}".getBytes(StandardCharsets.UTF_8));

        UnifiedConfigProvider.announce(app, app.getPackageName(), "TimeManagerWidget", "widget_timemanager_baseusage");
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 100 && TimeManagerWidgetUtils.getBaseUsage(app) != 300; i++) {
            Thread.sleep(20);
        }
        assertEquals(300, TimeManagerWidgetUtils.getBaseUsage(app));
    }

    @Test
    public void configBroadcast_withoutExtrasOrIdentifiers_changesNothing() throws Exception {
        UnifiedConfigProvider.register();
        UnifiedConfigProvider.put("TimeManagerWidget", "widget_timemanager_baseusage", "1.0",
                "{\"widget_timemanager_baseusage\": 300}".getBytes(StandardCharsets.UTF_8));
        long before = TimeManagerWidgetUtils.getBaseUsage(app);

        send(new Intent(CONFIG_UPDATE));
        send(new Intent(CONFIG_UPDATE).putExtra("identifiers", new String[0]));
        send(new Intent(CONFIG_UPDATE).putExtra("identifiers", new String[]{"other_key"}));
        Thread.sleep(200);

        assertEquals(before, TimeManagerWidgetUtils.getBaseUsage(app));
    }
}
