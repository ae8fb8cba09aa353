/*
 * Files a run writes. resolveString turns a path written in a template into an absolute path,
 * expanding a leading "~" to the user's home; recordWritten notes a written file in the engine's
 * log, not in the context's console log that log.write exports.
 */
package soltenix.interfaces.engine;

import soltenix.core.logging.Log;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class RunFiles {

    private RunFiles() {
    }

    public static String resolveString(ExecutionContext context, String path) {
        String expanded = path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
        return Paths.get(expanded).toAbsolutePath().normalize().toString();
    }

    public static void recordWritten(ExecutionContext context, String operationType, Path file) {
        Log.info("RunFiles", "%s wrote %s", operationType, file.toAbsolutePath());
    }
}
