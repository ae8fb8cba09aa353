/*
 * Records the order of a run's output fields beside the outputs object, whose JSON form keeps no
 * key order. A plain field adds its name; a map field adds {"name", "fields"} with the order of
 * its own keys.
 */
package soltenix.interfaces.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public final class RunOutputFieldOrder {

    private RunOutputFieldOrder() {
    }

    public static void add(JSONArray order, String name, Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            order.put(name);
            return;
        }
        JSONArray fields = new JSONArray();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            add(fields, String.valueOf(entry.getKey()), entry.getValue());
        }
        order.put(new JSONObject().put("name", name).put("fields", fields));
    }
}
