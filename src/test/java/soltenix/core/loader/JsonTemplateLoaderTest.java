/*
 * Checks that a parameter written as {"$variable": name} loads as a variable reference. It also
 * checks that resolveParameters replaces that reference with the named value from the given map.
 */
package soltenix.core.loader;

import org.junit.jupiter.api.Test;
import soltenix.core.model.Template;
import soltenix.interfaces.model.Operation;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTemplateLoaderTest {

    @Test
    void variableBindingResolvesToVariable() {
        Template template = JsonTemplateLoader.deserialize("{\"templateId\":\"t\",\"templateName\":\"t\",\"operations\":"
                + "[{\"operationType\":\"console.write\",\"parameters\":{\"message\":{\"$variable\":\"m\"}}}]}");
        Operation operation = template.getOperations().get(0);
        assertTrue(operation.getParameterValue("message").isVariableReference());
        // m maps to "hi", so message resolves to that string instead of the binding.
        assertEquals("hi", operation.resolveParameters(Map.of("m", "hi")).get("message"));
    }
}
