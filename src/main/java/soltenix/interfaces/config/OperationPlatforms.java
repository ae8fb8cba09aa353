/*
 * Tells which platform an operation type belongs to from its namespace prefix: browser operations
 * are the "web." types (for example web.element.input), whether or not a plugin registered them.
 */
package soltenix.interfaces.config;

public final class OperationPlatforms {

    private static final String BROWSER_PREFIX = "web.";

    private OperationPlatforms() {
    }

    public static boolean isBrowser(String operationType) {
        return operationType != null && operationType.startsWith(BROWSER_PREFIX);
    }
}
