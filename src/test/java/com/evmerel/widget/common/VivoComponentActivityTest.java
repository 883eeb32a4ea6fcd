/*
 * Exercises the widget host side end to end under Robolectric. LauncherApp clears the process-wide
 * singletons, installs a ComponentEventService launcher and records every window callback, and
 * each test then opens a VivoComponentActivity through startWindow. Traffic from the launcher to
 * the widget is driven by calling the IEventCallback the app registered with the launcher. Traffic
 * from the widget to the launcher is checked through the launcher's reports list. Timing is
 * controlled by hand: the main looper and the SdkManager dispatch looper are idled explicitly, and
 * tearDown quits the dispatch looper, so each test starts from a freshly reset application.
 */
package com.evmerel.widget.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.test.core.app.ApplicationProvider;

import app.componentevent.IEventCallback;

import com.android.server.appwidget.AppWidgetServiceStandIn;
import com.evmerel.launcher2.ComponentEventService;
import com.vivo.widget.timemanager.widget.TimeManagerWidgetProvider;
import com.vivo.widget.timemanager.widget.WidgetViewFlipper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import widget.sdk.SdkManager;
import widgetsdk.core.host.impl.WidgetHostView;

/**
 * The AppWidgetServiceStandIn shadows take the place of AppWidgetManager and the widget host, so
 * installed providers and updateAppWidget calls stay inside the test process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VivoComponentActivityTest.LauncherApp.class,
        shadows = {AppWidgetServiceStandIn.Manager.class, AppWidgetServiceStandIn.Host.class})
public class VivoComponentActivityTest {

    // flattenToShortString abbreviates the class because it starts with the package, giving
    // com.vivo.widget.timemanager/.widget.TimeManagerWidgetProvider as the suffix of every
    // expected launcher report.
    static final ComponentName PROVIDER = new ComponentName("com.vivo.widget.timemanager",
            TimeManagerWidgetProvider.class.getName());
    // Broadcast action the time manager widget sends once it is activated; the show test polls the
    // sent broadcasts for it.
    static final String HOME_ENTER = "com.vivo.widget.timemanager.action.HOME_ENTER";

    /** The app started on a phone whose launcher (the stand-in) is installed; a widget's callback records the window calls. */
    public static class LauncherApp extends VivoWidgetApplication {
        /**
         * The launcher service installed into this app; tests read its callbacks, its reports list
         * and its allowBind and allowPip switches.
         */
        ComponentEventService launcher;
        ViewGroup shownRoot;
        Bundle shownExtras;
        Bundle closedExtras;
        Bundle extraData;
        /**
         * One entry per PIP answer, as "enter <allowed> <id>" or "expand <expanded> <id>", so the
         * order and kind of answers compare as a single list.
         */
        final List<String> pipAnswers = new ArrayList<>();

        /**
         * The resets and the install come before super.attachBaseContext, so the application's own
         * attach step starts from cleared singletons and finds the launcher installed. The
         * callback is set afterwards, on the WidgetCmdHandle instance that exists after the reset.
         */
        @Override
        public void attachBaseContext(Context base) {
            // a new phone and app process: no state left from an earlier test
            SdkManager.instance = null;
            WidgetCmdHandle.mInstance = null;
            AppWidgetServiceStandIn.reset();
            launcher = ComponentEventService.install(this);
            super.attachBaseContext(base);
            WidgetCmdHandle.getInstance().setCallback(new WidgetCmdHandle.Callback() {
                @Override
                public void showWindow(ViewGroup container, Bundle bundle) {
                    shownRoot = container;
                    shownExtras = bundle;
                }

                @Override
                public void closeWindow(Bundle bundle) {
                    closedExtras = bundle;
                }

                @Override
                public void updateExtraData(Bundle bundle) {
                    extraData = bundle;
                }

                @Override
                public void onAllowEnterPip(boolean allowEnter, int widgetId, Bundle extras) {
                    pipAnswers.add("enter " + allowEnter + " " + widgetId);
                }

                @Override
                public void onExpandPip(boolean expand, int widgetId, Bundle extras) {
                    pipAnswers.add("expand " + expand + " " + widgetId);
                }
            });
        }
    }

    private LauncherApp app;

    @Before
    public void setUp() {
        // Yields the LauncherApp because @Config names it as the application class.
        app = ApplicationProvider.getApplicationContext();
        // Runs work the application posted to the main looper during startup, before any test
        // checks the connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Ends this test's SdkManager dispatch looper; the next test builds a new SdkManager after
        // attachBaseContext clears the instance, so the old looper does not keep running alongside
        // it.
        SdkManager.getInstance().dispatchHandler.getLooper().quit();
    }

    /** The launcher starts the window for a widget; the show request runs after 500 ms on the dispatch thread. */
    private ActivityController<VivoComponentActivity> startWindow(ComponentName provider) {
        // The create report carries this widgetId 7, while later reports use getWidgetId(), which
        // the tests never assume equals 7.
        Intent intent = new Intent(app, VivoComponentActivity.class)
                .putExtra("widgetId", 7).putExtra("requestCode", 3).putExtra("provider", provider);
        ActivityController<VivoComponentActivity> controller =
                Robolectric.buildActivity(VivoComponentActivity.class, intent).setup();
        // Order matters. Advancing the main clock 500 ms releases the delayed show request, the
        // dispatch looper then handles it, and the last idle runs what the dispatch side posted
        // back to the main thread; dropping a step leaves the widget unshown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(SdkManager.getInstance().dispatchHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private IEventCallback launcherCallback() {
        // The launcher keys registered callbacks by package name, so this is the IEventCallback
        // the app handed it.
        return app.launcher.callbacks.get(app.getPackageName());
    }

    @Test
    public void applicationConnectsToLauncher() {
        SdkManager sdk = SdkManager.getInstance();
        assertTrue(sdk.isConnected());
        // The launcher holds the very stub object the protocol connector exposes, not a copy.
        assertSame(sdk.protocolConnector.callbackStub, launcherCallback());
        assertTrue(shadowOf(sdk.dataHelper).isListening());
    }

    @Test
    public void windowShowsTheTimeManagerWidgetAndActivatesIt() throws Exception {
        // a new widget process, and the provider installed on the phone
        for (String[] f : new String[][] {{"WidgetViewManager", "mInstance"}, {"TimeManagerWidgetProvider", "registered"}}) {
            Field field = Class.forName(PROVIDER.getPackageName() + ".widget." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // Registers the provider with the shadow AppWidgetManager so binding can inflate its
        // initial layout.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = PROVIDER;
        info.initialLayout = com.vivo.widget.timemanager.R.layout.widget_layout;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);

        VivoComponentActivity activity = startWindow(PROVIDER).get();
        WidgetHostView hostView = activity.widgetView;
        // The host view is the first child of rootLayout, carries the window's id, and holds the
        // inflated widget_root_layout as its own first child.
        assertSame(hostView, activity.rootLayout.getChildAt(0));
        assertTrue(hostView.visibleOnScreen);
        assertEquals(activity.getWidgetId(), hostView.getAppWidgetId());
        assertEquals(com.vivo.widget.timemanager.R.id.widget_root_layout, hostView.getChildAt(0).getId());
        assertTrue(hostView.animViews.get(0) instanceof WidgetViewFlipper);
        // onWidgetStateChange(10) ran WidgetViewFlipper.onActive, which tells the widget the home screen is entered
        List<String> actions = new ArrayList<>();
        // The broadcast comes from another thread, so this polls with real sleeps for up to 500 ×
        // 10 ms = 5 s. actions is rebuilt on each pass because getBroadcastIntents returns every
        // broadcast sent so far.
        for (int i = 0; i < 500 && !actions.contains(HOME_ENTER); i++) {
            Thread.sleep(10);
            actions.clear();
            shadowOf(app).getBroadcastIntents().forEach(intent -> actions.add(intent.getAction()));
        }
        assertTrue(actions.toString(), actions.contains(HOME_ENTER));
    }

    @Test
    public void lifecycleReportsReachLauncher() {
        ActivityController<VivoComponentActivity> controller = startWindow(PROVIDER);
        int id = controller.get().getWidgetId();
        // The expected order is create, start, resume, the bind check, show, then pause, stop and
        // destroy as the controller drives them.
        controller.pause().stop().destroy();

        String p = " " + PROVIDER.flattenToShortString();
        assertEquals(Arrays.asList("onActivityCreate 7" + p, "onActivityStart " + id + p,
                "onActivityResume " + id + p, "checkComponentEvent " + id + p, "onActivityShowWidget " + id + p,
                "onActivityPause " + id + p, "onActivityStop " + id + p, "onActivityDestroy " + id + p),
                app.launcher.reports);
        // Destroying the window also removes it from SdkManager's list of component activities.
        assertTrue(SdkManager.getInstance().componentActivities.isEmpty());
    }

    @Test
    public void launcherCommandsFreezeAndAllowPip() throws Exception {
        VivoComponentActivity activity = startWindow(PROVIDER).get();
        int id = activity.getWidgetId();
        Bundle frozen = new Bundle();
        frozen.putBoolean("frozen", true);
        // Commands address a window by the id getWidgetId returns.
        launcherCallback().onCommandToWidget(IVivoWidgetBase.FROZEN_COMMAND, id, frozen);
        assertTrue(activity.widgetView.frozen);
        // a frozen widget view holds the provider's update until it is unfrozen
        AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.layout));
        assertEquals(0, activity.widgetView.getChildCount());
        frozen.putBoolean("frozen", false);
        launcherCallback().onCommandToWidget(IVivoWidgetBase.FROZEN_COMMAND, id, frozen);
        assertEquals(R.id.root_layout, activity.widgetView.getChildAt(0).getId());
        // a hidden window freezes its widget, a visible one unfreezes it
        launcherCallback().setActivityVisible(id, false);
        assertTrue(activity.widgetView.frozen);
        launcherCallback().setActivityVisible(id, true);
        assertFalse(activity.widgetView.frozen);

        Bundle pip = new Bundle();
        pip.putBoolean("pip", true);
        // The answer reaches the app's callback as onAllowEnterPip with this window's id.
        launcherCallback().onCommandToWidget(IVivoWidgetBase.ALLOW_ENTER_PIP_MODE_COMMAND, id, pip);
        assertEquals(Arrays.asList("enter true " + id), app.pipAnswers);
    }

    @Test
    public void pipRequestsReachLauncherAndComeBack() {
        int id = startWindow(PROVIDER).get().getWidgetId();
        // With allowPip off, the launcher answers both requests with false.
        app.launcher.allowPip = false;
        WidgetCmdHandle.getInstance().requestAllowEnterPip(id, new Bundle());
        WidgetCmdHandle.getInstance().requestExpandPip(id, new Bundle());

        String p = " " + PROVIDER.flattenToShortString();
        assertTrue(app.launcher.reports.contains("onComponentEventWithExtras 32 " + id + p));
        assertTrue(app.launcher.reports.contains("onComponentEventWithExtras 34 " + id + p));
        // the expand answer arrives as onExpandPip, not as a second enter-PIP answer
        assertEquals(Arrays.asList("enter false " + id, "expand false " + id), app.pipAnswers);
    }

    @Test
    public void fullScreenWindowOpensAndCloses() {
        int id = startWindow(PROVIDER).get().getWidgetId();
        Bundle extras = new Bundle();
        extras.putString("page", "detail");
        // requestShowWindow starts FullScreenActivity; the test takes the started intent and
        // builds the activity itself, since Robolectric only records the start.
        app.requestShowWindow(id, R.layout.layout, extras);

        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<FullScreenActivity> controller =
                Robolectric.buildActivity(FullScreenActivity.class, started).setup();
        FullScreenActivity window = controller.get();
        assertEquals(id, window.getWidgetId());
        assertEquals(R.id.root_layout, window.inflatedView.getId());
        assertEquals(1, window.rootLayout.getChildCount());
        assertSame(window.rootLayout, app.shownRoot);
        assertEquals("detail", app.shownExtras.getString("page"));

        // Closing with null extras still delivers the window's own extras object to closeWindow,
        // as the assertion after destroy checks.
        app.requestCloseWindow(id, null);
        assertTrue(window.isFinishing());
        controller.pause().stop().destroy();
        assertSame(window.extras, app.closedExtras);
        assertTrue(SdkManager.getInstance().fullScreenActivities.isEmpty());
    }

    @Test
    public void extraDataRoundTripsThroughLauncher() {
        int id = startWindow(PROVIDER).get().getWidgetId();
        Bundle data = new Bundle();
        data.putInt("minutes", 42);
        // The request goes through the launcher and returns as updateExtraData; the 42 shows the
        // bundle contents survive the trip.
        app.requestSetExtraData(id, data);
        assertEquals(42, app.extraData.getInt("minutes"));
    }

    @Test
    public void twoWindowsGetTheirOwnIdsAndCommands() throws Exception {
        // Both windows are started with widgetId 7 in the intent, so distinct ids show each window
        // gets its own id.
        VivoComponentActivity first = startWindow(PROVIDER).get();
        VivoComponentActivity second = startWindow(PROVIDER).get();
        assertTrue(first.getWidgetId() != second.getWidgetId());
        String p = " " + PROVIDER.flattenToShortString();
        assertTrue(app.launcher.reports.contains("onActivityShowWidget " + first.getWidgetId() + p));
        assertTrue(app.launcher.reports.contains("onActivityShowWidget " + second.getWidgetId() + p));

        Bundle frozen = new Bundle();
        frozen.putBoolean("frozen", true);
        // Freezing the second window's id leaves the first window unfrozen.
        launcherCallback().onCommandToWidget(IVivoWidgetBase.FROZEN_COMMAND, second.getWidgetId(), frozen);
        assertTrue(second.widgetView.frozen);
        assertFalse(first.widgetView.frozen);
    }

    @Test
    public void refusedBindLeavesWindowEmpty() {
        // The launcher refuses the bind check, so no host view is created and no show report
        // follows.
        app.launcher.allowBind = false;
        VivoComponentActivity activity = startWindow(PROVIDER).get();
        assertTrue(app.launcher.reports.contains("checkComponentEvent " + activity.getWidgetId() + " "
                + PROVIDER.flattenToShortString()));
        assertNull(activity.widgetView);
        assertEquals(0, activity.rootLayout.getChildCount());
        assertFalse(app.launcher.reports.toString().contains("onActivityShowWidget"));
    }
}
