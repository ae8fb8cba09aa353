/*
 * Checks AviatorExpressionEvaluator on a well-formed expression and on a truncated one. It also
 * checks the three outcomes of the registry singleton's executor lookup: found, not found and
 * denied.
 */
package soltenix.interfaces;

import org.junit.jupiter.api.Test;
import soltenix.core.executor.VariableAssignmentExecutor;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.util.AviatorExpressionEvaluator;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InterfacesTest {

    @Test
    void expressionEvaluation() {
        assertEquals(true, AviatorExpressionEvaluator.evaluate("a > 1 && name == 'Ada'", Map.of("a", 2, "name", "Ada")));
        // A truncated expression surfaces as a RuntimeException rather than a false or null
        // result.
        assertThrows(RuntimeException.class, () -> AviatorExpressionEvaluator.evaluate("a >", Map.of("a", 2)));
    }

    @Test
    void registryLookup() {
        OperationTypeRegistry registry = OperationTypeRegistry.getInstance();
        // A found lookup carries the executor instance registered for the type.
        assertInstanceOf(VariableAssignmentExecutor.class, registry.lookupExecutor("variable.assign").getExecutor());
        assertEquals(OperationTypeRegistry.ExecutorLookup.Status.NOT_FOUND, registry.lookupExecutor("no.such").getStatus());
        // __internal is refused with DENIED instead of being reported as NOT_FOUND.
        assertEquals(OperationTypeRegistry.ExecutorLookup.Status.DENIED, registry.lookupExecutor("__internal").getStatus());
    }
}
