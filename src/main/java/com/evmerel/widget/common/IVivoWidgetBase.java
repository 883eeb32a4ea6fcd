/*
 * Contract a widget implements to receive activation, screen, color and command callbacks,
 * together with the string and int codes those callbacks carry.
 */
package com.evmerel.widget.common;

import android.os.Bundle;

public interface IVivoWidgetBase {

    /**
     * These four strings are the color values expected in onWidgetColorChange.
     */
    String BLACK_HAVE_SHADOW = "black_have_shadow";

    String BLACK_NO_SHADOW = "black_no_shadow";

    String WHITE_HAVE_SHADOW = "white_have_shadow";

    String WHITE_NO_SHADOW = "white_no_shadow";

    int ONACTIVE = 10;
    int ONINACTIVE = 11;

    int SCREEN_CHANGE = 20;

    int COLOR_CHANGE = 30;
    int UPDATE_WIDGET_TITLE_COMMAND = 30;
    int FROZEN_COMMAND = 31;
    /**
     * WidgetCmdHandle sends this code and ALLOW_EXPAND_PIP_COMMAND to the launcher.
     */
    int ALLOW_ENTER_PIP_MODE_COMMAND = 32;
    int LAUNCHER_ANIM_STATUS_COMMAND = 33;
    int ALLOW_EXPAND_PIP_COMMAND = 34;

    // 激活、反激活状态改变命令
    void onWidgetStateChange(int command, Bundle bundle);

    void onWidgetColorChange(String color, Bundle bundle);

    /**
     * Empty default, so implementers override it only when they handle extra commands.
     */
    default void onCommandToWidgetExtra(int command, Bundle bundle) {}

    int ON_CLICK_COMMAND = 50;
    // 更新widgetId
    void updateWidgetId(int widgetId);

    String getWidgetDeepShortcutsData();
}
