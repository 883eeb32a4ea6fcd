/*
 * Checks that WidgetDeepShortcutsUtils serialises shortcut infos into JSON whose "shortcut" field
 * holds the array as a string, and that null or empty input yields null.
 */
package com.evmerel.widget.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetDeepShortcutsUtilsTest {

    @Test
    public void buildsTheShortcutArrayAsAStringField() throws Exception {
        WidgetDeepShortcutInfo open = new WidgetDeepShortcutInfo.Builder(1, "Open")
                .setAction("com.vivo.OPEN")
                .setComponentName(new ComponentName("com.vivo.widget.timemanager", "com.vivo.Main"))
                .setData("content://x/1")
                .setValue("v")
                .build();
        // One fully populated shortcut, so every key the builder sets can be read back from the
        // output.
        String json = WidgetDeepShortcutsUtils.buildDeepShortcut(Arrays.asList(open));

        // The array is stored as a string value, so it is parsed twice: once for the outer object,
        // once for the string.
        JSONArray array = new JSONArray(new JSONObject(json).getString("shortcut"));
        JSONObject item = array.getJSONObject(0);
        assertEquals(1, item.getInt("id"));
        assertEquals(1, item.getInt("type"));
        assertEquals("Open", item.getString("title"));
        assertEquals("com.vivo.OPEN", item.getString("action"));
        // The component is written in ComponentName's flattened package/class form.
        assertEquals("com.vivo.widget.timemanager/com.vivo.Main", item.getString("component"));
        assertEquals("content://x/1", item.getString("uri"));
        assertEquals("v", item.getString("value"));
    }

    @Test
    public void noShortcutsGiveNull() {
        assertNull(WidgetDeepShortcutsUtils.buildDeepShortcut(null));
        // Both a null list and an empty list return null rather than a JSON object with an empty
        // array.
        assertNull(WidgetDeepShortcutsUtils.buildDeepShortcut(Collections.emptyList()));
    }
}
