/*
 * Unchecked exception for failed parameter validation that can carry a list of individual error
 * messages alongside its summary message. Constructors without a list leave it null, and hasErrors
 * treats a null list and an empty list alike.
 */
package soltenix.core.exception;

import java.util.List;

/**
 * Thrown when parameter validation fails.
 */
public class ParameterValidationException extends RuntimeException {

    private final List<String> errors;

    public ParameterValidationException(String message) {
        super(message);
        this.errors = null;
    }

    public ParameterValidationException(String message, List<String> errors) {
        super(message);
        this.errors = errors;
    }

    public ParameterValidationException(String message, Throwable cause) {
        super(message, cause);
        this.errors = null;
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }
}
