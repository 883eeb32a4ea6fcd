/*
 * Thin wrappers around android.util.Log that add a fixed prefix to every tag and return Log's
 * result.
 */
package vivo.log;

import android.util.Log;

public final class VivoLogHelper {
    
    /**
     * Concatenates the prefix with the tag as given, so a null tag yields the prefix followed by
     * null.
     */
    public static String withVivoPrefix(String tag){
        return "_V_" + tag;
    } 
    
    public static int logDebug(String tag, String msg) {
        return Log.d(withVivoPrefix(tag), msg);
    }
    
    public static int logInfo(String tag, String msg){
        return Log.i(withVivoPrefix(tag), msg);
    }
    
    public static int logError(String tag, String msg, Throwable tr){
        return Log.e(withVivoPrefix(tag), msg, tr);
    }
    
    public static int logErrorMessage(String tag, String msg){
        return Log.e(withVivoPrefix(tag), msg);
    }
}
