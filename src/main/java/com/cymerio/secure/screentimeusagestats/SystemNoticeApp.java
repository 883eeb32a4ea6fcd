/*
 * Decides whether a package's notification settings may be opened, through one shared instance
 * obtained from getInstance. canJump first asks isSystemApp, which looks the package up through
 * the package manager and reads its flags. Only for system packages does it then consult the
 * static whitelist, which is filled once when the class loads. The list is public and mutable, so
 * entries changed elsewhere alter later answers.
 */
package com.cymerio.secure.screentimeusagestats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

import vivo.log.VivoLogHelper;

/**
 * 判断是否允许跳转到某个应用的通知设置：非系统应用总是允许，
 * 系统应用只有在白名单中时才允许。
 */
public class SystemNoticeApp {
    private static final String TAG = "SystemNoticeApp";
    private static volatile SystemNoticeApp sInstance;

    /**
     * Matched by exact, case-sensitive equality through contains.
     */
    public static ArrayList<String> SYSTEM_APP_CAN_SET_NOTICE = new ArrayList<String>();

    // 允许设置通知的系统应用白名单
    static {
        SYSTEM_APP_CAN_SET_NOTICE.add("com.evmerel.cloud");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.game");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.weather");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.evmerel.calendar");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.evmerel.theme");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.evmerel.appstore");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.cymerio.secure");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.bbkmusic");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.VideoPlayer");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.email");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.email");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.phone");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.mms");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.contacts");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.Tips");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.chaozh.iReader");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.space");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.easyshare");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.browser");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.notes");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.qreader");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.gallery");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.agent");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.BBKClock");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.vivo.appstore");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.vending");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.chrome");
        SYSTEM_APP_CAN_SET_NOTICE.add("com.android.bbksoundrecorder");
    }

    /**
     * Creates the instance on first call. The instance holds no state, so each answer rests on the
     * static list and the package manager.
     */
    public static SystemNoticeApp getInstance() {
        if (sInstance == null) {
            synchronized (SystemNoticeApp.class) {
                sInstance = new SystemNoticeApp();
            }
        }
        return sInstance;
    }

    private SystemNoticeApp(){
    }

    /**
     * True for any name not in the list, including null or a name differing only in letter case.
     */
    private boolean isForbidAPP(String pkgName) {
        return !SYSTEM_APP_CAN_SET_NOTICE.contains(pkgName);
    }

    public boolean canJump(Context context,String packageName) {
        // Example: an ordinary user app makes the first operand true, so the whitelist is skipped.
        // A listed system app passes through the second operand, and an unlisted one gets false.
        return !isSystemApp(context,packageName) || !isForbidAPP(packageName);
    }

    public boolean isSystemApp(Context context,String pkgName) {
        PackageInfo sysPackageInfo;
        try {
            sysPackageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(pkgName, 0);
        } catch (Throwable t) {
            // Any lookup failure, such as an uninstalled package, makes it count as non-system, so
            // canJump allows it.
            sysPackageInfo = null;
            VivoLogHelper.logInfo(TAG,t.getMessage());
        }
        if (sysPackageInfo != null) {
            // FLAG_SYSTEM is the lowest bit, so the mask equals 1 exactly when it is set.
            boolean isSysApp = (sysPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            // An updated preinstalled app also counts as system.
            boolean isSysUpd = (sysPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            return isSysApp || isSysUpd;
        }
        return false;
    }
}
