/*
 * Implements a platform context that offers nothing: it reports an UNKNOWN platform, supports no
 * feature, returns no services and throws IllegalArgumentException for every native context type
 * requested.
 */
package soltenix.core.platform;

import soltenix.interfaces.engine.PlatformContext;

public class NullPlatformContext implements PlatformContext {
    
    public PlatformType getPlatformType() {
        return PlatformType.UNKNOWN;
    }
    
    public <T> T getNativeContext(Class<T> contextType) throws IllegalArgumentException {
        throw new IllegalArgumentException(
            "NullPlatformContext does not support any native context type: " + contextType.getName()
        );
    }
    
    @Override
    public boolean supportsFeature(PlatformFeature feature) {
        return false;
    }
    
    @Override
    public <T> T getPlatformService(Class<T> serviceType) {
        // Returns null for every service type, so callers must check the result before using it.
        return null;
    }
    
    public String getPlatformVersion() {
        return "Unknown Platform";
    }
    
    @Override
    public String toString() {
        return "NullPlatformContext{" +
               "platformType=" + getPlatformType() +
               ", featuresSupported=false}";
    }
}
