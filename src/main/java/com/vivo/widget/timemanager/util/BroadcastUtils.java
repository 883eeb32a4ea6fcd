/*
 * Sends broadcasts on a shared executor instead of the caller's thread, and compares the ROM
 * version with a fixed threshold.
 */
package com.vivo.widget.timemanager.util;

import android.content.Context;
import android.content.Intent;
import android.os.FtBuild;

public final class BroadcastUtils {

    public static void sendBroadcastAsync(final Context context, final Intent intent) {
        // A null context drops the request silently.
        if (context == null) {
            return;
        }
        ThreadPools.getSingleExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                context.sendBroadcast(intent);
            }
        });
    }

    public static boolean isRomVersionSupported() {
        float romVersion = FtBuild.getRomVersion();
        // Inclusive, so exactly 13.5 counts as supported.
        return romVersion >= 13.5f;
    }
}
