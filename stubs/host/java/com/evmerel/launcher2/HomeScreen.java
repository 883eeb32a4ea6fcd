/*
 * Stand-in for the vivo launcher's home screen (com.evmerel.launcher2), run under Robolectric by LauncherMain:
 * sets up the phone the widget expects (apps and their usage today, the time-manager app and its provider, the
 * unified-config provider, the function switch), binds one plain and one light time-manager widget to an
 * AppWidgetHost, delivers APPWIDGET_ENABLED and APPWIDGET_UPDATE to the providers, shows the widgets as the vivo
 * launcher does (IVivoWidgetBase.onWidgetStateChange(ONACTIVE)), prints what each shows and writes a PNG of each
 * to target/. Then it opens the plain widget in a component window through the widget-hosting SDK, as the vivo
 * launcher does: its component service (ComponentEventService, installed before the app starts) is bound by the
 * app, it starts VivoComponentActivity, sends the window the active state through the app's IEventCallback and
 * prints what the window shows and what the service heard. The system's widget service is AppWidgetServiceStandIn.
 * Not a unit test (no *Test name): surefire does not pick it up.
 */
package com.evmerel.launcher2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.core.app.ApplicationProvider;

import com.android.server.appwidget.AppWidgetServiceStandIn;
import com.cymerio.secure.TimeManagerAppProvider;
import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;
import com.evmerel.widget.common.IVivoWidgetBase;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.VivoWidgetApplication;
import com.vivo.daemonservice.unifiedconfigprovider.UnifiedConfigProvider;
import com.vivo.widget.timemanager.R;
import com.vivo.widget.timemanager.util.TimeManagerWidgetUtils;
import com.vivo.widget.timemanager.widget.TimeManagerWidgetProvider;
import com.vivo.widget.timemanager.widget.TimeManagerWidgetProviderLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import widget.sdk.SdkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi", application = HomeScreen.Phone.class,
        shadows = {AppWidgetServiceStandIn.Manager.class, AppWidgetServiceStandIn.Host.class})
public class HomeScreen {
    static final String USAGE_FILE = "launcher.usage";
    static final String FUNCTION_ON = "launcher.function_on";
    private static final String TIME_MANAGER_APP = "com.cymerio.secure";
    private static final int HOST_ID = 1024;
    private static final int WIDGET_SIZE_DP = 142;

    private final Phone app = ApplicationProvider.getApplicationContext();

    /** The widget app on a vivo phone: the launcher's component service is there before the app starts. */
    public static class Phone extends VivoWidgetApplication {
        ComponentEventService launcher;

        @Override
        public void attachBaseContext(Context base) {
            launcher = ComponentEventService.install(this);
            super.attachBaseContext(base);
        }
    }

    @Test
    public void showWidgets() throws Exception {
        // a GMT zone in which it is now 23:xx, so the whole day of the usage file lies in the past
        int hour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        int offset = 23 - hour > 14 ? -1 - hour : 23 - hour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));

        boolean functionOn = Boolean.parseBoolean(System.getProperty(FUNCTION_ON, "true"));
        String baseUsage = setUpPhone(new File(System.getProperty(USAGE_FILE, "stubs/host/sample-usage.txt")), functionOn);

        // the home screen with its widget host
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout workspace = new LinearLayout(home);
        home.setContentView(workspace);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        AppWidgetHost host = new AppWidgetHost(app, HOST_ID);
        host.startListening();
        List<ComponentName> providers = new ArrayList<>();
        providers.add(new ComponentName(app, TimeManagerWidgetProvider.class));
        providers.add(new ComponentName(app, TimeManagerWidgetProviderLight.class));
        List<AppWidgetHostView> hostViews = new ArrayList<>();
        int[] ids = new int[providers.size()];
        for (int i = 0; i < providers.size(); i++) {
            AppWidgetProviderInfo info = providerInfo(providers.get(i));
            shadowOf(manager).addInstalledProvider(info);
            ids[i] = host.allocateAppWidgetId();
            manager.bindAppWidgetIdIfAllowed(ids[i], providers.get(i));
            hostViews.add(host.createView(app, ids[i], info));
        }

        // the system tells each provider about its new widget
        for (int i = 0; i < providers.size(); i++) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(providers.get(i)));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(providers.get(i))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ids[i]}));
        }
        settle(1000);
        if (baseUsage != null) {
            // the daemon service downloaded a new config file for the widget
            UnifiedConfigProvider.put("TimeManagerWidget", "widget_timemanager_baseusage", "1.0",
                    ("{\"widget_timemanager_baseusage\": " + baseUsage + "}").getBytes(StandardCharsets.UTF_8));
            UnifiedConfigProvider.announce(app, app.getPackageName(), "TimeManagerWidget", "widget_timemanager_baseusage");
            settle(1000);
            waitFor(() -> String.valueOf(TimeManagerWidgetUtils.getBaseUsage(app)).equals(baseUsage));
        }

        // the system's widget service (AppWidgetServiceStandIn) applies every RemoteViews the providers push
        // to the host view, which the workspace holds
        int size = (int) (WIDGET_SIZE_DP * app.getResources().getDisplayMetrics().density);
        for (int i = 0; i < ids.length; i++) {
            workspace.addView(hostViews.get(i), new LinearLayout.LayoutParams(size, size));
        }
        settle(100);
        // the widgets are shown: the vivo launcher tells them so
        for (AppWidgetHostView hostView : hostViews) {
            for (IVivoWidgetBase widget : widgetBases(hostView, new ArrayList<>())) {
                widget.onWidgetStateChange(IVivoWidgetBase.ONACTIVE, null);
            }
        }
        settle(4000);
        // the usage scan runs on a background thread: give a slow machine time
        waitFor(() -> !functionOn
                || hostViews.stream().allMatch(v -> ((ViewFlipper) v.findViewById(R.id.flipper)).getDisplayedChild() == 1));

        for (int i = 0; i < ids.length; i++) {
            String kind = i == 0 ? "plain" : "light";
            AppWidgetHostView hostView = hostViews.get(i);
            System.out.println(describe(kind, ids[i], hostView));
            File png = new File("target", "widget-" + kind + ".png");
            writePng(hostView, size, png);
            System.out.println("  picture:   " + png.getPath());
        }
        showInWindow(providers.get(0), size, functionOn);
    }

    /** The launcher opens the widget in a component window of the app and makes it active. */
    private void showInWindow(ComponentName provider, int size, boolean functionOn) throws Exception {
        // no widget id of the launcher's: the window allocates its own and asks the launcher to bind it
        Intent open = new Intent(app, VivoComponentActivity.class).putExtra("widgetId", 0).putExtra("requestCode", 1)
                .putExtra("provider", provider).putExtra("locationArea", new Rect(0, 0, size, size));
        VivoComponentActivity window = Robolectric.buildActivity(VivoComponentActivity.class, open).setup().get();
        // the show request runs after 500 ms on the SDK's dispatch thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(SdkManager.getInstance().dispatchHandler.getLooper()).idle();
        settle(100);
        int id = window.getWidgetId();
        System.out.println("launcher to window #" + id + ": onWidgetActive(active)");
        app.launcher.callbacks.get(app.getPackageName()).onWidgetActive(id, true, 0, -1);
        settle(4000);
        waitFor(() -> !functionOn || window.widgetView != null
                && ((ViewFlipper) window.widgetView.findViewById(R.id.flipper)).getDisplayedChild() == 1);

        View widget = window.widgetView;
        widget.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, size, size);
        System.out.println(describe("window", id, widget));
        File png = new File("target", "widget-window.png");
        writePng(widget, size, png);
        System.out.println("  picture:   " + png.getPath());
        System.out.println("launcher service heard:");
        for (String report : app.launcher.reports) {
            System.out.println("  " + report);
        }
    }

    /** Apps with today's usage, the time-manager app and its provider, the unified-config provider, the switch. */
    private String setUpPhone(File usageFile, boolean functionOn) throws Exception {
        String baseUsage = null;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        for (String line : Files.readAllLines(usageFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*,\\s*");
            if (f.length == 2 && "baseusage".equals(f[0])) {
                baseUsage = f[1];
                continue;
            }
            if (f.length != 4) {
                throw new IllegalArgumentException("bad usage line: " + line);
            }
            installApp(f[0], f[1]);
            shadowOf(usm).addEvent(f[0], today(f[2]), TimeStatsHelper.ACTIVITY_RESUME);
            shadowOf(usm).addEvent(f[0], today(f[3]), TimeStatsHelper.ACTIVITY_PAUSE);
        }
        installApp(TIME_MANAGER_APP, "Screen time");
        TimeManagerAppProvider.sSupport = true;
        Robolectric.setupContentProvider(TimeManagerAppProvider.class, TIME_MANAGER_APP + ".TimeManagerAppProvider");
        UnifiedConfigProvider.register();
        Settings.Secure.putInt(app.getContentResolver(), TimeManagerUtils.FUNCTION_OPEN_KEY, functionOn ? 1 : 0);
        return baseUsage;
    }

    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static long today(String hhmm) {
        String[] hm = hhmm.split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** What the system reads from the receiver's android.appwidget.provider meta-data. */
    private AppWidgetProviderInfo providerInfo(ComponentName provider) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo receiver = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.providerInfo = receiver;
        try (XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != XmlResourceParser.START_TAG) {
                // skip to <appwidget-provider>
            }
            info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        return info;
    }

    /** Runs the main looper for the given time, letting the widget's background threads finish in between. */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static List<IVivoWidgetBase> widgetBases(View view, List<IVivoWidgetBase> found) {
        if (view instanceof IVivoWidgetBase) {
            found.add((IVivoWidgetBase) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                widgetBases(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private String describe(String kind, int id, View widget) {
        StringBuilder out = new StringBuilder();
        ViewFlipper flipper = widget.findViewById(R.id.flipper);
        boolean usagePage = flipper.getDisplayedChild() == 1;
        out.append(kind).append(" widget #").append(id).append(": ").append(usagePage ? "usage page" : "guide page").append('\n');
        if (!usagePage) {
            out.append("  guide:     ").append(text(widget, R.id.widget_guide_title1)).append(" / ")
                    .append(text(widget, R.id.widget_guide_title2)).append(" [").append(text(widget, R.id.tv_enable)).append("]\n");
        } else {
            if (widget.findViewById(R.id.main_page_usage_empty).getVisibility() == View.VISIBLE) {
                out.append("  today:     ").append(text(widget, R.id.main_page_usage_empty)).append('\n');
            } else {
                out.append("  today:     ");
                if (widget.findViewById(R.id.main_page_hour_layout).getVisibility() == View.VISIBLE) {
                    out.append(text(widget, R.id.hour_text)).append(' ').append(text(widget, R.id.hour_unit)).append(' ');
                }
                if (widget.findViewById(R.id.main_page_min_layout).getVisibility() == View.VISIBLE) {
                    out.append(text(widget, R.id.min_text)).append(' ').append(text(widget, R.id.min_unit));
                }
                out.append('\n');
            }
            int[] icons = {R.id.list_icon1, R.id.list_icon2, R.id.list_icon3};
            int[] rows = {R.id.list_text1, R.id.list_text2, R.id.list_text3};
            for (int r = 0; r < rows.length; r++) {
                // the app's label is the icon's content description
                out.append("  top ").append(r + 1).append(":     ").append(widget.findViewById(icons[r]).getContentDescription())
                        .append(", ").append(text(widget, rows[r])).append('\n');
            }
        }
        out.append("  base:      ").append(TimeManagerWidgetUtils.getBaseUsage(app)).append(" min");
        return out.toString();
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        if (!(v instanceof TextView)) {
            return "-";
        }
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "(hidden)";
    }

    private static void writePng(View view, int size, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
