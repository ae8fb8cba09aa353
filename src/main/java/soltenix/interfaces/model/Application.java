/*
 * An installed application as described by its app.json: id, name, version, description,
 * category, tags, whether it is public, and the names of its inputs declared sensitive. Its main
 * template lives beside app.json as __main__.json.
 */
package soltenix.interfaces.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Application {

    private String applicationId;
    private String applicationName;
    private String version;
    private String description;
    private String category;
    private List<String> tags;
    private Boolean isPublic;
    private Set<String> sensitiveInputs = new LinkedHashSet<>();

    /** An application needs an id and a name. */
    public boolean isValid() {
        return applicationId != null && !applicationId.trim().isEmpty()
                && applicationName != null && !applicationName.trim().isEmpty();
    }

    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public String getApplicationName() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public Boolean getIsPublic() { return isPublic; }
    public void setIsPublic(Boolean isPublic) { this.isPublic = isPublic; }
    public Set<String> getSensitiveInputs() { return sensitiveInputs; }
    public void setSensitiveInputs(Set<String> sensitiveInputs) { this.sensitiveInputs = sensitiveInputs; }
}
