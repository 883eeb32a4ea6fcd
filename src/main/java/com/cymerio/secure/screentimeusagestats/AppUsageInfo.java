/*
 * Holds one app's usage entry (package, label, usage time, bar width, pinyin and index strings,
 * type id and a nested list of entries) and converts it to and from JSON by numeric field ids.
 * fromJson walks an object's members and passes each id from the OptimizedJsonReader to
 * fromJsonField. toJson wraps toJsonBody, which writes each member under the id that the reader
 * expects, for example packageName is 13 on both sides. An id changed on one side only makes that
 * member land in the wrong field or be skipped.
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
import java.util.ArrayList;
import java.util.List;

/**
 * 应用使用信息
 */
public class AppUsageInfo implements Serializable {
    public String packageName; //包名
    public String label; //标签
    public long values; //应用使用时间
    public int barWidth; //柱状图当前块宽度
    public String mPinYin;
    public String mIndex;
    /**
     * Starts as an empty list, but a JSON null under id 8 replaces it with null, so code reading
     * an entry must allow a null list.
     */
    public List<AppUsageInfo> mAppUsageInfoList = new ArrayList<>();
    /**
     * Written under id 12; a JSON null leaves its previous value, which is 0 for a fresh object.
     */
    public int typeId;

    /**
     * Expects the reader at the start of an object and consumes every member through the closing
     * brace, so the reader ends just past this object.
     */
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
        // Peeked once before the switch; every branch must consume exactly one value, either the
        // value or the null, or the reader is left in the middle of a member.
        boolean hasValue = reader.peek() != JsonToken.NULL;
        switch (fieldId) {
            // For the int fields a JSON null is consumed but the field keeps its previous value; a
            // number that is not an int, such as 1.5, makes nextInt throw NumberFormatException,
            // which is rethrown as JsonSyntaxException.
            case 0:
                if (hasValue) {
                    try {
                        barWidth = reader.nextInt();
                        return;
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
                reader.nextNull();
                return;
            case 5:
                if (hasValue) {
                    // Gson's Long adapter reads the number; null was ruled out above, before it is
                    // unboxed into the primitive.
                    values = gson.getAdapter(Long.class).read(reader);
                    return;
                }
                reader.nextNull();
                return;
            case 7:
                if (hasValue) {
                    // String fields also accept a JSON boolean, stored as "true" or "false", and
                    // nextString takes numbers as text; a JSON null sets the field to null, unlike
                    // the primitive fields.
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        label = reader.nextString();
                        return;
                    }
                    label = Boolean.toString(reader.nextBoolean());
                    return;
                }
                label = null;
                reader.nextNull();
                return;
            case 8:
                if (hasValue) {
                    // The list is read whole with the adapter Gson gives for the list type token,
                    // replacing the current list rather than appending to it.
                    mAppUsageInfoList = gson.getAdapter(new AppUsageInfomAppUsageInfoListTypeToken()).read(reader);
                    return;
                }
                mAppUsageInfoList = null;
                reader.nextNull();
                return;
            case 10:
                if (hasValue) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        mPinYin = reader.nextString();
                        return;
                    }
                    mPinYin = Boolean.toString(reader.nextBoolean());
                    return;
                }
                mPinYin = null;
                reader.nextNull();
                return;
            case 12:
                if (hasValue) {
                    try {
                        typeId = reader.nextInt();
                        return;
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
                reader.nextNull();
                return;
            case 13:
                if (hasValue) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        packageName = reader.nextString();
                        return;
                    }
                    packageName = Boolean.toString(reader.nextBoolean());
                    return;
                }
                packageName = null;
                reader.nextNull();
                return;
            case 14:
                if (hasValue) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        mIndex = reader.nextString();
                        return;
                    }
                    mIndex = Boolean.toString(reader.nextBoolean());
                    return;
                }
                mIndex = null;
                reader.nextNull();
                return;
            default:
                // Unknown ids are skipped, so extra members in the input do not stop parsing.
                reader.skipValue();
        }
    }

    public void toJson(Gson gson, JsonWriter writer, OptimizedJsonWriter optimizedJsonWriter) throws IOException {
        writer.beginObject();
        toJsonBody(gson, writer, optimizedJsonWriter);
        writer.endObject();
    }

    protected void toJsonBody(Gson gson, JsonWriter writer, OptimizedJsonWriter optimizedJsonWriter) throws IOException {
        if ((Object) this != packageName) {
            optimizedJsonWriter.writeName(writer, 13);
            writer.value(packageName);
        }
        if ((Object) this != label) {
            optimizedJsonWriter.writeName(writer, 7);
            writer.value(label);
        }
        // values and barWidth are written unconditionally; values is boxed so GsonUtil can choose
        // an adapter from the declared long type and the runtime value.
        optimizedJsonWriter.writeName(writer, 5);
        Long boxedValues = values;
        GsonUtil.getRuntimeTypeAdapter(gson, long.class, boxedValues).write(writer, boxedValues);
        optimizedJsonWriter.writeName(writer, 0);
        writer.value(Integer.valueOf(barWidth));
        if ((Object) this != mPinYin) {
            optimizedJsonWriter.writeName(writer, 10);
            writer.value(mPinYin);
        }
        if ((Object) this != mIndex) {
            optimizedJsonWriter.writeName(writer, 14);
            writer.value(mIndex);
        }
        optimizedJsonWriter.writeName(writer, 12);
        writer.value(Integer.valueOf(typeId));
        if ((Object) this != mAppUsageInfoList) {
            optimizedJsonWriter.writeName(writer, 8);
            // The nested list goes through the adapter that GsonUtil picks for the same type token
            // the reader uses for id 8.
            List<AppUsageInfo> infoList = mAppUsageInfoList;
            GsonUtil.getRuntimeTypeAdapter(gson, new AppUsageInfomAppUsageInfoListTypeToken(), infoList).write(writer, infoList);
        }
    }

    @Override
    public String toString() {
        // Shows only packageName, label and values; an entry prints like "packageName = x label =
        // y values = 1200".
        return "packageName = " + packageName + " label = " + label + " values = " + values;
    }
}
