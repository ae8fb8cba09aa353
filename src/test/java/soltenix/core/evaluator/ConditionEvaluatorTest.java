/*
 * Checks evaluateCondition against one variable map. It covers bare boolean operators, ! both
 * outside and inside ${...} placeholders, not, single-quoted string literals, and dotted access
 * into a nested map.
 */
package soltenix.core.evaluator;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The condition forms that ifelse, while and wait.for hand to the evaluator. */
class ConditionEvaluatorTest {

    @Test
    void negationLiteralsAndMembers() {
        Map<String, Object> vars = Map.of("a", true, "b", false, "name", "Bob", "id", 7, "user", Map.of("name", "Ann", "uid", 3));
        assertFalse(ConditionEvaluator.evaluateCondition("!a && b", vars));
        assertTrue(ConditionEvaluator.evaluateCondition("!b && a", vars));
        assertTrue(ConditionEvaluator.evaluateCondition("!b", vars));
        assertFalse(ConditionEvaluator.evaluateCondition("!${a}", vars));
        assertFalse(ConditionEvaluator.evaluateCondition("${not ${a}}", vars));
        // The quoted 'name' is the literal string, while the bare name is the variable holding
        // Bob, so both sides of the && are true.
        assertTrue(ConditionEvaluator.evaluateCondition("${name == 'Bob' && 'name' != name}", vars));
        assertTrue(ConditionEvaluator.evaluateCondition("${user.name == 'Ann'}", vars));
        assertTrue(ConditionEvaluator.evaluateCondition("${user.uid == 3}", vars));
    }
}
