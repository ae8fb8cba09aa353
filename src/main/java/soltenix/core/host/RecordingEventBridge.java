package soltenix.core.host;

/**
 * Internal bridge for host-owned recording event forwarding.
 */
public interface RecordingEventBridge {

    /**
     * Handle an accessibility event.
     *
     * @param event the native accessibility event
     */
    default void handleAccessibilityEvent(Object event) {
    }
}
