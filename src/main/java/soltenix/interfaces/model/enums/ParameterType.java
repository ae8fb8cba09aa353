/*
 * Declared type of a template parameter. The type name is the lower-case form used in template
 * JSON; isValidValue checks a value against the type and convertValue coerces a raw value to it,
 * returning the value unchanged when it cannot.
 */
package soltenix.interfaces.model.enums;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public enum ParameterType {
    STRING, INTEGER, DOUBLE, BOOLEAN, DATE, OBJECT, ARRAY, MAP, ENUM, ANY;

    public String getTypeName() {
        return name().toLowerCase();
    }

    /** The type named by the text, ignoring case; ANY when the text names none. */
    public static ParameterType fromName(String name) {
        for (ParameterType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ANY;
    }

    public boolean isValidValue(Object value) {
        if (value == null) {
            return true;
        }
        switch (this) {
            case STRING:
            case ENUM:
                return value instanceof String;
            case INTEGER:
                return value instanceof Integer || value instanceof Long
                        || value instanceof Short || value instanceof Byte;
            case DOUBLE:
                return value instanceof Number;
            case BOOLEAN:
                return value instanceof Boolean;
            case DATE:
                return value instanceof Date || value instanceof LocalDate || value instanceof LocalDateTime;
            case ARRAY:
                return value instanceof Collection || value.getClass().isArray();
            case MAP:
            case OBJECT:
                return value instanceof Map;
            default:
                return true;
        }
    }

    public Object convertValue(Object value) {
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
                        return ((Number) value).intValue();
                    }
                    return Integer.parseInt(value.toString().trim());
                case DOUBLE:
                    return Double.parseDouble(value.toString().trim());
                case BOOLEAN:
                    String text = value.toString().trim();
                    return "true".equalsIgnoreCase(text) ? Boolean.TRUE
                            : "false".equalsIgnoreCase(text) ? Boolean.FALSE : value;
                case DATE:
                    String date = value.toString().trim();
                    return date.contains("T") ? LocalDateTime.parse(date) : LocalDate.parse(date);
                default:
                    return value;
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            return value;
        }
    }
}
