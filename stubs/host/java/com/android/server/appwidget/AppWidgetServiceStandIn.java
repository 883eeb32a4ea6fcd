/*
 * Stand-in for the system AppWidgetService's link between providers and hosts, which Robolectric's
 * ShadowAppWidgetManager/ShadowAppWidgetHost leave out: binding an id sends the provider its
 * APPWIDGET_UPDATE, a provider's RemoteViews go (on the main thread) to the host views created for that id,
 * a host view created later gets the latest RemoteViews at once (as AppWidgetHost.createView does on a
 * phone), and AppWidgetHost.allocateAppWidgetId hands out increasing ids from 1.
 * Only installed providers (ShadowAppWidgetManager.addInstalledProvider) are updated.
 * Used as Robolectric shadows: @Config(shadows = {AppWidgetServiceStandIn.Manager.class,
 * AppWidgetServiceStandIn.Host.class}).
 */
package com.android.server.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

public final class AppWidgetServiceStandIn {

    private static final Map<Integer, RemoteViews> VIEWS = new HashMap<>();
    private static final Map<Integer, AppWidgetHostView> HOST_VIEWS = new HashMap<>();
    private static int lastAllocatedId;

    private AppWidgetServiceStandIn() {
    }

    /** A new phone: no widget views kept from an earlier test (Robolectric runs no resetter of custom shadows). */
    public static void reset() {
        synchronized (VIEWS) {
            VIEWS.clear();
            HOST_VIEWS.clear();
            lastAllocatedId = 0;
        }
    }

    @Implements(AppWidgetManager.class)
    public static class Manager extends ShadowAppWidgetManager {

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            super.updateAppWidget(appWidgetId, views);
            AppWidgetHostView hostView;
            synchronized (VIEWS) {
                VIEWS.put(appWidgetId, views);
                hostView = HOST_VIEWS.get(appWidgetId);
            }
            if (hostView == null) {
                return;
            }
            // the host applies the views on its main thread, whichever thread the provider updated from
            if (Looper.myLooper() == Looper.getMainLooper()) {
                hostView.updateAppWidget(views);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> hostView.updateAppWidget(views));
            }
        }

        @Implementation
        @Override
        protected void bindAppWidgetId(int appWidgetId, ComponentName provider, Bundle options) {
            super.bindAppWidgetId(appWidgetId, provider, options);
            if (getAppWidgetInfo(appWidgetId) == null) {
                return; // provider not installed (addInstalledProvider): nothing to update
            }
            // the provider gets its update on its main thread, as from a broadcast
            Context context = RuntimeEnvironment.getApplication();
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(provider.getClassName())
                            .getDeclaredConstructor().newInstance();
                    receiver.onReceive(context, update);
                } catch (ReflectiveOperationException e) {
                    // no such provider: nothing is updated, as on a phone
                }
            });
        }

    }

    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {

        @Implementation
        @Override
        protected int allocateAppWidgetId() {
            synchronized (VIEWS) {
                return ++lastAllocatedId;
            }
        }

        @Implementation
        @Override
        protected AppWidgetHostView createView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
            AppWidgetHostView hostView = super.createView(context, appWidgetId, info);
            RemoteViews views;
            synchronized (VIEWS) {
                HOST_VIEWS.put(appWidgetId, hostView);
                views = VIEWS.get(appWidgetId);
            }
            if (views != null) {
                hostView.updateAppWidget(views);
            }
            return hostView;
        }
    }
}
