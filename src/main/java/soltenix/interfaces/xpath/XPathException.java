/*
 * Unchecked syntax error raised by the XPath lexer and parser, with a message that already names
 * the position where the problem was found.
 */
package soltenix.interfaces.xpath;

/**
 * XPath syntax or evaluation error.
 */
public class XPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XPathException(String message, int position, String input) {
        super(message);
    }
}
