/*
 * Replacement for the outside JSON unmarshalling library: reads objects and arrays of a given
 * class from JSON by handing the work on to Gson.
 */
package de.melnorix.android.jsonmarshaller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.List;

public final class JSONUnmarshaller {

    private static final Gson GSON = new Gson();

    private JSONUnmarshaller() {
    }

    public static <T> T unmarshall(JsonReader reader, Class<T> clazz) {
        return GSON.fromJson(reader, clazz);
    }

    public static <T> List<T> unmarshallArray(JsonReader reader, Class<T> clazz) {
        return GSON.fromJson(reader, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
