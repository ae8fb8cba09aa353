/*
 * The host platform an engine runs on. Each TaskEngine instance is keyed by one PlatformContext;
 * executors reach it through ExecutionContext to ask for the platform type, optional features and
 * services, and the directory holding installed applications.
 */
package soltenix.interfaces.engine;

public interface PlatformContext {

    /** Kind of host platform; ExecutionContext.isAndroid compares against ANDROID. */
    enum PlatformType { ANDROID, UNKNOWN }

    /** Optional capabilities a platform may report through supportsFeature. */
    enum PlatformFeature { }

    PlatformType getPlatformType();

    boolean supportsFeature(PlatformFeature feature);

    /** Returns the platform's service of the given type, or null when it offers none. */
    <T> T getPlatformService(Class<T> serviceType);

    /** Directory of installed applications; null means the platform has none configured. */
    default String getApplicationsDirectory() {
        return null;
    }
}
