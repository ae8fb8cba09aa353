package soltenix.core.guard;

import org.junit.jupiter.api.Test;
import soltenix.interfaces.config.GuardConditionSchemaRegistry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuardComparatorTest {

    private final GuardComparator comparator = new GuardComparator();

    private boolean holds(String type, Boolean exists, Object expected, int count, Object actual) {
        return comparator.compare(GuardConditionSchemaRegistry.getInstance().getSchema(type), exists, expected, count, actual);
    }

    @Test
    void comparatorsDecideByType() {
        assertTrue(holds("element.exists", true, null, 1, null));
        assertFalse(holds("element.exists", true, null, 0, null));
        assertTrue(holds("element.exists", false, null, 0, null));
        assertTrue(holds("element.countAtLeast", null, "2", 3, null));
        assertFalse(holds("element.countAtMost", null, 2, 3, null));
        assertTrue(holds("element.countEquals", null, 3, 3, null));
        assertTrue(holds("element.textContains", null, "lo", 1, "hello"));
        assertTrue(holds("element.textEquals", null, null, 1, ""));
        assertFalse(holds("element.textMatchesRegex", null, "[", 1, "["));
    }
}
