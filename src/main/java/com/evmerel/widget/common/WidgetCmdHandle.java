/*
 * Process-wide singleton that relays window and picture-in-picture traffic in two directions.
 * closeWindow, showWindow, updateExtraData, onAllowEnterPip and onExpandPip pass incoming events
 * to one registered Callback. The request methods send requests out through SdkManager. Until
 * setCallback stores a callback, incoming events are dropped silently. The last callback set
 * replaces any earlier one.
 */
package com.evmerel.widget.common;

import android.os.Bundle;
import android.view.ViewGroup;

import widget.sdk.SdkManager;

import com.evmerel.widget.common.util.VivoLog;

public final class WidgetCmdHandle {
    public static WidgetCmdHandle mInstance;
    /**
     * Holds one listener only. Setting null turns off all forwarding.
     */
    public Callback mCallback;

    public static WidgetCmdHandle getInstance() {
        // The lock makes concurrent first callers share one instance. The read after the block
        // happens outside the lock.
        synchronized (WidgetCmdHandle.class) {
            if (mInstance == null) {
                mInstance = new WidgetCmdHandle();
            }
        }
        return mInstance;
    }

    public final void closeWindow(Bundle extras) {
        if (mCallback != null) {
            mCallback.closeWindow(extras);
        }
    }

    public final void showWindow(ViewGroup root, Bundle extras) {
        if (mCallback != null) {
            mCallback.showWindow(root, extras);
        }
    }

    public final void updateExtraData(Bundle extras) {
        if (mCallback != null) {
            mCallback.updateExtraData(extras);
        }
    }

    public final void onAllowEnterPip(boolean allow, int widgetId, Bundle extras) {
        if (mCallback != null) {
            mCallback.onAllowEnterPip(allow, widgetId, extras);
        }
    }

    public final void onExpandPip(boolean allow, int widgetId, Bundle extras) {
        if (mCallback != null) {
            mCallback.onExpandPip(allow, widgetId, extras);
        }
    }

    /**
     * Sends one command to the launcher for each registered component activity whose widget id
     * matches. With no match, or no connector or list, nothing is sent, although the log line is
     * still written.
     */
    public final void requestAllowEnterPip(int widgetId, Bundle extras) {
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "requestAllowPipMode protocolConnector connect " + sdkManager.isConnected());
        if (sdkManager.protocolConnector != null 
                && sdkManager.componentActivities != null) {
            for (VivoComponentActivity activity : sdkManager.componentActivities) {
                if (activity.getWidgetId() == widgetId) {
                    sdkManager.protocolConnector.onCommandToLauncher(IVivoWidgetBase.ALLOW_ENTER_PIP_MODE_COMMAND, widgetId, 
                            activity.getProviderName(), extras);
                }
            }
        }
    }

    /**
     * Follows the same matching rules as requestAllowEnterPip, but with ALLOW_EXPAND_PIP_COMMAND.
     */
    public final void requestExpandPip(int widgetId, Bundle extras) {
        SdkManager sdkManager = SdkManager.getInstance();
        VivoLog.d(SdkManager.TAG, "requestExpandPip protocolConnector connect " + sdkManager.isConnected());
        if (sdkManager.protocolConnector != null 
                && sdkManager.componentActivities != null) {
            for (VivoComponentActivity activity : sdkManager.componentActivities) {
                if (activity.getWidgetId() == widgetId) {
                    sdkManager.protocolConnector.onCommandToLauncher(IVivoWidgetBase.ALLOW_EXPAND_PIP_COMMAND, widgetId, 
                            activity.getProviderName(), extras);
                }
            }
        }
    }

    /**
     * extras is ignored; only widgetId reaches SdkManager.
     */
    public final void requestCloseWindow(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestCloseWindow(widgetId);
    }

    public final void requestSetExtraData(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestUpdateExtraData(widgetId, extras);
    }

    /**
     * Writes resId into the caller's bundle, or into a new one if null. For example,
     * requestShowWindow(7, layoutId, null) forwards widget 7 with a bundle holding only
     * resId=layoutId.
     */
    public final void requestShowWindow(int widgetId, int resourceId, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("resId", resourceId);
        SdkManager.getInstance().requestShowWindow(widgetId, extras);
    }

    /**
     * extras is passed on unchanged, null included.
     */
    public final void requestShowWindow(int widgetId, Bundle extras) {
        SdkManager.getInstance().requestShowWindow(widgetId, extras);
    }

    public final void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Every method has an empty default, so a callback overrides only the events it needs.
     */
    public interface Callback {
        // 使用 default 关键字为每个方法提供默认的空实现
        default void closeWindow(Bundle bundle) {}
        default void showWindow(ViewGroup container, Bundle bundle) {}
        default void updateExtraData(Bundle bundle) {}
        default void onAllowEnterPip(boolean allowEnter, int widgetId, Bundle extras) {}
        default void onExpandPip(boolean expand, int widgetId, Bundle extras) {}
    }
}
