/*
 * Runs a conditional step. It checks that the raw condition parameter has the ${...} form,
 * evaluates it with ConditionEvaluator against the context's variables, and picks ifBranch or
 * elseBranch from the outcome. Only the chosen branch is resolved and converted to operations,
 * which then run through TaskEngine under a path prefix equal to the branch key. A missing branch
 * or an empty operation list counts as success, and exceptions become failure results.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.evaluator.ConditionEvaluator;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.ParameterResolver;

import java.util.List;
import java.util.Map;

/**
 * If/Else executor supporting complex conditions and nested branches.
 */
public class IfElseExecutor extends BaseCompoundExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "ifelse";
    }

    @Override
    protected String getExecutorName() {
        return "IfElseExecutor";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        ExecutorDiagnostics diag = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext ctx = (ExecutionContext) context;
            Operation operation = step.getOperation();
            // The parameters are taken unresolved so that the format check below sees the
            // condition text as written.
            Map<String, ParameterValue> parameters = operation.getParameters();

            ParameterValue conditionParam = parameters.get("condition");
            if (conditionParam == null || conditionParam.getValue() == null) {
                return StepResult.failure("Missing condition parameter");
            }
            String condition = conditionParam.getValue().toString().trim();
            if (condition.isEmpty()) {
                return StepResult.failure("condition parameter is empty");
            }
            // Only the outer wrapper is checked. For example "${x > 1}" passes and "x > 1" is
            // rejected.
            if (!condition.startsWith("${") || !condition.endsWith("}")) {
                return StepResult.failure("Condition expression must use ${expr} format, current value: " + diag.text(condition));
            }

            // Evaluate the condition against the current variable map.
            Map<String, Object> variables = ctx.getVariables();
            Log.debug("IfElseExecutor", "Evaluating condition: " + diag.text(condition));
            Log.debug("IfElseExecutor", "Variable map: %s", diag.variableMap());
            boolean conditionResult = ConditionEvaluator.evaluateCondition(condition, variables);

            Log.debug("IfElseExecutor", "Condition result: " + conditionResult);

            String branchKey = conditionResult ? "ifBranch" : "elseBranch";
            // Only the chosen branch parameter is resolved, so the other branch is never read.
            Object branchValue = ParameterResolver.resolveParameterValue(parameters.get(branchKey), variables);
            if (branchValue != null) {
                // The branch key ("ifBranch" or "elseBranch") becomes the path prefix for the
                // nested operations.
                return executeBranch(branchValue, ctx, branchKey, conditionResult ? "if branch" : "else branch");
            }

            return StepResult.success("Condition evaluation completed, no operations need to be executed");

        } catch (Exception e) {
            Log.warn("IfElseExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("If/Else execution failed: " + diag.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "If/Else executor supporting complex conditions and nested branches";
    }

    /**
     * Execute an if or else branch.
     */
    private StepResult executeBranch(Object branchObj, ExecutionContext context, String pathPrefix, String branchName) {
        try {
            // If the converted list is null or empty, the branch counts as success and nothing
            // runs.
            List<Operation> operations = parseBranchOperations(branchObj);

            if (operations == null || operations.isEmpty()) {
                return StepResult.success(branchName + " is empty, no execution needed");
            }

            Log.debug("IfElseExecutor", String.format("Executing %s with %d operations", branchName, operations.size()));

            return TaskEngine.executeNestedOperations(pathPrefix, operations, context);

        } catch (Exception e) {
            // A diagnostics helper is built here because this method receives only the context,
            // not the one created in execute.
            ExecutorDiagnostics diag = new ExecutorDiagnostics(context);
            Log.warn("IfElseExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure(branchName + " execution failed: " + diag.text(e.getMessage()));
        }
    }

}
