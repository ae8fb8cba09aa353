/*
 * Small helpers for org.json objects. keys gives the names of an object in a stable, sorted order,
 * since JSONObject itself keeps no insertion order, so maps built from it iterate the same way on
 * every run.
 */
package soltenix.interfaces.util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * org.json helpers.
 */
public final class JsonObjects {

    private JsonObjects() {
    }

    /**
     * Returns the keys of an object in sorted order.
     *
     * @param object JSON object
     * @return sorted key list
     */
    public static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>(object.keySet());
        Collections.sort(keys);
        return keys;
    }
}
