package widget.sdk.core.client;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import widgetsdk.core.host.impl.WidgetHostView;

/**
 * The app's widget host: the widgets shown in VivoComponentActivity are bound to its ids, and its views
 * are WidgetHostViews.
 */
public final class DataHelper extends AppWidgetHost {

    public static final int HOST_ID = 1024;

    public DataHelper(Context context) {
        super(context, HOST_ID);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new WidgetHostView(context);
    }
}
