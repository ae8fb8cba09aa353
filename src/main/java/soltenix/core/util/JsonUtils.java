/*
 * Shallow conversions between org.json values and Java maps and lists. toMap and toList copy one
 * level, so nested JSON values and JSONObject.NULL are kept as they are; a value of any other
 * shape gives null.
 */
package soltenix.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
    }

    public static boolean isJsonObject(Object value) {
        return value instanceof JSONObject || value instanceof Map;
    }

    public static boolean isJsonArray(Object value) {
        return value instanceof JSONArray || value instanceof List;
    }

    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : object.keySet()) {
            map.put(key, object.opt(key));
        }
        return map;
    }

    public static Map<String, Object> toMap(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), item));
            return map;
        }
        return null;
    }

    public static List<Object> toList(Object value) {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(list::add);
            return list;
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return null;
    }

    /** The parameters object of an operation as a map, or null when it is not an object. */
    public static Map<String, Object> extractParameters(Object parameters) {
        return toMap(parameters);
    }
}
