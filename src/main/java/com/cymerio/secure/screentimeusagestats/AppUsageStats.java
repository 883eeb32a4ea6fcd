/*
 * Accumulates one app's usage: total used time, notification count, last foreground and event
 * data, and per-interval maps of used milliseconds and notification counts keyed from 1. The
 * counting constructor fills both maps with zeros for every interval. addAppTime and
 * addAppNotifications only raise existing entries, so the key set stays fixed after construction.
 * fromJson and toJson carry every field through numeric ids in the same pattern as AppUsageInfo.
 * The no-argument constructor, which the type adapter uses, leaves the maps null until JSON fills
 * them.
 */
package com.cymerio.secure.screentimeusagestats;

import a.a.a.GsonUtil;
import a.a.a.OptimizedJsonReader;
import a.a.a.OptimizedJsonWriter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 应用使用信息
 */
public class AppUsageStats implements Serializable {
    public String pkgName; //包名
    public int totalNotifications; //总通知数
    public long totalUsedTime; //总共使用时常
    public long lastMoveToFTime; //前台最后一次停留的时间
    public int lastEventsType; //上一次事件的类型
    public String lastPauseClassName; // 上一次最后停留的class名字

    /**
     * Null after the no-argument constructor or after a JSON null under id 3; every method here
     * that reads it then throws NullPointerException.
     */
    public HashMap<Integer, Long> eachIntervalTimeUsage; //每个时间段使用时间,注意：key从1开始
    public HashMap<Integer, Integer> eachIntervalNotifications; //每个时间段通知数量,注意：key从1开始

    /**
     * Leaves every field at its Java default, including null maps and 0 for lastMoveToFTime and
     * lastEventsType; only members present in the JSON get values.
     */
    public AppUsageStats() {
    }

    /**
     * 构造函数, 构造时就要传入间隔数
     */
    public AppUsageStats(long intervalCount) {
        // These defaults differ from the no-argument constructor: -1 for the foreground time and
        // an empty class name instead of null.
        lastMoveToFTime = -1;
        lastEventsType = TimeStatsHelper.ACTIVITY_RESUME;
        lastPauseClassName = "";

        eachIntervalTimeUsage = new HashMap<>();
        eachIntervalNotifications = new HashMap<>();

        // Keys run from 1 to intervalCount inclusive, so 24 gives keys 1 to 24 holding 0L and 0; a
        // count of 0 or less leaves both maps empty, and later adds then change nothing.
        for (int i = 1; i <= intervalCount; i++) {
            eachIntervalTimeUsage.put(i, 0L);
            eachIntervalNotifications.put(i, 0);
        }
    }

    public void fromJson(Gson gson, JsonReader reader, OptimizedJsonReader optimizedJsonReader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            fromJsonField(gson, reader, optimizedJsonReader.nextFieldId(reader));
        }
        reader.endObject();
    }

    /**
     * 按字段编号读取对应字段的值
     */
    protected void fromJsonField(Gson gson, JsonReader reader, int fieldId) throws IOException {
        // Same per-member rules as AppUsageInfo: int and long fields keep their value on JSON
        // null, strings and maps become null, booleans become "true" or "false", and unknown ids
        // are skipped.
        boolean hasValue = reader.peek() != JsonToken.NULL;
        switch (fieldId) {
            case 1:
                if (hasValue) {
                    try {
                        totalNotifications = reader.nextInt();
                        return;
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
                reader.nextNull();
                return;
            case 2:
                if (hasValue) {
                    lastMoveToFTime = gson.getAdapter(Long.class).read(reader);
                    return;
                }
                reader.nextNull();
                return;
            case 3:
                if (hasValue) {
                    // A map under id 3 replaces the interval map wholesale, so its key set comes
                    // from the JSON rather than from intervalCount, and later adds only touch
                    // those keys.
                    eachIntervalTimeUsage = gson.getAdapter(new AppUsageStatseachIntervalTimeUsageTypeToken())
                            .read(reader);
                    return;
                }
                eachIntervalTimeUsage = null;
                reader.nextNull();
                return;
            case 4:
                if (hasValue) {
                    totalUsedTime = gson.getAdapter(Long.class).read(reader);
                    return;
                }
                reader.nextNull();
                return;
            case 6:
                if (hasValue) {
                    try {
                        lastEventsType = reader.nextInt();
                        return;
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
                reader.nextNull();
                return;
            case 9:
                if (hasValue) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        lastPauseClassName = reader.nextString();
                        return;
                    }
                    lastPauseClassName = Boolean.toString(reader.nextBoolean());
                    return;
                }
                lastPauseClassName = null;
                reader.nextNull();
                return;
            case 11:
                if (hasValue) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        pkgName = reader.nextString();
                        return;
                    }
                    pkgName = Boolean.toString(reader.nextBoolean());
                    return;
                }
                pkgName = null;
                reader.nextNull();
                return;
            case 15:
                if (hasValue) {
                    eachIntervalNotifications = gson.getAdapter(new AppUsageStatseachIntervalNotificationsTypeToken())
                            .read(reader);
                    return;
                }
                eachIntervalNotifications = null;
                reader.nextNull();
                return;
            default:
                reader.skipValue();
        }
    }

    public void toJson(Gson gson, JsonWriter writer, OptimizedJsonWriter optimizedJsonWriter) throws IOException {
        writer.beginObject();
        toJsonBody(gson, writer, optimizedJsonWriter);
        writer.endObject();
    }

    protected void toJsonBody(Gson gson, JsonWriter writer, OptimizedJsonWriter optimizedJsonWriter) throws IOException {
        if ((Object) this != pkgName) {
            optimizedJsonWriter.writeName(writer, 11);
            writer.value(pkgName);
        }
        // Both long fields are boxed so GsonUtil can choose the adapter from the declared long
        // type and the runtime value; the four primitive fields are written unconditionally.
        optimizedJsonWriter.writeName(writer, 4);
        Long boxedTotalUsedTime = totalUsedTime;
        GsonUtil.getRuntimeTypeAdapter(gson, long.class, boxedTotalUsedTime).write(writer, boxedTotalUsedTime);
        optimizedJsonWriter.writeName(writer, 2);
        Long boxedLastMoveToFTime = lastMoveToFTime;
        GsonUtil.getRuntimeTypeAdapter(gson, long.class, boxedLastMoveToFTime).write(writer, boxedLastMoveToFTime);
        optimizedJsonWriter.writeName(writer, 1);
        writer.value(Integer.valueOf(totalNotifications));
        optimizedJsonWriter.writeName(writer, 6);
        writer.value(Integer.valueOf(lastEventsType));
        if ((Object) this != lastPauseClassName) {
            optimizedJsonWriter.writeName(writer, 9);
            writer.value(lastPauseClassName);
        }
        if ((Object) this != eachIntervalTimeUsage) {
            optimizedJsonWriter.writeName(writer, 3);
            HashMap<Integer, Long> timeUsage = eachIntervalTimeUsage;
            GsonUtil.getRuntimeTypeAdapter(gson, new AppUsageStatseachIntervalTimeUsageTypeToken(), timeUsage).write(writer, timeUsage);
        }
        if ((Object) this != eachIntervalNotifications) {
            optimizedJsonWriter.writeName(writer, 15);
            HashMap<Integer, Integer> notifications = eachIntervalNotifications;
            GsonUtil.getRuntimeTypeAdapter(gson, new AppUsageStatseachIntervalNotificationsTypeToken(), notifications)
                    .write(writer, notifications);
        }
    }

    /**
     * 获取App总共使用时间毫秒数
     *
     * @return 总共使用的毫秒数
     */
    public long getAppTotalTime() {
        // Returns the stored field, set only by assignment or JSON id 4; addAppTime does not
        // change it, so it can differ from getAppTotalUsedTime.
        return totalUsedTime;
    }

    /**
     * 获取App总共使用时间毫秒数(前提应该是调用addAppTime保存过所有的时间了)
     *
     * @return 总共使用的毫秒数
     */
    public long getAppTotalUsedTime() {
        // Sums every interval entry, so {1: 1000, 2: 500} gives 1500; an empty map gives 0, and a
        // null value inside the map throws on unboxing.
        Iterator<Integer> iterator = eachIntervalTimeUsage.keySet().iterator();
        long usedTime = 0;
        while (iterator.hasNext()) {
            usedTime += eachIntervalTimeUsage.get(iterator.next());
        }
        return usedTime;
    }

    /**
     * 获取App在某个间隔的使用时间毫秒数
     *
     * @param key 表示某个间隔或者说某个时间段
     * @return 在这个间隔使用的毫秒数
     */
    public long getAppUsedTimeInAInterval(int key) {
        // The key must be present: HashMap.get returns null for a missing key, and unboxing that
        // to long throws NullPointerException.
        return eachIntervalTimeUsage.get(key);
    }

    /**
     * 获取每个间隔的App使用时间毫秒数
     *
     * @return HashMap<Integer,Long>
     */
    public HashMap<Integer, Long> getAppEachIntervalTimeUsage() {
        // Returns the live map, so changes made by the caller show up in this object and in later
        // JSON output.
        return eachIntervalTimeUsage;
    }

    /**
     * 获取某个App某个间隔时间段内通知总数
     */
    public int getAppNotificationsInAInterval(int key) {
        // Same rule as getAppUsedTimeInAInterval: a missing key unboxes null and throws
        // NullPointerException.
        return eachIntervalNotifications.get(key);
    }

    public HashMap<Integer, Integer> getEachIntervalNotifications() {
        return eachIntervalNotifications;
    }

    /**
     * 获取App通知总数
     */
    public int getAppTotalNotifications() {
        // addAppNotifications does not raise this total; it changes only through assignment or
        // JSON id 1.
        return totalNotifications;
    }

    /**
     * 给保存数据的HashMap中存入应用使用时间
     *
     * @param key            key值，表示某个间隔或者说某个时间段
     * @param oneTimeInMills 应用使用的毫秒数
     */
    public void addAppTime(int key, long oneTimeInMills) {
        // Adds only positive amounts to an existing key: addAppTime(3, 2000) raises interval 3 by
        // 2000, while key 0, a key past intervalCount, or an amount of 0 or less is ignored.
        if (oneTimeInMills > 0 && eachIntervalTimeUsage.containsKey(key)) {
            eachIntervalTimeUsage.put(key, eachIntervalTimeUsage.get(key) + oneTimeInMills);
        }
    }

    /**
     * 给保存数据的HashMap中存入应用通知总数
     *
     * @param key key值，表示某个间隔或者说某个时间段
     */
    public void addAppNotifications(int key) {
        // Raises an existing key's count by 1 and ignores keys outside the map, so callers must
        // use the same 1-based numbering as the constructor.
        if (eachIntervalNotifications.containsKey(key)) {
            eachIntervalNotifications.put(key, eachIntervalNotifications.get(key) + 1);
        }
    }
}
