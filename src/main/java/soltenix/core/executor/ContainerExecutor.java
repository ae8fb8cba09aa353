/*
 * Runs a list of nested operations as one "container" step. execute resolves parameters, turns the
 * "operations" value into Operation objects, and hands them to executeOperations from the compound
 * base class, failing early when the list is absent, empty or cannot be converted. A second path,
 * executeOperationsWithTaskEngine, wraps the operations in a temporary Template, runs them as a
 * sub-task on the TaskEngine, and blocks on a latch that ContainerTaskListener releases when the
 * sub-task ends, waiting at most 30 seconds. Variables the sub-task changed are then copied back
 * into the caller's context.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.engine.TaskListener;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.model.Template;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.enums.TaskStatus;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Container executor that runs multiple operations sequentially.
 */
public class ContainerExecutor extends BaseCompoundExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "container";
    }

    /**
     * Engine used for sub-tasks; starts as the shared instance from TaskEngine.getInstance(null)
     * and can be replaced with setTaskEngine.
     */
    private TaskEngine taskEngine;

    public ContainerExecutor() {
        // Called only for its side effect; the returned registry instance is not kept.
        OperationTypeRegistry.getInstance();
        taskEngine = TaskEngine.getInstance(null);
    }

    public void setTaskEngine(TaskEngine taskEngine) {
        this.taskEngine = taskEngine;
    }

    @Override
    protected String getExecutorName() {
        return "ContainerExecutor";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();

            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            Object operationsObj = params.get("operations");
            if (operationsObj == null) {
                return StepResult.failure("Missing operations parameter");
            }

            List<Operation> operations = convertToOperations(operationsObj);
            // A null from convertToOperations means the value could not be converted; both that
            // and an empty list fail here before anything runs.
            if (operations == null || operations.isEmpty()) {
                return StepResult.failure("operations parameter is empty or invalid");
            }

            return executeOperations(operations, executionContext);

        } catch (Exception e) {
            Log.warn("ContainerExecutor", "Failure: %s",
                    FailureDiagnostics.describe(e));
            return StepResult.failure("ContainerExecution failed: " + e.getMessage());
        }
    }

    @Override
    public String getDescription() {
        return "Container executor - runs multiple operations sequentially";
    }

    /**
     * Execute nested operations through TaskEngine.
     */
    private StepResult executeOperationsWithTaskEngine(List<Operation> operations, ExecutionContext context) {
        try {
            // The operations are wrapped with two fresh empty maps and fixed descriptive strings;
            // the child's variables are supplied separately at executeTask below.
            Template tempTemplate = new Template(
                    "Temporary container template",
                    operations,
                    new HashMap<>(),
                    new HashMap<>(),
                    "Container child template"
            );

            Task subTask = taskEngine.createTask(tempTemplate);
            // The caller's modifiable variable map itself is handed to the sub-task, so the child
            // starts from the caller's current values.
            Map<String, Object> currentVariables = context.getVariablesForModification();

            ContainerTaskListener listener = new ContainerTaskListener();
            CountDownLatch latch = new CountDownLatch(1);
            listener.setLatch(latch);
            // The listener is installed before executeTask so a terminal callback that arrives
            // quickly still reaches this latch.
            taskEngine.setTaskListener(listener);
            taskEngine.executeTask(subTask, currentVariables);
            // Blocks the calling thread for up to 30 seconds; the latch opens on completion,
            // failure or cancellation of the sub-task.
            boolean completed = latch.await(30, TimeUnit.SECONDS);

            // On timeout the sub-task is cancelled and none of its variables are merged back.
            if (!completed) {
                taskEngine.cancelTask(subTask);
                return StepResult.failure("Container execution timed out");
            }

            // Merges the sub-task's final variables into the caller's context whether it completed
            // or failed.
            context.updateVariables(subTask.getVariables());

            // Success is decided from the sub-task's status, COMPLETED or not, rather than from
            // the listener's recorded result.
            if (subTask.getStatus() == TaskStatus.COMPLETED) {
                return StepResult.success("Container subtask execution completed");
            }
            return StepResult.failure("Container subtask execution failed: " + subTask.getStatus());

        } catch (Exception e) {
            Log.warn("ContainerExecutor", "Failure: %s",
                    FailureDiagnostics.describe(e));
            return StepResult.failure("Failed to execute container via TaskEngine: " + e.getMessage());
        }
    }

    /**
     * Private Task listener used for synchronous execution inside a container.
     */
    private static class ContainerTaskListener implements TaskListener {
        /**
         * Set through setLatch before the task runs; the null checks let terminal callbacks fire
         * without error when no latch is set, and with a count of 1 any later countDown has no
         * effect.
         */
        private CountDownLatch latch;
        /**
         * Result of the most recent terminal callback (completed, failed or cancelled), exposed
         * through getFinalResult.
         */
        private StepResult finalResult;

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public StepResult getFinalResult() {
            return finalResult;
        }

        @Override
        public void onTaskStarted(Task task) {}

        @Override
        public void onTaskCompleted(Task task) {
            finalResult = StepResult.success("Container subtask execution completed");
            if (latch != null) latch.countDown();
        }

        @Override
        public void onTaskFailed(Task task, String errorMessage) {
            finalResult = StepResult.failure("Container subtask execution failed: " + errorMessage);
            if (latch != null) latch.countDown();
        }

        @Override
        public void onTaskCancelled(Task task) {
            finalResult = StepResult.failure("Container subtask was cancelled");
            if (latch != null) latch.countDown();
        }

        @Override
        public void onTaskPaused(Task task) {}

        @Override
        public void onTaskResumed(Task task) {}

        @Override
        public void onStepStarted(Task task, Step step, int globalSequence) {}

        @Override
        public void onStepCompleted(Task task, Step step, int globalSequence, StepResult result) {}

        @Override
        public void onStepFailed(Task task, Step step, int globalSequence, String errorMessage) {}
    }
}
