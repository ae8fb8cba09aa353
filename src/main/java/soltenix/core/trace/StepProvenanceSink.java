/*
 * Single-method callback taking a step name, sequence and metadata, so a lambda fits.
 */
package soltenix.core.trace;

import java.util.Map;

@FunctionalInterface
public interface StepProvenanceSink {

    void record(String stepName, int sequence, Map<String, Object> metadata);
}
