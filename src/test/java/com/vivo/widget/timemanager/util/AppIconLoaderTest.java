/*
 * Tests AppIconLoader against Robolectric's package manager. install registers a package and its
 * icon, loadAppIcon fills an ImageView, and awaitIcon waits until a BitmapDrawable appears.
 * awaitIcon mixes real sleeps with main-looper idling, because the loader works on a pool thread
 * and posts back. The first test checks that the icon's colour reaches the shown bitmap. The
 * second loads two large icons through one loader and checks that the first view's bitmap is not
 * recycled after the second load.
 */
package com.vivo.widget.timemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconLoaderTest {

    /** Waits for the loader's pool thread and runs what it posts to the main thread. */
    static void awaitIcon(ImageView view) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s of real time. On timeout it returns
        // quietly, and the caller's BitmapDrawable cast then fails the test.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void install(String packageName, Drawable icon) {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    @Test
    public void loadAppIconPutsTheAppsIconOnTheImageView() throws Exception {
        ColorDrawable icon = new ColorDrawable(Color.RED);
        // ColorDrawable reports no intrinsic size, so bounds are set to give the icon a 48 x 48
        // area.
        icon.setBounds(0, 0, 48, 48);
        install("com.example.reader", icon);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView view = new ImageView(activity);
        activity.setContentView(view);

        new AppIconLoader(activity).loadAppIcon(view, "com.example.reader");
        awaitIcon(view);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > 0);
        // A red centre pixel shows that the icon was drawn into the bitmap, not just that a bitmap
        // of some size was made.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void anIconPushedOutOfTheCacheStaysUsableOnItsView() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout list = new LinearLayout(activity);
        activity.setContentView(list);
        AppIconLoader loader = new AppIconLoader(activity);
        ImageView[] views = new ImageView[2];
        for (int i = 0; i < views.length; i++) {
            // 900 x 900 px: two such icons are more than the 5 MB cache holds
            GradientDrawable icon = new GradientDrawable();
            // At 4 bytes per pixel, one 900 x 900 bitmap is 3,240,000 bytes, so two of them come
            // to about 6.5 MB.
            icon.setSize(900, 900);
            icon.setColor(Color.BLUE);
            install("com.example.map" + i, icon);
            views[i] = new ImageView(activity);
            list.addView(views[i]);
            loader.loadAppIcon(views[i], "com.example.map" + i);
            awaitIcon(views[i]);
        }

        Bitmap first = ((BitmapDrawable) views[0].getDrawable()).getBitmap();
        // The first view still holds the bitmap it was given. isRecycled turning true would mean
        // that making room for the second icon recycled a bitmap still on screen.
        assertFalse("the first view would draw a recycled bitmap", first.isRecycled());
    }
}
