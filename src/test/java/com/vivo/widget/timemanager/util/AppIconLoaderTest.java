package com.vivo.widget.timemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconLoaderTest {

    /** Waits for the loader's pool thread and runs what it posts to the main thread. */
    static void awaitIcon(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadAppIconPutsTheAppsIconOnTheImageView() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.reader";
        shadowOf(context.getPackageManager()).installPackage(info);
        ColorDrawable icon = new ColorDrawable(Color.RED);
        icon.setBounds(0, 0, 48, 48);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.reader", icon);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView view = new ImageView(activity);
        activity.setContentView(view);

        new AppIconLoader(activity).loadAppIcon(view, "com.example.reader");
        awaitIcon(view);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > 0);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
