package soltenix.interfaces;

import org.junit.jupiter.api.Test;
import soltenix.core.executor.VariableAssignmentExecutor;
import soltenix.core.xpath.XPathParser;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.util.AviatorExpressionEvaluator;
import soltenix.interfaces.util.ParameterResolver;
import soltenix.interfaces.xpath.XPathAxis;
import soltenix.interfaces.xpath.XPathException;
import soltenix.interfaces.xpath.XPathExpression;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterfacesTest {

    @Test
    void parameterResolution() {
        Map<String, Object> vars = Map.of("a", 2, "name", "Ada");
        assertEquals(2, ParameterResolver.resolveParameterValue(ParameterValue.variable("a"), vars));
        assertEquals(6L, ((Number) ParameterResolver.resolveParameterValue(ParameterValue.fixed("${a * 3}"), vars)).longValue());
        assertEquals("Hi Ada, 2", ParameterResolver.resolveParameterValue(ParameterValue.fixed("Hi ${name}, ${a}"), vars));
        assertEquals(5, ParameterResolver.resolveParameterValue(ParameterValue.fixed(5), vars));
    }

    @Test
    void expressionEvaluation() {
        assertEquals(true, AviatorExpressionEvaluator.evaluate("a > 1 && name == 'Ada'", Map.of("a", 2, "name", "Ada")));
        assertThrows(RuntimeException.class, () -> AviatorExpressionEvaluator.evaluate("a >", Map.of("a", 2)));
    }

    @Test
    void xpathParsing() throws XPathException {
        XPathExpression expression = XPathParser.parse("//Button[@text='OK']/TextView");
        assertFalse(expression.isAbsolute());
        assertEquals(2, expression.getSteps().size());
        assertEquals(XPathAxis.DESCENDANT, expression.getSteps().get(0).getAxis());
        assertEquals("Button", expression.getSteps().get(0).getNodeTest());
        assertEquals(1, expression.getSteps().get(0).getPredicates().size());
        assertTrue(XPathParser.parse("/A/B").isAbsolute());
        assertThrows(XPathException.class, () -> XPathParser.parse("//Button[@text='OK'"));
    }

    @Test
    void registryFindsEveryStepType() {
        OperationTypeRegistry registry = OperationTypeRegistry.getInstance();
        for (String type : new String[] {"container", "ifelse", "for", "while", "break", "continue", "jump", "return",
                "trycatch", "raiseerror", "task.terminate", "variable.assign", "jsonata.transform", "console.write",
                "log.write", "wait.duration", "wait.for", "template.execute", "application.execute", "custom.java"}) {
            assertEquals(OperationTypeRegistry.ExecutorLookup.Status.FOUND, registry.lookupExecutor(type).getStatus(), type);
        }
        assertInstanceOf(VariableAssignmentExecutor.class, registry.lookupExecutor("variable.assign").getExecutor());
        assertEquals(OperationTypeRegistry.ExecutorLookup.Status.NOT_FOUND, registry.lookupExecutor("no.such").getStatus());
        assertEquals(OperationTypeRegistry.ExecutorLookup.Status.DENIED, registry.lookupExecutor("__internal").getStatus());
    }
}
