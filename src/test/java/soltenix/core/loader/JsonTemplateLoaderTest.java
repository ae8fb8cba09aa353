package soltenix.core.loader;

import org.junit.jupiter.api.Test;
import soltenix.core.model.Template;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.enums.ParameterDirection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTemplateLoaderTest {

    @Test
    void loadsShippedTemplateFile() throws IOException {
        Template template = JsonTemplateLoader.deserialize(Files.readString(Path.of("src/main/templates/sample.json")));
        assertEquals("sample", template.getTemplateId());
        assertEquals(3, template.getOperations().size());
        assertEquals(ParameterDirection.OUTPUT, template.getParameters().get("total").getDirection());
        assertTrue(template.getParameters().get("limit").isRequired());
        assertEquals(2, template.getOutputParameters().size());
    }

    @Test
    void variableBindingResolvesToVariable() {
        Template template = JsonTemplateLoader.deserialize("{\"templateId\":\"t\",\"templateName\":\"t\",\"operations\":"
                + "[{\"operationType\":\"console.write\",\"parameters\":{\"message\":{\"$variable\":\"m\"}}}]}");
        Operation operation = template.getOperations().get(0);
        assertTrue(operation.getParameterValue("message").isVariableReference());
        assertEquals("hi", operation.resolveParameters(Map.of("m", "hi")).get("message"));
    }
}
