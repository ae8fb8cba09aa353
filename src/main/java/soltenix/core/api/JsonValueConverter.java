/*
 * Recursively turns Java collections into org.json values: convertToJsonValue picks a path by
 * type, and mapToJsonObject and iterableToJsonArray call back into it for each entry or element,
 * so nesting of any depth is converted; other values pass through unchanged.
 */
package soltenix.core.api;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 值转换器
 *
 * <p>算子输出的 Java 对象（Map、Iterable 等）在写入 JSON 前，先转化为 org.json 可直接 put 的值
 * （Map 转为 JSONObject，Iterable 转为 JSONArray）。</p>
 */
public final class JsonValueConverter {

    private JsonValueConverter() {
        // 工具类，禁止实例化
    }

    /**
     * 将 Java 对象转换为 JSONObject/JSONArray 可解析的值
     *
     * <p>Map → JSONObject，Iterable → JSONArray，
     * null → JSONObject.NULL，其余原样返回（原始类型、String 等）。</p>
     *
     * @param value 任意 Java 对象
     * @return 可用于 JSONObject.put(key, value) 或 JSONArray.put(value) 的值
     */
    @SuppressWarnings("unchecked")
    public static Object convertToJsonValue(Object value) {
        if (value == null) {
            // JSONObject.NULL keeps a null-valued key present in the object and holds the slot in
            // an array; a plain null passed to put would remove the key instead.
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            // The cast is unchecked; keys are used as Strings when mapToJsonObject iterates, so a
            // Map with non-String keys fails there with ClassCastException.
            return mapToJsonObject((Map<String, Object>) value);
        }
        if (value instanceof Iterable) {
            // Tested after Map, so an object that is both takes the map path; arrays are not
            // Iterable and are returned unchanged.
            return iterableToJsonArray((Iterable<?>) value);
        }
        // 其余类型（包括数组）原样返回
        return value;
    }

    /**
     * 将 Map 转换为 JSONObject（递归转换值）
     *
     * @param map Java Map 对象
     * @return JSONObject 对象
     */
    public static JSONObject mapToJsonObject(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object convertedValue = convertToJsonValue(entry.getValue());
            jsonObject.put(entry.getKey(), convertedValue);
        }
        return jsonObject;
    }

    /**
     * 将 Iterable 转换为 JSONArray（递归转换元素）
     *
     * @param iterable Java Iterable 对象（List, Set 等）
     * @return JSONArray 对象
     */
    public static JSONArray iterableToJsonArray(Iterable<?> iterable) {
        JSONArray jsonArray = new JSONArray();
        // Elements are appended in iteration order, so a List keeps its order while a HashSet
        // contributes whatever order its iterator gives.
        for (Object item : iterable) {
            jsonArray.put(convertToJsonValue(item));
        }
        return jsonArray;
    }
}
