/*
 * Static wrappers that forward each tag and message to VivoLogHelper, prefixing every tag with
 * "TimeManager/" so this module's entries share one tag namespace.
 */
package com.vivo.widget.timemanager.util;

import vivo.log.VivoLogHelper;

public final class TimeManagerLog {
    public static void info(String tag, String msg) {
        VivoLogHelper.logDebug("TimeManager/" + tag, msg);
    }

    /**
     * The throwable is handed on unchanged alongside the text message.
     */
    public static void error(String tag, String errorInfo, Throwable throwable) {
        VivoLogHelper.logError("TimeManager/" + tag, errorInfo, throwable);
    }

    public static void debug(String tag, String msg) {
        VivoLogHelper.logInfo("TimeManager/" + tag, msg);
    }

    public static void warn(String tag, String msg) {
        VivoLogHelper.logErrorMessage("TimeManager/" + tag, msg);
    }
}
