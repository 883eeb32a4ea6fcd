/*
 * Installs packages into Robolectric's package manager with different application flags and checks
 * SystemNoticeApp.canJump. The non-system app, one system app that the test's name calls
 * whitelisted, and an uninstalled name are allowed; another system app and an updated system app
 * are refused.
 */
package com.cymerio.secure.screentimeusagestats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemNoticeAppTest {

    /**
     * The flags are the only attribute that differs between the installed packages.
     */
    private void install(Context context, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void onlyWhitelistedSystemAppsMayJump() {
        Context context = ApplicationProvider.getApplicationContext();
        install(context, "com.example.user", 0);
        install(context, "com.vivo.weather", ApplicationInfo.FLAG_SYSTEM);
        install(context, "com.android.settings", ApplicationInfo.FLAG_SYSTEM);
        // FLAG_UPDATED_SYSTEM_APP alone, without FLAG_SYSTEM, is expected to be refused.
        install(context, "com.android.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        SystemNoticeApp app = SystemNoticeApp.getInstance();

        assertTrue(app.canJump(context, "com.example.user"));
        assertTrue(app.canJump(context, "com.vivo.weather"));
        assertFalse(app.canJump(context, "com.android.settings"));
        assertFalse(app.canJump(context, "com.android.updated"));
        // A package that is not installed is allowed, not refused.
        assertTrue(app.canJump(context, "com.not.installed"));
    }
}
