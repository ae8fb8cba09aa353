/*
 * Looks up guard schemas by type from the registry singleton. Each case checks
 * GuardComparator.compare against the exists flag, expected value, match count and actual text.
 * The last case checks the failure and summary messages for a schema that reports no comparator.
 */
package soltenix.core.guard;

import org.junit.jupiter.api.Test;
import soltenix.interfaces.config.GuardConditionSchemaRegistry;
import soltenix.interfaces.model.guard.GuardConditionSchema;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuardComparatorTest {

    private final GuardComparator comparator = new GuardComparator();

    /**
     * Arguments follow compare's order: schema, exists flag, expected value, match count, actual
     * text.
     */
    private boolean holds(String type, Boolean exists, Object expected, int count, Object actual) {
        return comparator.compare(GuardConditionSchemaRegistry.getInstance().getSchema(type), exists, expected, count, actual);
    }

    @Test
    void comparatorsDecideByType() {
        assertTrue(holds("element.exists", true, null, 1, null));
        assertFalse(holds("element.exists", true, null, 0, null));
        // With exists set to false, a count of 0 satisfies the guard, so the flag inverts the
        // presence check.
        assertTrue(holds("element.exists", false, null, 0, null));
        // The expected value "2", given as a string, is compared as a number with the count 3.
        assertTrue(holds("element.countAtLeast", null, "2", 3, null));
        assertFalse(holds("element.countAtMost", null, 2, 3, null));
        assertTrue(holds("element.countEquals", null, 3, 3, null));
        assertTrue(holds("element.textContains", null, "lo", 1, "hello"));
        // A null expected value counts as equal to empty actual text.
        assertTrue(holds("element.textEquals", null, null, 1, ""));
        // "[" is not a valid regex, and compare is expected to return false rather than throw.
        assertFalse(holds("element.textMatchesRegex", null, "[", 1, "["));
        // This schema is built outside the registry and reports comparator=null. For it, compare
        // returns false and both messages take a generic expected/actual form.
        GuardConditionSchema plain = new GuardConditionSchema("custom", null, false, true, List.of(), Map.of());
        assertFalse(comparator.compare(plain, null, "a", 1, "b"));
        assertEquals("Guard condition failed, comparator=null, expected=a, actual=b", comparator.failureDetail(plain, null, "a", 1, "b"));
        assertEquals("expected \"a\", found \"b\"", comparator.comparisonSummary(plain, null, "a", 1, "b"));
    }
}
