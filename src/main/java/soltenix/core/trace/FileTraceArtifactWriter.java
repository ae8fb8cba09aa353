/*
 * Stores trace artifacts as files under artifacts/files inside a fixed root. It returns a record
 * with the stored name, the root-relative and absolute paths, the content type, the size and a
 * SHA-256 hex digest. writeText encodes its text as UTF-8 and delegates to writeBytes. Names are
 * sanitized, and a name that already exists gets a numeric suffix instead of being overwritten.
 * writeBytes is synchronized, so the existence check in uniquePath and the write cannot interleave
 * with another call on the same instance.
 */
package soltenix.core.trace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileTraceArtifactWriter implements TraceArtifactWriter {

    private final Path root;

    public FileTraceArtifactWriter(Path root) {
        if (root == null) {
            throw new IllegalArgumentException("Trace artifact root is required");
        }
        // The root is stored absolute and normalized so the startsWith check and relativize
        // compare paths of the same form.
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public TraceStoredArtifact writeText(String artifactId, String fileName, String contentType, String text)
        throws IOException {
        // Null text is written as an empty file.
        byte[] bytes = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
        return writeBytes(artifactId, fileName, contentType, bytes);
    }

    public synchronized TraceStoredArtifact writeBytes(String artifactId, String fileName, String contentType, byte[] content)
        throws IOException {
        byte[] bytes = content != null ? content : new byte[0];
        String safeArtifactId = sanitize(artifactId, "artifact");
        // Fallback chain: a blank artifact id becomes "artifact", and a blank file name takes the
        // sanitized id; e.g. "my report.txt" becomes "my_report.txt".
        String safeFileName = sanitize(fileName, safeArtifactId);
        Path relativePath = Paths.get("artifacts", "files", safeFileName);
        Path target = uniquePath(root.resolve(relativePath).normalize());
        // The sanitizer keeps dots, so a name such as "." or ".." survives it; the normalized
        // target must sit directly in artifacts/files before anything is written.
        if (!root.resolve(relativePath.getParent()).equals(target.getParent())) {
            throw new IOException("Trace artifact path escapes the configured root");
        }
        // Creates artifacts/files on the first write.
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        // Gives a root-relative path with platform separators, e.g. artifacts/files/report-2.txt.
        Path storedRelativePath = root.relativize(target);
        return new TraceStoredArtifact(
            safeArtifactId,
            target.getFileName().toString(),
            storedRelativePath.toString(),
            target.toString(),
            contentType != null ? contentType : "",
            bytes.length,
            sha256(bytes)
        );
    }

    /**
     * Tries suffixes from 2 up to 9999 before the extension, e.g. report.txt → report-2.txt →
     * report-3.txt. Because dotIndex must be above zero, ".env" keeps its whole name as the base
     * and becomes ".env-2".
     */
    private Path uniquePath(Path candidate) throws IOException {
        if (!Files.exists(candidate)) {
            return candidate;
        }
        String fileName = candidate.getFileName().toString();
        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }
        Path parent = candidate.getParent();
        for (int index = 2; index < 10000; index++) {
            Path next = parent.resolve(baseName + "-" + index + extension);
            if (!Files.exists(next)) {
                return next;
            }
        }
        throw new IOException("Unable to allocate a unique trace artifact path");
    }

    private String sanitize(String value, String fallback) {
        String raw = value == null || value.trim().isEmpty() ? fallback : value.trim();
        // Each run of disallowed characters collapses to one underscore, e.g. "a/b\\c" becomes
        // "a_b_c".
        String sanitized = raw.replaceAll("[^A-Za-z0-9._-]+", "_");
        return sanitized.isEmpty() ? fallback : sanitized;
    }

    private String sha256(byte[] bytes) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Each byte is formatted as two lowercase hex digits, giving 64 characters for the
                // 32-byte digest.
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal with a single IOException type.
            throw new IOException("SHA-256 digest is unavailable", e);
        }
    }
}
