/*
 * Holds one TemplateRepository per thread in a ThreadLocal; set rejects null, so isSet is true
 * only after a set on the same thread and until clear removes the value.
 */
package soltenix.core.repository;

public class TemplateRepositoryHolder {
    
    private static final ThreadLocal<TemplateRepository> REPOSITORY_HOLDER = new ThreadLocal<>();
    
    private TemplateRepositoryHolder() {
        throw new AssertionError("TemplateRepositoryHolder cannot be instantiated");
    }
    
    public static void set(TemplateRepository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("TemplateRepository cannot be null");
        }
        REPOSITORY_HOLDER.set(repository);
    }
    
    public static TemplateRepository get() {
        return REPOSITORY_HOLDER.get();
    }
    
    public static void clear() {
        REPOSITORY_HOLDER.remove();
    }
    
    public static boolean isSet() {
        return REPOSITORY_HOLDER.get() != null;
    }
}
