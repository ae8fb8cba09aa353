/*
 * Stores each application as an app.json file inside its own subdirectory of a root folder, and
 * reads, lists, writes and removes those files through JsonApplicationLoader. Every id-based
 * method first passes the id through resolveApplicationDir, which returns null for ids that would
 * land outside the root or on the root itself. Each method turns that null into an empty result,
 * false or an exception. Reads go through loadFromDirectory, which reports failures on standard
 * error and returns empty instead of throwing, while save and delete throw.
 */
package soltenix.core.repository;

import soltenix.core.loader.JsonApplicationLoader;
import soltenix.interfaces.model.Application;
import soltenix.interfaces.repository.ApplicationRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FileSystemApplicationRepository implements ApplicationRepository {
    
    private final String applicationsRoot;
    private final JsonApplicationLoader loader;
    
    public FileSystemApplicationRepository(String applicationsRoot) {
        // The tilde is expanded once here, so every later path is built from the expanded root; a
        // null root fails here with NullPointerException.
        this.applicationsRoot = expandHomeDirectory(applicationsRoot);
        this.loader = new JsonApplicationLoader();
    }
    
    public FileSystemApplicationRepository(String applicationsRoot, JsonApplicationLoader loader) {
        this.applicationsRoot = expandHomeDirectory(applicationsRoot);
        this.loader = loader;
    }
    
    public Optional<Application> findById(String applicationId) {
        return findByIdAndVersion(applicationId, null);
    }
    
    @Override
    public Optional<Application> findByIdAndVersion(String applicationId, String version) {
        if (applicationId == null || applicationId.isEmpty()) {
            return Optional.empty();
        }
        
        // A null result means the id resolves outside the root or to the root itself; a directory
        // without app.json still passes this check and is rejected later by loadFromDirectory.
        File appDir = resolveApplicationDir(applicationId);
        if (appDir == null || !appDir.exists() || !appDir.isDirectory()) {
            return Optional.empty();
        }
        
        // A null or empty version takes whatever version is stored; any other must match it.
        return loadFromDirectory(appDir.getAbsolutePath())
            .filter(app -> version == null || version.isEmpty() || version.equals(app.getVersion()));
    }
    
    public Optional<Application> loadFromDirectory(String directoryPath) {
        File appDir = new File(directoryPath);
        File appJson = new File(appDir, "app.json");
        
        if (!appJson.exists()) {
            return Optional.empty();
        }
        
        // Any failure, from reading or from deserialize, is caught below, including a null result
        // that Optional.of rejects, so to callers a corrupt app.json looks the same as a missing
        // one.
        try {
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(appJson), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators and they are not re-added; in JSON they are
                    // only whitespace between tokens, so the parsed result is unchanged.
                    content.append(line);
                }
            }
            String json = content.toString();
            
            Application app = loader.deserialize(json);
            return Optional.of(app);
            
        } catch (Exception e) {
            System.err.println("Failed to load application configuration: " + appJson.getAbsolutePath() + 
                             ", error: " + e.getMessage());
            return Optional.empty();
        }
    }
    
    public List<Application> listAll() {
        List<Application> applications = new ArrayList<>();
        File rootDir = new File(applicationsRoot);
        
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            return applications;
        }
        
        // Only direct subdirectories are scanned, in the order listFiles gives, which is not
        // guaranteed; listFiles returns null on an I/O error.
        File[] appDirs = rootDir.listFiles(File::isDirectory);
        if (appDirs == null) {
            return applications;
        }
        
        for (File appDir : appDirs) {
            try {
                Optional<Application> appOpt = loadFromDirectory(appDir.getAbsolutePath());
                // Directories without a readable app.json yield empty and are left out of the
                // list.
                appOpt.ifPresent(applications::add);
            } catch (Exception e) {
                System.err.println("Failed to load application: " + appDir.getName() + ", error: " + e.getMessage());
            }
        }
        
        return applications;
    }
    
    public List<Application> listPublicApplications() {
        return listAll().stream()
                .filter(app -> app.getIsPublic() != null && app.getIsPublic())
                .collect(Collectors.toList());
    }
    
    public void save(Application application) throws Exception {
        if (application == null) {
            throw new IllegalArgumentException("Application cannot be null");
        }
        
        if (!application.isValid()) {
            throw new IllegalArgumentException("Invalid application configuration: required fields are missing");
        }
        
        File appDir = resolveApplicationDir(application.getApplicationId());
        if (appDir == null) {
            throw new IllegalArgumentException("Invalid application ID: " + application.getApplicationId());
        }
        // mkdirs also creates a missing root and any parent folders; an existing directory is
        // reused as it is.
        if (!appDir.exists() && !appDir.mkdirs()) {
            throw new Exception("Failed to create application directory: " + appDir.getAbsolutePath());
        }
        
        File appJson = new File(appDir, "app.json");
        // Serializing before the file is opened means a serialization failure leaves any existing
        // app.json untouched, since FileOutputStream truncates the file as soon as it opens.
        String json = loader.serialize(application);
        
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(appJson), StandardCharsets.UTF_8))) {
            writer.write(json);
        }
    }
    
    public void delete(String applicationId) throws Exception {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("Application ID cannot be empty");
        }
        
        File appDir = resolveApplicationDir(applicationId);
        if (appDir == null) {
            throw new IllegalArgumentException("Invalid application ID: " + applicationId);
        }
        if (!appDir.exists()) {
            throw new Exception("Application does not exist: " + applicationId);
        }
        
        deleteDirectory(appDir);
    }
    
    public boolean exists(String applicationId) {
        if (applicationId == null || applicationId.isEmpty()) {
            return false;
        }
        
        File appDir = resolveApplicationDir(applicationId);
        if (appDir == null) {
            return false;
        }
        File appJson = new File(appDir, "app.json");
        // Only the file counts, so a directory lacking app.json reports false, in line with
        // findById returning empty for it.
        return appJson.exists();
    }
    
    public boolean isPublic(String applicationId) {
        Optional<Application> app = findById(applicationId);
        // This parses the whole app.json; Boolean.TRUE.equals treats a null flag as false, and a
        // missing or unreadable application also gives false.
        return app.isPresent() && Boolean.TRUE.equals(app.get().getIsPublic());
    }
    
    /**
     * Deletes depth first because File.delete fails on a non-empty directory; the first failed
     * delete throws and stops the walk, and entries already deleted stay gone.
     */
    private void deleteDirectory(File directory) throws Exception {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        
        if (!directory.delete()) {
            throw new Exception("Failed to delete file or directory: " + directory.getAbsolutePath());
        }
    }

    /**
     * Normalizing both paths removes dot segments before the prefix check, and Path.startsWith
     * compares whole name elements. Example with root /apps: demo gives /apps/demo and is
     * returned; ../etc normalizes to /etc, outside the root, so null; . normalizes to /apps
     * itself, so null; /apps2 is not inside /apps.
     */
    private File resolveApplicationDir(String applicationId) {
        File appDir = new File(applicationsRoot, applicationId);
        Path base = new File(applicationsRoot, ".").toPath().toAbsolutePath().normalize();
        Path target = appDir.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            return null;
        }
        return appDir;
    }

    private String expandHomeDirectory(String path) {
        // Example: ~/apps becomes the user.home value followed by /apps.
        if (path.startsWith("~")) {
            String home = System.getProperty("user.home");
            return home + path.substring(1);
        }
        return path;
    }
    
    public String getApplicationsRoot() {
        return applicationsRoot;
    }
}
