/*
 * Process-wide registry of the built-in operation types. Each type maps to an OperationTypeSchema
 * (display name, description, category, platform and executor class) and to one shared
 * StepExecutor of that class, created on first lookup and reused afterwards. Creating executors
 * lazily keeps registry start-up free of executor side effects: some executor constructors reach
 * back into this registry or into TaskEngine, which itself reads the registry. lookupExecutor
 * reports FOUND with the executor, NOT_FOUND for an unknown type or an executor that cannot be
 * created, and DENIED for a type the runtime reserves, which is never handed an executor. A
 * platform module found on the class path through ServiceLoader registers its own types, with
 * executors it has already made.
 */
package soltenix.interfaces.config;

import soltenix.core.executor.ApplicationExecuteExecutor;
import soltenix.core.executor.BreakExecutor;
import soltenix.core.executor.ConsoleExecutor;
import soltenix.core.executor.ContainerExecutor;
import soltenix.core.executor.ContinueExecutor;
import soltenix.core.executor.CoreSchemaSupport;
import soltenix.core.executor.CustomJavaExecutor;
import soltenix.core.executor.ForExecutor;
import soltenix.core.executor.IfElseExecutor;
import soltenix.core.executor.JsonataTransformExecutor;
import soltenix.core.executor.JumpExecutor;
import soltenix.core.executor.LogWriteExecutor;
import soltenix.core.executor.RaiseErrorExecutor;
import soltenix.core.executor.ReturnExecutor;
import soltenix.core.executor.TaskTerminateExecutor;
import soltenix.core.executor.TemplateExecuteExecutor;
import soltenix.core.executor.TryCatchExecutor;
import soltenix.core.executor.VariableAssignmentExecutor;
import soltenix.core.executor.WaitDurationExecutor;
import soltenix.core.executor.WaitForExecutor;
import soltenix.core.executor.WhileExecutor;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.executor.StepExecutor;
import soltenix.interfaces.model.operation.OperationTypeSchema;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class OperationTypeRegistry {

    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final Map<String, StepExecutor> executors = new ConcurrentHashMap<>();

    private OperationTypeRegistry() {
        register("container", "Container", "Runs a list of nested operations in order",
                "control", ContainerExecutor.class);
        register("ifelse", "If / Else", "Runs the if branch or the else branch chosen by a condition",
                "control", IfElseExecutor.class);
        register("for", "For Loop", "Repeats nested operations over a numeric range, an array or a string",
                "control", ForExecutor.class);
        register("while", "While Loop", "Repeats nested operations while a condition holds",
                "control", WhileExecutor.class);
        register("break", "Break", "Leaves the current loop or several enclosing loop levels",
                "control", BreakExecutor.class);
        register("continue", "Continue", "Skips to the next iteration of the current loop",
                "control", ContinueExecutor.class);
        register("jump", "Jump", "Continues execution at another operation position",
                "control", JumpExecutor.class);
        register("trycatch", "Try / Catch", "Runs operations with catch and finally handling",
                "control", TryCatchExecutor.class);
        register("return", "Return", "Ends the template early and returns values",
                "control", ReturnExecutor.class);
        register("raiseerror", "Raise Error", "Fails the step with a custom message and error code",
                "control", RaiseErrorExecutor.class);
        register("task.terminate", "Terminate Task", "Ends the task successfully and skips the remaining operations",
                "control", TaskTerminateExecutor.class);
        register("variable.assign", "Assign Variable", "Assigns a fixed value or an expression result to a variable",
                "variable", VariableAssignmentExecutor.class);
        register("jsonata.transform", "JSONata Transform", "Transforms data with a JSONata expression",
                "data", JsonataTransformExecutor.class);
        register("console.write", "Console Output", "Writes a message to the console log",
                "output", ConsoleExecutor.class);
        register("log.write", "Write Log File", "Writes the buffered console output to a file",
                "output", LogWriteExecutor.class);
        register("wait.duration", "Wait Duration", "Waits for a fixed number of milliseconds",
                "wait", WaitDurationExecutor.class);
        register("wait.for", "Wait For Condition", "Polls a condition until it holds or the timeout passes",
                "wait", WaitForExecutor.class);
        register("template.execute", "Execute Template", "Runs another template with parameters",
                "template", TemplateExecuteExecutor.class);
        register("application.execute", "Execute Application", "Runs another application's main flow with parameters",
                "template", ApplicationExecuteExecutor.class);
        register("custom.java", "Custom Java", "Compiles and invokes a static method of a Java source file",
                "custom", CustomJavaExecutor.class);
        // Platform modules on the class path (ServiceLoader) add their own types and executors.
        for (PlatformModule module : ServiceLoader.load(PlatformModule.class)) {
            module.executors().forEach((type, executor) -> {
                register(type, type, executor.getDescription(), "platform", executor.getClass());
                executors.put(type, executor);
            });
        }
    }

    /** A platform module's operation types, each with the executor that runs it. */
    public interface PlatformModule {
        Map<String, StepExecutor> executors();
    }

    private static final class Holder {
        private static final OperationTypeRegistry INSTANCE = new OperationTypeRegistry();
    }

    public static OperationTypeRegistry getInstance() {
        return Holder.INSTANCE;
    }

    private void register(String operationType, String displayName, String description,
            String category, Class<? extends StepExecutor> executorClass) {
        OperationTypeSchema schema = CoreSchemaSupport.baseSchema(operationType, displayName, description, category)
                .executorClass(executorClass.getName())
                .build();
        registrations.put(operationType, new Registration(schema, executorClass));
    }

    /** Returns the schema of a registered type, or null for an unknown or null type. */
    public OperationTypeSchema getOperationTypeSchema(String operationType) {
        Registration registration = operationType != null ? registrations.get(operationType) : null;
        return registration != null ? registration.schema : null;
    }

    /** Display name of a registered type; an unknown type is shown as the type string itself. */
    public String getDisplayName(String operationType) {
        OperationTypeSchema schema = getOperationTypeSchema(operationType);
        return schema != null ? schema.getDisplayName() : operationType;
    }

    public String getDescription(String operationType) {
        OperationTypeSchema schema = getOperationTypeSchema(operationType);
        return schema != null ? schema.getDescription() : "Operation type: " + operationType;
    }

    /**
     * Reserved types are refused before the registrations are consulted. Two threads looking up
     * the same new type may both construct an executor, but only the first one stored is used.
     */
    public ExecutorLookup lookupExecutor(String operationType) {
        if (RuntimeDenialState.isReservedOperation(operationType)) {
            return new ExecutorLookup(operationType, ExecutorLookup.Status.DENIED, null);
        }
        Registration registration = operationType != null ? registrations.get(operationType) : null;
        if (registration == null) {
            return new ExecutorLookup(operationType, ExecutorLookup.Status.NOT_FOUND, null);
        }
        StepExecutor executor = executors.get(operationType);
        if (executor == null) {
            try {
                // Not computeIfAbsent: an executor constructor may itself use this registry.
                StepExecutor created = registration.executorClass.getDeclaredConstructor().newInstance();
                StepExecutor raced = executors.putIfAbsent(operationType, created);
                executor = raced != null ? raced : created;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.error("OperationTypeRegistry", "Cannot create executor for %s: %s",
                        operationType, FailureDiagnostics.describe(e));
                return new ExecutorLookup(operationType, ExecutorLookup.Status.NOT_FOUND, null);
            }
        }
        return new ExecutorLookup(operationType, ExecutorLookup.Status.FOUND, executor);
    }

    private static final class Registration {
        private final OperationTypeSchema schema;
        private final Class<? extends StepExecutor> executorClass;

        private Registration(OperationTypeSchema schema, Class<? extends StepExecutor> executorClass) {
            this.schema = schema;
            this.executorClass = executorClass;
        }
    }

    /** Outcome of one executor lookup; the executor is non-null only for FOUND. */
    public static final class ExecutorLookup {

        public enum Status { FOUND, NOT_FOUND, DENIED }

        private final String operationType;
        private final Status status;
        private final StepExecutor executor;

        private ExecutorLookup(String operationType, Status status, StepExecutor executor) {
            this.operationType = operationType;
            this.status = status;
            this.executor = executor;
        }

        /** The type that was looked up, as given. */
        public String getOperationType() {
            return operationType;
        }

        public Status getStatus() {
            return status;
        }

        public StepExecutor getExecutor() {
            return executor;
        }
    }
}
