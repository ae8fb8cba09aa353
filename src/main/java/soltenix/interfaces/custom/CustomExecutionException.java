/*
 * Checked failure raised while compiling, loading or invoking user-supplied Java code. Each one
 * carries an ErrorType naming the stage that failed, so callers can word the message per stage.
 */
package soltenix.interfaces.custom;

public class CustomExecutionException extends Exception {

    /** Stage of custom code execution that failed. */
    public enum ErrorType {
        SOURCE_NOT_FOUND,
        COMPILATION_FAILED,
        CLASS_LOADING_FAILED,
        METHOD_NOT_FOUND,
        METHOD_INVOCATION_FAILED
    }

    private final ErrorType errorType;

    public CustomExecutionException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public CustomExecutionException(String message, Throwable cause, ErrorType errorType) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
