package widget.sdk.core.client.view;

import android.view.View;
import android.widget.FrameLayout;

public final class ViewUtils {

    /** Lays the window content out under the (transparent) status and navigation bars. */
    public static final int DEFAULT_STYLE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private ViewUtils() {
    }

    public static void applyStyle(FrameLayout root, int style) {
        root.setSystemUiVisibility(root.getSystemUiVisibility() | style);
    }
}
