/*
 * Durable record of outside side effects, keyed by run, operation path, invocation and
 * subrequest. begin returns the stored result of a finished effect, or null after recording that
 * the effect is being sent; succeeded stores its result. An effect left in the sending state is
 * reported as UnknownEffect, since it may or may not have happened.
 */
package soltenix.interfaces.engine;

import org.json.JSONObject;

import java.io.IOException;

public interface RunEffectJournal {

    final class Key {
        public final String runId;
        public final String operationPath;
        public final long invocation;
        public final long subrequest;

        public Key(String runId, String operationPath, long invocation, long subrequest) {
            this.runId = runId;
            this.operationPath = operationPath;
            this.invocation = invocation;
            this.subrequest = subrequest;
        }

        public JSONObject json() {
            return new JSONObject().put("runId", runId).put("operationPath", operationPath)
                    .put("invocation", invocation).put("subrequest", subrequest);
        }
    }

    class UnknownEffect extends IOException {
        public UnknownEffect() {
            super("The effect may or may not have happened");
        }
    }

    JSONObject begin(Key key) throws IOException;

    void succeeded(Key key, JSONObject result) throws IOException;
}
