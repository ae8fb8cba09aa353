/*
 * Decides whether one guard condition holds, chosen by its comparator name, and builds the texts
 * that explain the outcome. compare gets the verdict; failureDetail gives a technical line and
 * comparisonSummary a readable one from the same inputs. Every text comparison uses normalize, so
 * null counts as the empty string.
 */
package soltenix.core.guard;

import soltenix.core.logging.Log;
import soltenix.interfaces.model.guard.GuardConditionSchema;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

final class GuardComparator {

    /**
     * Comparator names match ignoring case; an unknown or null comparator falls through to plain
     * string equality at the end.
     */
    boolean compare(GuardConditionSchema schema, Boolean expectedExists, Object expected, int matchCount, Object actual) {
        String comparator = schema.getComparator();
        if ("exists".equalsIgnoreCase(comparator)) {
            // A null expectedExists counts as false, so the condition then passes only when
            // matchCount is 0.
            return Boolean.TRUE.equals(expectedExists) ? matchCount > 0 : matchCount == 0;
        }
        if ("contains".equalsIgnoreCase(comparator)) {
            return normalize(actual).contains(normalize(expected));
        }
        if ("matchesRegex".equalsIgnoreCase(comparator)) {
            try {
                // find matches anywhere in the text, so pattern "ab" passes for "xabx"; an invalid
                // pattern is logged and the condition fails instead of throwing.
                return Pattern.compile(normalize(expected)).matcher(normalize(actual)).find();
            } catch (PatternSyntaxException exception) {
                Log.debug("GuardComparator", "Failure: %s",
                        FailureDiagnostics.describe(exception, Set.of(normalize(expected))));
                return false;
            }
        }
        if ("countEquals".equalsIgnoreCase(comparator)) {
            // The expected count goes through number, so non-numeric text compares as 0.
            return matchCount == number(expected);
        }
        if ("countAtLeast".equalsIgnoreCase(comparator)) {
            return matchCount >= number(expected);
        }
        if ("countAtMost".equalsIgnoreCase(comparator)) {
            return matchCount <= number(expected);
        }
        return normalize(actual).equals(normalize(expected));
    }

    String failureDetail(GuardConditionSchema schema, Boolean expectedExists, Object expected, int matchCount, Object actual) {
        if ("exists".equalsIgnoreCase(schema.getComparator())) {
            return "Guard condition failed, expected exists=" + expectedExists
                    + ", actual matchCount=" + matchCount;
        }
        // This prefix test is case-sensitive, unlike compare, so "CountEquals" gets the generic
        // message below.
        if (normalize(schema.getComparator()).startsWith("count")) {
            return "Guard condition failed, comparator=" + schema.getComparator()
                    + ", expected=" + normalize(expected) + ", actual matchCount="
                    + matchCount;
        }
        return "Guard condition failed, comparator=" + schema.getComparator()
                + ", expected=" + normalize(expected) + ", actual=" + normalize(actual);
    }

    String comparisonSummary(GuardConditionSchema schema, Boolean expectedExists, Object expected,
                             int matchCount, Object actual) {
        // Lowercasing with Locale.ROOT keeps the case labels matching the same names compare
        // accepts, whatever the default locale.
        switch (normalize(schema.getComparator()).toLowerCase(Locale.ROOT)) {
            case "exists":
                return (Boolean.TRUE.equals(expectedExists)
                        ? "expected a match" : "expected no matches") + ", " + foundMatches(matchCount);
            case "countequals":
                // Shows the expected value as given, not as parsed, so "abc" appears even though
                // compare used 0.
                return "expected " + expected + " matches, " + foundMatches(matchCount);
            case "countatleast":
                return "expected at least " + expected + " matches, " + foundMatches(matchCount);
            case "countatmost":
                return "expected at most " + expected + " matches, " + foundMatches(matchCount);
            case "contains":
                return "expected text containing " + quote(expected) + ", " + foundValue(actual);
            case "matchesregex":
                return "expected text matching " + quote(expected) + ", " + foundValue(actual);
            default:
                return "expected " + quote(expected) + ", " + foundValue(actual);
        }
    }

    private String foundMatches(int matchCount) {
        // 0 gives "found nothing", 1 gives "found 1 match", 3 gives "found 3 matches".
        return matchCount == 0 ? "found nothing"
                : "found " + matchCount + (matchCount == 1 ? " match" : " matches");
    }

    private String foundValue(Object actual) {
        // Null and an empty string both read as "found nothing".
        return normalize(actual).isEmpty() ? "found nothing" : "found " + quote(actual);
    }

    private String quote(Object value) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes and control
        // characters.
        return JSONObject.quote(normalize(value));
    }

    String normalize(Object value) {
        return value != null ? String.valueOf(value) : "";
    }

    private int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Surrounding spaces are trimmed, so " 5 " gives 5, but "2.5" or "" gives 0.
            return Integer.parseInt(normalize(value).trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
