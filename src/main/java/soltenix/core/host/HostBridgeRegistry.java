/*
 * Holds process-wide bridges that the host registers and that core modules look up through static
 * getters. The execution and recording slots each hold one bridge and fall back to shared no-op
 * instances, so callers never need a null check. These slots are volatile, so a registration on
 * one thread is seen by others. Log sinks accumulate in a copy-on-write list, and clearForTests
 * restores all three to their initial state.
 */
package soltenix.core.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry for internal host-owned bridges consumed by core modules.
 */
public final class HostBridgeRegistry {

    private static final ExecutionHostBridge NO_OP_EXECUTION_BRIDGE = new ExecutionHostBridge() {
    };

    private static final RecordingEventBridge NO_OP_RECORDING_BRIDGE = new RecordingEventBridge() {
    };

    private static volatile ExecutionHostBridge executionHostBridge = NO_OP_EXECUTION_BRIDGE;
    private static volatile RecordingEventBridge recordingEventBridge = NO_OP_RECORDING_BRIDGE;
    private static final CopyOnWriteArrayList<LogSinkBridge> logSinkBridges = new CopyOnWriteArrayList<>();

    private HostBridgeRegistry() {
    }

    public static void registerExecutionHostBridge(ExecutionHostBridge bridge) {
        // Passing null unregisters by restoring the no-op bridge, and a later registration
        // replaces the earlier one.
        executionHostBridge = bridge != null ? bridge : NO_OP_EXECUTION_BRIDGE;
    }

    public static ExecutionHostBridge getExecutionHostBridge() {
        return executionHostBridge;
    }

    public static void registerRecordingEventBridge(RecordingEventBridge bridge) {
        recordingEventBridge = bridge != null ? bridge : NO_OP_RECORDING_BRIDGE;
    }

    public static RecordingEventBridge getRecordingEventBridge() {
        return recordingEventBridge;
    }

    public static void registerLogSinkBridge(LogSinkBridge bridge) {
        if (bridge == null) {
            return;
        }
        // Prevent duplicate registration (deduplicate by equality)
        if (!logSinkBridges.contains(bridge)) {
            // Equality here means equals, so a sink that does not override it is rejected only
            // when the same instance is passed again.
            logSinkBridges.add(bridge);
        }
    }

    public static List<LogSinkBridge> getLogSinkBridges() {
        // Returns a snapshot copy, so sinks registered afterwards do not appear in it and callers
        // cannot change the registry through it.
        return Collections.unmodifiableList(new ArrayList<>(logSinkBridges));
    }

    /**
     * Test-only reset between test execution contexts.
     */
    public static void clearForTests() {
        executionHostBridge = NO_OP_EXECUTION_BRIDGE;
        recordingEventBridge = NO_OP_RECORDING_BRIDGE;
        logSinkBridges.clear();
    }
}
