package coldfusion.cloud.util;

import coldfusion.runtime.Struct;

import com.google.cloud.Service;
import com.google.cloud.ServiceOptions;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Turns the cloud libraries' result objects into structs. */
public enum CloudDeserializationUtil {
    INSTANCE;

    /** Fields that hold the client itself (its service and options) are left out. */
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes field) {
            // Matches on the declared type, so subclasses of Service or ServiceOptions are skipped
            // too, but a field declared as Object that holds a service is not.
            return Service.class.isAssignableFrom(field.getDeclaredClass()) || ServiceOptions.class.isAssignableFrom(field.getDeclaredClass());
        }

        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    }).create();

    /** The object's fields as a struct (nested objects as structs, arrays as lists); null for null. */
    public Struct beanToStructUsingGson(Object bean) {
        // The bean must serialize to a JSON object; a String or list bean gives a non-Struct value
        // and the cast throws ClassCastException.
        return bean == null ? null : (Struct) toValue(gson.toJsonTree(bean));
    }

    private static Object toValue(JsonElement json) {
        if (json.isJsonObject()) {
            Struct struct = new Struct();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) struct.put(e.getKey(), toValue(e.getValue()));
            return struct;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toValue(e)));
            return list;
        }
        // Gson leaves out null fields by default, so JSON nulls mostly come from null elements
        // inside arrays.
        if (json.isJsonNull()) return null;
        // Only booleans keep their type; numbers come back as strings, e.g. 42 becomes "42".
        return json.getAsJsonPrimitive().isBoolean() ? (Object) json.getAsBoolean() : json.getAsString();
    }
}
