/* Stand-in for the vivo ROM's com.vivo.content.IconRedrawManger: draws an app's icon drawable to a bitmap
   (the ROM also fits it to the theme's icon shape). */
package com.vivo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconRedrawManger {
    private static final int DEFAULT_SIZE = 96;
    private static IconRedrawManger sInstance;

    public static synchronized IconRedrawManger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconRedrawManger();
        }
        return sInstance;
    }

    public Bitmap createIconBitmap(Context context, Drawable icon, String packageName, String className, boolean themed) {
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : DEFAULT_SIZE;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = icon.copyBounds();
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        icon.setBounds(bounds);
        return bitmap;
    }
}
