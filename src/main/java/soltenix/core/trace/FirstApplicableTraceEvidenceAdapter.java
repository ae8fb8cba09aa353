/*
 * Runs delegate adapters in constructor order and returns the first result whose captureStatus
 * metadata is not "not_applicable", tagged with this router's id. Delegates after that hit are not
 * called. If none applies, the last non-null result, or an empty one, is returned stamped
 * "not_applicable".
 */
package soltenix.core.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FirstApplicableTraceEvidenceAdapter implements TraceEvidenceAdapter {

    private final String adapterId;
    private final List<TraceEvidenceAdapter> delegates;

    public FirstApplicableTraceEvidenceAdapter(String adapterId, TraceEvidenceAdapter... delegates) {
        // A blank id falls back to "first-applicable".
        this.adapterId = adapterId != null && !adapterId.trim().isEmpty() ? adapterId.trim() : "first-applicable";
        List<TraceEvidenceAdapter> available = new ArrayList<>();
        if (delegates != null) {
            Arrays.stream(delegates)
                .filter(delegate -> delegate != null)
                .forEach(available::add);
        }
        // Null delegates are dropped, and the list is unmodifiable after construction.
        this.delegates = Collections.unmodifiableList(available);
    }

    @Override
    public String getAdapterId() {
        return adapterId;
    }

    @Override
    public TraceCaptureResult captureAfterStep(TraceCaptureContext context) {
        TraceCaptureResult last = null;
        for (TraceEvidenceAdapter delegate : delegates) {
            TraceCaptureResult captured = delegate.captureAfterStep(context);
            if (captured == null) {
                continue;
            }
            last = captured;
            // A missing status turns into the string "null" through String.valueOf and counts as
            // applicable, so a delegate that sets no status wins.
            Object status = captured.getMetadata().get("captureStatus");
            if (!"not_applicable".equals(String.valueOf(status))) {
                return captured.putMetadata("router", adapterId);
            }
        }
        // E.g. if both delegates return "not_applicable", the second one's result is returned with
        // the router id added.
        return (last != null ? last : TraceCaptureResult.empty())
            .putMetadata("router", adapterId)
            .putMetadata("captureStatus", "not_applicable");
    }
}
