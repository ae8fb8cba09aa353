/*
 * Contract for adapters that capture evidence after a step, plus a shared no-op instance.
 */
package soltenix.core.trace;

public interface TraceEvidenceAdapter {

    String getAdapterId();

    TraceCaptureResult captureAfterStep(TraceCaptureContext context);

    static TraceEvidenceAdapter noop() {
        return NOOP;
    }

    /**
     * Its captureStatus is "not_configured", not "not_applicable", so
     * FirstApplicableTraceEvidenceAdapter treats it as applicable and stops there.
     */
    TraceEvidenceAdapter NOOP = new TraceEvidenceAdapter() {
        @Override
        public String getAdapterId() {
            return "noop";
        }

        @Override
        public TraceCaptureResult captureAfterStep(TraceCaptureContext context) {
            return TraceCaptureResult.empty()
                .putMetadata("adapter", getAdapterId())
                .putMetadata("captureStatus", "not_configured");
        }
    };
}
