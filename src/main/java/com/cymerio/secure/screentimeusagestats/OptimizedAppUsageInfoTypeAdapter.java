package com.cymerio.secure.screentimeusagestats;

import a.a.a.b_2;
import a.a.a.d;
import a.a.a.f;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class OptimizedAppUsageInfoTypeAdapter extends TypeAdapter implements f {
    private Gson gson;
    private b_2 optimizedJsonReader;
    private d optimizedJsonWriter;

    public OptimizedAppUsageInfoTypeAdapter(Gson gson, b_2 optimizedJsonReader, d optimizedJsonWriter
    ) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override
    public Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }

        AppUsageInfo value = new AppUsageInfo();
        value.fromJson$1(gson, reader, optimizedJsonReader);
        return value;
    }

    @Override
    public void write(JsonWriter writer, Object object) throws IOException {
        if (object == null) {
            writer.nullValue();
            return;
        }

        ((AppUsageInfo) object).toJson$1(gson, writer, optimizedJsonWriter);
    }
}
