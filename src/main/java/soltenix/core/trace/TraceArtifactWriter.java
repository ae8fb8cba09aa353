/* Stores artifacts of a run trace; noop() is a writer that is never available and stores nothing. */
package soltenix.core.trace;

import java.io.IOException;

/**
 * Callers can check isAvailable before writing, since the no-op writer fails every write.
 */
public interface TraceArtifactWriter {

    boolean isAvailable();

    TraceStoredArtifact writeText(String artifactId, String fileName, String contentType, String text)
            throws IOException;

    TraceStoredArtifact writeBytes(String artifactId, String fileName, String contentType, byte[] content)
            throws IOException;

    /**
     * Returns the one shared NOOP instance, so every call gives the same object.
     */
    static TraceArtifactWriter noop() {
        return NOOP;
    }

    /**
     * Both write methods throw IOException instead of returning null, so a caller that skips
     * isAvailable gets an error rather than a missing artifact.
     */
    TraceArtifactWriter NOOP = new TraceArtifactWriter() {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public TraceStoredArtifact writeText(String artifactId, String fileName, String contentType, String text)
                throws IOException {
            throw new IOException("No trace artifact writer is configured");
        }

        @Override
        public TraceStoredArtifact writeBytes(String artifactId, String fileName, String contentType, byte[] content)
                throws IOException {
            throw new IOException("No trace artifact writer is configured");
        }
    };
}
