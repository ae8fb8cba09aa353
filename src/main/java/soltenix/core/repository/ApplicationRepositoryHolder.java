/*
 * Keeps one ApplicationRepository per thread in a ThreadLocal: set stores it for the calling
 * thread only, get returns it or null, and clear removes it, which pooled threads need so a later
 * task on the same thread does not see a stale repository.
 */
package soltenix.core.repository;

import soltenix.interfaces.repository.ApplicationRepository;

public class ApplicationRepositoryHolder {
    
    private static final ThreadLocal<ApplicationRepository> REPOSITORY_HOLDER = new ThreadLocal<>();
    
    private ApplicationRepositoryHolder() {
        throw new AssertionError("ApplicationRepositoryHolder cannot be instantiated");
    }
    
    public static void set(ApplicationRepository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("ApplicationRepository cannot be null");
        }
        REPOSITORY_HOLDER.set(repository);
    }
    
    public static ApplicationRepository get() {
        return REPOSITORY_HOLDER.get();
    }
    
    public static void clear() {
        REPOSITORY_HOLDER.remove();
    }
    
    public static boolean isSet() {
        return REPOSITORY_HOLDER.get() != null;
    }
}
