/*
 * Defines the storage contract for templates: subclasses supply save, findById, findAll,
 * findByName and deleteById, and the concrete helpers here are built only on those, so they work
 * for any store. count and validate have default bodies that a subclass may override. Storage
 * failures are signalled with the nested checked RepositoryException.
 */
package soltenix.core.repository;

import soltenix.core.model.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class TemplateRepository {

    public abstract Template save(Template template) throws RepositoryException;

    public abstract Optional<Template> findById(String templateId) throws RepositoryException;

    public abstract List<Template> findAll() throws RepositoryException;

    public abstract List<Template> findByName(String templateName) throws RepositoryException;

    public Optional<Template> findFirstByName(String templateName) throws RepositoryException {
        List<Template> templates = findByName(templateName);
        // Returns the first entry in whatever order findByName yields.
        return templates.isEmpty() ? Optional.empty() : Optional.of(templates.get(0));
    }

    public boolean existsById(String templateId) throws RepositoryException {
        return findById(templateId).isPresent();
    }

    public boolean existsByName(String templateName) throws RepositoryException {
        return !findByName(templateName).isEmpty();
    }

    public abstract boolean deleteById(String templateId) throws RepositoryException;

    public boolean delete(Template template) throws RepositoryException {
        if (template == null) {
            return false;
        }
        return deleteById(template.getTemplateId());
    }

    /**
     * Loads every template just to count them; a subclass can override this with a cheaper count.
     */
    public long count() throws RepositoryException {
        return findAll().size();
    }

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

    /**
     * Saves one by one and stops at the first exception, so templates saved before it stay saved;
     * a null list throws NullPointerException.
     */
    public List<Template> saveAll(List<Template> templates) throws RepositoryException {
        List<Template> savedTemplates = new ArrayList<>();
        for (Template template : templates) {
            savedTemplates.add(save(template));
        }
        return savedTemplates;
    }

    /**
     * Scans every template from findAll. A null operationType matches nothing, since equals(null)
     * is false; any exception, including a NullPointerException from an operation with a null
     * type, is rethrown as RepositoryException.
     */
    public List<Template> findByOperationType(String operationType) throws RepositoryException {
        try {
            List<Template> results = new ArrayList<>();
            List<Template> allTemplates = findAll();
            
            for (Template template : allTemplates) {
                boolean hasOperationType = template.getOperations().stream()
                    .anyMatch(op -> op.getOperationType().equals(operationType));
                    
                if (hasOperationType) {
                    results.add(template);
                }
            }
            
            return results;
            
        } catch (Exception e) {
            throw new RepositoryException("Failed to find templates by operation type", e);
        }
    }

    /**
     * Checked, so callers must handle or declare storage failures.
     */
    public static class RepositoryException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public RepositoryException(String message) {
            super(message);
        }
        public RepositoryException(String message, Throwable cause) {
            super(message, cause);
        }
        public RepositoryException(Throwable cause) {
            super(cause);
        }
    }
}
