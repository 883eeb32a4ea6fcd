package com.vivo.widget.timemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public final class DisplayUtils {
    // alpha of the 7-day dash line (as in widget_main_page_dash_line_color)
    private static final int DASH_LINE_ALPHA = 0x80;

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** The colour at the dash line's alpha, as "#AARRGGBB". */
    public static String convertColor(int color) {
        return String.format("#%08X", (DASH_LINE_ALPHA << 24) | (color & 0x00FFFFFF));
    }

    public static int resolveColor(String color) {
        return Color.parseColor(color);
    }

    /** A copy of the bitmap whose opaque parts are filled with the colour. */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }
}
