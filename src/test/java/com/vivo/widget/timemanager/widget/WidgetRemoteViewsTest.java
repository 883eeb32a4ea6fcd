/*
 * Robolectric tests of the time-manager widget as a launcher would show it: setUp inflates
 * widget_layout from RemoteViews into a laid-out host inside a live activity, and each test then
 * reapplies further RemoteViews actions onto that same root. Usage-based tests first fake a day of
 * app use through the shadow package manager, the shadow UsageStatsManager and the registered
 * provider stub, then call onWidgetStateChange on the flipper and poll until it flips to the usage
 * page. The tests then check the texts, text colours, the pixels the wave view draws and the
 * broadcasts that clicks send. setUp and tearDown set and restore the process-wide default time
 * zone around every test.
 */
package com.vivo.widget.timemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cymerio.secure.TimeManagerAppProvider;
import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.vivo.framework.themeicon.ThemeIconManager;
import com.vivo.widget.timemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The widget as the launcher shows it: widget_layout applied from RemoteViews, the provider's actions applied on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRemoteViewsTest {
    /**
     * The package the RemoteViews are built for; apply and reapply inflate the layout id from this
     * package's resources, so it has to be the app under test.
     */
    private static final String PKG = "com.vivo.widget.timemanager";
    /**
     * Read when JUnit creates the test instance, before setUp replaces the default zone, so
     * tearDown can put the machine's zone back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Context context;
    private View root;
    /**
     * The flipper inside root: the tests expect child 0 to be the guide page and child 1 the usage
     * page.
     */
    private WidgetViewFlipper flipper;

    @Before
    public void setUp() {
        // a zone in which it is now early afternoon: the morning's usage events lie between midnight and now
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // The offset is (12 - utcHour) hours, so the local hour is always 12; for example UTC
        // 03:xx gives a +9 h zone and local 12:xx. The fake events at 9:00, 10:00 and 11:00
        // therefore all end before now.
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3_600_000, "Test"));
        context = ApplicationProvider.getApplicationContext();
        // setupActivity runs the activity up to resumed, so the host is attached to a window;
        // isShown and the drawing in waveTop rely on that.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        // the provider's first update shows the guide
        RemoteViews views = widgetViews();
        views.setBoolean(R.id.flipper, "showGuideView", true);
        // apply inflates the layout and runs the actions; later RemoteViews go through reapply
        // onto this same root, as a launcher updating a shown widget would do.
        root = views.apply(activity, host);
        // A fixed 330 x 142 px size gives the wave view a non-zero size; Bitmap.createBitmap in
        // waveTop throws for a zero width or height.
        host.addView(root, new FrameLayout.LayoutParams(330, 142));
        idle();
        flipper = root.findViewById(R.id.flipper);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static RemoteViews widgetViews() {
        return new RemoteViews(PKG, R.layout.widget_layout);
    }

    private void apply(RemoteViews views) {
        // reapply runs only the new actions on the existing views. RemoteViews refuses to reapply
        // a different layout, so every RemoteViews here comes from widgetViews.
        views.reapply(root.getContext(), root);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper up to the current fake clock, such as
        // posted layout passes and results from background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Function on; today app i (label "App i") was in the foreground from (9+i):00 for minutes[i] minutes. */
    private void useAppsToday(long... minutes) {
        // The function switch is a secure setting that the widget side reads; 1 turns it on.
        Settings.Secure.putInt(context.getContentResolver(), TimeManagerUtils.FUNCTION_OPEN_KEY, 1);
        // Registers the provider stub under its authority so ContentResolver.call from the widget
        // reaches it.
        Robolectric.setupContentProvider(TimeManagerAppProvider.class, "com.cymerio.secure.TimeManagerAppProvider");
        Calendar morning = Calendar.getInstance();
        // 9:00 today in the zone set in setUp; seconds and milliseconds are kept from now. For
        // minutes {40, 20, 5}, app 0 runs 9:00-9:40, app 1 10:00-10:20 and app 2 11:00-11:05.
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 0);
        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        for (int i = 0; i < minutes.length; i++) {
            String pkg = "com.example.app" + i;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // nonLocalizedLabel is what loadLabel returns, so "App i" becomes the label the widget
            // shows and uses as content description.
            info.applicationInfo.nonLocalizedLabel = "App " + i;
            shadowOf(context.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg;
            launcher.activityInfo.name = pkg + ".Main";
            // Each app gets a launcher entry for the MAIN/LAUNCHER intent, so it appears among
            // launchable apps.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
            long start = morning.getTimeInMillis() + i * 3_600_000L;
            shadowOf(usm).addEvent(pkg, start, UsageEvents.Event.ACTIVITY_RESUMED);
            // A resumed/paused pair gives exactly minutes[i] * 60000 ms of foreground time.
            shadowOf(usm).addEvent(pkg, start + minutes[i] * 60_000L, UsageEvents.Event.ACTIVITY_PAUSED);
        }
    }

    /** Waits for the usage scan to show the usage page, then for the number animations. */
    private void awaitUsagePage() throws InterruptedException {
        // The scan runs off the main thread, so real sleeps are needed. Up to 1000 rounds of 10 ms
        // give about 10 s, and each round idles so that posted results reach the flipper. Running
        // out of rounds fails nothing here; the test's assertions fail instead.
        for (int i = 0; i < 1000 && flipper.getDisplayedChild() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        // Advances the fake clock 2 s so the number animations reach their final values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The topmost row of the wave art in the middle column of the wave view as drawn now. */
    private int waveTop() {
        View wave = root.findViewById(R.id.main_page_waveview);
        Bitmap bitmap = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        int y = 0;
        // Scans the middle column from the top for the first pixel that is not fully transparent.
        // 0 means the art touches the top row, and the bitmap height means the column is empty.
        while (y < bitmap.getHeight() && Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, y)) == 0) {
            y++;
        }
        return y;
    }

    /** Waits until the widget's broadcast thread has sent the action. */
    private void awaitBroadcast(String action) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // Up to 500 rounds of 10 ms, about 5 s. Each round rebuilds the list from every broadcast
        // sent so far, so the failure message lists all actions seen.
        for (int i = 0; i < 500 && !actions.contains(action); i++) {
            Thread.sleep(10);
            actions.clear();
            for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
                actions.add(intent.getAction());
            }
        }
        assertTrue(actions + " lacks " + action, actions.contains(action));
    }

    @Test
    public void showGuideViewTrueShowsTheGuidePage() throws Exception {
        useAppsToday(40);
        flipper.onWidgetStateChange(10, null);
        awaitUsagePage();

        RemoteViews views = widgetViews();
        views.setBoolean(R.id.flipper, "showGuideView", true);
        // The guide flag arrives after the usage page is already shown; the flipper must go back
        // to child 0.
        apply(views);

        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(root.findViewById(R.id.widget_guide_open_btn).isShown());
    }

    @Test
    public void activeWithFunctionOnShowsTodaysTimeAndTopThree() throws Exception {
        useAppsToday(40, 20, 5);
        flipper.onWidgetStateChange(10, null);
        awaitUsagePage();

        // 40 + 20 + 5 = 65 min, shown as hour "1" and minute "5".
        assertEquals("1", text(R.id.hour_text));
        assertEquals("5", text(R.id.min_text));
        assertTrue(root.findViewById(R.id.main_page_hour_layout).isShown());
        // The list rows are in descending order of time, matching the order the apps were added
        // in.
        assertEquals("40 min", text(R.id.list_text1));
        assertEquals("20 min", text(R.id.list_text2));
        assertEquals("5 min", text(R.id.list_text3));
        assertEquals("App 0", root.findViewById(R.id.list_icon1).getContentDescription());
        assertEquals("App 1", root.findViewById(R.id.list_icon2).getContentDescription());
        assertEquals("App 2", root.findViewById(R.id.list_icon3).getContentDescription());
    }

    @Test
    public void underAnHourShowsTheMinutesText() throws Exception {
        // 45 min is under an hour, so the single minutes text replaces the hour layout, which
        // becomes GONE.
        useAppsToday(45);
        flipper.onWidgetStateChange(10, null);
        awaitUsagePage();

        assertTrue(root.findViewById(R.id.main_page_usage_empty).isShown());
        assertEquals("45 min", text(R.id.main_page_usage_empty));
        assertEquals(View.GONE, root.findViewById(R.id.main_page_hour_layout).getVisibility());
    }

    @Test
    public void simpleModeRecoloursTheTexts() {
        Bundle colours = new Bundle();
        colours.putBoolean("is_simple_mode", true);
        colours.putInt("simple_mode_color_back", Color.BLUE);
        colours.putInt("simple_mode_color_fore", Color.YELLOW);
        colours.putInt("simple_mode_color_main", Color.GREEN);
        RemoteViews views = widgetViews();
        // The bundle is passed to updateSimpleOrThemeType on the root layout; the main colour goes
        // to the listed texts and the back colour to tv_enable.
        views.setBundle(R.id.widget_root_layout, "updateSimpleOrThemeType", colours);
        apply(views);

        for (int id : new int[]{R.id.widget_guide_title1, R.id.widget_guide_title2, R.id.hour_text, R.id.hour_unit,
                R.id.min_text, R.id.min_unit, R.id.main_page_usage_empty}) {
            assertEquals(Color.GREEN, ((TextView) root.findViewById(id)).getCurrentTextColor());
        }
        assertEquals(Color.BLUE, ((TextView) root.findViewById(R.id.tv_enable)).getCurrentTextColor());

        // the theme goes back to normal icons while the widget is off screen: shown again, it takes the normal colours
        ThemeIconManager.getInstance().setIconColors(0, 0, 0, -1, false);
        ViewGroup host = (ViewGroup) root.getParent();
        // Removing and re-adding the root detaches it from and reattaches it to the window, which
        // is when the widget reads the theme colours again.
        host.removeView(root);
        host.addView(root);
        assertEquals(context.getColor(R.color.time_usage_digital_color),
                ((TextView) root.findViewById(R.id.hour_text)).getCurrentTextColor());
    }

    @Test
    public void notifyWidgetBaseChangeRelevelsTheWave() throws Exception {
        useAppsToday(40, 20, 5);
        flipper.onWidgetStateChange(10, null);
        awaitUsagePage();
        int levelAtDefaultBase = waveTop();

        RemoteViews views = widgetViews();
        // Calls notifyWidgetBaseChange(60) on the wave view, so the same 65 minutes are measured
        // against 60 instead of the default 480.
        views.setInt(R.id.main_page_waveview, "notifyWidgetBaseChange", 60);
        apply(views);

        assertTrue("65 of 480 min: low water, at " + levelAtDefaultBase, levelAtDefaultBase > 71);
        assertEquals("65 of 60 min: full", 0, waveTop());
    }

    @Test
    public void clicksOnThePagerPagesBroadcastWaveAndListCheck() throws Exception {
        useAppsToday(40, 20, 5);
        flipper.onWidgetStateChange(10, null);
        awaitUsagePage();

        ((View) root.findViewById(R.id.time_iv).getParent()).performClick();
        awaitBroadcast("com.vivo.widget.timemanager.action.WIDGET_WAVE_CHECK");
        Thread.sleep(600); // clicks within 500 ms are ignored
        ((View) root.findViewById(R.id.widget_indicator_layout).getParent()).performClick();
        awaitBroadcast("com.vivo.widget.timemanager.action.WIDGET_LIST_CHECK");
    }
}

