/* Outcome of a validation: whether it passed, its errors and its warnings. */
package soltenix.interfaces.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private final boolean valid;
    private final List<String> errors;
    private final List<String> warnings;

    public ValidationResult(boolean valid, List<String> errors) {
        this(valid, errors, null);
    }

    /**
     * Both lists are copied into new lists, and null becomes an empty one. Later changes to the
     * caller's lists do not show here. valid is stored as given and is not checked against the
     * errors.
     */
    public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
        this.valid = valid;
        this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
        this.warnings = warnings != null ? new ArrayList<>(warnings) : new ArrayList<>();
    }

    public static ValidationResult success() {
        return new ValidationResult(true, null);
    }

    public static ValidationResult successWithWarnings(List<String> warnings) {
        return new ValidationResult(true, null, warnings);
    }

    /**
     * List.of rejects null elements, so failure(null) throws NullPointerException.
     */
    public static ValidationResult failure(String error) {
        return new ValidationResult(false, List.of(error));
    }

    public static ValidationResult failure(List<String> errors, List<String> warnings) {
        return new ValidationResult(false, errors, warnings);
    }

    public boolean isValid() { return valid; }
    /**
     * Returns the internal list itself, so a caller that adds to it changes this result.
     */
    public List<String> getErrors() { return errors; }
    public List<String> getWarnings() { return warnings; }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * With no errors this gives the empty string.
     */
    public String getErrorsAsString(String separator) {
        return String.join(separator, errors);
    }
}
