/*
 * Where installed applications are looked up. A closed-world repository serves only the
 * applications sealed into a run, each with its resource scope; an open repository, such as the
 * file-system one, has no resource scopes and is not closed-world.
 */
package soltenix.interfaces.repository;

import soltenix.interfaces.model.Application;

import java.util.Optional;

public interface ApplicationRepository {

    /** Where an application's files live inside its bundle. */
    interface ApplicationResourceScope {
        String getApplicationDirectory();

        String getBundleDirectory();

        String getMainTemplateFile();
    }

    /** The application with the id and version; a null version means any. */
    Optional<Application> findByIdAndVersion(String applicationId, String version);

    default Optional<ApplicationResourceScope> findResourceScope(String applicationId, String version) {
        return Optional.empty();
    }

    default boolean isClosedWorld() {
        return false;
    }
}
