/*
 * Reads and writes an application's app.json:
 *
 *   {"applicationId", "applicationName", "version", "description", "category", "tags": [...],
 *    "isPublic", "inputs": [{"name", "sensitive"}]}
 */
package soltenix.core.loader;

import soltenix.interfaces.model.Application;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A read followed by a write keeps only sensitive inputs. Inputs not marked sensitive are dropped
 * on read, and every input written back carries sensitive true.
 */
public class JsonApplicationLoader {

    /**
     * Missing text fields become null rather than empty strings, because each optString call is
     * given a null default. JSON that does not parse throws from the JSONObject constructor.
     */
    public Application deserialize(String json) {
        JSONObject root = new JSONObject(json);
        Application application = new Application();
        application.setApplicationId(root.optString("applicationId", null));
        application.setApplicationName(root.optString("applicationName", null));
        application.setVersion(root.optString("version", null));
        application.setDescription(root.optString("description", null));
        application.setCategory(root.optString("category", null));
        // Each tag is turned into text with String.valueOf, so a number tag 3 becomes "3". Without
        // a tags array, the application's tags are not set at all.
        JSONArray tags = root.optJSONArray("tags");
        if (tags != null) {
            List<String> names = new ArrayList<>();
            tags.forEach(tag -> names.add(String.valueOf(tag)));
            application.setTags(names);
        }
        // isPublic is set only when the key is present, so an absent key leaves the Application's
        // own value. A value that optBoolean cannot read as true gives false.
        if (root.has("isPublic")) {
            application.setIsPublic(root.optBoolean("isPublic"));
        }
        JSONArray inputs = root.optJSONArray("inputs");
        Set<String> sensitive = new LinkedHashSet<>();
        // An entry that is not an object, is not marked sensitive or has no name is skipped. A
        // repeated name is kept once, in first-seen order.
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            JSONObject input = inputs.optJSONObject(i);
            if (input != null && input.optBoolean("sensitive") && input.has("name")) {
                sensitive.add(input.getString("name"));
            }
        }
        // The set is passed even when empty, so a read with no inputs still gives the application
        // an empty set.
        application.setSensitiveInputs(sensitive);
        return application;
    }

    public String serialize(Application application) {
        // With org.json, put with a null value removes the key, so null fields are left out of the
        // written JSON.
        JSONObject root = new JSONObject()
                .put("applicationId", application.getApplicationId())
                .put("applicationName", application.getApplicationName())
                .put("version", application.getVersion())
                .put("description", application.getDescription())
                .put("category", application.getCategory())
                .put("isPublic", application.getIsPublic());
        if (application.getTags() != null) {
            root.put("tags", new JSONArray(application.getTags()));
        }
        JSONArray inputs = new JSONArray();
        // Only names are written, each marked sensitive, because the application holds nothing
        // about its other inputs.
        application.getSensitiveInputs().forEach(name -> inputs.put(new JSONObject().put("name", name).put("sensitive", true)));
        root.put("inputs", inputs);
        return root.toString(2);
    }

    /** Names of the application's inputs declared sensitive. */
    public static Set<String> sensitiveInputs(Application application) {
        // Returns a copy, so callers can change the set without touching the application. A null
        // application gives an empty set.
        return application != null ? new LinkedHashSet<>(application.getSensitiveInputs()) : new LinkedHashSet<>();
    }
}
