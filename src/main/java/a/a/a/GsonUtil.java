package a.a.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Adapter look-up for the optimized type adapters.
 */
public class GsonUtil {
    public static TypeAdapter getRuntimeTypeAdapter(Gson gson, Class<?> declared, Object value) {
        return getRuntimeTypeAdapter(gson, TypeToken.get(declared), value);
    }

    /**
     * The adapter of the declared type, or of the value's runtime class when the declared type
     * is a plain class or a type variable and the value is of another class (as Gson's
     * reflective adapters do).
     */
    public static TypeAdapter getRuntimeTypeAdapter(Gson gson, TypeToken<?> declared, Object value) {
        Type type = declared.getType();
        // Only a plain class or type variable gives way to the runtime class. A parameterized type
        // such as List<T> keeps the declared adapter, and so does a null value.
        if (value != null && (type instanceof Class || type instanceof TypeVariable)
                && value.getClass() != type) {
            return gson.getAdapter(value.getClass());
        }
        return gson.getAdapter(declared);
    }
}
