/*
 * Reads CSS selectors out of browser element locators and decides whether a guard condition
 * targets the same element as its step. A locator is either a plain selector string or a map
 * (or JSONObject) holding the selector under "value", as web.element.* operations accept it.
 */
package soltenix.interfaces.healing;

import org.json.JSONObject;

import java.util.Map;

public final class BrowserGuardLocator {

    private BrowserGuardLocator() {
    }

    /**
     * Returns the trimmed selector of a locator, or null when the locator is null, holds no
     * selector or the selector is blank.
     */
    public static String selector(Object locator) {
        Object value = locator;
        if (locator instanceof Map) {
            value = ((Map<?, ?>) locator).get("value");
        } else if (locator instanceof JSONObject) {
            value = ((JSONObject) locator).opt("value");
        }
        if (!(value instanceof String)) {
            return null;
        }
        String selector = ((String) value).trim();
        return selector.isEmpty() ? null : selector;
    }

    /**
     * True when a guard on the given platform ("browser" or "auto", case-insensitively) uses the
     * same selector as the step's own element. A null base selector never matches.
     */
    public static boolean matches(String platform, String guardSelector, String baseSelector) {
        String normalized = platform != null ? platform.trim() : "auto";
        if (!"browser".equalsIgnoreCase(normalized) && !"auto".equalsIgnoreCase(normalized)) {
            return false;
        }
        String guard = selector(guardSelector);
        return guard != null && guard.equals(selector(baseSelector));
    }
}
