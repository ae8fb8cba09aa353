/* Finds the public applications installed on this machine and searches them. */
package soltenix.interfaces.service;

import soltenix.interfaces.model.Application;

import java.util.List;
import java.util.Optional;

public interface ApplicationDiscoveryService {

    List<Application> discoverPublicApplications();

    /**
     * Every search returns a List, so "no match" is an empty list rather than an Optional.
     */
    List<Application> searchByCategory(String category);

    List<Application> searchByTags(List<String> tags);

    List<Application> searchByKeyword(String keyword);

    /**
     * Returns an Optional rather than null when nothing matches both the id and the version.
     */
    Optional<Application> findById(String applicationId, String version);

    /**
     * Takes only an id, with no version.
     */
    boolean isPublicApplication(String applicationId);

    List<String> getAllCategories();

    List<String> getAllTags();
}
