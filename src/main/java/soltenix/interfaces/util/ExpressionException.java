/*
 * Unchecked failure of an expression evaluation: a syntax error, an unknown function or a
 * runtime error inside the expression engine. The engine's own exception is kept as the cause.
 */
package soltenix.interfaces.util;

/**
 * Expression evaluation error.
 */
public class ExpressionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
