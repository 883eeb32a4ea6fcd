package a.a.a;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * Optimized JSON reader: maps the next field name to its id in the field-name dictionary.
 */
public class OptimizedJsonReader {
    /** the field names of AppUsageInfo and AppUsageStats, indexed by field id */
    static final String[] FIELD_NAMES = {
            "barWidth", "totalNotifications", "lastMoveToFTime", "eachIntervalTimeUsage",
            "totalUsedTime", "values", "lastEventsType", "label", "mAppUsageInfoList",
            "lastPauseClassName", "mPinYin", "pkgName", "typeId", "packageName", "mIndex",
            "eachIntervalNotifications"};
    /**
     * Ids are positions in FIELD_NAMES, which OptimizedJsonWriter shares, so inserting or
     * reordering a name renumbers every later id. The map is filled once in the static block and
     * only read afterwards.
     */
    private static final HashMap<String, Integer> FIELD_IDS = new HashMap<>();

    static {
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            FIELD_IDS.put(FIELD_NAMES[i], i);
        }
    }

    /** reads the next name; -1 for a name not in the dictionary (the caller skips its value) */
    public int nextFieldId(JsonReader reader) throws IOException {
        Integer id = FIELD_IDS.get(reader.nextName());
        return id == null ? -1 : id;
    }
}
