/*
 * Lets core code drive a host's current task and debug overlay; every method defaults to a no-op,
 * and isTaskRunning defaults to false.
 */
package soltenix.core.host;

import soltenix.core.model.Task;

/**
 * Internal execution-host bridge.
 */
public interface ExecutionHostBridge {

    default void setCurrentTask(Task task) {
    }

    default void clearCurrentTask() {
    }

    default void updateDebugOverlay() {
    }

    default void hideDebugOverlay() {
    }

    default void showDebugOverlay() {
    }

    default void stopCurrentTask() {
    }

    default boolean isTaskRunning() {
        return false;
    }
}
