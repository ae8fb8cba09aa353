/*
 * Wraps java.nio file calls in static helpers that never throw checked exceptions: writers,
 * deleters and directory creators report success as a boolean, readers and path helpers return
 * null or an empty string, and each caught IOException is logged through Log with
 * FailureDiagnostics before the fallback value is returned. Every write goes through the
 * four-argument writeTextToFile, which creates missing parent directories first, so callers may
 * write to paths whose folders do not exist yet. The line writers only build one string and
 * delegate to it, while the timestamp and path helpers are pure string work with no file access.
 */
package soltenix.core.util;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * File Utilities (Util class)
 * Provides text writing, directory management, and path helper methods.
 * 
 * <p>This utility class provides common file operations:
 * <ul>
 *   <li>Text file reading and writing</li>
 *   <li>Directory creation and management</li>
 *   <li>Timestamp formatting</li>
 *   <li>Path manipulation</li>
 * </ul>
 * 
 */
public class FileUtils {

    /**
     * Platform separator, "\n" on Linux and "\r\n" on Windows, so files written here get different
     * line endings depending on the host.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Passed as a name because OutputStreamWriter and new String(bytes, name) take one; an unknown
     * name raises UnsupportedEncodingException, an IOException, which the catch blocks turn into
     * false or null.
     */
    private static final String CHARSET = StandardCharsets.UTF_8.name();

    // ==================== Text reading and writing ====================

    /**
     * Write text to the file.
     * 
     */
    public static boolean writeTextToFile(String filePath, String content, boolean append) {
        // Defaults to UTF-8; append=false truncates an existing file.
        return writeTextToFile(filePath, content, append, CHARSET);
    }

    /**
     * Write text to the file.
     * 
     */
    public static boolean writeTextToFile(String filePath, String content, boolean append, String charset) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        try {
            Path path = Paths.get(filePath);
            
            // Create parent directories (if they don't exist)
            Path parentDir = path.getParent();
            // Directories are created before the stream opens because FileOutputStream fails with
            // FileNotFoundException when the parent folder is missing; createDirectories also
            // builds every missing ancestor.
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // Write file
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(filePath, append), charset)) {
                // The writer is closed, and its buffer flushed, before true is returned, so an
                // error raised while closing also reaches the catch and yields false.
                writer.write(content);
            }

            return true;
        } catch (IOException e) {
            Log.warn("FileUtils", "Failure: %s", FailureDiagnostics.describe(e));
            return false;
        }
    }

    /**
     * Write multiple lines of text to the file.
     * 
     */
    public static boolean writeLinesToFile(String filePath, List<String> lines, boolean append) {
        // A null or empty list writes nothing and returns false, so no empty file is created or
        // truncated.
        if (lines == null || lines.isEmpty()) {
            return false;
        }

        // Separators go only between lines, with none after the last: ["a","b"] becomes "a" +
        // separator + "b". Two appending calls in a row therefore join the last line of one batch
        // to the first line of the next.
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            content.append(lines.get(i));
            if (i < lines.size() - 1) {
                content.append(LINE_SEPARATOR);
            }
        }

        return writeTextToFile(filePath, content.toString(), append);
    }

    /**
     * Write multiple lines of text to the file; the last line ends with a line separator
     * only when addTrailingNewline is true.
     *
     */
    public static boolean writeLinesToFile(String filePath, List<String> lines, boolean append, boolean addTrailingNewline) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }

        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            // Every line gets a separator, and the final one is cut off only when not wanted:
            // ["a","b"] with addTrailingNewline true writes "a", separator, "b", separator; with
            // false it matches the three-argument overload.
            content.append(line).append(LINE_SEPARATOR);
        }
        if (!addTrailingNewline && content.length() > 0) {
            // Remove the final separator so the lines are only joined by the system line separator.
            content.setLength(content.length() - LINE_SEPARATOR.length());
        }
        return writeTextToFile(filePath, content.toString(), append);
    }

    /**
     * Append text to the file.
     * 
     */
    public static boolean appendToFile(String filePath, String content) {
        // Creates the file when it is absent, as FileOutputStream does in append mode.
        return writeTextToFile(filePath, content, true);
    }

    /**
     * Read the full text content of the file.
     * 
     */
    public static String readTextFromFile(String filePath) {
        return readTextFromFile(filePath, CHARSET);
    }

    /**
     * Read the full text content of the file.
     * 
     */
    public static String readTextFromFile(String filePath, String charset) {
        // An empty path, a missing file and a read error all give null, so the result alone cannot
        // tell these cases apart.
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        try {
            Path path = Paths.get(filePath);
            if (!Files.exists(path)) {
                return null;
            }
            // Loads the whole file into memory in one read.
            return new String(Files.readAllBytes(path), charset);
        } catch (IOException e) {
            Log.warn("FileUtils", "Failure: %s", FailureDiagnostics.describe(e));
            return null;
        }
    }

    // ==================== File and directory checks ====================

    /**
     * Check whether the file exists.
     * 
     */
    public static boolean fileExists(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        return Files.exists(Paths.get(filePath));
    }

    /**
     * Delete the file.
     * 
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        try {
            Path path = Paths.get(filePath);
            // A missing file returns false without logging; Files.delete on a non-empty directory
            // throws DirectoryNotEmptyException, which is caught and also gives false.
            if (!Files.exists(path)) {
                return false;
            }
            Files.delete(path);
            return true;
        } catch (IOException e) {
            Log.warn("FileUtils", "Failure: %s", FailureDiagnostics.describe(e));
            return false;
        }
    }

    /**
     * Create a directory.
     * 
     */
    public static boolean createDirectories(String dirPath) {
        if (dirPath == null || dirPath.isEmpty()) {
            return false;
        }
        
        try {
            Path path = Paths.get(dirPath);
            // Only existence is checked, so any existing path returns true and is left unchanged.
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
            return true;
        } catch (IOException e) {
            Log.warn("FileUtils", "Failure: %s", FailureDiagnostics.describe(e));
            return false;
        }
    }

    // ==================== Time and timestamps ====================

    /**
     * Format a timestamp into a string.
     * 
     */
    public static String formatTimestamp(long timestamp) {
        // A new SimpleDateFormat is made per call because that class holds mutable state and is
        // not thread-safe; the pattern has no colons or spaces and uses the JVM default time zone,
        // so 0 under UTC gives "1970-01-01_00-00-00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(new Date(timestamp));
    }

    /**
     * Get the current timestamp string.
     * 
     */
    public static String getCurrentTimestamp() {
        return formatTimestamp(System.currentTimeMillis());
    }

    // ==================== Path manipulation ====================

    /**
     * Normalizes a file path (converts forward and back slashes to the system separator).
     * 
     */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        // Both replacements run, so the result uses only File.separator: "a\\b/c" becomes "a/b/c"
        // where the separator is "/" and "a\\b\\c" where it is "\\".
        return path.replace("/", File.separator).replace("\\", File.separator);
    }

    /**
     * Get the parent directory of the file path.
     * 
     */
    public static String getParentDirectory(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        Path path = Paths.get(filePath);
        Path parent = path.getParent();
        // A bare name such as "notes.txt" has no parent and gives null, not ".".
        return parent != null ? parent.toString() : null;
    }

    /**
     * Get the file name (without the directory path).
     * 
     */
    public static String getFileName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        Path path = Paths.get(filePath);
        // A root path has no file name
        Path fileName = path.getFileName();
        return fileName != null ? fileName.toString() : null;
    }

    /**
     * Get the file extension.
     * 
     */
    public static String getFileExtension(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        String fileName = getFileName(filePath);
        if (fileName == null) {
            return "";
        }
        // dotIndex > 0 rejects names that start with a dot, and the upper bound rejects a trailing
        // dot: ".bashrc" and "file." give "", while "archive.tar.gz" gives "gz", without the dot
        // and in its original case.
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex > 0 && dotIndex < fileName.length() - 1) 
            ? fileName.substring(dotIndex + 1) 
            : "";
    }
}
