package widget.sdk.support.util.scroll;

import android.content.Context;

import com.vivo.springkit.util.DisplayUtils;

/** How far com.evmerel.widget.common.view.NestedScrollLayout lets its content be pulled past an edge. */
public final class DisplayRefreshRate {
    private DisplayRefreshRate() {
    }

    public static int getMaxPullVerticalDistance(Context context) {
        return DisplayUtils.getScreenHeight(context);
    }

    public static int getMaxPullHorizontalDistance(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }
}
