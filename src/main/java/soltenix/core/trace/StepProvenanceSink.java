/*
 * Single-method callback taking a task id, sequence and metadata, so a lambda fits.
 */
package soltenix.core.trace;

import java.util.Map;

@FunctionalInterface
public interface StepProvenanceSink {

    void record(String taskId, int sequence, Map<String, Object> metadata);
}
