/*
 * Outcome of one step: success flag, message, data, execution time and the control flags that tell
 * the engine to jump, return from the template or terminate the task. A message key with its
 * arguments lets a reader translate the message.
 */
package soltenix.interfaces.model;

import java.util.HashMap;
import java.util.Map;

public class StepResult {

    private final boolean success;
    private final String message;
    private final Map<String, Object> data;
    private final long executionTime;
    private final boolean jumped;
    private final boolean returned;
    private final boolean terminated;
    private final String messageKey;
    private final Map<String, Object> messageArguments;

    public StepResult(boolean success, String message, Map<String, Object> data) {
        this(success, message, data, 0L, false, false, false);
    }

    public StepResult(boolean success, String message, Map<String, Object> data, long executionTime,
            boolean jumped, boolean returned, boolean terminated) {
        this(success, message, data, executionTime, jumped, returned, terminated, null, null);
    }

    public StepResult(boolean success, String message, Map<String, Object> data, long executionTime,
            boolean jumped, boolean returned, boolean terminated, String messageKey,
            Map<String, Object> messageArguments) {
        this.success = success;
        this.message = message;
        this.data = data != null ? new HashMap<>(data) : new HashMap<>();
        this.executionTime = executionTime;
        this.jumped = jumped;
        this.returned = returned;
        this.terminated = terminated;
        this.messageKey = messageKey;
        this.messageArguments = messageArguments;
    }

    public static StepResult success(String message) {
        return success(message, null);
    }

    public static StepResult success(String message, Map<String, Object> data) {
        return success(message, data, 0L);
    }

    public static StepResult success(String message, Map<String, Object> data, long executionTime) {
        return new StepResult(true, message, data, executionTime, false, false, false);
    }

    public static StepResult failure(String message) {
        return failure(message, null);
    }

    public static StepResult failure(String message, Map<String, Object> data) {
        return new StepResult(false, message, data);
    }

    public static StepResult jumpSuccess(String message) {
        return new StepResult(true, message, null, 0L, true, false, false);
    }

    public static StepResult returnSuccess(String message) {
        return returnSuccess(message, null);
    }

    public static StepResult returnSuccess(String message, Map<String, Object> data) {
        return new StepResult(true, message, data, 0L, false, true, false);
    }

    /** Also returned, so loops and step runners that stop on a returned result stop here too. */
    public static StepResult terminateSuccess(String message, Map<String, Object> data) {
        return new StepResult(true, message, data, 0L, false, true, true);
    }

    /** A copy of this result with the given data and every other field kept. */
    public StepResult withData(Map<String, Object> newData) {
        return new StepResult(success, message, newData, executionTime, jumped, returned, terminated,
                messageKey, messageArguments);
    }

    /**
     * The structured error code of a failed result (its "__error_code", "errorCode" or
     * "extensionErrorCode"), or null when the failure carries none.
     */
    public String failureCause() {
        if (success) {
            return null;
        }
        for (String key : new String[] {"__error_code", "errorCode", "extensionErrorCode"}) {
            if (data.get(key) != null) {
                return String.valueOf(data.get(key));
            }
        }
        return null;
    }

    /**
     * The structured cause that stops retries and recovery, or null: a runtime-control denial, a
     * terminated failure, an outcome that could not be confirmed or a denial-owner conflict.
     */
    public String blockingCause() {
        if (success) {
            return null;
        }
        String cause = failureCause();
        if (Boolean.TRUE.equals(data.get("__runtime_control_denied"))) {
            return cause != null ? cause : "RUNTIME_CONTROL_DENIED";
        }
        if ("OUTCOME_UNKNOWN".equals(cause) || "RUNTIME_DENIAL_OWNER_CONFLICT".equals(cause)) {
            return cause;
        }
        return terminated ? (cause != null ? cause : "TERMINATED") : null;
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public Map<String, Object> getData() { return data; }
    public Object getData(String key) { return data.get(key); }
    public long getExecutionTime() { return executionTime; }
    public boolean isJumped() { return jumped; }
    public boolean isReturned() { return returned; }
    public boolean isTerminated() { return terminated; }
    public String getMessageKey() { return messageKey; }
    public Map<String, Object> getMessageArguments() { return messageArguments; }

    @Override
    public String toString() {
        return "StepResult{success=" + success + ", message=" + message + "}";
    }
}
