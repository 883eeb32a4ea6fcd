/*
 * Serializes a list of shortcut entries into one JSON string. The array's own string form is
 * wrapped under a single shortcut key, e.g. {"shortcut":"[{\"id\":1,...}]"}.
 */
package com.evmerel.widget.common.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetDeepShortcutsUtils {

    /**
     * 在Widget中使用深度快捷方式功能
     * 用于构建深度快捷方式的json
     * @param shortcuts 快捷方式列表
     * @return json 字符串，列表为空或出错时返回 null
     */
    public static String buildDeepShortcut(List<WidgetDeepShortcutInfo> shortcuts) {
        try {
            if (shortcuts == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (final WidgetDeepShortcutInfo shortcut : shortcuts) {
                array.put(shortcut.convertJson());
            }
            // An empty list ends here with no output, matching the null returned for a null list.
            // A null element throws inside the loop and is caught below, which also gives null.
            if (array.length() > 0) {
                JSONObject json = new JSONObject();
                json.put("shortcut", array.toString());
                return json.toString();
            }
        } catch (Exception e) {
            VivoLog.d("WidgetDeepShortcutsUtils", "buildDeepShortcut error " + e.getMessage(), e);
        }
        return null;
    }
}
