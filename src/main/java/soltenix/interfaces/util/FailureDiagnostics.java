/*
 * Safe failure text for logs, traces and diagnostics. describe names an exception and its causes;
 * redact removes known secret values and the values written after sensitive keys (password,
 * token, secret, ...) in "key": "value", key=value and key: value forms, and shortens long text;
 * redactFullText does the same without shortening; caused attaches a cause to an exception.
 */
package soltenix.interfaces.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FailureDiagnostics {

    public static final String MASK = "<redacted>";
    private static final int MAX_LENGTH = 2000;
    private static final String SENSITIVE_KEY =
            "(?:[A-Za-z0-9_.-]*(?:password|passwd|pwd|secret|token|api[_-]?key|apikey|authorization"
            + "|cookie|credential|private[_-]?key|session[_-]?id)[A-Za-z0-9_.-]*)";
    private static final Pattern QUOTED_PAIR = Pattern.compile(
            "(\"" + SENSITIVE_KEY + "\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN_PAIR = Pattern.compile(
            "(\\b" + SENSITIVE_KEY + "\\s*[=:]\\s*)([^\\s,;&\"}]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+");

    private FailureDiagnostics() {
    }

    /** "IllegalStateException: message (caused by IOException: message)", redacted. */
    public static String describe(Throwable throwable) {
        return describe(throwable, null);
    }

    /** Like describe(Throwable), also removing the given secret values. */
    public static String describe(Throwable throwable, Collection<String> secrets) {
        if (throwable == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(name(throwable));
        Throwable cause = throwable.getCause();
        for (int depth = 0; cause != null && cause != throwable && depth < 5; depth++) {
            text.append(" (caused by ").append(name(cause)).append(')');
            cause = cause.getCause();
        }
        return redact(text.toString(), secrets);
    }

    private static String name(Throwable throwable) {
        return throwable.getClass().getSimpleName()
                + (throwable.getMessage() != null ? ": " + throwable.getMessage() : "");
    }

    /** Like redactFullText, shortened; null gives a blank text. */
    public static String redact(String text, Collection<String> secrets) {
        String full = text == null ? "" : redactFullText(text, secrets);
        return full.length() > MAX_LENGTH ? full.substring(0, MAX_LENGTH) + "..." : full;
    }

    public static String redactFullText(String text, Collection<String> secrets) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String result = text;
        if (secrets != null) {
            for (String secret : secrets) {
                if (secret != null && secret.length() >= 3) {
                    result = result.replace(secret, MASK);
                }
            }
        }
        result = QUOTED_PAIR.matcher(result).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + "\"" + MASK + "\""));
        result = PLAIN_PAIR.matcher(result).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + MASK));
        return BEARER.matcher(result).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + MASK));
    }

    /** The exception with the cause attached, for a rethrow. */
    public static Throwable caused(Throwable exception, Throwable cause) {
        if (cause != null && exception.getCause() == null && cause != exception) {
            exception.initCause(cause);
        }
        return exception;
    }
}
