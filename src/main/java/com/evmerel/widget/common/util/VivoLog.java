/*
 * Routes every log call to android.util.Log under one shared tag, with the caller's tag put in
 * front of the message as "tag,msg". A single static switch, set through enableLog, gates all
 * levels. Each method reads it at call time, so turning it off silences later calls everywhere in
 * the process.
 */
package com.evmerel.widget.common.util;

import android.util.Log;

/**
 * 日志工具类
 */
public final class VivoLog {
    /**
     * This is the only Logcat tag used for all output. The per-call tag appears only inside the
     * message text, so filtering by it means searching the message.
     */
    public static final String TAG_LOG = "vivosdk";
    /**
     * Defaults to on, so output is produced until enableLog(false) is called.
     */
    public static boolean DEBUG = true;

    public static void enableLog(boolean open) {
        DEBUG = open;
    }

    /**
     * error
     */
    public static void e(final String tag, final String msg, final Throwable th) {
        if (DEBUG) {
            // The throwable is passed through so Logcat prints its stack trace after the message.
            Log.e(TAG_LOG, tag + "," + msg, th);
        }
    }

    /**
     * error
     */
    public static void e(final String tag, final String msg) {
        if (DEBUG) {
            Log.e(TAG_LOG, tag + "," + msg);
        }
    }

    /**
     * information
     */
    public static void i(final String tag, final String msg) {
        if (DEBUG) {
            Log.i(TAG_LOG, tag + "," + msg);
        }
    }

    /**
     * info
     */
    public static void i(final String tag, final String msg, final Throwable th) {
        if (DEBUG) {
            Log.i(TAG_LOG, tag + "," + msg, th);
        }
    }

    /**
     * verbose
     */
    public static void v(final String tag, final String msg) {
        if (DEBUG) {
            Log.v(TAG_LOG, tag + "," + msg);
        }
    }

    /**
     * verbose
     */
    public static void v(final String tag, final String msg, final Throwable th) {
        if (DEBUG) {
            Log.v(TAG_LOG, tag + "," + msg, th);
        }
    }

    /**
     * warning
     */
    public static void w(final String tag, final String msg) {
        if (DEBUG) {
            Log.w(TAG_LOG, tag + "," + msg);
        }
    }

    /**
     * warning
     */
    public static void w(final String tag, final String msg, final Throwable th) {
        if (DEBUG) {
            Log.w(TAG_LOG, tag + "," + msg, th);
        }
    }

    /**
     * debug
     */
    public static void d(final String tag, final String msg) {
        if (DEBUG) {
            Log.d(TAG_LOG, tag + "," + msg);
        }
    }

    /**
     * debug
     */
    public static void d(final String tag, final String msg, final Throwable th) {
        if (DEBUG) {
            Log.d(TAG_LOG, tag + "," + msg, th);
        }
    }
}
