/*
 * Scans a root directory for per-application subfolders holding an app.json, deserializes each one
 * with the loader, and serves filtered views over the public ones. Every search and listing method
 * calls discoverPublicApplications again, so each query rereads the disk and nothing is cached
 * between calls. findById instead resolves one folder directly under the root, refuses ids that
 * normalize outside it, and ignores visibility; isPublicApplication adds that check on top. Read
 * or parse failures are printed to standard error, and the affected application is skipped rather
 * than reported to the caller.
 */
package soltenix.core.service;

import soltenix.core.loader.JsonApplicationLoader;
import soltenix.interfaces.model.Application;
import soltenix.interfaces.service.ApplicationDiscoveryService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Discover public applications from local applications directory implementation
 */
public class LocalApplicationDiscoveryService implements ApplicationDiscoveryService {
    
    /**
     * Root with a leading tilde already replaced by the user's home directory; every lookup
     * resolves against this string.
     */
    private final String applicationsRoot;
    private final JsonApplicationLoader loader;
    
    public LocalApplicationDiscoveryService(String applicationsRoot) {
        // expandHomeDirectory calls startsWith on its argument, so a null root throws
        // NullPointerException here.
        this.applicationsRoot = expandHomeDirectory(applicationsRoot);
        this.loader = new JsonApplicationLoader();
    }
    
    public LocalApplicationDiscoveryService(String applicationsRoot, JsonApplicationLoader loader) {
        this.applicationsRoot = expandHomeDirectory(applicationsRoot);
        this.loader = loader;
    }
    
    /**
     * Order follows what listFiles returns, which File does not guarantee. An app counts only if
     * app.json sits directly in its folder and isPublic is exactly true; null counts as private.
     */
    public List<Application> discoverPublicApplications() {
        List<Application> publicApps = new ArrayList<>();
        File rootDir = new File(applicationsRoot);
        
        // A missing root gives an empty list rather than an exception, so callers see the same
        // result as a root with no apps, apart from the stderr line.
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            System.err.println("Application root does not exist or is not a directory: " + applicationsRoot);
            return publicApps;
        }
        
        // Traverse all subdirectories
        File[] appDirs = rootDir.listFiles(File::isDirectory);
        // listFiles returns null on an I/O error, which is treated the same as an empty root.
        if (appDirs == null) {
            return publicApps;
        }
        
        for (File appDir : appDirs) {
            // The catch is per directory, so one unreadable or malformed app.json skips only that
            // app and the scan continues.
            try {
                // Check if app.json exists
                File appJson = new File(appDir, "app.json");
                if (appJson.exists()) {
                    // Read application JSON
                    String json = Files.readString(appJson.toPath());
                    Application app = loader.deserialize(json);
                    
                    // Only public applications are included
                    if (app.getIsPublic() != null && app.getIsPublic()) {
                        publicApps.add(app);
                    }
                }
            } catch (Exception e) {
                System.err.println("Failed to load application: " + appDir.getName() + 
                                 ", error: " + e.getMessage());
            }
        }
        
        return publicApps;
    }
    
    /**
     * Matching is exact and case-sensitive; equals is called on the argument, so a null category
     * throws once any public app reaches the filter.
     */
    public List<Application> searchByCategory(String category) {
        return discoverPublicApplications().stream()
            .filter(app -> category.equals(app.getCategory()))
            .collect(Collectors.toList());
    }
    
    /**
     * containsAll requires every requested tag, so an empty list matches every app with non-null
     * tags; e.g. tags [] matches an app tagged ["a"] but not one whose tags are null.
     */
    public List<Application> searchByTags(List<String> tags) {
        return discoverPublicApplications().stream()
            .filter(app -> app.getTags() != null && app.getTags().containsAll(tags))
            .collect(Collectors.toList());
    }
    
    /**
     * Case-insensitive substring match over name, then description, then tags, stopping at the
     * first hit; a blank keyword returns nothing rather than everything.
     */
    public List<Application> searchByKeyword(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        // Trimmed once up front so every field is compared against the same form, e.g. " Chat "
        // becomes "chat" and matches the name "ChatBot".
        String lowerKeyword = keyword.toLowerCase().trim();
        return discoverPublicApplications().stream()
            .filter(app -> {
                // Search in application name
                if (app.getApplicationName() != null && 
                    app.getApplicationName().toLowerCase().contains(lowerKeyword)) {
                    return true;
                }
                
                // Search in description
                if (app.getDescription() != null && 
                    app.getDescription().toLowerCase().contains(lowerKeyword)) {
                    return true;
                }
                
                // Search in tags
                if (app.getTags() != null) {
                    return app.getTags().stream()
                        .anyMatch(tag -> tag.toLowerCase().contains(lowerKeyword));
                }
                
                return false;
            })
            .collect(Collectors.toList());
    }
    
    /**
     * Returns the app whatever its isPublic value. The id is used as a path relative to the root,
     * not matched against any field inside the JSON.
     */
    public Optional<Application> findById(String applicationId, String version) {
        if (applicationId == null || applicationId.isEmpty()) {
            return Optional.empty();
        }
        
        // Build application directory path
        Path appPath;
        try {
            // Both sides are normalized before startsWith, so "." and ".." segments are resolved
            // before the comparison.
            Path rootPath = Paths.get(applicationsRoot).toAbsolutePath().normalize();
            appPath = rootPath.resolve(applicationId).normalize();
            // Stops ids from reaching folders outside the root, e.g. root /apps with id "../etc"
            // normalizes to /etc and fails; an absolute id replaces the root on resolve and fails
            // unless it lies inside it.
            if (!appPath.startsWith(rootPath)) {
                return Optional.empty();
            }
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
        File appDir = appPath.toFile();
        File appJson = new File(appDir, "app.json");
        
        if (!appJson.exists()) {
            return Optional.empty();
        }
        
        try {
            // Read application JSON
            String json = Files.readString(appJson.toPath());
            Application app = loader.deserialize(json);
            
            // Check version matching
            if (version != null && !version.isEmpty()) {
                if (!version.equals(app.getVersion())) {
                    return Optional.empty();
                }
            }
            
            return Optional.of(app);
        } catch (Exception e) {
            System.err.println("Failed to load application: " + applicationId + 
                             ", error: " + e.getMessage());
            return Optional.empty();
        }
    }
    
    public boolean isPublicApplication(String applicationId) {
        Optional<Application> app = findById(applicationId, null);
        // Boolean.TRUE.equals treats a null flag as not public, the same rule the discovery filter
        // uses.
        return app.isPresent() && Boolean.TRUE.equals(app.get().getIsPublic());
    }
    
    /**
     * distinct keeps the first occurrence, so categories come out in discovery order, with null
     * and empty values dropped.
     */
    public List<String> getAllCategories() {
        return discoverPublicApplications().stream()
            .map(Application::getCategory)
            .filter(category -> category != null && !category.isEmpty())
            .distinct()
            .collect(Collectors.toList());
    }
    
    /**
     * Unlike getAllCategories, individual tag values are not filtered, so any null or empty tag is
     * passed through.
     */
    public List<String> getAllTags() {
        return discoverPublicApplications().stream()
            .filter(app -> app.getTags() != null)
            .flatMap(app -> app.getTags().stream())
            .distinct()
            .collect(Collectors.toList());
    }
    
    /**
     * Expand ~ to user home directory
     */
    private String expandHomeDirectory(String path) {
        // Only a path starting with a tilde is expanded, with the home directory taken from the
        // user.home system property, e.g. "~/apps" becomes "<home>/apps".
        if (path.startsWith("~")) {
            String home = System.getProperty("user.home");
            return home + path.substring(1);
        }
        return path;
    }
    
    /**
     * Get application root path
     */
    public String getApplicationsRoot() {
        return applicationsRoot;
    }
}
