/*
 * Per-task runtime state handed to every executor: the live variable map, the owning task and its
 * parent task or parent context, the platform, buffered console output, and the loop scope stack
 * that break/continue requests act on. It carries the runtime denial state shared with its task
 * chain and the trusted runtime execution control, both bound at most once. Nested operation lists
 * re-enter the engine through the nested operation runner the engine installs.
 */
package soltenix.interfaces.engine;

import soltenix.core.model.Task;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.StepResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class ExecutionContext implements RuntimeDenialCarrier {

    /** Runs a nested operation list against a context, as TaskEngine.executeNestedOperations does. */
    @FunctionalInterface
    public interface NestedOperationRunner {
        StepResult run(String parameterName, List<Operation> operations, ExecutionContext context);
    }

    /** One buffered console line with its level and the time it was written. */
    public static final class LogEntry {
        private final String level;
        private final String message;
        private final long timestamp;

        public LogEntry(String level, String message, long timestamp) {
            this.level = level;
            this.message = message;
            this.timestamp = timestamp;
        }

        public String getLevel() { return level; }
        public String getMessage() { return message; }
        public long getTimestamp() { return timestamp; }
    }

    /** One entered loop and the iteration it is currently running. */
    private static final class LoopFrame {
        final String loopId;
        Map<String, Object> iteration = Map.of();
        LoopFrame(String loopId) { this.loopId = loopId; }
    }

    private final PlatformContext platformContext;
    private final Map<String, Object> variables;
    private final Object task;
    private final Object parentTask;
    private final ExecutionContext parentContext;
    private final List<LogEntry> consoleLogs = Collections.synchronizedList(new ArrayList<>());
    private final Deque<LoopFrame> loops = new ArrayDeque<>();
    /** Depth of the outermost loop a pending break leaves; 0 means no break is pending. */
    private int breakDepth;
    /** Depth of the loop a pending continue resumes; loops deeper than it are left. 0 means none. */
    private int continueDepth;
    private final AtomicReference<RuntimeDenialState> runtimeDenialState = new AtomicReference<>();
    private final AtomicReference<RuntimeExecutionControl> runtimeControl = new AtomicReference<>();
    private volatile NestedOperationRunner nestedOperationRunner;

    public ExecutionContext(PlatformContext platformContext, Map<String, Object> variables, Object task) {
        this(platformContext, variables, task, null, null);
    }

    public ExecutionContext(PlatformContext platformContext, Map<String, Object> variables, Object task,
                            Object parentTask) {
        this(platformContext, variables, task, parentTask, null);
    }

    /** The given map is used live, so writes through this context reach the caller's map. */
    public ExecutionContext(PlatformContext platformContext, Map<String, Object> variables, Object task,
                            Object parentTask, ExecutionContext parentContext) {
        this.platformContext = platformContext;
        this.variables = variables != null ? variables : new HashMap<>();
        this.task = task;
        this.parentTask = parentTask;
        this.parentContext = parentContext;
    }

    public PlatformContext getPlatformContext() { return platformContext; }
    public Object getTask() { return task; }
    public Object getParentTask() { return parentTask; }
    public ExecutionContext getParentContext() { return parentContext; }

    public boolean isAndroid() {
        return platformContext != null
                && platformContext.getPlatformType() == PlatformContext.PlatformType.ANDROID;
    }

    // ===== Variables =====

    /** A snapshot copy; changes to it do not reach the context. */
    public Map<String, Object> getVariables() {
        return new HashMap<>(variables);
    }

    /** The live map itself. */
    public Map<String, Object> getVariablesForModification() {
        return variables;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void updateVariables(Map<String, Object> updates) {
        variables.putAll(updates);
    }

    // ===== Console output =====

    public void addConsoleLog(String level, String message) {
        consoleLogs.add(new LogEntry(level, message, System.currentTimeMillis()));
    }

    /** Entries in write order, as a copy. */
    public List<LogEntry> getConsoleLogs() {
        synchronized (consoleLogs) {
            return new ArrayList<>(consoleLogs);
        }
    }

    // ===== Flow control =====

    /** Moves the owning task to another top-level operation; an out-of-range index is ignored. */
    public void jumpToOperation(int operationIndex) {
        if (task instanceof Task) {
            ((Task) task).jumpToOperation(operationIndex);
        }
    }

    public void enterLoop(String loopId) {
        loops.push(new LoopFrame(loopId));
    }

    /** Leaves the innermost loop and drops break/continue requests no remaining loop still owes. */
    public void exitLoop() {
        loops.poll();
        int depth = loops.size();
        if (breakDepth > depth) breakDepth = 0;
        if (continueDepth > depth) continueDepth = 0;
    }

    public boolean isInLoop() {
        return !loops.isEmpty();
    }

    /** Example: levels 2 inside two nested loops leaves both. Levels are clamped to the loops entered. */
    public void requestBreak(int levels) {
        breakDepth = targetDepth(levels);
    }

    /** Example: levels 2 leaves the inner loop and continues the one around it. */
    public void requestContinue(int levels) {
        continueDepth = targetDepth(levels);
    }

    private int targetDepth(int levels) {
        int depth = loops.size();
        return Math.max(1, depth - Math.max(1, levels) + 1);
    }

    /** True while the current loop must end, either by a break or by a continue aimed further out. */
    public boolean shouldBreak() {
        int depth = loops.size();
        return (breakDepth > 0 && depth >= breakDepth) || (continueDepth > 0 && depth > continueDepth);
    }

    /** True when the current loop should skip the rest of its body and start its next pass. */
    public boolean shouldContinue() {
        return continueDepth > 0 && loops.size() == continueDepth;
    }

    /** Called before each pass: clears the requests aimed at this loop and its iteration record. */
    public void resetCurrentLoopState() {
        int depth = loops.size();
        if (breakDepth >= depth) breakDepth = 0;
        if (continueDepth >= depth) continueDepth = 0;
        LoopFrame frame = loops.peek();
        if (frame != null) frame.iteration = Map.of();
    }

    public void setCurrentLoopIteration(String loopType, int iteration, String variable, Object value) {
        LoopFrame frame = loops.peek();
        if (frame == null) return;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("loopType", loopType);
        info.put("loopIteration", iteration);
        if (variable != null && !variable.isEmpty()) {
            info.put("loopVariable", variable);
            info.put("loopValue", value);
        }
        frame.iteration = info;
    }

    /**
     * Step metadata describing the innermost loop pass, for example {loopId=for_1, loopDepth=1,
     * loopType=for-range, loopIteration=2, loopVariable=i, loopValue=2}; empty outside loops.
     */
    public Map<String, Object> getCurrentLoopDebugMetadata() {
        LoopFrame frame = loops.peek();
        if (frame == null) return new HashMap<>();
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("loopId", frame.loopId);
        metadata.put("loopDepth", loops.size());
        metadata.putAll(frame.iteration);
        return metadata;
    }

    // ===== Nested operations =====

    public void setNestedOperationRunner(NestedOperationRunner runner) {
        this.nestedOperationRunner = runner;
    }

    public boolean hasNestedOperationRunner() {
        return nestedOperationRunner != null;
    }

    public StepResult executeNestedOperations(String parameterName, List<Operation> operations) {
        NestedOperationRunner runner = nestedOperationRunner;
        if (runner == null) {
            throw new IllegalStateException("No nested operation runner is installed");
        }
        return runner.run(parameterName, operations, this);
    }

    // ===== Runtime denial and control =====

    @Override
    public RuntimeDenialState getRuntimeDenialState() {
        return runtimeDenialState.get();
    }

    /** The first binding wins; the state actually bound is returned. */
    public RuntimeDenialState bindRuntimeDenialStateIfUnbound(RuntimeDenialState proposedState) {
        runtimeDenialState.compareAndSet(null,
                Objects.requireNonNull(proposedState, "Runtime denial state is required"));
        return runtimeDenialState.get();
    }

    /** A null control is ignored; a second, different control is refused. */
    public void bindRuntimeExecutionControl(RuntimeExecutionControl control) {
        if (control == null) return;
        if (!runtimeControl.compareAndSet(null, control) && runtimeControl.get() != control) {
            throw new IllegalStateException("Context runtime authority is already bound");
        }
    }

    public RuntimeExecutionControl getRuntimeExecutionControl() {
        return runtimeControl.get();
    }
}
