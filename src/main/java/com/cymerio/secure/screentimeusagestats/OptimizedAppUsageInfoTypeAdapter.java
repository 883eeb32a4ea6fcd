/*
 * Gson adapter that reads and writes AppUsageInfo through the object's own fromJson and toJson. It
 * passes along the Gson instance and the OptimizedJsonReader and OptimizedJsonWriter it was built
 * with. A JSON null yields null, and a null object is written as JSON null. Any other object given
 * to write is cast to AppUsageInfo, so another type throws ClassCastException.
 */
package com.cymerio.secure.screentimeusagestats;

import a.a.a.OptimizedJsonReader;
import a.a.a.OptimizedJsonWriter;
import a.a.a.OptimizedTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class OptimizedAppUsageInfoTypeAdapter extends TypeAdapter implements OptimizedTypeAdapter {
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;

    public OptimizedAppUsageInfoTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter
    ) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        // The null token is consumed before returning, so the reader stays in step with the
        // enclosing array or object.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }

        AppUsageInfo value = new AppUsageInfo();
        value.fromJson(gson, reader, optimizedJsonReader);
        return value;
    }

    @Override
    public void write(JsonWriter writer, Object object) throws IOException {
        if (object == null) {
            writer.nullValue();
            return;
        }

        ((AppUsageInfo) object).toJson(gson, writer, optimizedJsonWriter);
    }
}
