package a.a.a;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Optimized JSON writer: writes the field name of a field id.
 */
public class OptimizedJsonWriter {
    public void writeName(JsonWriter writer, int id) throws IOException {
        // Ids outside 0..15, including the reader's -1, throw ArrayIndexOutOfBoundsException.
        writer.name(OptimizedJsonReader.FIELD_NAMES[id]);
    }
}
