/*
 * Lexical scan of one ${...} expression: references() gives the root variable names it reads,
 * leaving out string literals, member names after a dot, function names and keywords.
 */
package soltenix.interfaces.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the root variable names an expression reads, in order of first appearance; repeated names
 * appear once because of the LinkedHashSet.
 */
public final class ExpressionScan {

    /**
     * Alternatives are tried left to right: a single- or double-quoted literal with backslash
     * escapes, an identifier, a lone dot, then any other single non-space character. Whitespace
     * never forms a token, so in "f (x)" the f is still followed directly by "(".
     */
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|[\\p{L}_$][\\p{L}\\p{N}_$]*|\\.|\\S");
    private static final Set<String> KEYWORDS = Set.of("true", "false", "nil", "null", "and", "or", "not",
            "new", "let", "fn", "if", "else", "for", "in", "return", "while", "break", "continue");

    private final Set<String> references;

    private ExpressionScan(Set<String> references) {
        this.references = references;
    }

    /**
     * A candidate identifier waits in pending until the next token is seen, and is dropped if that
     * token is "(". In "user.name + max(a, 1)" the result is user and a: name follows a dot and
     * max is a call. Null input gives an empty set.
     */
    public static ExpressionScan of(String expression) {
        Set<String> names = new LinkedHashSet<>();
        if (expression != null) {
            Matcher tokens = TOKEN.matcher(expression);
            String previous = null;
            String pending = null;
            while (tokens.find()) {
                String token = tokens.group();
                if (pending != null) {
                    if (!"(".equals(token)) {
                        names.add(pending);
                    }
                    pending = null;
                }
                // Quoted literals and numbers start with a quote or a digit, so they never count
                // as names.
                boolean identifier = Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '$';
                if (identifier && !".".equals(previous) && !KEYWORDS.contains(token)) {
                    pending = token;
                }
                previous = token;
            }
            // An identifier at the very end has no following token to test.
            if (pending != null) {
                names.add(pending);
            }
        }
        return new ExpressionScan(names);
    }

    public Set<String> references() {
        return references;
    }
}
