/*
 * Gates logging: each message is tagged with a "SpringKit-" prefix and goes to the Android log
 * only if logEnabled was set when the class loaded.
 */
package com.vivo.springkit.util;

import android.os.Build;
import android.util.Log;

public final class SpringLog {
    /**
     * Declared above the static block, so this is already set when the block computes logEnabled.
     */
    public static final boolean DEBUG_SPRING_KIT = DisplayUtils.getSystemProperty("persist.debug.springkit", "false").equals("true");

    public static final boolean isDebugBuild = Build.TYPE.equals("eng") || Build.TYPE.equals("branddebug");

    private static boolean sysLogCtrlEnabled = false;
    private static boolean logEnabled = false;

    static {
        try {
            sysLogCtrlEnabled = DisplayUtils.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");
            // On eng or branddebug builds logging is on; on other builds both properties must be
            // set.
            logEnabled = isDebugBuild || (sysLogCtrlEnabled && DEBUG_SPRING_KIT);
        } catch (Exception e) {
            error("", e.getMessage());
        }
    }

    public static void verbose(String tag, String message){
        if (logEnabled) {
            Log.v("SpringKit-"+tag, message);
        }
    }

    public static void info(String tag,String message){
        if (logEnabled) {
            Log.i("SpringKit-"+tag,message);
        }
    }

    public static void error(String tag,String message){
        if (logEnabled) {
            Log.e("SpringKit-"+tag,message);
        }
    }
}
