/*
 * STAND-IN for an Android device, which this project does not drive and these machines lack. It
 * serves the element probes that guards run on the "android" platform: android.element.getAll
 * writes the nodes that match the xpath into outputVariable, android.element.getText writes the
 * text of the first match. The "screen" is a JSON accessibility tree file (packageName and
 * children, as JsonAccessibilityNodeAdapter reads it) named by the system property soltenix.screen
 * and read on every probe; the matches come from the project's own accessibility XPath. Without
 * the property the probe fails. OperationTypeRegistry finds it through ServiceLoader.
 */
package soltenix.stubs;

import soltenix.core.evaluator.JsonAccessibilityNodeAdapter;
import soltenix.core.evaluator.NodeAdapter;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.executor.StepExecutor;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidScreenStandIn implements OperationTypeRegistry.PlatformModule {

    @Override
    public Map<String, StepExecutor> executors() {
        return Map.of("android.element.getAll", new Probe("android.element.getAll", false),
                "android.element.getText", new Probe("android.element.getText", true));
    }

    private static final class Probe extends BaseStepExecutor {

        private final String operationType;
        private final boolean readsText;

        private Probe(String operationType, boolean readsText) {
            this.operationType = operationType;
            this.readsText = readsText;
        }

        @Override
        protected String getOperationTypeIdentifier() {
            return operationType;
        }

        @Override
        public String getDescription() {
            return readsText ? "Reads the text of the first element that matches an xpath on the screen"
                    : "Finds the elements that match an xpath on the screen";
        }

        @Override
        public StepResult execute(Step step, Object context) {
            String screen = System.getProperty("soltenix.screen");
            if (screen == null) {
                return StepResult.failure("No screen: set the system property soltenix.screen to an accessibility tree file");
            }
            try {
                ExecutionContext executionContext = (ExecutionContext) context;
                Map<String, Object> params = step.getOperation().resolveParameters(executionContext.getVariables());
                String xpath = getRequiredStringParam(params, "xpath");
                String outputVariable = getRequiredStringParam(params, "outputVariable");
                JSONObject tree = new JSONObject(Files.readString(Path.of(screen)));
                JsonAccessibilityNodeAdapter root = JsonAccessibilityNodeAdapter.root(tree);
                List<Object> matches = new ArrayList<>();
                if (root != null) {
                    for (NodeAdapter<JSONObject> node : new JsonAccessibilityNodeAdapter.Evaluator().evaluate(root, xpath)) {
                        matches.add(readsText ? node.getText() : node.getNativeNode());
                    }
                }
                if (readsText && matches.isEmpty()) {
                    return StepResult.failure("No element matches " + xpath);
                }
                executionContext.setVariable(outputVariable, readsText ? matches.get(0) : matches);
                return StepResult.success(matches.size() + " element(s) match " + xpath);
            } catch (Exception e) {
                return StepResult.failure(operationType + " failed: " + e.getMessage());
            }
        }
    }
}
