/* Receives each trace event as it is emitted, for example to stream a run's progress. */
package soltenix.core.trace;

public interface ExecutionEventSink {

    void onEvent(ExecutionEvent event);
}
