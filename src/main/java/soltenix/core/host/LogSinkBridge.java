package soltenix.core.host;

/**
 * Optional sink used to mirror host application logs into external transports.
 */
public interface LogSinkBridge {

    /**
     * Mirror a host log entry into an external transport.
     *
     * @param level host level such as DEBUG or INFO
     * @param message formatted log message
     */
    default void logUser(String level, String message) {
    }
}
