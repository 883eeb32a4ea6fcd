package a.a.a;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Optimized JSON writer: writes the field name of a field id.
 */
public class d {
    public void a(JsonWriter writer, int id) throws IOException {
        writer.name(b_2.FIELD_NAMES[id]);
    }
}
