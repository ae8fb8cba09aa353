/*
 * One run's denial state, shared by its task chain and contexts. Operation types whose name starts
 * with "__" are reserved for the engine itself: a template step of such a type, or a registry
 * lookup refused for one, denies the whole run. Once denied the state stays denied, and every
 * later step ends with the same terminated failure carrying the denial code. openScope makes the
 * state current for the thread until the scope is closed.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.Map;

public class RuntimeDenialState {

    public static final String DENIAL_CODE = "RESERVED_OPERATION_DENIED";
    private static final String RESERVED_PREFIX = "__";
    private static final ThreadLocal<RuntimeDenialState> CURRENT = new ThreadLocal<>();

    private volatile String deniedOperationType;

    /** Restores the thread's previous current state when closed. */
    public static final class Scope implements AutoCloseable {
        private final RuntimeDenialState previous;

        private Scope(RuntimeDenialState previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                CURRENT.remove();
            }
        }
    }

    /** The state of the thread's innermost open scope, or null. */
    public static RuntimeDenialState current() {
        return CURRENT.get();
    }

    public static boolean isReservedOperation(String operationType) {
        return operationType != null && operationType.trim().startsWith(RESERVED_PREFIX);
    }

    public Scope openScope() {
        Scope scope = new Scope(CURRENT.get());
        CURRENT.set(this);
        return scope;
    }

    public boolean isDenied() {
        return deniedOperationType != null;
    }

    /** Denies the run when the type is reserved; true when it was. */
    public synchronized boolean denyReservedOperation(String operationType) {
        if (!isReservedOperation(operationType)) {
            return false;
        }
        if (deniedOperationType == null) {
            deniedOperationType = operationType;
        }
        return true;
    }

    public synchronized void recordLookupDenial(OperationTypeRegistry.ExecutorLookup lookup) {
        if (deniedOperationType == null) {
            deniedOperationType = String.valueOf(lookup.getOperationType());
        }
    }

    public String getDenialCode() {
        return DENIAL_CODE;
    }

    /** The terminated failure every step of a denied run ends with. */
    public StepResult toFailedTerminalResult() {
        Map<String, Object> data = new HashMap<>();
        data.put("__error_code", DENIAL_CODE);
        data.put("__runtime_control_denied", true);
        data.put("__denied_operation_type", deniedOperationType);
        return new StepResult(false, "Reserved operation type is not allowed: " + deniedOperationType,
                data, 0L, false, false, true);
    }
}
