/*
 * Declared type of a template parameter. The type name is the lower-case form used in template
 * JSON; isValidValue checks a value against the type (org.json arrays and objects, and date text
 * that parses, count) and convertValue coerces a raw value to it, returning the value unchanged
 * when it cannot.
 */
package soltenix.interfaces.model.enums;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fallback from fromName is ANY, and ANY is the only constant that falls to the default branch
 * of isValidValue, so an unknown type name ends up accepting every value.
 */
public enum ParameterType {
    STRING, INTEGER, DOUBLE, BOOLEAN, DATE, OBJECT, ARRAY, MAP, ENUM, ANY;

    /**
     * Gives the lower-case constant name, e.g. DOUBLE gives "double".
     */
    public String getTypeName() {
        return name().toLowerCase();
    }

    /** The type named by the text, ignoring case; ANY when the text names none. */
    public static ParameterType fromName(String name) {
        // A null name matches no constant, since equalsIgnoreCase(null) is false, so it yields
        // ANY.
        for (ParameterType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ANY;
    }

    public boolean isValidValue(Object value) {
        // Null counts as valid for every type, so convertValue also hands null back unchanged.
        if (value == null) {
            return true;
        }
        switch (this) {
            case STRING:
            case ENUM:
                return value instanceof String;
            case INTEGER:
                // Only integral boxed types pass here, so a Double 3.0 is not valid and
                // convertValue turns it into 3.
                return value instanceof Integer || value instanceof Long
                        || value instanceof Short || value instanceof Byte;
            case DOUBLE:
                // Any Number passes, so an Integer 5 stays an Integer in convertValue rather than
                // becoming 5.0.
                return value instanceof Number;
            case BOOLEAN:
                return value instanceof Boolean;
            case DATE:
                // Text counts only when parseDate accepts it.
                return value instanceof Date || value instanceof LocalDate || value instanceof LocalDateTime
                        || value instanceof String && isDateText((String) value);
            case ARRAY:
                // isArray covers both primitive arrays such as int[] and object arrays.
                return value instanceof Collection || value instanceof JSONArray || value.getClass().isArray();
            case MAP:
            case OBJECT:
                // MAP and OBJECT accept exactly the same values.
                return value instanceof Map || value instanceof JSONObject;
            default:
                return true;
        }
    }

    public Object convertValue(Object value) {
        // Values that already pass are returned untouched, so DATE text that parses comes back as
        // the same String, not as a LocalDate.
        if (value == null || isValidValue(value)) {
            return value;
        }
        try {
            switch (this) {
                case STRING:
                case ENUM:
                    return value.toString();
                case INTEGER:
                    if (value instanceof Number) {
                        // intValue truncates, e.g. Double 3.7 becomes 3.
                        return ((Number) value).intValue();
                    }
                    // Trimming lets " 42 " become 42, while "4.2" throws NumberFormatException and
                    // the raw value is returned.
                    return Integer.parseInt(value.toString().trim());
                case DOUBLE:
                    // Only non-Number values reach this, e.g. the text "1e3" becomes 1000.0.
                    return Double.parseDouble(value.toString().trim());
                case BOOLEAN:
                    String text = value.toString().trim();
                    // "TRUE" becomes Boolean.TRUE, while text such as "yes" comes back unchanged.
                    return "true".equalsIgnoreCase(text) ? Boolean.TRUE
                            : "false".equalsIgnoreCase(text) ? Boolean.FALSE : value;
                case DATE:
                    return parseDate(value.toString());
                // OBJECT, MAP and ARRAY values are never coerced; ANY never gets here because
                // every value is valid for it.
                default:
                    return value;
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            // Only number and date parse failures are caught here; any other runtime exception
            // still propagates to the caller.
            return value;
        }
    }

    private static boolean isDateText(String text) {
        try {
            parseDate(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static Object parseDate(String text) {
        String date = text.trim();
        // Text containing "T" is parsed as an ISO LocalDateTime, and any other text as an ISO
        // LocalDate.
        return date.contains("T") ? LocalDateTime.parse(date) : LocalDate.parse(date);
    }
}
