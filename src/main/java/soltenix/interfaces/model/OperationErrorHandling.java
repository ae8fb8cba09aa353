/*
 * Error policy of one operation. The mode is "stop" (the default, the failure propagates),
 * "ignore" (the failure is marked handled) or "retry"; a retry runs up to retryCount more attempts
 * retryIntervalMs apart, and onRetryExhausted then decides as the mode would.
 */
package soltenix.interfaces.model;

public class OperationErrorHandling {

    private String mode = "stop";
    private int retryCount = 3;
    private long retryIntervalMs = 1000L;
    private String onRetryExhausted = "stop";
    private boolean logError;
    private String captureDiagnostics;

    public boolean shouldRetry() {
        return "retry".equalsIgnoreCase(mode) && retryCount > 0;
    }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public long getRetryIntervalMs() { return retryIntervalMs; }
    public void setRetryIntervalMs(long retryIntervalMs) { this.retryIntervalMs = retryIntervalMs; }
    public String getOnRetryExhausted() { return onRetryExhausted; }
    public void setOnRetryExhausted(String onRetryExhausted) { this.onRetryExhausted = onRetryExhausted; }
    public boolean isLogError() { return logError; }
    public void setLogError(boolean logError) { this.logError = logError; }
    public void setCaptureDiagnostics(String captureDiagnostics) { this.captureDiagnostics = captureDiagnostics; }
}
