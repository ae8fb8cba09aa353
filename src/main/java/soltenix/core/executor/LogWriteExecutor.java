/*
 * Exports the log entries buffered in the execution context to a text file. execute takes the raw
 * filePath value, substitutes ${timestamp} and ${name} placeholders from the context variables,
 * and passes the path through RunFiles.resolveString. It then reads append and filter from the
 * resolved parameters, keeps entries at or above the filter level, and formats them one per line
 * before FileUtils writes them. A successful write is recorded with RunFiles.recordWritten and
 * reported with the entry count and file size, while validate checks the same parameters
 * statically, without variables.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.core.util.FileUtils;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.ExecutionContext.LogEntry;
import soltenix.interfaces.engine.RunFiles;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * log.write - writes buffered console.write logs to a file
 */
public class LogWriteExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        // The same identifier tags the written file in RunFiles.recordWritten; validate compares
        // against its own copy of this literal, so both must change together.
        return "log.write";
    }

    // Log level priority mapping: smaller value = lower priority
    private static final Map<String, Integer> LEVEL_PRIORITIES = new HashMap<>();
    static {
        // filterLogs keeps an entry when its priority is greater than or equal to the filter's, so
        // filter WARN (2) keeps WARN and ERROR and drops DEBUG and INFO.
        LEVEL_PRIORITIES.put("DEBUG", 0);
        LEVEL_PRIORITIES.put("INFO", 1);
        LEVEL_PRIORITIES.put("WARN", 2);
        LEVEL_PRIORITIES.put("ERROR", 3);
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // Created before the try block so the catch below can still use it to describe the
        // failure.
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();
            Map<String, Object> variables = executionContext.getVariablesForModification();

            // 1. Get and validate required parameters
            ParameterValue filePathParam = operation.getParameterValue("filePath");
            // Only an absent parameter is rejected here; an empty value goes on as an empty
            // string, and blank paths are rejected only by validate.
            if (filePathParam == null) {
                return StepResult.failure("filePath parameter must not be empty");
            }
            // The base value is read directly instead of through resolveParameters, so ${...}
            // placeholders in the path are handled by resolveFilePathVariables below.
            String filePath = getBaseValueAsString(filePathParam);

            // Handle built-in variable substitution in file path
            filePath = resolveFilePathVariables(filePath, variables);
            // Blank paths skip RunFiles resolution; getBaseValueAsString never returns null, so
            // the null check only guards the trim.
            if (filePath != null && !filePath.trim().isEmpty()) {
                filePath = RunFiles.resolveString(executionContext, filePath);
            }

            // 2. Resolve optional parameters with automatic type conversion
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            // append parameter: supports both boolean and string
            boolean append = false;
            // append defaults to false; a String goes through Boolean.parseBoolean ("True" gives
            // true, "yes" gives false), and any other type such as a Number leaves it false.
            Object appendObj = params.get("append");
            if (appendObj instanceof Boolean) {
                append = (boolean) appendObj;
            } else if (appendObj instanceof String) {
                append = Boolean.parseBoolean((String) appendObj);
            }

            // filter parameter: validate against log levels
            String filterLevel = null;
            Object filterObj = params.get("filter");
            if (filterObj instanceof String) {
                // Matching is case-insensitive ("warn" becomes WARN); a non-String filter value is
                // ignored here entirely.
                String levelStr = ((String) filterObj).toUpperCase();
                if (LEVEL_PRIORITIES.containsKey(levelStr)) {
                    filterLevel = levelStr;
                }
                // Invalid levels are silently ignored (no filtering applied)
            }

            // 3. Get buffered logs from console.write
            List<LogEntry> logs = executionContext.getConsoleLogs();

            // 4. Filter logs by level if specified
            List<LogEntry> filteredLogs = filterLogs(logs, filterLevel);

            // If no logs after filtering, skip file writing
            if (filteredLogs.isEmpty()) {
                // Returning before the write means the file is neither created nor truncated when
                // nothing passes the filter, even with append false.
                return StepResult.success("No logs to write");
            }

            // 5. Format logs
            String logContent = formatLogs(filteredLogs);

            // 6. Write to file
            boolean success = FileUtils.writeTextToFile(filePath, logContent, append);

            if (success) {
                // The size is read after the write, so in append mode it covers the whole file,
                // not just the new entries.
                File logFile = new File(filePath);
                RunFiles.recordWritten(executionContext, getOperationTypeIdentifier(), logFile.toPath());
                long fileSize = logFile.length();
                int logCount = filteredLogs.size();
                String resultMessage = String.format(
                        "Wrote %d log entries to file: %s (size: %d bytes)",
                        logCount, diagnostics.parameter(operation, "filePath", filePath), fileSize
                );
                return StepResult.success(resultMessage);
            } else {
                return StepResult.failure("Failed to write log file: " + diagnostics.parameter(operation, "filePath", filePath));
            }

        } catch (Exception e) {
            // Any exception, including one from path resolution or file recording, is turned into
            // a failure result instead of propagating.
            Log.warn("LogWriteExecutor", "Failure: %s", diagnostics.failure(e));
            return StepResult.failure("Log write execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    /**
     * Filter logs by minimum level priority
     */
    private List<LogEntry> filterLogs(List<LogEntry> logs, String filterLevel) {
        if (filterLevel == null || filterLevel.isEmpty()) {
            // With no filter the result is a fresh list holding every buffered entry.
            return new ArrayList<>(logs);
        }

        int minPriority = LEVEL_PRIORITIES.getOrDefault(filterLevel, 0);
        List<LogEntry> filtered = new ArrayList<>();

        for (LogEntry entry : logs) {
            // An entry whose level is not in the table counts as INFO (1), so it survives filters
            // DEBUG and INFO but is dropped by WARN and ERROR.
            int entryPriority = LEVEL_PRIORITIES.getOrDefault(entry.getLevel(), 1);
            if (entryPriority >= minPriority) {
                filtered.add(entry);
            }
        }

        return filtered;
    }

    /**
     * Format logs into string with timestamp and level
     * Format: [yyyy-MM-dd HH:mm:ss.SSS] [LEVEL] message
     */
    private String formatLogs(List<LogEntry> logs) {
        StringBuilder sb = new StringBuilder();
        // A new formatter per call, because SimpleDateFormat keeps mutable state; it formats in
        // the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        for (LogEntry entry : logs) {
            String timestamp = dateFormat.format(new Date(entry.getTimestamp()));
            sb.append("[").append(timestamp).append("] ");
            sb.append("[").append(entry.getLevel()).append("] ");
            sb.append(entry.getMessage());
            // The platform line separator is used, so line endings differ between operating
            // systems.
            sb.append(System.lineSeparator());
        }

        return sb.toString();
    }

    @Override
    public boolean validate(Step step) {
        if (step == null) return false;
        Operation operation = step.getOperation();
        if (operation == null || !"log.write".equals(operation.getOperationType())) {
            return false;
        }

        // Parameters are resolved without variables, so these checks see the unsubstituted values.
        Map<String, Object> params = operation.resolveParameters(null);

        // Required parameter: filePath
        if (!params.containsKey("filePath")) {
            return false;
        }

        Object filePathObj = params.get("filePath");
        if (filePathObj == null || filePathObj.toString().trim().isEmpty()) {
            return false;
        }

        // Optional parameter: append (can be boolean or string)
        Object appendObj = params.get("append");
        // Other types are rejected here, while execute would simply treat them as false.
        if (appendObj != null && !(appendObj instanceof Boolean) && !(appendObj instanceof String)) {
            return false;
        }

        // Optional parameter: filter (must be a valid level)
        Object filterObj = params.get("filter");
        if (filterObj != null) {
            // Any non-null value is checked through toString, so "error" passes; execute, however,
            // applies the filter only when the resolved value is a String.
            String level = filterObj.toString().toUpperCase();
            if (!LEVEL_PRIORITIES.containsKey(level)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getDescription() {
        return "Log writer executor - exports console.write logs with level filtering and append mode";
    }

    /**
     * Get string value from parameter for file operations (filePath, etc.)
     * Only handles BASE values - no registry resolution
     */
    private String getBaseValueAsString(ParameterValue paramValue) {
        // Null or a null base value both yield an empty string, so callers never receive null.
        if (paramValue == null) {
            return "";
        }

        // Always get BASE value for file operations
        Object value = paramValue.getValue();
        return value != null ? value.toString() : "";
    }

    /**
     * Resolve built-in variables in file path
     * Supports ${timestamp}, ${varName}, etc.
     */
    private String resolveFilePathVariables(String filePath, Map<String, Object> variables) {
        if (filePath == null) {
            return null;
        }

        // Replace ${timestamp} with current timestamp
        if (filePath.contains("${timestamp}")) {
            // ${timestamp} always takes FileUtils.getCurrentTimestamp, even when a variable named
            // timestamp exists; that is why the loop below skips that name.
            filePath = filePath.replace("${timestamp}", FileUtils.getCurrentTimestamp());
        }

        // Replace ${varName} with variable values
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            String varName = entry.getKey();
            if ("timestamp".equals(varName)) {
                continue; // Already handled above
            }
            // For variables {run=7}, "out-${run}.log" becomes "out-7.log"; placeholders with no
            // matching variable stay literal, and a later variable in map order can match text
            // inserted by an earlier one.
            String placeholder = "${" + varName + "}";
            if (filePath.contains(placeholder)) {
                String value = entry.getValue() != null ? entry.getValue().toString() : "";
                filePath = filePath.replace(placeholder, value);
            }
        }

        return filePath;
    }
}
