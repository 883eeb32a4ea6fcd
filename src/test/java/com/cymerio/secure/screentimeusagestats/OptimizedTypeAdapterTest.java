/*
 * Compares the Gson from TimeManagerContentProviderUtil, whose adapters for AppUsageStats and
 * AppUsageInfo must be OptimizedTypeAdapter instances, against a default Gson. Both write the same
 * map and list, and the outputs are compared as parsed JSON trees. The optimized Gson then reads
 * plain Gson's output back, and plain Gson must write identical JSON from what it read.
 */
package com.cymerio.secure.screentimeusagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.a.OptimizedTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class OptimizedTypeAdapterTest {

    @Test
    public void optimizedAdaptersReadAndWriteTheSameJsonAsPlainGson() {
        Gson plain = new Gson();
        Gson optimized = TimeManagerContentProviderUtil.GSON;
        // Fails if the optimized adapters are not picked for these classes.
        assertTrue(optimized.getAdapter(AppUsageStats.class) instanceof OptimizedTypeAdapter);
        assertTrue(optimized.getAdapter(AppUsageInfo.class) instanceof OptimizedTypeAdapter);

        AppUsageStats stats = new AppUsageStats(3);
        stats.pkgName = "com.example.chat";
        stats.totalUsedTime = 6_300_000L;
        stats.lastMoveToFTime = 0;
        stats.totalNotifications = 2;
        // Interval 2 gets 6,300,000 ms, which the last assertions read back.
        stats.addAppTime(2, 6_300_000L);
        stats.addAppNotifications(3);
        HashMap<String, AppUsageStats> map = new HashMap<>();
        map.put(stats.pkgName, stats);
        // The anonymous TypeToken subclass keeps the generic type, so both Gsons use the
        // AppUsageStats adapter for the map values.
        Type mapType = new TypeToken<HashMap<String, AppUsageStats>>() { }.getType();

        AppUsageInfo child = new AppUsageInfo();
        child.packageName = "com.example.video";
        child.values = 1_200_000L;
        AppUsageInfo info = new AppUsageInfo();
        info.packageName = "com.example.chat";
        info.label = "Chat";
        info.values = 6_300_000L;
        info.typeId = 4;
        info.mAppUsageInfoList.add(child);
        Type listType = new TypeToken<List<AppUsageInfo>>() { }.getType();
        List<AppUsageInfo> list = List.of(info);

        // writing: same names and values (null fields omitted), nested lists and maps included
        String plainMap = plain.toJson(map, mapType);
        String plainList = plain.toJson(list, listType);
        // JsonElement equality ignores the order of object keys, so only names and values must
        // match.
        assertEquals(JsonParser.parseString(plainMap), JsonParser.parseString(optimized.toJson(map, mapType)));
        assertEquals(JsonParser.parseString(plainList), JsonParser.parseString(optimized.toJson(list, listType)));

        // reading plain Gson's JSON back, unknown names skipped
        HashMap<String, AppUsageStats> readMap = optimized.fromJson(plainMap, mapType);
        assertEquals(JsonParser.parseString(plainMap), JsonParser.parseString(plain.toJson(readMap, mapType)));
        // Inserts an unknown object holding a nested array before packageName in every object
        // whose first key is packageName, including the nested child. The reader must skip the
        // whole value, because the name is absent from the field dictionary.
        List<AppUsageInfo> readList = optimized.fromJson(plainList.replace("{\"packageName\"",
                "{\"unknown\":{\"a\":[1,2]},\"packageName\""), listType);
        assertEquals(JsonParser.parseString(plainList), JsonParser.parseString(plain.toJson(readList, listType)));
        // The interval bucket survived the optimized read.
        assertEquals(Long.valueOf(6_300_000L), readMap.get("com.example.chat").getAppEachIntervalTimeUsage().get(2));
        assertEquals("com.example.video", readList.get(0).mAppUsageInfoList.get(0).packageName);
    }
}
