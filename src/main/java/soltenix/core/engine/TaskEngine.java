/*
 * Runs task templates as ordered operation lists, turning each operation into a Step, looking up
 * its executor in the operation type registry and running it through a step execution pipeline.
 * One engine is cached per PlatformContext identity in a static map, and each engine keeps
 * per-task variables, one persisted ExecutionContext per task, optional runtime controls and
 * parent/child links. A RuntimeDenialState, reconciled across a task, its parent chain and its
 * contexts, is checked before and after nearly every step; once it reports denial, the task is
 * marked FAILED and the denial result replaces normal completion. Thread-locals carry the current
 * engine, context, operation path and origin stacks, so nested control-flow operations can
 * re-enter through executeNestedOperations. Listeners and an optional execution gate are consulted
 * around each step.
 */
package soltenix.core.engine;

import soltenix.core.debug.OperationPathResolver;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.model.Template;
import soltenix.core.platform.NullPlatformContext;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.PlatformContext;
import soltenix.interfaces.engine.RuntimeDenialCarrier;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.exception.StepFailedException;
import soltenix.interfaces.executor.StepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationErrorHandling;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.enums.StepStatus;
import soltenix.interfaces.model.enums.TaskStatus;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/// 任务执行引擎，负责任务的生命周期管理和执行控制
/// 
/// 支持多个独立的引擎实例，每个实例通过PlatformContext区分
public class TaskEngine {
    
    private static final Logger logger = Logger.getLogger(TaskEngine.class.getName());
    
    // 多例模式：存储不同PlatformContext对应的TaskEngine实例
    private static final ConcurrentHashMap<PlatformContextKey, TaskEngine> engines = new ConcurrentHashMap<>();
    private static final PlatformContext NULL_CONTEXT = new NullPlatformContext();
    /**
     * Set around each step run by executeStepOnly and executeOperationListSliceInternal, then
     * restored to its previous value. getOrCreateExecutionContext reads it to choose a parent
     * context for a new task context.
     */
    public static final ThreadLocal<ExecutionContext> CURRENT_EXECUTION_CONTEXT = new ThreadLocal<>();
    /**
     * Bound only while executeStepWithRuntimeContext runs a step. executeNestedOperations uses it
     * to choose between the engine-backed nested path and the static direct path.
     */
    private static final ThreadLocal<TaskEngine> CURRENT_TASK_ENGINE = new ThreadLocal<>();
    /**
     * Holds the step whose start notification is deferred while that step runs, so the static
     * publishInputStart can emit it from inside an executor that has no engine reference.
     */
    private static final ThreadLocal<InputStart> CURRENT_INPUT_START = new ThreadLocal<>();
    /**
     * Step metadata key whose value is an InputTarget, marking a start notification as withheld
     * (PENDING) or as already published with its chosen sensitivity.
     */
    private static final String INPUT_TARGET = "soltenix.trace.inputTarget";

    /**
     * PENDING means the step-start callback has not been sent yet. PUBLIC and MASKED record the
     * decision made when it was sent; only PUBLIC makes hasPublicInputTarget return true.
     */
    private enum InputTarget { PENDING, PUBLIC, MASKED }

    /**
     * Bundles the engine, step and context needed to send a deferred start notification later from
     * static code running on the same thread.
     */
    private static final class InputStart {
        final TaskEngine engine; final Step step; final ExecutionContext context;
        InputStart(TaskEngine engine, Step step, ExecutionContext context) {
            this.engine = engine; this.step = step; this.context = context;
        }
    }

    /**
     * Optional listener extension. It is called only when the configured task listener implements
     * it: from finishDeniedTask for the task and from finishDeniedStep for the step that ended
     * with the denial result.
     */
    public interface DeniedTerminalListener extends TaskListener {
        void onDeniedTask(Task task, StepResult denied);
        void onDeniedStep(
            Task task,
            Step step,
            int globalSequence,
            StepResult result
        );
    }

    /**
     * True only on the thread running the step bound in CURRENT_INPUT_START and only while its
     * start is still PENDING. After the start has been published, or for any other step, it
     * returns false.
     */
    public static boolean needsInputTargetSensitivity(Step step) {
        InputStart start = CURRENT_INPUT_START.get();
        return start != null && start.step == step
            && step.getMetadata().get(INPUT_TARGET) == InputTarget.PENDING;
    }

    /**
     * Executors call this with a password flag, and the engine calls it with null, to settle a
     * pending start. The result is PUBLIC only when password is explicitly FALSE and the step
     * cannot be resolved again. Example: password=false, no retry in the error handling and no
     * recovery hook gives PUBLIC; password=null or true always gives MASKED.
     */
    public static void publishInputStart(Step step, Boolean password) {
        if (!needsInputTargetSensitivity(step)) return;
        InputStart start = CURRENT_INPUT_START.get();
        OperationErrorHandling errors = step.getOperation().getErrorHandling();
        RuntimeExecutionControl control = start.context.getRuntimeExecutionControl();
        // A retry or a recovery hook may run the step's input again with another target, so the
        // input is treated as masked whenever either one is present.
        boolean mayResolveAgain = (errors != null && errors.shouldRetry())
            || (control != null && control.getStepRecoveryHook() != null);
        InputTarget decision = Boolean.FALSE.equals(password)
            && !mayResolveAgain ? InputTarget.PUBLIC : InputTarget.MASKED;
        // The instance overload publishes only while the metadata is still PENDING, so repeated
        // calls for the same step send at most one start notification.
        start.engine.publishInputStart(
            (Task) start.context.getTask(),
            step,
            snapshotExecutionContextVariables(start.context),
            decision
        );
    }

    public static boolean hasPublicInputTarget(Step step) {
        return step.getMetadata().get(INPUT_TARGET) == InputTarget.PUBLIC;
    }
    /**
     * Stack of operation paths for the steps currently executing on this thread. The top entry is
     * the parent path for nested steps, and the thread-local is removed when the stack empties.
     */
    private static final ThreadLocal<Deque<String>> CURRENT_OPERATION_PATHS =
        ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Parallel stack of execution origins, pushed and popped together with
     * CURRENT_OPERATION_PATHS, so nested steps inherit a non-template origin from their enclosing
     * step.
     */
    private static final ThreadLocal<Deque<String>> CURRENT_EXECUTION_ORIGINS =
        ThreadLocal.withInitial(ArrayDeque::new);
    // Shared by the nested fallback path when no task engine is bound to the thread.
    private static final StepExecutionPipeline DIRECT_STEP_EXECUTION_PIPELINE =
        StepExecutionPipeline.createDefault();
    
    // 操作类型注册表
    private final OperationTypeRegistry operationTypeRegistry;
    /**
     * Per-engine pipeline used on the engine-backed paths. The static
     * DIRECT_STEP_EXECUTION_PIPELINE serves executeNestedOperationsDirect instead.
     */
    private final StepExecutionPipeline stepExecutionPipeline;
    
    // 线程池，按顺序关闭，先停止接收新任务，然后等待当前任务完成
    private final ExecutorService executorService;
    
    // 任务监听器（可选）
    private TaskListener taskListener;

    // Optional runtime execution gate.
    private volatile TaskExecutionGate taskExecutionGate;
    
    // 默认平台上下文（用于创建ExecutionContext）
    private final PlatformContext platformContext;
    
    /// 任务变量映射
    private final Map<Task, Map<String, Object>> taskVariables = new ConcurrentHashMap<>();

    /** ExecutionContext persists across startTask/resumeTask; indexed by Task reference identity. */
    private final Map<Task, ExecutionContext> taskExecutionContexts =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Holds at most one RuntimeExecutionControl per task. It is set by
     * bindRuntimeExecutionControl, copied to children in registerChildTask, read by
     * inspectRuntimeControl and new contexts, and dropped in clearTaskVariables, so it must be
     * bound again before a later run.
     */
    private final Map<Task, RuntimeExecutionControl> runtimeControls =
        new ConcurrentHashMap<>();
    /**
     * Requires a non-null task and control and a task that is not RUNNING. Binding the same
     * control again is accepted without change; binding a different control after one is set
     * throws IllegalStateException.
     */
    public void bindRuntimeExecutionControl(
        Task task,
        RuntimeExecutionControl control
    ) {
        if (task == null || control == null || task.getStatus() == TaskStatus.RUNNING) {
            throw new IllegalArgumentException(
                "An idle task and trusted runtime control are required"
            );
        }
        // putIfAbsent makes the first binding win atomically when several threads bind at once.
        // The returned value is compared by identity to tell a repeat binding from a competing
        // one.
        RuntimeExecutionControl existing = runtimeControls.putIfAbsent(
            task,
            control
        );
        if (existing != null && existing != control) {
            throw new IllegalStateException(
                "Task runtime authority is already bound"
            );
        }
    }
    /**
     * Returns false when already denied and true when no control is bound. Otherwise it calls
     * checkActive; a ControlException cancels the task and returns false. The state is re-read
     * after checkActive, so a denial recorded during the check also stops the step.
     */
    private boolean inspectRuntimeControl(Task task, RuntimeDenialState state) {
        if (state.isDenied()) return false;
        RuntimeExecutionControl control = runtimeControls.get(task);
        if (control == null) return true;
        try {
            control.checkActive();
            return !state.isDenied();
        } catch (RuntimeExecutionControl.ControlException denied) {
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(denied));
            // The status is left alone once denial is recorded, so a denied task keeps the FAILED
            // status that markTaskFailed gives it instead of turning into CANCELLED.
            if (!state.isDenied()) setTaskStatus(
                task,
                TaskStatus.CANCELLED
            );
            return false;
        }
    }

    /** Parent/child task relations, kept in both directions. */
    private final ConcurrentHashMap<Task, CopyOnWriteArrayList<Task>> childTasksMap =
        new ConcurrentHashMap<>();
    /**
     * Keyed by the child task. Each ParentTaskLink also stores the child, so denialParentOf and
     * removeParentLink can confirm that an entry belongs to this exact child object: a mismatch
     * raises DenialOwnerConflict or skips removal.
     */
    private final ConcurrentHashMap<Task, ParentTaskLink> parentTaskMap =
        new ConcurrentHashMap<>();
    private static final class ParentTaskLink {
        private final Task child;
        private final Task parent;
        private ParentTaskLink(Task child, Task parent) {
            this.child = child; this.parent = parent;
        }
    }
    
    /// 私有构造函数
    private TaskEngine(PlatformContext platformContext) {
        // Falls back to a NullPlatformContext when given null, and creates a fixed pool of 10
        // threads used only by executeTask's asynchronous runs.
        this.operationTypeRegistry = OperationTypeRegistry.getInstance();
        this.stepExecutionPipeline = StepExecutionPipeline.createDefault();
        this.platformContext = (platformContext != null) ? platformContext : new NullPlatformContext();
        // 初始化固定大小的线程池，根据任务复杂度，选择合适的线程池大小，注意java同一时间支持的最大线程数量不要超出，容易出现内存溢出
        this.executorService = Executors.newFixedThreadPool(10);
        
        logger.info("Creating new TaskEngine instance: " + System.identityHashCode(this));
    }
    
    /// 获取指定PlatformContext的TaskEngine实例
    /// 如果不存在，则创建新的实例
    public static TaskEngine getInstance(PlatformContext platformContext) {
        // Keys are compared by context identity. Every null call shares one NullPlatformContext,
        // so it returns the same engine.
        PlatformContextKey key = new PlatformContextKey(platformContext != null ? platformContext : NULL_CONTEXT);

        // computeIfAbsent makes concurrent callers with the same context share one engine. The
        // lambda uses key.context, which is the same object as k.context.
        return engines.computeIfAbsent(key, k -> {
            logger.info("Registering new TaskEngine: context=" + System.identityHashCode(key.context));
            return new TaskEngine(key.context);
        });
    }
    
    /// 销毁指定PlatformContext的TaskEngine实例（置空并释放资源）
    public static TaskEngine destroyInstance(PlatformContext platformContext) {
        // Returns null for a null context or an unknown one. Otherwise it unregisters the engine
        // and then releases it, which may block for up to two minutes while its pool drains.
        if (platformContext == null) return null;
        PlatformContextKey key = new PlatformContextKey(platformContext);
        TaskEngine removed = engines.remove(key);
        if (removed != null) {
            removed.release();
        }
        return removed;
    }
    
    /// 销毁所有TaskEngine实例并释放资源
    public static void destroyAll() {
        // Releases engines one after another, each blocking for up to two minutes, and clears the
        // map only after every release has returned.
        for (TaskEngine engine : engines.values()) {
            engine.release();
        }
        engines.clear();
    }
    
    /// 返回当前维护的TaskEngine实例个数
    public static int getInstanceCount() {
        return engines.size();
    }
    
    /// 平台上下文键（用于Map的key）
    /// 基于平台上下文的身份标识进行匹配
    private static class PlatformContextKey {
        private final PlatformContext context;
        
        PlatformContextKey(PlatformContext context) {
            this.context = context;
        }
        
        /**
         * Two keys are equal only when they wrap the same context object; context equals() is
         * never consulted.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof PlatformContextKey)) return false;
            PlatformContextKey other = (PlatformContextKey) obj;
            
            // 基于平台上下文的身份标识进行精确匹配（同一个实例视为同一个引擎）
            return context == other.context;
        }
        
        /**
         * Matches equals by using the identity hash of the wrapped context.
         */
        @Override
        public int hashCode() {
            // 基于平台上下文的身份标识
            return System.identityHashCode(context);
        }
    }
    
    /// Legacy constructor (deprecated, for backward compatibility)
    @Deprecated
    public TaskEngine(ExecutorService executorService) {
        // Builds an engine that is not registered in the static map and uses the caller's
        // executor, or a cached pool when given null, together with a NullPlatformContext.
        this.operationTypeRegistry = OperationTypeRegistry.getInstance();
        this.stepExecutionPipeline = StepExecutionPipeline.createDefault();
        this.platformContext = new NullPlatformContext();
        this.executorService = executorService != null ? executorService : Executors.newCachedThreadPool();
        logger.warning("Deprecated constructor TaskEngine(ExecutorService) was used. Please use TaskEngine.getInstance(PlatformContext)");
    }
    
    /// 设置任务监听器
    public void setTaskListener(TaskListener listener) {
        this.taskListener = listener;
    }

    /// Sets a gate/interceptor consulted at runtime (before and after each step).
    public void setTaskExecutionGate(TaskExecutionGate gate) {
        this.taskExecutionGate = gate;
    }

    public TaskExecutionGate getTaskExecutionGate() {
        return taskExecutionGate;
    }
    
    /// 执行嵌套Operation列表
    /// 这是公开的辅助方法，供控制流操作使用
    /// 
    /// @param parameterName 参数名称（用于构造操作路径）
    /// @param operations Operation列表
    /// @param executionContext 执行上下文
    /// @return 执行结果
    public static StepResult executeNestedOperations(
        String parameterName,
        List<Operation> operations,
        ExecutionContext executionContext
    ) {
        // Entry point that control-flow executors reach through the nested operation runner. It
        // reconciles the denial state of the context chain, returns the conflict's failure result
        // on a mismatch, rejects reserved operation types, and reports success for an empty list.
        // A denial at any point replaces the outcome with the denial result and marks the owning
        // task FAILED.
        TaskEngine engine = CURRENT_TASK_ENGINE.get();
        RuntimeDenialState state;
        try {
            state = reconcileExecutionContextDenialState(executionContext);
        } catch (DenialOwnerConflict conflict) {
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(conflict));
            return conflict.getStepResult();
        }
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (denyReservedOperations(operations, state)) {
                return deniedNestedResult(executionContext, state);
            }
            if (operations == null || operations.isEmpty()) {
                return StepResult.success("Empty operation list");
            }

            // The engine-backed path needs an engine bound to this thread and a Task behind the
            // context. Otherwise the static direct path runs without listeners, gate checks or
            // step history.
            StepResult result = (engine == null || executionContext == null
                || !(executionContext.getTask() instanceof Task))
                ? executeNestedOperationsDirect(parameterName, operations, executionContext, state)
                : engine.executeNestedOperationsInternal(parameterName, operations, executionContext, state);
            return state.isDenied() ? deniedNestedResult(executionContext, state) : result;
        } catch (RuntimeException failure) {
            // Runtime exceptions are swallowed only once denial is recorded; a failure without
            // denial reaches the caller unchanged.
            if (!state.isDenied()) throw failure;
            logger.log(Level.WARNING, "Nested execution failed after a reserved operation was denied", failure);
            return deniedNestedResult(executionContext, state);
        }
    }
    /**
     * Collects the context, its parent contexts and their tasks, plus the thread's engine for
     * cached contexts and parent links, into one shared state. It throws DenialOwnerConflict when
     * two carriers already hold different states.
     */
    public static RuntimeDenialState reconcileExecutionContextDenialState(
        ExecutionContext context
    ) {
        DenialOwners owners = new DenialOwners();
        owners.addContext(context, CURRENT_TASK_ENGINE.get());
        return owners.reconcile();
    }
    /**
     * Returns true when the state is already denied or when any Operation in the list has a type
     * that denyReservedOperation refuses. Other list items are skipped, and a null list only
     * repeats the final isDenied check.
     */
    private static boolean denyReservedOperations(
        List<Operation> operations, RuntimeDenialState state
    ) {
        if (state.isDenied()) return true;
        if (operations != null) for (Object item : operations) {
            if (item instanceof Operation
                && state.denyReservedOperation(
                    ((Operation) item).getOperationType()
                )) return true;
        }
        return state.isDenied();
    }
    /**
     * Marks the context's Task FAILED, when there is one, and returns the state's terminal failure
     * result.
     */
    private static StepResult deniedNestedResult(
        ExecutionContext context, RuntimeDenialState state
    ) {
        Object owner = context != null ? context.getTask() : null;
        if (owner instanceof Task) markTaskFailed(((Task) owner));
        return state.toFailedTerminalResult();
    }
    
    /// 创建任务
    /// 
    /// @param template 任务模板
    /// @return 创建的任务
    public Task createTask(Template template) {
        if (template == null) {
            throw new IllegalArgumentException("Template cannot be null");
        }
        
        return new Task(template);
    }
    
    /// 执行任务
    /// 
    /// @param task 要执行的任务
    /// @param variables 任务执行变量（初始变量，不会被Step的parameterMap修改）
    public void executeTask(Task task, Map<String, Object> variables) {
        // Runs asynchronously. startTask runs on the caller's thread, so the task is RUNNING
        // before this method returns and a second call is ignored. If denial appears while
        // starting, the task is finished as denied and its tracked data is cleared without queuing
        // any work.
        if (task == null || task.getStatus() == TaskStatus.RUNNING) {
            return;
        }

        RuntimeDenialState state = reconcileTaskEntry(task);
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (finishDeniedTask(task, state, true)) return;
            startTask(task, variables);
            if (state.isDenied()) {
                try {
                    finishDeniedTask(task, state, true);
                } finally {
                    clearTaskVariables(task);
                }
                return;
            }
            // The worker opens its own scope on the pool thread, because the caller's scope closes
            // when executeTask returns; cleanup runs when the worker ends.
            executorService.execute(() -> {
                try (RuntimeDenialState.Scope workerScope = state.openScope()) {
                    executeTaskLogicImpl(task, true, state);
                }
            });
        }
    }

    /**
     * 同步执行任务（在当前线程中完成，不占用线程池线程）。
     *
     * @param task 要执行的任务
     * @param variables 任务执行变量
     */
    public void executeTaskSync(Task task, Map<String, Object> variables) {
        // Runs on the calling thread and keeps the tracked variables and context afterwards; the
        // caller must call clearTaskVariables when done with them.
        if (task == null || task.getStatus() == TaskStatus.RUNNING) {
            return;
        }
        RuntimeDenialState state = reconcileTaskEntry(task);
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (finishDeniedTask(task, state, true)) return;
            startTask(task, variables);
            // 使用 cleanupVariables=false，避免在 finally 中清理，由调用方控制
            executeTaskLogicImpl(task, false, state);
        }
    }

    /**
     * 标记任务开始运行并设置快照。
     * 
     * @return 任务变量（如果为null则创建新Map）
     */
    private Map<String, Object> startTask(Task task, Map<String, Object> variables) {
        // The caller's map is copied, so the variables written by steps never reach it.
        Map<String, Object> executionVariables = variables != null ? new HashMap<>(variables) : new HashMap<>();
        // The template's own variables start at their initial values unless the map already has them.
        task.getVariables().forEach((name, value) -> {
            if (!executionVariables.containsKey(name)) executionVariables.put(name, value);
        });
        // A denied task gets an unregistered copy and no status, start time, trace or listener
        // changes.
        if (isDeniedTask(task)) return executionVariables;

        taskVariables.put(task, executionVariables);
        setTaskStatus(task, TaskStatus.RUNNING);
        setTaskStartTime(task, System.currentTimeMillis());
        Task parent = getParentTask(task);
        // Trace preparation receives the parent's variables as a snapshot, or an empty map for a
        // top-level task.
        RunTraceRecorder.prepareTask(
            task,
            executionVariables,
            parent,
            parent == null ? Map.of() : snapshotTaskVariables(parent)
        );

        if (taskListener != null) {
            notifyTaskStarted(task);
        }
        return executionVariables;
    }
    /**
     * A denial owner conflict marks the task FAILED before it is rethrown to the caller.
     */
    private RuntimeDenialState reconcileTaskEntry(Task task) {
        try {
            DenialOwners owners = new DenialOwners();
            owners.addTask(task, this);
            return owners.reconcile();
        } catch (DenialOwnerConflict conflict) {
            markTaskFailed(task);
            throw conflict;
        }
    }
    /**
     * Returns the terminal failure result when the task's bound state is denied, and null for a
     * null task, an unbound state or a state that is not denied.
     */
    public StepResult getTaskDenialResult(Task task) {
        RuntimeDenialState state = task != null
            ? task.getRuntimeDenialState()
            : null;
        return state != null && state.isDenied()
            ? state.toFailedTerminalResult() : null;
    }
    /**
     * Only marks the task FAILED. finishDeniedTask does the same and may also notify a
     * DeniedTerminalListener.
     */
    private boolean failDeniedTask(
        Task task, RuntimeDenialState state
    ) {
        if (!state.isDenied()) return false;
        markTaskFailed(task);
        return true;
    }
    private boolean finishDeniedTask(
        Task task, RuntimeDenialState state, boolean notify
    ) {
        // A listener exception is logged and dropped, so the denied task still reports true to its
        // caller.
        if (!failDeniedTask(task, state)) return false;
        TaskListener listener = taskListener;
        if (notify && listener instanceof DeniedTerminalListener) {
            try {
                ((DeniedTerminalListener) listener).onDeniedTask(
                    task, state.toFailedTerminalResult()
                );
            } catch (Exception failure) {
                logger.log(Level.WARNING,
                    "Failed to notify denied task terminal metadata", failure);
            }
        }
        return true;
    }
    private static boolean isDeniedTask(Task task) {
        RuntimeDenialState state = task != null
            ? task.getRuntimeDenialState()
            : null;
        return state != null && state.isDenied();
    }
    /**
     * Sets the status directly on the task and stamps the end time with the current clock.
     */
    private static void markTaskFailed(Task task) {
        task.setStatus(TaskStatus.FAILED);
        task.setEndTime(System.currentTimeMillis());
    }
    /**
     * Passes when either state is null. Two non-null states must be the same object, otherwise
     * DenialOwnerConflict is thrown.
     */
    private static void checkDenialOwners(
        RuntimeDenialState first, RuntimeDenialState second
    ) {
        if (first != null && second != null && first != second) {
            throw new DenialOwnerConflict();
        }
    }
    /**
     * Failure exception whose StepResult carries the error code RUNTIME_DENIAL_OWNER_CONFLICT, so
     * callers can return it as a step result.
     */
    private static final class DenialOwnerConflict
        extends StepFailedException {
        private DenialOwnerConflict() {
            super(new StepResult(false,
                "Conflicting runtime denial owners",
                java.util.Map.of("__error_code",
                    "RUNTIME_DENIAL_OWNER_CONFLICT")));
        }
    }
    /**
     * Builds an ordered list of denial carriers from outermost to innermost: parent tasks before
     * children, tasks before their cached context, parent contexts before child contexts. The
     * identity-keyed visited map stops repeats and cycles.
     */
    private static final class DenialOwners {
        private final List<RuntimeDenialCarrier> bindingOrder =
            new ArrayList<>();
        private final Map<RuntimeDenialCarrier, Boolean> visited =
            new IdentityHashMap<>();
        private void addTask(Task task, TaskEngine engine) {
            if (task == null || visited.put(task, Boolean.TRUE) != null) {
                return;
            }
            // Recursing into the parent first places ancestors earlier in bindingOrder;
            // denialParentOf may throw DenialOwnerConflict on a mismatched link.
            if (engine != null) addTask(engine.denialParentOf(task), engine);
            bindingOrder.add(task);
            ExecutionContext cached = engine != null
                ? engine.taskExecutionContexts.get(task) : null;
            if (cached != null && visited.put(cached, Boolean.TRUE) == null) {
                bindingOrder.add(cached);
            }
        }
        private void addContext(
            ExecutionContext context, TaskEngine engine
        ) {
            if (context == null || visited.put(context, Boolean.TRUE) != null) {
                return;
            }
            // Order per context: parent context chain, then the parent task, then the context's
            // own task, then the context itself.
            addContext(context.getParentContext(), engine);
            if (context.getParentTask() instanceof Task) {
                addTask((Task) context.getParentTask(), engine);
            }
            if (context.getTask() instanceof Task) {
                addTask((Task) context.getTask(), engine);
            }
            bindingOrder.add(context);
        }
        /**
         * First pass: every state already bound must be the same object, or a conflict is thrown.
         * If none is bound, the ambient current state, or a new one, is used. Second pass: the
         * selected state is bound to each unbound carrier. Example: parent task holds S and the
         * child and its context are unbound, so S is selected and bound to both and then returned.
         */
        private RuntimeDenialState reconcile() {
            RuntimeDenialState selected = null;
            for (RuntimeDenialCarrier owner : bindingOrder) {
                RuntimeDenialState bound = owner.getRuntimeDenialState();
                checkDenialOwners(selected, bound);
                if (bound != null) selected = bound;
            }
            boolean hasOwner = selected != null;
            if (!hasOwner) {
                RuntimeDenialState ambient =
                    RuntimeDenialState.current();
                selected = ambient != null
                    ? ambient : new RuntimeDenialState();
            }
            for (RuntimeDenialCarrier owner : bindingOrder) {
                RuntimeDenialState winner = owner instanceof Task
                    ? ((Task) owner).bindRuntimeDenialStateIfUnbound(
                        selected
                    )
                    : ((ExecutionContext) owner)
                        .bindRuntimeDenialStateIfUnbound(selected);
                // bindRuntimeDenialStateIfUnbound returns the state that actually won. Without a
                // prior owner the first winner is adopted as is, and every later winner must match
                // it.
                if (hasOwner) checkDenialOwners(selected, winner);
                selected = winner;
                hasOwner = true;
            }
            return selected;
        }
    }
    
    
    /// 执行任务逻辑的核心实现
    /// 
    /// @param task 要执行的任务
    /// @param cleanupVariables 是否在完成后清理任务变量（异步执行时为true，同步执行时为false）
    private void executeTaskLogicImpl(
        Task task,
        boolean cleanupVariables,
        RuntimeDenialState state
    ) {
        // Main synchronous loop over the template's top-level operations. terminalNotified records
        // whether an ordinary terminal callback was started, so the finally block sends the
        // denied-task callback only when none was.
        boolean terminalNotified = false;
        try {
            if (failDeniedTask(task, state)) return;
            
            List<Operation> operations = task.getTemplate().getOperations();
            // Reserved types anywhere in the top-level list fail the task before any step is
            // created.
            if (denyReservedOperations(operations, state)) {
                failDeniedTask(task, state);
                return;
            }
            
            // 执行Operation（顺序执行）
            // 注意：由于任务状态模型会影响执行流程，现在任务启动后默认都是顺序执行
            // 只受到任务整体运行状态的影响（运行中，暂停和取消）
            while (task.getCurrentOperationIndex() < operations.size()
                    && task.getStatus() == TaskStatus.RUNNING) {
                // Denial is re-checked at the top of every pass. The loop condition also ends the
                // run when another thread pauses or cancels the task, but only after the current
                // step returns.
                if (failDeniedTask(task, state)) return;
                // 检查是否取消（包括父级取消）
                // Only the direct parent's status is read; deeper ancestors matter only after
                // their cancellation has been passed down by cancelTaskRecursive.
                if (isParentCancelled(task)) {
                    setTaskStatus(task, TaskStatus.CANCELLED);
                    logger.fine("Task terminated because parent task was cancelled: " + task.getTemplate().getTemplateId());
                    break;
                }
                
                // 获取当前Operation
                Operation operation = task.getCurrentOperation();
                if (operation == null) {
                    break;
                }
                
                // 创建执行Step
                int operationIndex = task.getCurrentOperationIndex();
                // executionSequence counts earlier runs of the same operation index, which grows
                // when jumps revisit it; globalSequence is the task-wide step counter.
                int executionSequence = getOperationExecutionCount(task, operationIndex) + 1;
                int globalSequence = getNextGlobalSequence(task);
                Step step = createStep(operation, operationIndex, executionSequence, globalSequence);
                // The step enters history before the gate runs, so a step stopped by the gate or
                // by denial still appears there.
                addStepToHistory(task, step);
                
                // 执行前检查执行闸门
                boolean shouldContinue = inspectExecutionGate(
                    task,
                    step,
                    TaskExecutionGate.GatePoint.BEFORE_STEP,
                    globalSequence,
                    null,
                    mutableRuntimeVariables(task),
                    state
                );
                // The gate receives the live runtime map (the context's variables when one
                // exists), so gate variable mutations reach the next step.
                if (failDeniedTask(task, state)) {
                    finishDeniedStep(task, step, state);
                    return;
                }
                // queueStepStart may defer the start notification until the executor publishes it.
                if (shouldContinue) {
                    if (taskListener != null) {
                        queueStepStart(
                            task, step, snapshotTaskVariables(task)
                        );
                    }
                    if (failDeniedTask(task, state)) {
                        finishDeniedStep(task, step, state);
                        return;
                    }
                    executeStepOnly(step, task, state);
                    if (failDeniedTask(task, state)) return;

                    boolean continueAfter = inspectExecutionGate(
                        task,
                        step,
                        TaskExecutionGate.GatePoint.AFTER_STEP,
                        globalSequence,
                        step.getResult(),
                        mutableRuntimeVariables(task),
                        state
                    );
                    if (failDeniedTask(task, state)) return;
                    // On failure: a handled error advances the index; a propagated error sets
                    // FAILED and throws; otherwise FAILED ends the loop through its status check.
                    // On success: a returned result breaks without advancing, a jump continues
                    // without advancing because the executor already set the index, and anything
                    // else advances by one.
                    if (continueAfter) {
                        // 处理执行结果
                        if (!step.isSuccess()) {
                        StepResult result = step.getResult();
                        // Example: result data {"__error_handled": true} skips to the next
                        // operation even though the step failed.
                        if (shouldContinueAfterHandledError(result)) {
                            setCurrentOperationIndex(task, task.getCurrentOperationIndex() + 1);
                            continue;
                        }

                        if (shouldPropagateError(result)) {
                            // 需要向上游传递错误，标记任务失败并抛出异常
                            setTaskStatus(task, TaskStatus.FAILED);
                            throw new StepFailedException(result);
                        } else {
                            // 不向上游传递错误：不抛出异常，但任务标记为失败并结束执行
                            setTaskStatus(task, TaskStatus.FAILED);
                        }
                    } else {
                            // 检查是否是ReturnOperation，如果是，停止所有执行
                        StepResult stepResult = step.getResult();
                        // A returned result ends the run while the status is still RUNNING, so
                        // finishOrdinaryTask reports the task as completed.
                        if (stepResult != null && stepResult.isReturned()) {
                            // ReturnOperation已设置，停止整个任务执行链
                            // 不执行currentStepIndex++，直接退出循环
                            break;
                        } else {
                            // 跳转操作已设置目标索引，不执行currentStepIndex++
                            if (stepResult != null && stepResult.isJumped()) {
                                continue;
                            }
                            
                            // 普通Operation执行成功，继续执行下一个
                            setCurrentOperationIndex(task, task.getCurrentOperationIndex() + 1);
                        }
                    }
                    } else {
                        // The after-step gate refused; the status was already changed by the gate,
                        // by the runtime control or by denial.
                        break;
                    }
                } else {
                    // The before-step gate refused, so the step never ran and the loop ends.
                    break;
                }
            }
            
            if (failDeniedTask(task, state)) return;

            // Reports COMPLETED, FAILED or CANCELLED from the status left by the loop; a PAUSED
            // task gets no terminal callback.
            terminalNotified = finishOrdinaryTask(task);
            
        } catch (StepFailedException e) {
            // The status is already FAILED from the propagation branch. The exception is rethrown
            // unless denial took over: into the pool thread on the asynchronous path, to the
            // caller on the synchronous one.
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(e));
            if (failDeniedTask(task, state)) return;
            setTaskEndTime(task, System.currentTimeMillis());
            terminalNotified = notifyTaskFailed(task, e.getMessage());
            if (!state.isDenied()) throw e;
        } catch (Exception e) {
            // Any other exception is logged and turned into FAILED with a failure notice; it is
            // not rethrown.
            logger.log(java.util.logging.Level.SEVERE, "Task execution exception", e);
            if (failDeniedTask(task, state)) return;
            setTaskStatus(task, TaskStatus.FAILED);
            setTaskEndTime(task, System.currentTimeMillis());
            terminalNotified = notifyTaskFailed(task, e.getMessage());
        } finally {
            try {
                // The denied-task callback is suppressed when an ordinary terminal callback was
                // already started, and cleanup runs even if that callback throws.
                finishDeniedTask(task, state, !terminalNotified);
            } finally {
                if (cleanupVariables) {
                    clearTaskVariables(task);
                }
            }
        }
    }

    /**
     * Returns whether a terminal callback was started. RUNNING becomes COMPLETED, FAILED and
     * CANCELLED only get an end time and a notice, and any other status (PAUSED) is left untouched
     * with no notice.
     */
    private boolean finishOrdinaryTask(Task task) {
        if (isDeniedTask(task)) return false;
        if (task.getStatus() == TaskStatus.RUNNING) {
            setTaskStatus(task, TaskStatus.COMPLETED);
            setTaskEndTime(task, System.currentTimeMillis());
            return notifyTaskCompleted(task);
        }
        if (task.getStatus() == TaskStatus.FAILED) {
            setTaskEndTime(task, System.currentTimeMillis());
            return notifyTaskFailed(task, "Step execution failed");
        }
        if (task.getStatus() == TaskStatus.CANCELLED) {
            setTaskEndTime(task, System.currentTimeMillis());
            return notifyTaskCancelled(task);
        }
        return false;
    }

    /// 清理任务变量数据，防止内存泄漏
    /// 
    /// @param task 要清理的任务
    public void clearTaskVariables(Task task) {
        // Removes everything tracked for the task, including its runtime control, so a later run
        // needs the control bound again.
        runtimeControls.remove(task);
        taskVariables.remove(task);
        taskExecutionContexts.remove(task);
    }
    
    /// 运行一个任务
    /// 
    /// @param task 要运行的任务
    /// @param variables 初始变量（可选）
    /// @param operationPath 运行起点路径
    /// @param firstStepParameterOverrides 只作用于 operationPath 指向的第一个当前步骤；
    /// @return 运行结束后的执行上下文；任务失败或被取消返回 null
    public ExecutionContext executeTaskFromPathSync(Task task, Map<String, Object> variables, String operationPath, java.util.Map<String, Object> firstStepParameterOverrides) {
        // Synchronous run that starts at the operation named by operationPath. Returns null when
        // the task is missing, RUNNING or denied, and otherwise returns the outcome of the scoped
        // run. The tracked variables and context are not cleared here.
        if (task == null || task.getStatus() == TaskStatus.RUNNING) {
            return null;
        }

        RuntimeDenialState state = reconcileTaskEntry(task);
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (finishDeniedTask(task, state, true)) return null;
            Map<String, Object> executionVariables = startTask(task, variables);
            if (finishDeniedTask(task, state, true)) return null;
            return executeTaskFromPathScoped(
                task,
                executionVariables,
                operationPath,
                firstStepParameterOverrides,
                state
            );
        }
    }

    /**
     * Checks reserved types across the whole template and again across the resolved slice. It then
     * runs the slice and returns the retained context only when the task ends COMPLETED without
     * denial.
     */
    private ExecutionContext executeTaskFromPathScoped(
        Task task,
        Map<String, Object> executionVariables,
        String operationPath,
        java.util.Map<String, Object> firstStepParameterOverrides,
        RuntimeDenialState state
    ) {
        boolean terminalNotified = false;
        ExecutionContext completedContext = null;
        try {
            Template template = task.getTemplate();
            if (template != null && denyReservedOperations(
                template.getOperations(), state
            )) {
                failDeniedTask(task, state);
                return null;
            }
            // Reuses the context kept from an earlier run of the same task, so variables written
            // then remain visible.
            ExecutionContext executionContext = getOrCreateExecutionContext(task, executionVariables);
            try {
                OperationPathResolver.ResolvedOperation resolved =
                    OperationPathResolver.resolve(template, operationPath);
                List<Operation> selectedOperations = resolved.getOperations();
                if (denyReservedOperations(
                    selectedOperations, state
                )) {
                    failDeniedTask(task, state);
                    return null;
                }

                // The slice's result is not read here; the outcome comes from the task status it
                // leaves. Example: a slice stopped by a returned result leaves the task RUNNING,
                // and finishOrdinaryTask then marks it COMPLETED.
                executeOperationListSliceInternal(
                    task,
                    executionContext,
                    selectedOperations,
                    resolved.getStartIndex(),
                    resolved.getPathPrefix(),
                    firstStepParameterOverrides,
                    state
                );
                if (failDeniedTask(task, state)) return null;
                terminalNotified = finishOrdinaryTask(task);
                if (task.getStatus() == TaskStatus.COMPLETED) {
                    completedContext = executionContext;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Run from operation path failed", e);
                if (failDeniedTask(task, state)) return null;
                setTaskStatus(task, TaskStatus.FAILED);
                setTaskEndTime(task, System.currentTimeMillis());
                terminalNotified = notifyTaskFailed(task, e.getMessage());
                return null;
            }
        } finally {
            finishDeniedTask(task, state, !terminalNotified);
        }
        return isDeniedTask(task) ? null : completedContext;
    }

    /// 获取任务当前保留的执行上下文。
    /// 任务启动、暂停、恢复共享同一个上下文；清理任务变量时自动释放。
    public ExecutionContext getTaskExecutionContext(Task task) {
        // Throws NullPointerException for a null task, and returns null for a denied task or one
        // without a retained context.
        Objects.requireNonNull(task);
        return isDeniedTask(task)
            ? null
            : taskExecutionContexts.get(task);
    }

    /// 暂停任务
    /// 
    /// @param task 要暂停的任务
    public void pauseTask(Task task) {
        // Only flips RUNNING to PAUSED and notifies; the executing loop sees the status after its
        // current step ends.
        if (task == null || task.getStatus() != TaskStatus.RUNNING) {
            return;
        }
        if (isDeniedTask(task)) return;
        setTaskStatus(task, TaskStatus.PAUSED);
        
        // 通知监听器
        if (taskListener != null) {
            notifyTaskPaused(task);
        }
    }
    
    /// 恢复任务
    /// 
    /// @param task 要恢复的任务
    public void resumeTask(Task task) {
        // Only a PAUSED task is resumed: the denial state is reconciled, the status set back to
        // RUNNING and the listener told before variables are gathered. A run that still tracks
        // its variables (paused inside a loop) goes on by itself; an asynchronous run that has
        // ended stays PAUSED here, so executeTask below starts it again.
        if (task == null || task.getStatus() != TaskStatus.PAUSED) {
            return;
        }
        RuntimeDenialState state = reconcileTaskEntry(task);
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (failDeniedTask(task, state)) return;
            if (taskVariables.containsKey(task)) setTaskStatus(task, TaskStatus.RUNNING);
            
            // 通知监听器
            if (taskListener != null) {
                notifyTaskResumed(task);
            }
            if (failDeniedTask(task, state)) return;
            
            // 使用保留的任务变量继续执行
            Map<String, Object> variables = taskVariables.get(task);
            // The tracked map is preferred; task.getVariables() is used when none is tracked, for
            // example after clearTaskVariables has run at the end of an asynchronous run.
            if (variables == null) {
                // 如果 taskVariables 中没有，尝试从 task 获取
                variables = task.getVariables();
            }
            executeTask(task, variables);
        }
    }
    
    /// 释放资源
    public void release() {
        // Stops new submissions, waits 60 seconds, forces shutdown, then waits up to 60 seconds
        // more. After this call the pool rejects new work, so executeTask on this engine cannot
        // start runs.
        executorService.shutdown();
        try {
            // 先等待60秒让任务完成
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                // 如果60秒内任务未完成，强制关闭
                executorService.shutdownNow();
                // 再等待60秒，确保所有任务都已终止
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    logger.warning("Executor service did not shut down completely within the expected time");
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // The interrupt flag is restored after the forced shutdown so the caller can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /// 执行单个Step
    /// 
    /// @param step 要执行的步骤
    /// @param task 任务（用于更新变量）
    /// @param state 运行时拒绝状态
    private void executeStepOnly(
        Step step,
        Task task,
        RuntimeDenialState state
    ) {
        // Resolves the executor, runs the step in the task's context with the thread-local bound,
        // copies the context variables back into the tracked map, and notifies completion or
        // failure. Denial at any stage finishes the step as denied without notifications.
        String operationType = step.getOriginalOperation().getOperationType();
        int globalSequence = step.getGlobalSequence();
        
        // 获取操作类型执行器
        StepExecutor executor = lookupStepExecutor(
            operationTypeRegistry, step, operationType, state
        );
        if (state.isDenied()) {
            finishDeniedStep(task, step, state);
            return;
        }

        if (executor != null) {
            // 获取或创建执行上下文
            Map<String, Object> variables = taskVariables.get(task);
            if (variables == null) {
                variables = task.getVariables();
            }
            // Creating the context may bind or check the task's denial state, so denial is
            // re-checked right after it.
            ExecutionContext executionContext = getOrCreateExecutionContext(task, variables);
            if (state.isDenied()) {
                finishDeniedStep(task, step, state);
                return;
            }
            
            // 设置当前执行上下文
            ExecutionContext previousContext = CURRENT_EXECUTION_CONTEXT.get();
            CURRENT_EXECUTION_CONTEXT.set(executionContext);
            try {
                // 通过流水线执行Step
                StepResult result = executeStepWithRuntimeContext(
                    step, executor, executionContext, state
                );
                if (state.isDenied()) {
                    finishDeniedStep(task, step, state);
                    return;
                }
                
                // 只有Step获得结果后才更新上下文变量
                syncExecutionContextVariables(variables, executionContext, state);
                if (state.isDenied()) return;
                
                // 将executionContext中的variables复制回task的variables（使用同一个对象引用）
                taskVariables.put(task, variables);
                
                // 通知监听器
                if (taskListener != null) {
                    if (result.isSuccess()) {
                        notifyStepCompleted(
                            task, step, globalSequence, result,
                            snapshotTaskVariables(task)
                        );
                    } else {
                        notifyStepFailed(
                            task, step, globalSequence, result,
                            snapshotTaskVariables(task)
                        );
                    }
                }
            } finally {
                // 恢复之前的执行上下文
                if (previousContext != null) {
                    CURRENT_EXECUTION_CONTEXT.set(previousContext);
                } else {
                    CURRENT_EXECUTION_CONTEXT.remove();
                }
            }
        } else {
            // 找不到执行器
            logger.severe("Executor not found: " + operationType);
            // With no executor the step is rejected with a failure result; the caller's loop then
            // treats it like any failed step.
            step.reject(StepResult.failure("Executor not found"));
            if (taskListener != null) {
                notifyStepFailed(
                    task, step, globalSequence, step.getResult(),
                    snapshotTaskVariables(task)
                );
            }
        }
    }

    /**
     * Checks both the original operation type and, when the step's effective operation is a
     * different object, its type against reserved denial. A registry lookup with status DENIED is
     * recorded into the state. The returned executor may be null.
     */
    private static StepExecutor lookupStepExecutor(
        OperationTypeRegistry registry,
        Step step,
        String originalType,
        RuntimeDenialState state
    ) {
        if (state.isDenied()
            || state.denyReservedOperation(originalType)) {
            return null;
        }
        Operation effectiveOperation = step.getOperation();
        String effectiveType =
            effectiveOperation == step.getOriginalOperation()
                ? originalType
                : effectiveOperation.getOperationType();
        if (state.isDenied()
            || state.denyReservedOperation(effectiveType)) {
            return null;
        }
        OperationTypeRegistry.ExecutorLookup lookup =
            registry.lookupExecutor(effectiveType);
        if (lookup.getStatus()
            == OperationTypeRegistry.ExecutorLookup.Status.DENIED) {
            state.recordLookupDenial(lookup);
        }
        return lookup.getExecutor();
    }

    /**
     * A PENDING step is rejected and a RUNNING step is finished with the denial result; steps in
     * other statuses keep their stored result. The denial result is returned in every case.
     */
    private static StepResult finishDeniedStepState(
        Step step, RuntimeDenialState state
    ) {
        StepResult result = state.toFailedTerminalResult();
        if (step.getStatus() == StepStatus.PENDING) {
            step.reject(result);
        } else if (step.getStatus() == StepStatus.RUNNING) {
            step.finishExecution(result, System.currentTimeMillis());
        }
        return result;
    }

    private StepResult finishDeniedStep(
        Task task, Step step, RuntimeDenialState state
    ) {
        StepResult failure = finishDeniedStepState(step, state);
        TaskListener listener = taskListener;
        StepResult stored = step.getResult();
        // The denied-step callback fires only when the stored result is exactly a plain
        // StepResult, is terminated and carries this state's denial code, so a step that ended
        // with some other result is not reported as denied.
        if (listener instanceof DeniedTerminalListener
            && step.getStatus() == StepStatus.FAILED
            && stored != null
            && stored.getClass() == StepResult.class
            && stored.isTerminated()
            && state.getDenialCode().equals(
                stored.getData("__error_code")
            )) {
            try {
                ((DeniedTerminalListener) listener).onDeniedStep(
                    task,
                    step,
                    step.getGlobalSequence(),
                    failure
                );
            } catch (Exception listenerFailure) {
                logger.log(Level.WARNING,
                    "Failed to notify denied step terminal metadata",
                    listenerFailure);
            }
        }
        return failure;
    }

    /**
     * Clears and refills the tracked map so its identity stays the same. The copy is skipped when
     * both names refer to one map or when denial is recorded.
     */
    private void syncExecutionContextVariables(
        Map<String, Object> variables,
        ExecutionContext executionContext,
        RuntimeDenialState state
    ) {
        Map<String, Object> updatedVariables =
            executionContext.getVariablesForModification();
        if (!state.isDenied() && updatedVariables != variables) {
            variables.clear();
            variables.putAll(updatedVariables);
        }
    }

    /**
     * Runs a nested list within the current task: steps get nested paths and origins, gate checks,
     * history entries and notifications. Unlike the top-level loop it never changes the task
     * status on failure; it returns the failing result to the control-flow executor that called
     * it.
     */
    private StepResult executeNestedOperationsInternal(
        String parameterName,
        List<Operation> operations,
        ExecutionContext executionContext,
        RuntimeDenialState state
    ) {
        Task task = (Task) executionContext.getTask();
        String parentOperationPath = currentOperationPath();
        String safeParameterName = safeNestedParameterName(parameterName);

        for (int i = 0; i < operations.size(); i++) {
            if (state.isDenied()) return state.toFailedTerminalResult();
            if (task.getStatus() == TaskStatus.CANCELLED) {
                return StepResult.failure("Task has been cancelled");
            }

            Operation operation = operations.get(i);
            // Execution counts are read from the task by the nested index i, the same counter
            // space the top-level loop uses for its own indices.
            int executionSequence = task.getOperationExecutionCount(i) + 1;
            int globalSequence = task.getNextGlobalSequence();
            Step step = new Step(operation, i, executionSequence, globalSequence);
            step.setOperationPath(nestedOperationPath(parentOperationPath, safeParameterName, i));
            step.putMetadata("executionOrigin", nestedExecutionOrigin(safeParameterName));
            applyLoopMetadata(step, executionContext);
            task.addStepToHistory(step);

            if (!inspectExecutionGate(
                task,
                step,
                TaskExecutionGate.GatePoint.BEFORE_STEP,
                globalSequence,
                null,
                executionContext.getVariablesForModification(),
                state
            )) {
                // A refused gate yields the denial result when denial caused it, and a generic
                // stop failure otherwise.
                return state.isDenied()
                    ? finishDeniedStep(task, step, state)
                    : StepResult.failure("Task execution stopped");
            }
            if (taskListener != null) {
                queueStepStart(
                    task, step, snapshotExecutionContextVariables(executionContext)
                );
            }

            String operationType = operation.getOperationType();
            StepExecutor executor = lookupStepExecutor(
                operationTypeRegistry, step, operationType, state
            );
            if (state.isDenied()) return finishDeniedStep(task, step, state);
            if (executor == null) {
                StepResult result = StepResult.failure("Operation type executor not found: " + operationType);
                step.reject(result);
                if (taskListener != null) {
                    notifyStepFailed(
                        task,
                        step,
                        globalSequence,
                        result,
                        snapshotExecutionContextVariables(executionContext)
                    );
                }
                return result;
            }

            StepResult result = executeStepWithRuntimeContext(
                step, executor, executionContext, state
            );
            if (state.isDenied()) return finishDeniedStep(task, step, state);
            boolean continueAfter = inspectExecutionGate(
                task,
                step,
                TaskExecutionGate.GatePoint.AFTER_STEP,
                globalSequence,
                result,
                executionContext.getVariablesForModification(),
                state
            );
            if (!continueAfter) {
                return state.isDenied()
                    ? finishDeniedStep(task, step, state)
                    : StepResult.failure("Task execution stopped");
            }
            if (taskListener != null) {
                Map<String, Object> updatedVariables =
                    snapshotExecutionContextVariables(executionContext);
                if (result != null && result.isSuccess()) {
                    notifyStepCompleted(
                        task, step, globalSequence, result, updatedVariables
                    );
                } else {
                    notifyStepFailed(
                        task, step, globalSequence, result, updatedVariables
                    );
                }
            }
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            if (result == null) {
                return StepResult.failure("Operation execution returned no result");
            }
            if (!result.isSuccess()) {
                // Handled errors move on to the next nested operation instead of ending the list.
                if (shouldContinueAfterHandledError(result)) continue;
                return result;
            }
            if (result.isReturned()) {
                return result;
            }
            // Break and continue flags on the context end this list with success; the enclosing
            // loop executor reads the flags from the context to decide what to do.
            if (executionContext.shouldBreak() || executionContext.shouldContinue()) {
                break;
            }
        }

        return StepResult.success("Operation execution completed");
    }

    /**
     * Wraps the gate check. A runtime exception becomes false only when denial is recorded;
     * otherwise logFailureAfterDenial rethrows it after the warning has been logged.
     */
    private boolean inspectExecutionGate(
        Task task,
        Step step,
        TaskExecutionGate.GatePoint gatePoint,
        int globalSequence,
        StepResult result,
        Map<String, Object> variables,
        RuntimeDenialState state
    ) {
        try {
            return inspectExecutionGateInScope(
                task,
                step,
                gatePoint,
                globalSequence,
                result,
                variables,
                state
            );
        } catch (RuntimeException failure) {
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(failure));
            logFailureAfterDenial(
                state,
                "Execution gate failed after reserved denial",
                failure
            );
            return false;
        }
    }

    private boolean inspectExecutionGateInScope(
        Task task,
        Step step,
        TaskExecutionGate.GatePoint gatePoint,
        int globalSequence,
        StepResult result,
        Map<String, Object> variables,
        RuntimeDenialState state
    ) {
        // The volatile gate is read once, so one check uses a single gate even if it is replaced
        // concurrently.
        TaskExecutionGate gate = taskExecutionGate;
        if (state.isDenied()
            || task != null && !inspectRuntimeControl(task, state)) {
            return false;
        }
        // Without a gate, a task or a step, only the runtime control check above applies.
        if (gate == null || task == null || step == null) return true;

        // Copy so external code cannot mutate internal execution state directly.
        TaskExecutionGate.Decision decision = gate.inspect(
            task,
            step,
            gatePoint,
            globalSequence,
            result,
            variables != null ? new HashMap<>(variables) : new HashMap<>()
        );
        // The gate receives a copy of the variables, and denial recorded during inspect overrides
        // its decision.
        if (state.isDenied()) return false;
        // STOP cancels the task; the loops then end through their status checks.
        if (decision == TaskExecutionGate.Decision.STOP) {
            setTaskStatus(task, TaskStatus.CANCELLED);
            return false;
        }
        // PAUSE blocks this thread inside awaitResume. Afterwards the runtime control is checked
        // again, PAUSED goes back to RUNNING, and pending variable and parameter changes from the
        // gate are applied only if the task is RUNNING.
        if (decision == TaskExecutionGate.Decision.PAUSE) {
            setTaskStatus(task, TaskStatus.PAUSED);
            if (taskListener != null) {
                notifyTaskPaused(task);
            }
            if (state.isDenied()) return false;
            // Block this exact execution point until the gate resumes it.
            try {
                gate.awaitResume(
                    task,
                    step,
                    gatePoint,
                    globalSequence,
                    result,
                    variables != null ? new HashMap<>(variables) : new HashMap<>()
                );
            } catch (InterruptedException e) {
                // An interrupted wait cancels the task unless denial took over, and the interrupt
                // flag is restored.
                Thread.currentThread().interrupt();
                if (!state.isDenied()) setTaskStatus(task, TaskStatus.CANCELLED);
                return false;
            }
            if (!inspectRuntimeControl(task, state)) return false;
            // Only PAUSED is switched back; a status changed by other code during the wait, such
            // as CANCELLED, is kept and ends the step.
            if (task.getStatus() == TaskStatus.PAUSED) {
                setTaskStatus(task, TaskStatus.RUNNING);
            }
            if (task.getStatus() == TaskStatus.RUNNING && taskListener != null) {
                notifyTaskResumed(task);
            }
            if (state.isDenied()) return false;
            if (task.getStatus() == TaskStatus.RUNNING) {
                Map<String, Object> variableMutations =
                    gate.consumeVariableMutations(
                        task,
                        step,
                        gatePoint,
                        globalSequence
                    );
                if (state.isDenied()) return false;
                // Mutations go into the live map passed in, and taskVariables then receives a
                // separate copy of that map instead of the live one.
                if (variableMutations != null && !variableMutations.isEmpty()
                    && variables != null) {
                    variables.putAll(variableMutations);
                    taskVariables.put(task, new HashMap<>(variables));
                }
                Map<String, Object> parameterOverrides =
                    gate.consumeParameterOverrides(
                        task,
                        step,
                        gatePoint,
                        globalSequence
                    );
                if (state.isDenied()) return false;
                // Parameter overrides are stored on the step; at the BEFORE_STEP point they apply
                // to the execution that follows.
                if (parameterOverrides != null && !parameterOverrides.isEmpty()) {
                    step.putParameterOverrides(parameterOverrides);
                }
            }
            return !state.isDenied()
                && task.getStatus() == TaskStatus.RUNNING;
        }
        // Any decision other than STOP or PAUSE still depends on the runtime control staying
        // active.
        return inspectRuntimeControl(task, state);
    }

    /**
     * Runs one operation list from startIndex to its end within the task. Unlike the nested path,
     * it sets FAILED on a missing executor, a null result or an unhandled failure, and it returns,
     * rather than breaks, on returned, break or continue results.
     */
    private StepResult executeOperationListSliceInternal(
        Task task,
        ExecutionContext executionContext,
        List<Operation> operations,
        int startIndex,
        String pathPrefix,
        java.util.Map<String, Object> firstStepParameterOverrides,
        RuntimeDenialState state
    ) {
        if (operations == null || operations.isEmpty()) {
            return StepResult.success("Empty operation list");
        }

        // A negative start index is clamped to 0; a start at or past the list size runs nothing
        // and reports success.
        int safeStartIndex = Math.max(0, startIndex);
        String safePathPrefix = pathPrefix == null || pathPrefix.trim().isEmpty()
            ? "operations"
            : pathPrefix;

        for (int i = safeStartIndex; i < operations.size(); i++) {
            if (state.isDenied()) return state.toFailedTerminalResult();
            if (task.getStatus() == TaskStatus.CANCELLED) {
                return StepResult.failure("Task has been cancelled");
            }

            Operation operation = operations.get(i);
            int executionSequence = task.getOperationExecutionCount(i) + 1;
            int globalSequence = task.getNextGlobalSequence();
            Step step = new Step(operation, i, executionSequence, globalSequence);
            step.setOperationPath(safePathPrefix + "[" + i + "]");
            // The origin is inherited from the enclosing step unless that origin is "template", in
            // which case it is derived from the path. Example: prefix "guards.probe" gives path
            // "guards.probe[0]" and origin "guardProbe".
            String inheritedOrigin = nestedExecutionOrigin(null);
            step.putMetadata(
                "executionOrigin",
                "template".equals(inheritedOrigin)
                    ? executionOriginOfPath(step.getOperationPath())
                    : inheritedOrigin
            );
            // Overrides apply only to the first step run, which is the operation the path pointed
            // to.
            if (i == safeStartIndex) {
                step.putParameterOverrides(firstStepParameterOverrides);
            }
            applyLoopMetadata(step, executionContext);
            task.addStepToHistory(step);

            Map<String, Object> variables = executionContext.getVariablesForModification();
            boolean shouldContinue = inspectExecutionGate(
                task,
                step,
                TaskExecutionGate.GatePoint.BEFORE_STEP,
                globalSequence,
                null,
                variables,
                state
            );
            if (!shouldContinue) {
                return state.isDenied()
                    ? finishDeniedStep(task, step, state)
                    : StepResult.failure("Task execution stopped");
            }
            if (taskListener != null) {
                queueStepStart(
                    task, step, snapshotExecutionContextVariables(executionContext)
                );
            }

            String operationType = operation.getOperationType();
            StepExecutor executor = lookupStepExecutor(
                operationTypeRegistry, step, operationType, state
            );
            if (state.isDenied()) return finishDeniedStep(task, step, state);
            if (executor == null) {
                StepResult result = StepResult.failure("Operation type executor not found: " + operationType);
                step.reject(result);
                if (taskListener != null) {
                    notifyStepFailed(
                        task,
                        step,
                        globalSequence,
                        result,
                        snapshotExecutionContextVariables(executionContext)
                    );
                }
                setTaskStatus(task, TaskStatus.FAILED);
                return result;
            }

            ExecutionContext previousContext = CURRENT_EXECUTION_CONTEXT.get();
            CURRENT_EXECUTION_CONTEXT.set(executionContext);
            StepResult result;
            try {
                result = executeStepWithRuntimeContext(
                    step, executor, executionContext, state
                );
                if (state.isDenied()) {
                    return finishDeniedStep(task, step, state);
                }
                // Variables are copied back into the tracked map while the thread-local still
                // points at this context.
                syncExecutionContextVariables(
                    taskVariables.get(task), executionContext, state
                );
            } finally {
                if (previousContext != null) {
                    CURRENT_EXECUTION_CONTEXT.set(previousContext);
                } else {
                    CURRENT_EXECUTION_CONTEXT.remove();
                }
            }
            if (state.isDenied()) return state.toFailedTerminalResult();

            boolean continueAfter = inspectExecutionGate(
                task,
                step,
                TaskExecutionGate.GatePoint.AFTER_STEP,
                globalSequence,
                result,
                executionContext.getVariablesForModification(),
                state
            );
            if (!continueAfter) {
                return state.isDenied()
                    ? finishDeniedStep(task, step, state)
                    : StepResult.failure("Task execution stopped");
            }
            if (taskListener != null) {
                Map<String, Object> updatedVariables =
                    snapshotExecutionContextVariables(executionContext);
                if (result != null && result.isSuccess()) {
                    notifyStepCompleted(
                        task, step, globalSequence, result, updatedVariables
                    );
                } else {
                    notifyStepFailed(
                        task, step, globalSequence, result, updatedVariables
                    );
                }
            }
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            if (result == null) {
                setTaskStatus(task, TaskStatus.FAILED);
                return StepResult.failure("Operation execution returned no result");
            }
            if (!result.isSuccess()) {
                if (shouldContinueAfterHandledError(result)) {
                    continue;
                }
                setTaskStatus(task, TaskStatus.FAILED);
                return result;
            }
            // Returned, break and continue results end the slice; the task status stays RUNNING.
            if (result.isReturned() || executionContext.shouldBreak() || executionContext.shouldContinue()) {
                return result;
            }
        }

        return StepResult.success("Operation execution completed");
    }

    /**
     * Binds the engine, pushes the step's path and origin, and registers a pending input start
     * while the pipeline runs. The finally block publishes a start the executor never published
     * and restores every thread-local, so nested calls unwind to the outer step's values.
     */
    private StepResult executeStepWithRuntimeContext(
        Step step,
        StepExecutor executor,
        ExecutionContext executionContext,
        RuntimeDenialState state
    ) {
        TaskEngine previousEngine = CURRENT_TASK_ENGINE.get();
        Deque<String> paths = CURRENT_OPERATION_PATHS.get();
        Deque<String> origins = CURRENT_EXECUTION_ORIGINS.get();
        CURRENT_TASK_ENGINE.set(this);
        paths.push(step.getOperationPath());
        origins.push(executionOriginOf(step));
        InputStart previousInputStart = CURRENT_INPUT_START.get();
        // Only steps marked PENDING by queueStepStart get an InputStart binding.
        boolean deferredStart = step.getMetadata()
            .get(INPUT_TARGET) == InputTarget.PENDING;
        if (deferredStart) {
            CURRENT_INPUT_START.set(
                new InputStart(this, step, executionContext)
            );
        }
        try {
            return stepExecutionPipeline.execute(
                step,
                executor,
                executionContext,
                healingEvents(executionContext)
            );
        } catch (RuntimeException failure) {
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(failure));
            logFailureAfterDenial(
                state, "Step dispatch failed after reserved denial", failure
            );
            // logFailureAfterDenial rethrows unless denial is recorded, so this return is reached
            // only after denial.
            return state.toFailedTerminalResult();
        } finally {
            if (deferredStart) {
                try {
                    // A null password always yields MASKED, and the call does nothing when the
                    // executor already published the start.
                    publishInputStart(step, null);
                } finally {
                    if (previousInputStart != null) {
                        CURRENT_INPUT_START.set(previousInputStart);
                    } else {
                        CURRENT_INPUT_START.remove();
                    }
                }
            }
            // Thread-locals are removed once their stacks empty, so pool threads do not keep empty
            // stacks between tasks.
            paths.pop();
            if (paths.isEmpty()) CURRENT_OPERATION_PATHS.remove();
            origins.pop();
            if (origins.isEmpty()) CURRENT_EXECUTION_ORIGINS.remove();
            if (previousEngine != null) {
                CURRENT_TASK_ENGINE.set(previousEngine);
            } else {
                CURRENT_TASK_ENGINE.remove();
            }
        }
    }

    /**
     * Callback handed to the pipeline that forwards healing events to the listener's onStepHealing
     * and returns its map. The pending start is published first, so listeners see the start before
     * any healing event; with no Task, a denied task or no listener, an empty map is returned.
     */
    private StepExecutionPipeline.HealingEvents healingEvents(
        ExecutionContext executionContext
    ) {
        return (step, type, details) -> {
            Object task = executionContext != null
                ? executionContext.getTask()
                : null;
            if (!(task instanceof Task)) return Collections.emptyMap();
            TaskListener listener = workflowListener((Task) task);
            if (listener == null) return Collections.emptyMap();
            publishInputStart(step, null);
            return listener.onStepHealing(
                (Task) task,
                step,
                step.getGlobalSequence(),
                type,
                details
            );
        };
    }

    /**
     * Fallback without an engine: no listeners, gate checks, history or status changes. A nested
     * runner is installed on the context only when it has none, and handled errors, returns and
     * break/continue flags behave as in the engine-backed nested path.
     */
    private static StepResult executeNestedOperationsDirect(
        String parameterName,
        List<Operation> operations,
        ExecutionContext executionContext,
        RuntimeDenialState state
    ) {
        if (executionContext != null && !executionContext.hasNestedOperationRunner()) {
            executionContext.setNestedOperationRunner(TaskEngine::executeNestedOperations);
        }

        String parentOperationPath = currentOperationPath();
        String safeParameterName = safeNestedParameterName(parameterName);
        for (int i = 0; i < operations.size(); i++) {
            if (state.isDenied()) return state.toFailedTerminalResult();
            Operation operation = operations.get(i);
            // Sequence numbers are synthetic: the third operation, i=2, gets executionSequence 1
            // and globalSequence 3.
            Step step = new Step(operation, i, 1, i + 1);
            step.setOperationPath(nestedOperationPath(parentOperationPath, safeParameterName, i));
            step.putMetadata("executionOrigin", nestedExecutionOrigin(safeParameterName));
            applyLoopMetadata(step, executionContext);
            String operationType = operation.getOperationType();
            StepExecutor executor = lookupStepExecutor(
                OperationTypeRegistry.getInstance(),
                step,
                operationType,
                state
            );
            if (state.isDenied()) return finishDeniedStepState(step, state);
            if (executor == null) {
                return StepResult.failure("Operation type executor not found: " + operationType);
            }
            StepResult result = executeDirectStepWithRuntimeContext(
                step, executor, executionContext, state
            );
            if (state.isDenied()) return finishDeniedStepState(step, state);
            if (result == null) {
                return StepResult.failure("Operation execution returned no result");
            }
            if (!result.isSuccess()) {
                if (shouldContinueAfterHandledError(result)) continue;
                return result;
            }
            if (result.isReturned()) {
                return result;
            }
            if (executionContext != null
                && (executionContext.shouldBreak() || executionContext.shouldContinue())) {
                break;
            }
        }
        return StepResult.success("Operation execution completed");
    }

    /**
     * Pushes only the path and origin stacks; CURRENT_TASK_ENGINE stays unset, so deeper nesting
     * also takes the direct path.
     */
    private static StepResult executeDirectStepWithRuntimeContext(
        Step step,
        StepExecutor executor,
        ExecutionContext executionContext,
        RuntimeDenialState state
    ) {
        Deque<String> paths = CURRENT_OPERATION_PATHS.get();
        Deque<String> origins = CURRENT_EXECUTION_ORIGINS.get();
        paths.push(step.getOperationPath());
        origins.push(executionOriginOf(step));
        try {
            return DIRECT_STEP_EXECUTION_PIPELINE.execute(
                step, executor, executionContext
            );
        } catch (RuntimeException failure) {
            Log.warn("TaskEngine", "Failure: %s", FailureDiagnostics.describe(failure));
            logFailureAfterDenial(
                state,
                "Direct step dispatch failed after reserved denial",
                failure
            );
            return state.toFailedTerminalResult();
        } finally {
            paths.pop();
            if (paths.isEmpty()) CURRENT_OPERATION_PATHS.remove();
            origins.pop();
            if (origins.isEmpty()) CURRENT_EXECUTION_ORIGINS.remove();
        }
    }

    /**
     * Rethrows the failure when denial is not recorded; after denial it is logged as a warning and
     * the caller returns the denial result instead.
     */
    private static void logFailureAfterDenial(
        RuntimeDenialState state,
        String message,
        RuntimeException failure
    ) {
        if (!state.isDenied()) throw failure;
        logger.log(Level.WARNING, message, failure);
    }

    private static Map<String, Object> snapshotExecutionContextVariables(
            ExecutionContext executionContext
    ) {
        return executionContext != null
            ? new HashMap<>(executionContext.getVariablesForModification())
            : new HashMap<>();
    }

    /**
     * Returns an empty string when no step is executing on this thread, which makes nested paths
     * start at the parameter name.
     */
    private static String currentOperationPath() {
        Deque<String> paths = CURRENT_OPERATION_PATHS.get();
        return paths.isEmpty() ? "" : paths.peek();
    }

    private static String nestedExecutionOrigin(String parameterName) {
        Deque<String> origins = CURRENT_EXECUTION_ORIGINS.get();
        return executionOriginFor(
            origins.isEmpty() ? null : origins.peek(),
            parameterName
        );
    }

    /**
     * A non-template parent origin passes through unchanged. From a template parent, three
     * parameter names pick special origins. Example: parent null and "guards.probe" give
     * "guardProbe", while parent "guardRecovery" and "healing.recovery" stay "guardRecovery".
     */
    static String executionOriginFor(
            String parentOrigin,
            String parameterName
    ) {
        String parent = parentOrigin != null ? parentOrigin : "template";
        if (!"template".equals(parent)) return parent;
        if ("guards.recoveryBranch".equals(parameterName)) {
            return "guardRecovery";
        }
        if ("healing.recovery".equals(parameterName)) {
            return "healingRecovery";
        }
        if ("guards.probe".equals(parameterName)) {
            return "guardProbe";
        }
        return "template";
    }

    /**
     * Matches a path either at its start or as an embedded segment; the checks run recovery branch
     * first, then probe, then healing. Example: "operations[2].guards.probe[0]" gives
     * "guardProbe". Embedded healing paths need the ".parameters." segment that
     * nestedOperationPath writes.
     */
    static String executionOriginOfPath(String operationPath) {
        String path = operationPath != null ? operationPath : "";
        if (path.startsWith("guards.recoveryBranch[")
            || path.contains(".guards.recoveryBranch[")) {
            return "guardRecovery";
        }
        if (path.startsWith("guards.probe[")
            || path.contains(".guards.probe[")) {
            return "guardProbe";
        }
        if (path.startsWith("healing.recovery[")
            || path.contains(".parameters.healing.recovery[")) {
            return "healingRecovery";
        }
        return "template";
    }

    /**
     * An explicit String origin in metadata takes precedence over one derived from the path.
     */
    private static String executionOriginOf(Step step) {
        Object origin = step.getMetadata().get("executionOrigin");
        return origin instanceof String
            ? (String) origin
            : executionOriginOfPath(step.getOperationPath());
    }

    /**
     * Example: parent "operations[1]" with "body" and index 0 gives
     * "operations[1].parameters.body[0]"; "guards.probe" gives "operations[1].guards.probe[0]"; an
     * empty parent gives "body[0]".
     */
    private static String nestedOperationPath(String parentOperationPath, String parameterName, int index) {
        String safeParameterName = safeNestedParameterName(parameterName);
        if (parentOperationPath == null || parentOperationPath.trim().isEmpty()) {
            return safeParameterName + "[" + index + "]";
        }
        String segment = safeParameterName.startsWith("guards.")
            ? "." + safeParameterName
            : ".parameters." + safeParameterName;
        return parentOperationPath + segment + "[" + index + "]";
    }

    private static void applyLoopMetadata(
        Step step,
        ExecutionContext executionContext
    ) {
        if (step == null || executionContext == null) return;
        step.putMetadata(executionContext.getCurrentLoopDebugMetadata());
    }

    /**
     * A null or blank name becomes "operations"; any other name is trimmed.
     */
    private static String safeNestedParameterName(String parameterName) {
        return parameterName == null || parameterName.trim().isEmpty()
            ? "operations"
            : parameterName.trim();
    }

    /// 获取或创建任务的执行上下文
    /// 创建后会被保存到taskExecutionContexts，在任务完成后清理
    /// Uses a pre-set ThreadLocal context as the parent when it shares the task's denial
    /// state, otherwise falls back to the task's parent task.
    private ExecutionContext getOrCreateExecutionContext(Task task, Map<String, Object> variables) {
        // A retained context must carry, or accept, the task's denial state, or a conflict is
        // thrown. A new context takes the thread's current context as parent only when both share
        // that state object, otherwise the task's parent task. putIfAbsent keeps the first context
        // if two threads create one at the same time.
        RuntimeDenialState state = task.getRuntimeDenialState();
        ExecutionContext existing = taskExecutionContexts.get(task);
        if (existing != null) {
            checkDenialOwners(
                state, existing.bindRuntimeDenialStateIfUnbound(state)
            );
            attachExecutionContextRuntimeHooks(existing);
            return existing;
        }
        
        // If a parent ExecutionContext is already set on the current thread,
        // use it as the parent when it shares this task's denial state.
        Task parentTask = denialParentOf(task);
        ExecutionContext parentContext = CURRENT_EXECUTION_CONTEXT.get();
        // A thread context bound to another denial state is ignored, so denial from one task chain
        // does not leak into an unrelated context chain.
        if (parentContext != null
            && parentContext.getRuntimeDenialState() != state) {
            parentContext = null;
        }
        ExecutionContext created;
        if (parentContext != null) {
            created = new ExecutionContext(platformContext, variables, task, parentTask, parentContext);
        } else if (parentTask != null) {
            created = new ExecutionContext(platformContext, variables, task, parentTask);
        } else {
            created = new ExecutionContext(platformContext, variables, task);
        }

        created.bindRuntimeDenialStateIfUnbound(state);
        created.bindRuntimeExecutionControl(
            runtimeControls.get(task)
        );
        ExecutionContext cached =
            taskExecutionContexts.putIfAbsent(task, created);
        ExecutionContext context = cached != null ? cached : created;
        checkDenialOwners(state, context.getRuntimeDenialState());
        attachExecutionContextRuntimeHooks(context);
        return context;
    }

    private void attachExecutionContextRuntimeHooks(ExecutionContext executionContext) {
        if (executionContext != null) {
            executionContext.setNestedOperationRunner(TaskEngine::executeNestedOperations);
        }
    }

    // ===== 任务执行辅助方法 =====
    
    private void setTaskStatus(Task task, TaskStatus status) {
        task.setStatus(status);
    }
    
    private void setTaskStartTime(Task task, long startTime) {
        task.setStartTime(startTime);
    }
    
    private void setTaskEndTime(Task task, long endTime) {
        task.setEndTime(endTime);
    }
    
    private void setCurrentOperationIndex(Task task, int index) {
        task.setCurrentOperationIndex(index);
    }
    
    private int getOperationExecutionCount(Task task, int operationIndex) {
        return task.getOperationExecutionCount(operationIndex);
    }
    
    private int getNextGlobalSequence(Task task) {
        return task.getNextGlobalSequence();
    }
    
    /**
     * Top-level steps get the path "operations[i]" and inherit an origin from any step already
     * executing on this thread.
     */
    private Step createStep(Operation operation, int operationIndex, int executionSequence, int globalSequence) {
        Step step = new Step(operation, operationIndex, executionSequence, globalSequence);
        step.setOperationPath("operations[" + operationIndex + "]");
        step.putMetadata("executionOrigin", nestedExecutionOrigin(null));
        return step;
    }
    
    private void addStepToHistory(Task task, Step step) {
        task.addStepToHistory(step);
    }
    
    /// 通知监听器（带状态检查）
    private void notifyTaskStarted(Task task) {
        notifyWorkflowTask(
            task,
            "start",
            (listener, variables) -> listener.onTaskStarted(
                task, getParentTask(task), variables
            )
        );
    }

    /**
     * Returns whether the completion callback was started, which feeds terminalNotified in the run
     * loops.
     */
    private boolean notifyTaskCompleted(Task task) {
        return notifyWorkflowTask(
            task,
            "completion",
            (listener, variables) -> listener.onTaskCompleted(task, variables)
        );
    }

    private boolean notifyTaskFailed(Task task, String errorMessage) {
        return notifyWorkflowTask(
            task,
            "failure",
            (listener, variables) -> listener.onTaskFailed(
                task, errorMessage, variables
            )
        );
    }

    private boolean notifyTaskCancelled(Task task) {
        return notifyWorkflowTask(
            task,
            "cancellation",
            (listener, variables) -> listener.onTaskCancelled(task, variables)
        );
    }

    private void notifyTaskPaused(Task task) {
        notifyWorkflowTask(
            task,
            "pause",
            (listener, variables) -> listener.onTaskPaused(task, variables)
        );
    }

    private void notifyTaskResumed(Task task) {
        notifyWorkflowTask(
            task,
            "resume",
            (listener, variables) -> listener.onTaskResumed(task, variables)
        );
    }

    private TaskListener workflowListener(Task task) {
        return isDeniedTask(task) ? null : taskListener;
    }

    /**
     * Takes a variable snapshot, then re-checks denial before invoking the callback. It returns
     * true once the callback has been invoked, even if the callback then throws, because that
     * exception is only logged.
     */
    private boolean notifyWorkflowTask(
        Task task, String event,
        BiConsumer<TaskListener, Map<String, Object>> callback
    ) {
        TaskListener listener = workflowListener(task);
        if (listener == null) return false;
        boolean started = false;
        try {
            Map<String, Object> variables = snapshotTaskVariables(task);
            if (!isDeniedTask(task)) {
                started = true;
                callback.accept(listener, variables);
            }
        } catch (Exception failure) {
            logger.log(
                Level.WARNING, "Failed to notify task " + event, failure
            );
        }
        return started;
    }

    /**
     * Publishes any outer pending start first, so start events keep nesting order. For a traced
     * task, a step whose type has an input key or is an application call is marked PENDING and its
     * start notice waits; every other step is notified at once.
     */
    private void queueStepStart(
        Task task, Step step, Map<String, Object> variables
    ) {
        InputStart outer = CURRENT_INPUT_START.get();
        if (outer != null) publishInputStart(outer.step, null);
        String type = step.getOperation().getOperationType();
        if (RunTraceRecorder.isTracing(task)
            && (RunTraceRecorder.inputKey(type) != null
                || RunTraceRecorder.isApplicationCall(type))) {
            step.putMetadata(INPUT_TARGET, InputTarget.PENDING);
            return;
        }
        notifyStepStarted(task, step, step.getGlobalSequence(), variables);
    }

    private void publishInputStart(
        Task task, Step step, Map<String, Object> variables,
        InputTarget decision
    ) {
        // The PENDING check makes publication happen once: the decision is stored before listeners
        // are called.
        if (step.getMetadata().get(INPUT_TARGET) == InputTarget.PENDING) {
            step.putMetadata(INPUT_TARGET, decision);
            notifyStepStarted(
                task, step, step.getGlobalSequence(), variables
            );
        }
    }

    private void notifyStepStarted(
        Task task, Step step, int globalSequence,
        Map<String, Object> variables
    ) {
        TaskListener listener = workflowListener(task);
        if (listener == null) return;
        try {
            listener.onStepStarted(
                task, step, globalSequence, variables
            );
        } catch (Exception e) {
            logger.log(
                Level.WARNING,
                "Failed to notify step start",
                e
            );
        }
    }

    /// 通知步骤完成（带状态检查）
    private void notifyStepCompleted(
        Task task,
        Step step,
        int globalSequence,
        StepResult result,
        Map<String, Object> variables
    ) {
        TaskListener listener = workflowListener(task);
        if (listener == null) return;
        try {
            // A start still pending at completion is published as MASKED first, so the listener
            // sees a start before every completion.
            publishInputStart(
                task, step, variables, InputTarget.MASKED
            );
            listener.onStepCompleted(
                task,
                step,
                globalSequence,
                result,
                variables
            );
        } catch (Exception e) {
            logger.log(
                Level.WARNING,
                "Failed to notify step completion",
                e
            );
        }
    }

    /// 通知步骤失败（带状态检查）
    private void notifyStepFailed(
        Task task,
        Step step,
        int globalSequence,
        StepResult result,
        Map<String, Object> variables
    ) {
        TaskListener listener = workflowListener(task);
        if (listener == null) return;
        try {
            // Same ordering rule as completion: a pending start is published as MASKED before the
            // failure callback.
            publishInputStart(
                task, step, variables, InputTarget.MASKED
            );
            listener.onStepFailed(
                task,
                step,
                globalSequence,
                result,
                variables
            );
        } catch (Exception e) {
            logger.log(
                Level.WARNING,
                "Failed to notify step failure",
                e
            );
        }
    }

    /// Returns a copy of the tracked runtime variables, or the task's own variables when none are tracked.
    private Map<String, Object> snapshotTaskVariables(Task task) {
        // Tracked variables come back as a copy; without a tracked map, task.getVariables() is
        // returned as given.
        Map<String, Object> variables = taskVariables.get(task);
        if (variables != null) return new HashMap<>(variables);
        return task != null ? task.getVariables() : new HashMap<>();
    }

    /**
     * Without a tracked map, a copy of the task's variables is registered as the tracked map and
     * returned, so later writes accumulate there.
     */
    private Map<String, Object> mutableTaskVariables(Task task) {
        Map<String, Object> variables = taskVariables.get(task);
        if (variables != null) return variables;
        if (task == null) return new HashMap<>();
        Map<String, Object> taskVars = new HashMap<>(task.getVariables());
        taskVariables.put(task, taskVars);
        return taskVars;
    }

    /**
     * The retained context's map takes priority, so gate mutations land where the next step reads
     * its variables.
     */
    private Map<String, Object> mutableRuntimeVariables(Task task) {
        ExecutionContext executionContext = taskExecutionContexts.get(task);
        if (executionContext != null) {
            return executionContext.getVariablesForModification();
        }
        return mutableTaskVariables(task);
    }

    
    /// 获取平台上下文
    public PlatformContext getPlatformContext() {
        return platformContext;
    }
    /// 检查平台是否支持特定功能
    /// @param feature 功能标识
    /// @return 是否支持该功能
    public boolean supportsFeature(PlatformContext.PlatformFeature feature) {
        return platformContext.supportsFeature(feature);
    }
    
    /**
     * 获取平台特定的服务
     */
    public <T> T getPlatformService(Class<T> serviceType) {
        return platformContext.getPlatformService(serviceType);
    }
    
    // ===== Task变量管理方法 =====

    /// 获取任务的运行时变量（返回内部Map本身，不是拷贝）
    /// 
    /// @param task 任务
    /// @return 任务变量（任务被拒绝或没有记录变量时返回null）
    public Map<String, Object> getTaskVariables(Task task) {
        // Returns the live tracked map, or null for a denied task or when nothing is tracked, for
        // example after clearTaskVariables.
        if (isDeniedTask(task)) return null;
        Map<String, Object> vars = taskVariables.get(task);
        logger.info("getTaskVariables: task=" + task.getTemplate().getTemplateId() + ", variableCount=" + (vars != null ? vars.size() : 0) + ", containsResult=" + (vars != null && vars.containsKey("result")));
        return vars;
    }
    
    /// 判断是否应该向上游传递错误
    /// 规则：
    /// 1. 结果为null时不传递
    /// 2. data为Map且__error_propagated为false时不传递
    /// 3. 其他情况都向上游传递
    /// 
    /// @param result 步骤结果
    /// @return true表示向上游传递错误（抛出异常），false表示不抛出异常
    private boolean shouldPropagateError(StepResult result) {
        // Example: data {"__error_propagated": false} returns false; data that is not a Map, or a
        // Map without that exact false value, returns true.
        if (result == null) {
            // result为null，不向上游传递错误
            return false;
        }
        
        Object data = result.getData();
        if (data instanceof java.util.Map) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> errorData = (java.util.Map<String, Object>) data;
            Object propagated = errorData.get("__error_propagated");
            if (Boolean.FALSE.equals(propagated)) {
                return false;
            }
            return true;
        }
        // data不是Map，默认向上游传递错误
        return true;
    }

    /**
     * Continues only for failed results whose Map data has "__error_handled" set to true or
     * "__error_propagated" set to false; a success, a null result or non-Map data returns false.
     */
    private static boolean shouldContinueAfterHandledError(StepResult result) {
        if (result == null || result.isSuccess()) return false;
        Object data = result.getData();
        if (!(data instanceof Map)) return false;
        @SuppressWarnings("unchecked")
        Map<String, Object> errorData = (Map<String, Object>) data;
        if (Boolean.TRUE.equals(errorData.get("__error_handled"))) {
            return true;
        }
        // Intentional non-propagation also lets execution continue with the next operation.
        return Boolean.FALSE.equals(errorData.get("__error_propagated"));
    }
    /// 注册子任务关系
    /// 
    /// @param parentTask 父任务
    /// @param childTask 子任务
    public void registerChildTask(Task parentTask, Task childTask) {
        // Both tasks' denial states must match when both are bound. A runtime control bound to the
        // parent is bound to the child too, which throws if the child is RUNNING or already holds
        // another control.
        if (parentTask != null && childTask != null) {
            checkDenialOwners(
                parentTask.getRuntimeDenialState(),
                childTask.getRuntimeDenialState()
            );
            // compute makes the link update atomic and throws when the existing entry belongs to a
            // different child object.
            parentTaskMap.compute(
                childTask,
                (key, link) -> {
                    if (link != null && link.child != childTask) {
                        throw new DenialOwnerConflict();
                    }
                    return new ParentTaskLink(childTask, parentTask);
                }
            );
            
            // Registering the same pair twice adds the child twice to the parent's list.
            childTasksMap.computeIfAbsent(parentTask, k -> new CopyOnWriteArrayList<>())
                          .add(childTask);

            RuntimeExecutionControl control =
                runtimeControls.get(parentTask);
            if (control != null) {
                bindRuntimeExecutionControl(childTask, control);
            }
            
            logger.info("Registered child task relation: parentTask=" + parentTask.getTemplate().getTemplateId() +
                       " (status=" + parentTask.getStatus() + "), childTask=" + childTask.getTemplate().getTemplateId());
        } else {
            logger.warning("Failed to register child task relation: parentTask=" + parentTask + ", childTask=" + childTask);
        }
    }
    
    /// 注销子任务关系
    /// 
    /// @param childTask 子任务
    public void unregisterChildTask(Task childTask) {
        if (childTask == null) return;
        
        // Only a link that belongs to this exact child object is removed, and the parent's list
        // entry goes with it.
        Task parentTask = removeParentLink(childTask);
        if (parentTask != null) {
            // 从childTasksMap中移除子任务
            CopyOnWriteArrayList<Task> children = childTasksMap.get(parentTask);
            if (children != null) {
                children.remove(childTask);
                // 如果列表为空，清理map
                if (children.isEmpty()) {
                    childTasksMap.remove(parentTask);
                }
            }
        }
    }
    
    /// 获取父任务
    /// 
    /// @param task 当前任务
    /// @return 父任务
    public Task getParentTask(Task task) {
        if (task == null) return null;
        ParentTaskLink link = parentTaskMap.get(task);
        return link != null ? link.parent : null;
    }

    /**
     * Unlike getParentTask, it throws DenialOwnerConflict when the entry for this key belongs to
     * another child object.
     */
    private Task denialParentOf(Task task) {
        ParentTaskLink link = parentTaskMap.get(task);
        if (link != null && link.child != task) {
            throw new DenialOwnerConflict();
        }
        return link != null ? link.parent : null;
    }

    private Task removeParentLink(Task task) {
        ParentTaskLink link = parentTaskMap.get(task);
        // remove(key, value) drops the entry only if it still holds this link, so a concurrent
        // re-registration is left in place.
        return link != null && link.child == task
            && parentTaskMap.remove(task, link)
            ? link.parent
            : null;
    }
    
    /// 检查父任务是否被取消
    /// 用于检查任务停止链，如果某一层任务停止，整体任务链都会取消执行
    /// 
    /// @param task 当前任务
    /// @return 父任务是否被取消
    private boolean isParentCancelled(Task task) {
        // getParentTask(task) 返回当前任务的父任务
        // 检查父任务是否被取消，如果是则让当前任务退出
        Task parent = getParentTask(task);
        if (parent != null) {
            boolean parentCancelled = parent.getStatus() == TaskStatus.CANCELLED;
            logger.info("Checking parent task cancellation state: currentTask=" + task.getTemplate().getTemplateId() + 
                       ", parentTask=" + parent.getTemplate().getTemplateId() + ", parentTaskStatus=" + parent.getStatus() + 
                       ", parentTaskCancelled=" + parentCancelled);
            return parentCancelled;
        }
        return false;
    }
    
    /// 递归取消任务及其所有子任务
    /// 
    /// @param task 要取消的任务
    private void cancelTaskRecursive(Task task) {
        // Depth-first: children are cancelled before their parent. Only RUNNING, non-denied tasks
        // change to CANCELLED, so a PAUSED task keeps its status, and every visited task loses its
        // child list and parent link. A running loop notices the change at its next status check.
        if (task == null) return;
        
        // 先取消所有子任务
        CopyOnWriteArrayList<Task> children = childTasksMap.get(task);
        if (children != null) {
            for (Task child : children) {
                cancelTaskRecursive(child);
            }
        }
        
        // 取消当前任务
        if (task.getStatus() == TaskStatus.RUNNING
            && !isDeniedTask(task)) {
            setTaskStatus(task, TaskStatus.CANCELLED);
            // 通知监听器
            if (taskListener != null) {
                notifyTaskCancelled(task);
            }
        }
        
        childTasksMap.remove(task);
        removeParentLink(task);
    }
    
    /// 取消指定任务（内部调用递归取消）
    /// 
    /// @param task 要取消的任务
    public void cancelTask(Task task) {
        if (task == null) return;
        
        // 递归取消任务及其所有子任务
        cancelTaskRecursive(task);
    }
    
}
