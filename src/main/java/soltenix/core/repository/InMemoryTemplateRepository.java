/*
 * Keeps templates in memory in a ConcurrentHashMap keyed by template id, plus a second map from
 * trimmed template name to the ids that carry that name, so name lookups need not scan every
 * template. save, deleteById and clear update both maps together. findByName reads candidate ids
 * from the index and then fetches each template from the main store. Storage failures are wrapped
 * in RepositoryException, while getStats logs a failure and returns zero totals.
 */
package soltenix.core.repository;

import soltenix.core.logging.Log;
import soltenix.core.model.Template;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryTemplateRepository extends TemplateRepository {
    
    private final Map<String, Template> templateStore;
    
    /**
     * Name index from trimmed name to ids, kept in step with templateStore by save and deleteById;
     * a name whose list becomes empty is removed.
     */
    private final Map<String, List<String>> nameToIdsMap;
    
    public InMemoryTemplateRepository() {
        this.templateStore = new ConcurrentHashMap<>();
        this.nameToIdsMap = new ConcurrentHashMap<>();
    }
    
    @Override
    public Template save(Template template) throws RepositoryException {
        // Validation runs before any map is touched, so a rejected template changes nothing.
        validate(template);
        
        try {
            Template previous = templateStore.put(template.getTemplateId(), template);
            // Drop the replaced entry from the name index so it is not listed twice
            if (previous != null) {
                removeFromNameIndex(previous.getTemplateName(), previous.getTemplateId());
            }
            
            // Example: re-saving id t1 under the same name empties its list, which
            // removeFromNameIndex drops, and this call recreates the list as [t1]; renaming t1
            // from Report to Summary moves it from the Report list to a new Summary list.
            updateNameIndex(template.getTemplateName(), template.getTemplateId());
            
            return template;
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to save template", e);
        }
    }
    
    @Override
    public Optional<Template> findById(String templateId) throws RepositoryException {
        if (templateId == null) {
            return Optional.empty();
        }
        
        try {
            Template template = templateStore.get(templateId);
            return Optional.ofNullable(template);
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to find template: " + templateId, e);
        }
    }
    
    @Override
    public List<Template> findAll() throws RepositoryException {
        try {
            // Returns a snapshot copy: later saves or deletes do not change the returned list, and
            // changing the list does not affect the store.
            return new ArrayList<>(templateStore.values());
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to get all templates", e);
        }
    }
    
    @Override
    public List<Template> findByName(String templateName) throws RepositoryException {
        if (templateName == null || templateName.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        try {
            List<Template> results = new ArrayList<>();
            // Candidates are looked up by the trimmed query, but the check below compares the
            // query as given with the stored name. Example: query Report finds a template named
            // Report, but not one named Report with a trailing space, though both share this key.
            List<String> ids = nameToIdsMap.get(templateName.trim());
            
            if (ids != null) {
                for (String id : ids) {
                    Template template = templateStore.get(id);
                    if (template != null && templateName.equals(template.getTemplateName())) {
                        results.add(template);
                    }
                }
            }
            
            return results;
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to find template by name: " + templateName, e);
        }
    }
    
    @Override
    public boolean deleteById(String templateId) throws RepositoryException {
        if (templateId == null) {
            return false;
        }
        
        try {
            Template template = templateStore.remove(templateId);
            
            if (template == null) {
                return false;
            }
            
            // The name is read from the removed template itself, so the index entry is found even
            // though the caller supplies only the id.
            removeFromNameIndex(template.getTemplateName(), templateId);
            
            return true;
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to delete template: " + templateId, e);
        }
    }
    
    @Override
    public long count() throws RepositoryException {
        // Overrides the base count, which copies every template, with the map's size.
        return templateStore.size();
    }
    
    @Override
    public void validate(Template template) throws RepositoryException {
        if (template == null) {
            throw new RepositoryException("Template cannot be null");
        }
        
        if (template.getTemplateId() == null || template.getTemplateId().trim().isEmpty()) {
            throw new RepositoryException("Template ID cannot be null or empty");
        }
        
        if (template.getTemplateName() == null || template.getTemplateName().trim().isEmpty()) {
            throw new RepositoryException("Template name cannot be null or empty");
        }
    }
    
    private void updateNameIndex(String templateName, String templateId) {
        if (templateName == null || templateId == null) {
            return;
        }
        
        String normalizedName = templateName.trim();
        // compute creates the list on first use and appends under the key's lock, so a concurrent
        // removal cannot drop the id; ids are appended, so findByName returns matches in the order
        // they were saved.
        nameToIdsMap.compute(normalizedName, (k, ids) -> {
            List<String> list = ids != null ? ids : new CopyOnWriteArrayList<>();
            list.add(templateId);
            return list;
        });
    }
    
    private void removeFromNameIndex(String templateName, String templateId) {
        if (templateName == null || templateId == null) {
            return;
        }
        
        String normalizedName = templateName.trim();
        nameToIdsMap.computeIfPresent(normalizedName, (k, ids) -> {
            // List.remove removes only the first matching id.
            ids.remove(templateId);
            // Dropping the emptied list keeps the index free of names with no templates, so
            // findByName gets null and returns an empty list.
            return ids.isEmpty() ? null : ids;
        });
    }
    
    public void clear() throws RepositoryException {
        try {
            templateStore.clear();
            nameToIdsMap.clear();
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to clear template storage", e);
        }
    }
    
    public TemplateStats getStats() {
        try {
            Map<String, Integer> operationTypeCount = new HashMap<>();
            int totalOperations = 0;
            int totalVariables = 0;
            
            for (Template template : templateStore.values()) {
                for (Operation operation : template.getOperations()) {
                    String opType = operation.getOperationType();
                    operationTypeCount.put(opType, operationTypeCount.getOrDefault(opType, 0) + 1);
                    totalOperations++;
                }
                
                // Parameters and variables are summed into one total. Example: templates with 2
                // parameters and 1 variable, and with 0 and 3, give 6.
                totalVariables += template.getParameters().size() + template.getVariables().size();
            }
            
            return new TemplateStats(
                templateStore.size(),
                totalOperations,
                totalVariables,
                operationTypeCount
            );
            
        } catch (Exception e) {
            // Any failure, such as a template whose operations list is null, is logged and
            // reported as all-zero stats instead of being thrown.
            Log.warn("InMemoryTemplateRepository", "Failure: %s", FailureDiagnostics.describe(e));
            return new TemplateStats(0, 0, 0, new HashMap<>());
        }
    }
    
    /**
     * Immutable result of getStats; the type-count map is copied in the constructor and again in
     * the getter, so neither the caller's map nor a returned map can alter the stored counts.
     */
    public static class TemplateStats {
        private final int templateCount;
        private final int totalOperations;
        private final int totalVariables;
        private final Map<String, Integer> operationTypeCount;
        
        public TemplateStats(int templateCount, int totalOperations, int totalVariables, Map<String, Integer> operationTypeCount) {
            this.templateCount = templateCount;
            this.totalOperations = totalOperations;
            this.totalVariables = totalVariables;
            this.operationTypeCount = new HashMap<>(operationTypeCount);
        }
        
        public int getTemplateCount() {
            return templateCount;
        }
        
        public int getTotalOperations() {
            return totalOperations;
        }
        
        public int getTotalVariables() {
            return totalVariables;
        }
        
        public Map<String, Integer> getOperationTypeCount() {
            return new HashMap<>(operationTypeCount);
        }
        
        @Override
        public String toString() {
            // Lists only the operation type names, not their counts.
            return String.format("TemplateStats{templates=%d, operations=%d, variables=%d, types=%s}",
                templateCount, totalOperations, totalVariables, operationTypeCount.keySet());
        }
    }
}
