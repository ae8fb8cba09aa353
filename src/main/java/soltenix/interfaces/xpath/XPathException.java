/*
 * Unchecked syntax error raised by the XPath lexer and parser. It carries the character offset
 * where the problem was found and the whole input, next to a message that already names the
 * position.
 */
package soltenix.interfaces.xpath;

/**
 * XPath syntax or evaluation error.
 */
public class XPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Character offset of the error within the input. */
    private final int position;
    /** Whole XPath input. */
    private final String input;

    public XPathException(String message, int position, String input) {
        super(message);
        this.position = position;
        this.input = input;
    }

    public int getPosition() {
        return position;
    }

    public String getInput() {
        return input;
    }
}
