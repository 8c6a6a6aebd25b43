/*
 * Replacement for the outside JSON marshalling library: writes objects and arrays as JSON by
 * handing the work on to Gson.
 */
package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

public final class JSONMarshaller {

    private static final Gson GSON = new Gson();

    private JSONMarshaller() {
    }

    public static void marshall(JsonWriter writer, Object object) {
        GSON.toJson(object, object.getClass(), writer);
    }

    public static void marshallArray(JsonWriter writer, Object[] array) {
        GSON.toJson(array, array.getClass(), writer);
    }
}
