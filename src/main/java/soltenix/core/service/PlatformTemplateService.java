/*
 * Contract for a template service that runs from initialize through loading, lookup, execution and
 * saving to cleanup. Implementations supply most methods. Three have defaults:
 * loadTemplateFromString returns null, the one-argument executeTemplate forwards a null parameter
 * map, and cleanup does nothing. executeTemplate reports only success as a boolean, while
 * executeTemplateWithParameters returns a detailed result object.
 */
package soltenix.core.service;

import soltenix.core.model.Template;
import soltenix.interfaces.model.TemplateExecutionResult;

import java.util.List;
import java.util.Map;

/**
 * Platform template service interface
 * Provides template storage, management and operation functionality
 */
public interface PlatformTemplateService {
    
    /**
     * Initialize template service
     */
    void initialize();
    
    /**
     * Load all templates
     * Load all templates from storage
     */
    List<Template> loadAllTemplates();
    
    /**
     * Find template by name
     */
    Template findTemplateByName(String templateName);
    
    /**
     * Load template from file
     */
    Template loadTemplateFromFile(String filePath);
    
    /**
     * Load template from JSON string
     */
    default Template loadTemplateFromString(String jsonString) {
        // Callers must treat null as "not supported or not parsed" unless an implementation
        // overrides this.
        return null;
    }
    
    /**
     * Execute template with the given parameters
     */
    boolean executeTemplate(Template template, Map<String, Object> parameters);
    
    /**
     * Execute template without parameters
     */
    default boolean executeTemplate(Template template) {
        // Passes null rather than an empty map, so every two-argument implementation must accept a
        // null parameter map.
        return executeTemplate(template, null);
    }
    
    /**
     * Execute template with parameters and return detailed result
     */
    TemplateExecutionResult executeTemplateWithParameters(Template template, Map<String, Object> parameters);
    
    /**
     * Save template to storage
     */
    boolean saveTemplate(Template template);
    
    /**
     * Import template file
     */
    boolean importTemplateFile(String filePath);
    
    /**
     * Get templates directory path
     */
    String getTemplatesDirectoryPath();
    
    /**
     * Get template statistics
     */
    String getTemplateStats();
    
    /**
     * Get service name
     */
    String getServiceName();
    
    /**
     * Cleanup resources when service is stopped
     */
    default void cleanup() {
        // Default implementation: no cleanup needed
    }
}
