/*
 * Loads app icons into ImageViews asynchronously, backed by a memory cache. A cached bitmap is
 * shown at once. Otherwise the default activity icon is shown, and a small thread pool loads the
 * app's icon and renders it to a bitmap, with IconProcessor before Android Q and with
 * IconRedrawManger from Q on. It then posts back to the view to cache and display the bitmap. The
 * cache is static and shared by all loader instances, while each instance owns its own pool,
 * created on the first load.
 */
package com.vivo.widget.timemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.LruCache;
import android.widget.ImageView;

import com.vivo.content.IconRedrawManger;
import com.vivo.widget.timemanager.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppIconLoader {
    /**
     * Capacity is counted in kilobytes, 5 * 1024 KB or about 5 MB. Each entry costs its bitmap's
     * byte count / 1024, so a 96x96 ARGB_8888 icon of 36,864 bytes counts as 36.
     */
    private static LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(5 * 1024) {
        @Override
        protected final int sizeOf(String packageName, Bitmap bitmap) {
            int byteCount = bitmap.getByteCount() / 1024;
            // Clamping to 1 keeps bitmaps under 1 KB from counting as free, which would let the
            // cache hold unlimited entries.
            return byteCount == 0 ? 1 : byteCount;
        }
    };
    private IconRedrawManger iconRedrawManager;
    private PackageManager packageManager;
    private Context context;
    private ExecutorService executor = null;
    private int iconSize;
    private IconProcessor iconHelper;

    public AppIconLoader(Context context) {
        packageManager = context.getPackageManager();
        iconHelper = IconProcessor.getInstance(context);
        this.context = context;
        try {
            int useWidth4 = 0;
            // The width_4 dimension is used unless any of three settings holds (desktop type 1,
            // layout 3 or icon size 0), in which case width_5 is used. If anything here throws,
            // the warning is logged and iconSize stays 0, so the default icon gets zero-size
            // bounds.
            if (!(Settings.System.getInt(context.getContentResolver(), "current_desktop_type", 0) == 1 || Settings.Global.getInt(context.getContentResolver(), "current_desktop_layout", 1) == 3 || Settings.Global.getInt(context.getContentResolver(), "current_desktop_iconsize", 1) == 0)) {
                useWidth4 = 1;
            }
            this.iconSize = context.getResources().getDimensionPixelSize(useWidth4 != 0 ? R.dimen.time_usage_list_icon_width_4 : R.dimen.time_usage_list_icon_width_5);
        } catch (Exception e) {
            TimeManagerLog.warn("DetailIconLoader", "getRawSet error:" + e.toString());
        }
    }

    /**
     * Touches the view directly, which Android allows only on the thread that owns the view; the
     * worker's result comes back through iconView.post.
     */
    public final void loadAppIcon(final ImageView iconView, final String packageName) {
        TimeManagerLog.info("DetailIconLoader", "loadAppInfo: ImageView " + packageName);
        // The pool is created lazily on first use, with three fixed threads and an unbounded
        // queue, so extra requests wait rather than being rejected.
        if (this.executor == null) {
            // idle threads end, so a discarded loader leaves none behind
            ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            pool.allowCoreThreadTimeOut(true);
            this.executor = pool;
        }
        Bitmap cacheIcon = iconCache.get(packageName);
        if (cacheIcon != null) {
            TimeManagerLog.info("DetailIconLoader", "loadAppInfo: ---0---");
            iconView.setImageBitmap(cacheIcon);
            return;
        }
        // Placeholder sized iconSize by iconSize; it stays in place when the background load fails
        // or yields no bitmap.
        Drawable defaultIcon = this.packageManager.getDefaultActivityIcon();
        defaultIcon.setBounds(0, 0, this.iconSize, this.iconSize);
        iconView.setImageDrawable(defaultIcon);
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    ApplicationInfo applicationInfo = AppIconLoader.this.packageManager.getApplicationInfo(packageName, 0);
                    Drawable drawable = AppIconLoader.this.packageManager.getApplicationIcon(applicationInfo);
                    TimeManagerLog.info("DetailIconLoader", "run: ---1---" + drawable + ", version:" + Build.VERSION.SDK_INT);
                    if (drawable != null) {
                        Bitmap iconBitmap;
                        // From Q onward, the IconRedrawManger instance is fetched and stored in
                        // the field on every load, and the package name is passed along with the
                        // drawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            iconBitmap = AppIconLoader.this.iconHelper.processIcon(drawable, AppIconLoader.this.iconHelper.background, AppIconLoader.this.context);
                        } else {
                            AppIconLoader.this.iconRedrawManager = IconRedrawManger.getInstance(AppIconLoader.this.context);
                            iconBitmap = AppIconLoader.this.iconRedrawManager.createIconBitmap(AppIconLoader.this.context, drawable, packageName, "", true);
                        }
                        TimeManagerLog.info("DetailIconLoader", "run: ---2---" + iconBitmap);
                        if (iconBitmap != null) {
                            // Cache insertion and display both run in the posted task, so the
                            // static cache is written only from the thread that handles the view's
                            // posts.
                            iconView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    AppIconLoader.iconCache.put(packageName, iconBitmap);
                                    TimeManagerLog.info("DetailIconLoader", "run: ---3---");
                                    iconView.setImageBitmap(iconBitmap);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    TimeManagerLog.warn("DetailIconLoader", "Exception: " + e.getMessage());
                    TimeManagerLog.info("DetailIconLoader", "run: ---4---" + e.getMessage());
                }
            }
        });
    }

}
