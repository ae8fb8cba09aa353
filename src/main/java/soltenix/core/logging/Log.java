/*
 * Routes static logging calls to one LogInterface chosen when the class initializes: the first
 * provider found by ServiceLoader, or else a console logger that writes timestamped lines to
 * standard output and error. There are two families: user-facing methods that take only a message,
 * and developer methods that take a tag, which is joined to the message as "tag: message". The
 * format-argument overloads build the text with String.format and then go through the same
 * tag-based path, so a provider only ever receives finished strings.
 */
package soltenix.core.logging;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Logging service with multi-level output.
 * Supports both user-facing logs (console output) and debug logs.
 * The concrete implementation is injected via SPI.
 */
public abstract class Log {

    /**
     * Returns the ID unchanged and untrimmed unless it is null, empty or only whitespace, in which
     * case a fixed placeholder label is returned; for example "  " yields the placeholder while "
     * t1" stays " t1".
     */
    public static String templateLabel(String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return "(unknown template ID)";
        }
        return templateId;
    }


    /**
     * Logging interface that must be implemented by the platform.
     */
    public interface LogInterface {
        // ==================== User-facing log methods ====================
        
        /**
         * User debug information (printed to console).
         */
        void userDebug(String message);
        
        /**
         * User informational message (printed to console).
         */
        void userInfo(String message);
        
        /**
         * User warning message (printed to console).
         */
        void userWarn(String message);
        
        /**
         * User error message (printed via error output).
         */
        void userError(String message);
        
        /**
         * User error message with exception (printed via error output).
         */
        void userError(String message, Throwable throwable);
        
        // ==================== Debug log methods ====================
        
        /**
         * Debug information (developer debug logs).
         */
        void debug(String tag, String message);
        
        /**
         * Informational message.
         */
        void info(String tag, String message);
        
        /**
         * Warning message.
         */
        void warn(String tag, String message);
        
        /**
         * Error message.
         */
        void error(String tag, String message);
        
        /**
         * Error message with exception.
         */
        void error(String tag, String message, Throwable throwable);
    }
    
    /**
     * Default console implementation.
     * Prints to standard output/error.
     * Can be overridden or used as-is in different platforms.
     */
    public static abstract class AbstractConsoleLog implements LogInterface {

        // Allows subclasses to provide a common prefix/format.
        protected String formatMessage(String level, String message) {
            // Produces "[date time] [LEVEL] message", where %tF renders the millisecond timestamp
            // as year-month-day and %tT renders it as 24-hour hours:minutes:seconds in the default
            // time zone.
            return String.format("[%tF %tT] [%s] %s",
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    level,
                    message);
        }
        
        @Override
        public void userDebug(String message) {
            // User debug logs printed to stdout.
            System.out.println(formatMessage("USER_DEBUG", message));
        }
        
        @Override
        public void userInfo(String message) {
            // User informational logs printed to stdout.
            System.out.println(formatMessage("USER_INFO", message));
        }
        
        @Override
        public void userWarn(String message) {
            // User warnings printed to stdout.
            System.out.println(formatMessage("USER_WARN", message));
        }
        
        @Override
        public void userError(String message) {
            // User error logs printed to stderr.
            System.err.println(formatMessage("USER_ERROR", message));
        }
        
        @Override
        public void userError(String message, Throwable throwable) {
            // The stack trace follows the message on standard error, since printStackTrace writes
            // there; a null throwable logs only the message.
            System.err.println(formatMessage("USER_ERROR", message));
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
        
        // ========== Debug log implementation ==========
        @Override
        public void debug(String tag, String message) {
            // Debug logs printed to stdout.
            System.out.println(formatMessage("DEBUG", tag + ": " + message));
        }
        
        /**
         * Tag and message are concatenated as they are, so a null tag or message prints as the
         * text null rather than failing.
         */
        @Override
        public void info(String tag, String message) {
            // Informational logs printed to stdout.
            System.out.println(formatMessage("INFO", tag + ": " + message));
        }
        
        @Override
        public void warn(String tag, String message) {
            // Warning logs printed to stdout.
            System.out.println(formatMessage("WARN", tag + ": " + message));
        }
        
        @Override
        public void error(String tag, String message) {
            // Error logs printed to stderr.
            System.err.println(formatMessage("ERROR", tag + ": " + message));
        }
        
        @Override
        public void error(String tag, String message, Throwable throwable) {
            System.err.println(formatMessage("ERROR", tag + ": " + message));
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    }
    
    // Uses the first SPI-provided implementation, falling back to console output.
    private static LogInterface instance = loadPlatformImplementation();
    
    /**
     * Runs once, during class initialization through the instance field, so providers that become
     * available later are not picked up. When several providers exist, whichever ServiceLoader
     * iterates first wins and the rest are ignored.
     */
    private static LogInterface loadPlatformImplementation() {
        ServiceLoader<LogInterface> loader = ServiceLoader.load(LogInterface.class);
        Iterator<LogInterface> it = loader.iterator();
        if (it.hasNext()) {
            return it.next();
        }
        // AbstractConsoleLog declares no abstract methods, so an empty anonymous subclass is
        // enough to instantiate the console fallback.
        return new AbstractConsoleLog() {};
    }
    
    // ==================== User-facing logging API ====================
    
    /**
     * User debug logs (printed to console).
     */
    public static void userDebug(String message) {
        // Each static entry point forwards to the loaded instance without any level filtering, so
        // whether a level is printed is decided by the provider.
        instance.userDebug(message);
    }
    
    /**
     * User informational logs (console output).
     */
    public static void userInfo(String message) {
        instance.userInfo(message);
    }
    
    /**
     * User warning logs (console output).
     */
    public static void userWarn(String message) {
        instance.userWarn(message);
    }
    
    /**
     * User error logs (console output).
     */
    public static void userError(String message) {
        instance.userError(message);
    }
    
    /**
     * User error logs with exception (console error output).
     */
    public static void userError(String message, Throwable throwable) {
        instance.userError(message, throwable);
    }
    
    // ==================== Debug logging API ====================
    
    /**
     * Debug logs (developer-focused).
     */
    public static void debug(String tag, String message) {
        instance.debug(tag, message);
    }
    
    /**
     * Informational log entry.
     */
    public static void info(String tag, String message) {
        instance.info(tag, message);
    }
    
    /**
     * Warning log entry.
     */
    public static void warn(String tag, String message) {
        instance.warn(tag, message);
    }
    
    /**
     * Error log entry.
     */
    public static void error(String tag, String message) {
        instance.error(tag, message);
    }
    
    /**
     * Error log entry with exception.
     */
    public static void error(String tag, String message, Throwable throwable) {
        instance.error(tag, message, throwable);
    }
    
    // ==================== Convenience methods (with format arguments) ====================
    
    /**
     * Debug logging with format arguments.
     */
    public static void debug(String tag, String format, Object... args) {
        // A call with only two strings resolves to the plain debug(tag, message) overload, so
        // formatting happens only when at least one extra argument is passed; in that case the
        // text must be a valid format string, because String.format throws on a malformed one.
        debug(tag, String.format(format, args));
    }
    
    /**
     * Informational logging with format arguments.
     */
    public static void info(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }
    
    /**
     * Warning logging with format arguments.
     */
    public static void warn(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }
    
    /**
     * Error logging with format arguments.
     */
    public static void error(String tag, String format, Object... args) {
        // A call such as error(tag, message, exception) binds to the Throwable overload rather
        // than this one, because Java tries non-varargs overloads first, so the stack trace is
        // still printed.
        error(tag, String.format(format, args));
    }
}
