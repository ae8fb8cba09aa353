/*
 * Enumerates the error codes shared across modules, each pairing a four-digit string code with an
 * English description. A description can be localized by looking up the key "error." plus the code
 * in the messages resource bundle, falling back to the English text. String codes map back to
 * constants through fromCode.
 */
package soltenix.core.model;

import soltenix.core.logging.Log;
import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Canonical error code definitions shared across modules.
 */
public enum ErrorCode {

    // Parameter validation errors (1000-1999).
    INVALID_PARAMETER("1001", "Invalid parameter"),
    MISSING_PARAMETER("1002", "Missing required parameter"),
    PARAMETER_TYPE_ERROR("1003", "Parameter type error"),

    // Resource errors (2000-2999).
    RESOURCE_NOT_FOUND("2001", "Resource not found"),
    TEMPLATE_NOT_FOUND("2002", "Template not found"),
    APPLICATION_NOT_FOUND("2003", "Application not found"),
    ELEMENT_NOT_FOUND("2004", "Element not found"),

    // Execution errors (3000-3999).
    EXECUTION_FAILED("3001", "Execution failed"),
    OPERATION_FAILED("3002", "Operation failed"),
    TIMEOUT("3003", "Operation timed out"),

    // Context errors (4000-4999).
    INVALID_CONTEXT("4001", "Invalid execution context"),
    SERVICE_NOT_AVAILABLE("4002", "Service unavailable"),
    PERMISSION_DENIED("4003", "Permission denied"),

    // Data or dependency validation errors (5000-5999).
    CIRCULAR_DEPENDENCY("5001", "Circular dependency"),
    MAX_ITERATIONS_EXCEEDED("5002", "Maximum iterations exceeded"),

    // UI state or assertion errors (6000-6999).
    ASSERTION_FAILED("6001", "Assertion failed"),
    USER_RAISED_ERROR("6002", "User-raised error"),

    // System errors (9000-9999).
    UNKNOWN("9999", "Unknown error");

    /**
     * Numeric string whose leading digit marks the category; it is also the key used by fromCode
     * and by the localized lookup.
     */
    private final String code;
    private final String description;

    ErrorCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Returns the unique identifier for this error code. */
    public String getCode() {
        return code;
    }

    /** Returns the human-readable description for this error code. */
    public String getDescription() {
        return description;
    }

    /** Resolves the description using the provided locale tag. */
    public String getDescription(String localeTag) {
        // Locale.forLanguageTag does not throw on an ill-formed tag; it yields a locale built from
        // whatever part is well formed, possibly empty, which points the lookup at the base
        // bundle.
        String resolved = LocaleResolver.resolve(localeTag);
        Locale locale = Locale.forLanguageTag(resolved);
        try {
            // The no-fallback control stops the search from trying the JVM default locale, so a
            // locale without its own file gets the base bundle instead of the machine's language.
            ResourceBundle bundle = ResourceBundle.getBundle(
                "soltenix.core.i18n.messages", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)
            );
            // For TEMPLATE_NOT_FOUND the key is "error.2002"; if neither the chosen bundle nor its
            // parents hold that key, the English description is returned.
            return bundle.containsKey("error." + code) ? bundle.getString("error." + code) : description;
        } catch (MissingResourceException e) {
            // A missing bundle does not reach callers as an error: it is logged at debug level and
            // the English description is returned.
            Log.debug("ErrorCode", "Failure: %s", FailureDiagnostics.describe(e));
            return description;
        }
    }

    /** Maps a string code value to its enum counterpart. */
    public static ErrorCode fromCode(String code) {
        if (code == null) {
            return UNKNOWN;
        }
        // Linear scan over all constants; an unrecognised code such as "1234", like null, maps to
        // UNKNOWN rather than throwing.
        for (ErrorCode errorCode : values()) {
            if (errorCode.code.equals(code)) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }

    /** Checks whether the given string code represents this enum value. */
    public boolean matches(String code) {
        // Exact, case-sensitive comparison, and a null argument never matches.
        return this.code.equals(code);
    }

    @Override
    public String toString() {
        // Renders the code, then the description, for example "3003: Operation timed out".
        return code + ": " + description;
    }
}
