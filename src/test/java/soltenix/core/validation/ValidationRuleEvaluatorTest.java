/*
 * Runs evaluate with an empty variable map over each rule form it accepts. It also checks that a
 * rule with the wrong left side comes back as an error in the result, not as an exception.
 */
package soltenix.core.validation;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationRuleEvaluatorTest {

    private final ValidationRuleEvaluator evaluator = new ValidationRuleEvaluator();

    private boolean valid(String rule, Object value) {
        return evaluator.evaluate(rule, value, Map.of()).isValid();
    }

    @Test
    void eachRuleFormPassesAndFails() {
        // between is inclusive, so 10 passes and 11 fails.
        assertTrue(valid("value between 1 and 10", 10));
        assertFalse(valid("value between 1 and 10", 11));
        assertTrue(valid("value matches ^[a-z]+$", "abc"));
        assertFalse(valid("value matches ^[a-z]+$", "ab1"));
        assertTrue(valid("value.length <= 3", "abc"));
        assertFalse(valid("value.length <= 3", "abcd"));
        assertTrue(valid("value != 0", 5));
        // With no left side the rule still applies to the value, and 5 < 5 is false.
        assertFalse(valid("< 5", 5));
        // An empty rule with a null value is expected to count as valid.
        assertTrue(valid("", null));
    }

    @Test
    void badRuleIsReportedNotThrown() {
        assertEquals("Invalid rule format, left side must be 'value'",
                evaluator.evaluate("x >= 1", 2, Map.of()).getErrors().get(0));
    }
}
