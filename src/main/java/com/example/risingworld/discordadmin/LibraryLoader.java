package com.example.risingworld.discordadmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class LibraryLoader {

    private final PluginLogger logger;
    private final String pluginPath;
    private final AtomicBoolean downloadInProgress = new AtomicBoolean(false);
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(3); // Limit to 3 parallel downloads
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private Runnable dependencyCallback = null; // To notify plugin when dependencies are available

    // Dependency map keyed by display name
    private static final Map<String, DependencyInfo> DEPENDENCIES = new HashMap<>();
    
    // Maven Repository Urls
    private static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";
    private static final String MAVEN_METADATA_XML = "maven-metadata.xml";

    /**
     * DependencyInfo Class for managing dependency information
     */
    private static class DependencyInfo {
        private final String mavenCoordinates; // group:artifact without version
        private final String testClass; // Full class name for testing availability
        private final boolean required; // Whether this dependency is required
        private String resolvedVersion; // Will be populated during runtime

        public DependencyInfo(String mavenCoordinates, String testClass, boolean required) {
            this.mavenCoordinates = mavenCoordinates;
            this.testClass = testClass;
            this.required = required;
            this.resolvedVersion = null; // Will be determined at runtime
        }

        public String getMavenCoordinates() {
            return mavenCoordinates;
        }

        public String getTestClass() {
            return testClass;
        }

        public boolean isRequired() {
            return required;
        }

        public String getResolvedVersion() {
            return resolvedVersion;
        }

        public void setResolvedVersion(String resolvedVersion) {
            this.resolvedVersion = resolvedVersion;
        }

        public String getFullCoordinates() {
            return resolvedVersion != null ? mavenCoordinates + ":" + resolvedVersion : mavenCoordinates;
        }
    }

    // Initialize dependencies map
    static {
        // Core required libraries
        DEPENDENCIES.put("JDA (Java Discord API)", new DependencyInfo("net.dv8tion:JDA", "net.dv8tion.jda.api.JDA", true));
        DEPENDENCIES.put("JSON-Simple", new DependencyInfo("com.googlecode.json-simple:json-simple", "org.json.simple.JSONObject", true));

        // Transitive dependencies to ensure all needed libraries are available
        DEPENDENCIES.put("OkHttp", new DependencyInfo("com.squareup.okhttp3:okhttp", "okhttp3.Cache", true));
        DEPENDENCIES.put("SLF4J API", new DependencyInfo("org.slf4j:slf4j-api", "org.slf4j.Logger", true));
        DEPENDENCIES.put("SLF4J Simple", new DependencyInfo("org.slf4j:slf4j-simple", "org.slf4j.simple.SimpleLogger", true));
        DEPENDENCIES.put("Jackson Core", new DependencyInfo("com.fasterxml.jackson.core:jackson-core", "com.fasterxml.jackson.core.JsonParser", true));
        DEPENDENCIES.put("Jackson ann", new DependencyInfo("com.fasterxml.jackson.core:jackson-annotations", "com.fasterxml.jackson.annotation.JsonView", true));
        DEPENDENCIES.put("Trove4J", new DependencyInfo("net.sf.trove4j:core", "gnu.trove.map.TLongObjectMap", true));
        
        // Additional libraries
        DEPENDENCIES.put("kotlin-stdlib", new DependencyInfo("org.jetbrains.kotlin:kotlin-stdlib", "kotlin.jvm.internal.markers.KMappedMarker", true));
        DEPENDENCIES.put("tink", new DependencyInfo("com.google.crypto.tink:tink", "com.google.crypto.tink.CryptoFormat", true));
        DEPENDENCIES.put("Jackson Databind", new DependencyInfo("com.fasterxml.jackson.core:jackson-databind", "com.fasterxml.jackson.databind.AbstractTypeResolver", true));
        DEPENDENCIES.put("okio", new DependencyInfo("com.squareup.okio:okio", "okio.Source", true));
        DEPENDENCIES.put("okio jvm", new DependencyInfo("com.squareup.okio:okio-jvm", "okio.Buffer", true));
        DEPENDENCIES.put("neovisionaries", new DependencyInfo("com.neovisionaries:nv-websocket-client", "com.neovisionaries.ws.client.WebSocketFactory", true));
        DEPENDENCIES.put("collections4", new DependencyInfo("org.wso2.orbit.org.apache.commons:commons-collections4", "org.apache.commons.collections4.Bag", true));
    }

    public LibraryLoader(PluginLogger logger, String pluginPath) {
        this.logger = logger;
        this.pluginPath = pluginPath;
    }

    /**
     * Set a callback to be called when dependencies become available after being
     * missing. This helps notify the main plugin that dependencies are now
     * available.
     *
     * @param callback Runnable to execute when dependencies are loaded
     */
    public void setDependencyCallback(Runnable callback) {
        this.dependencyCallback = callback;
    }

    /**
     * Initializes the library loader by checking dependencies, downloading
     * missing libraries,and preparing the environment.
     *
     * @return true if all dependencies are loaded successfully, false otherwise
     */
    public boolean initialize() {
        logger.debug("Starting library loader initialization...");

        try {
            boolean apiAvailable = checkRisingWorldApiAvailable();
            if (!apiAvailable) {
                logger.warning("Rising World API not found in classpath. Scanning common locations...");
                boolean apiLoaded = loadRisingWorldApiFromCommonLocations();
                if (!apiLoaded) {
                    logger.severe("Could not find or load Rising World API. Plugin cannot function without this dependency.");
                    return false; // Exit early if we can't load the API
                }
            }
            
            // Generate and save initial environment report
            String report = generateEnvironmentReport();
            logger.debug("Environment Report generated");
            try {
                File reportFile = new File(pluginPath, "environment_report.txt");
                try (FileOutputStream fos = new FileOutputStream(reportFile)) {
                    fos.write(report.getBytes());
                }
                logger.debug("Saved environment report to: " + reportFile.getAbsolutePath());
            } catch (Exception e) {
                logger.warning("Failed to save environment report: " + e.getMessage());
            }
            
            // Check if dependencies are available first
            boolean dependenciesAvailable = checkDependencies();
            if (dependenciesAvailable) {
                logger.info("All required dependencies are already available!");
                return true;
            }
            
            // Get list of missing dependencies
            List<String> missingDependencies = checkMissingDependencies();
            if (!missingDependencies.isEmpty()) {
                logger.info("Missing dependencies detected: " + String.join(", ", missingDependencies) + " - Attempting download in background");
                
                // Start the download in a separate thread to avoid blocking the main thread
                Thread downloadThread = new Thread(() -> {
                    try {
                        boolean downloadSuccess = downloadMissingDependencies(missingDependencies);
                        if (downloadSuccess) {
                            logger.info("Successfully downloaded all missing dependencies!");
                            // Try to load the newly downloaded libraries
                            loadLibraries();
                            
                            // If dependencies are now available, notify the plugin if possible
                            if (checkDependencies()) {
                                logger.info("All required dependencies now available. Plugin can be initialized.");
                                
                                // Notify main plugin that initialization can now proceed
                                if (dependencyCallback != null) {
                                    dependencyCallback.run();
                                }
                            } else {
                                logger.warning("Some dependencies still unavailable after download. Please check logs.");
                                startBackgroundDependencyChecker();
                            }
                        } else {
                            logger.warning("Failed to download all required dependencies automatically.");
                            logger.warning("Please manually download the required libraries to: " + new File(pluginPath, "lib").getAbsolutePath());
                            startBackgroundDependencyChecker();
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error during dependency download", e);
                    }
                });
                downloadThread.setName("DependencyDownloader");
                downloadThread.setDaemon(true);
                downloadThread.start();
            }
            
            // Return false to prevent full plugin initialization until dependencies are available
            logger.debug("Plugin initialization deferred until all dependencies are available.");
            return false;
        } catch (Exception e) {
            logger.severe("Error during library loader initialization: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Background dependency checker that periodically checks if dependencies 
     * are now available and notifies the plugin when they are.
     */
    private void startBackgroundDependencyChecker() {
        logger.debug("Starting background dependency checker (checks every 30 seconds)");
        
        // First generate a comprehensive environment report for troubleshooting
        String report = generateEnvironmentReport();
        logger.debug("Environment Report generated for background dependency checker");
        
        try {
            File reportFile = new File(pluginPath, "environment_report.txt");
            try (FileOutputStream fos = new FileOutputStream(reportFile)) {
                fos.write(report.getBytes());
            }
            logger.debug("Saved environment report to: " + reportFile.getAbsolutePath());
        } catch (Exception e) {
            logger.warning("Failed to save environment report: " + e.getMessage());
        }
        
        logger.info("Server will continue running, but some functionality may be limited.");
        logger.info("Please add missing libraries to: " + new File(pluginPath, "lib").getAbsolutePath());
        
        // Schedule a periodic check for dependencies
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                logger.debug("Checking if dependencies are now available...");
                if (loadLibraries()) {
                    logger.info("All dependencies now available! Full functionality restored.");
                    
                    // Notify the main plugin that dependencies are now available
                    if (dependencyCallback != null) {
                        dependencyCallback.run();
                    }
                    
                    // No need to continue checking once dependencies are found
                    scheduledExecutor.shutdown();
                }
            } catch (Exception e) {
                logger.debug("Error checking dependencies in background: " + e.getMessage());
            }
        }, 30, 30, TimeUnit.SECONDS); // Check every 30 seconds
    }

    /**
     * Shutdown and release all resources.
     */
    public void shutdown() {
        try {
            downloadExecutor.shutdown();
            scheduledExecutor.shutdown();
            
            // Wait briefly for termination
            if (!downloadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                downloadExecutor.shutdownNow();
            }
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
            
            logger.debug("Library loader shutdown complete");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warning("Library loader shutdown interrupted");
        }
    }

    /**
     * Loads all libraries from the lib directory into the classpath.
     *
     * @return true if all dependencies are loaded successfully, false otherwise
     */
    public boolean loadLibraries() {
        try {
            // Verify lib folder exists
            File libFolder = new File(pluginPath + "/lib");
            if (!libFolder.exists()) {
                libFolder.mkdirs();
                logger.debug("Created lib directory at " + libFolder.getAbsolutePath());
            }

            // Load all JAR files from the lib folder
            File[] libFiles = libFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (libFiles != null) {
                for (File libFile : libFiles) {
                    try {
                        loadJarFile(libFile);
                        logger.debug("Loaded library: " + libFile.getName());
                    } catch (Exception e) {
                        logger.warning("Failed to load library: " + libFile.getName() + " - " + e.getMessage());
                    }
                }
            }

            // After loading all libraries, check if all dependencies are now available
            List<String> missingDependencies = checkMissingDependencies();
            if (!missingDependencies.isEmpty()) {
                logger.debug("Detected missing dependencies. Attempting to download automatically...");
                boolean downloadSuccess = downloadMissingDependencies(missingDependencies);

                if (downloadSuccess) {
                    // Try to load the newly downloaded libraries
                    libFiles = libFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
                    if (libFiles != null) {
                        for (File libFile : libFiles) {
                            try {
                                loadJarFile(libFile);
                                logger.debug("Loaded library: " + libFile.getName());
                            } catch (Exception e) {
                                logger.warning("Failed to load library: " + libFile.getName() + " - " + e.getMessage());
                            }
                        }
                    }

                    // Check again for missing dependencies
                    missingDependencies = checkMissingDependencies();
                    if (missingDependencies.isEmpty()) {
                        logger.info("All required dependencies have been successfully downloaded and loaded");
                        return true;
                    } else {
                        logger.warning("Still missing some dependencies after download attempt: " + String.join(", ", missingDependencies));
                        return false;
                    }
                } else {
                    logger.warning("Failed to download all required dependencies automatically");
                    logger.warning("Server will continue running, but with limited functionality.");
                    logger.warning("Please manually download the required libraries to: " + libFolder.getAbsolutePath());
                    return false;
                }
            }

            return missingDependencies.isEmpty();
        } catch (Exception e) {
            logger.severe("Error loading libraries: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if Rising World API is available in the classpath
     */
    private boolean checkRisingWorldApiAvailable() {
        try {
            Class.forName("net.risingworld.api.Plugin");
            Class.forName("net.risingworld.api.Server");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Try to locate and load Rising World API from common locations
     */
    private boolean loadRisingWorldApiFromCommonLocations() {
        // List of common locations where Rising World API might be found
        List<String> possibleLocations = new ArrayList<>();

        // Check relative to the working directory
        possibleLocations.add("./api");
        possibleLocations.add("../api");
        possibleLocations.add("../../api");

        // Check common steam locations based on OS
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            possibleLocations.add("C:/Program Files/Rising World/api");
            possibleLocations.add("C:/Program Files (x86)/Rising World/api");
            possibleLocations.add("C:/Program Files/Steam/steamapps/common/Rising World/api");
            possibleLocations.add("C:/Program Files (x86)/Steam/steamapps/common/Rising World/api");
        } else if (os.contains("mac")) {
            possibleLocations.add(System.getProperty("user.home") + "/Library/Application Support/Steam/steamapps/common/Rising World/api");
        } else {
            possibleLocations.add(System.getProperty("user.home") + "/.steam/steam/steamapps/common/Rising World/api");
            possibleLocations.add("/opt/risingworld/api");
            possibleLocations.add("/opt/rising_world/api");
        }

        // Try to load from game server directory
        possibleLocations.add("../RisingWorld/api");
        possibleLocations.add("../../RisingWorld/api");
        possibleLocations.add("../../../RisingWorld/api");

        // Try using plugin path information
        if (pluginPath != null) {
            File pluginDir = new File(pluginPath);
            File serverRoot = pluginDir.getParentFile();
            if (serverRoot != null && serverRoot.exists()) {
                File parentRoot = serverRoot.getParentFile();
                if (parentRoot != null && parentRoot.exists()) {
                    possibleLocations.add(new File(parentRoot, "api").getAbsolutePath());
                    possibleLocations.add(new File(parentRoot, "lib").getAbsolutePath());
                }
            }
        }

        // Try each location
        for (String location : possibleLocations) {
            File apiDir = new File(location);
            logger.debug("Checking for Rising World API in: " + apiDir.getAbsolutePath());

            if (apiDir.exists() && apiDir.isDirectory()) {
                // Look for API jar
                File[] jarFiles = apiDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")
                        && (name.toLowerCase().contains("api") || name.toLowerCase().contains("rising")));

                if (jarFiles != null && jarFiles.length > 0) {
                    for (File jar : jarFiles) {
                        try {
                            loadJarFile(jar);
                            logger.debug("Loaded potential Rising World API from: " + jar.getAbsolutePath());

                            // Check if we can now access the API classes
                            if (checkRisingWorldApiAvailable()) {
                                logger.info("Successfully loaded Rising World API from: " + jar.getAbsolutePath());
                                return true;
                            }
                        } catch (Exception e) {
                            logger.debug("Failed to load jar as Rising World API: " + jar.getAbsolutePath());
                        }
                    }
                }
            }
        }

        // Could not find or load Rising World API
        logger.severe("Could not find Rising World API in any common location");
        return false;
    }

    /**
     * Load a JAR file into the current classpath with robust classloader
     * handling
     *
     * @param jarFile The JAR file to load
     * @throws Exception If loading fails
     */
    private void loadJarFile(File jarFile) throws Exception {
        if (jarFile == null || !jarFile.exists() || !jarFile.isFile()) {
            throw new IllegalArgumentException("Invalid JAR file: " + (jarFile == null ? "null" : jarFile.getAbsolutePath()));
        }

        try {
            // Use the classloader of this class
            ClassLoader classLoader = this.getClass().getClassLoader();
            
            try {
                // Try using URLClassLoader if available
                if (classLoader instanceof URLClassLoader) {
                    Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addUrlMethod.setAccessible(true);
                    addUrlMethod.invoke(classLoader, jarFile.toURI().toURL());
                    logger.debug("Loaded JAR via URLClassLoader: " + jarFile.getName());
                    return;
                }
            } catch (Exception urlClassLoaderEx) {
                logger.debug("Could not use URLClassLoader method: " + urlClassLoaderEx.getMessage());
            }

            // Try an addURL method declared on the classloader's own class
            try {
                Method moduleAddUrlMethod = classLoader.getClass().getDeclaredMethod("addURL", URL.class);
                moduleAddUrlMethod.setAccessible(true);
                moduleAddUrlMethod.invoke(classLoader, jarFile.toURI().toURL());
                logger.debug("Loaded JAR via module-aware classloader: " + jarFile.getName());
                return;
            } catch (Exception moduleLoaderEx) {
                logger.debug("Could not use module-aware classloader method: " + moduleLoaderEx.getMessage());
            }

            // Final fallback: system classloader reflection
            try {
                Method systemClassPathMethod = ClassLoader.getSystemClassLoader().getClass()
                        .getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                systemClassPathMethod.setAccessible(true);
                systemClassPathMethod.invoke(ClassLoader.getSystemClassLoader(), jarFile.getAbsolutePath());
                logger.debug("Loaded JAR via system classloader: " + jarFile.getName());
            } catch (Exception systemLoaderEx) {
                logger.warning("Failed to load JAR file using any available method: " + jarFile.getName());
                throw new RuntimeException("Unable to load JAR file", systemLoaderEx);
            }
        } catch (Exception e) {
            logger.warning("Comprehensive error loading JAR file " + jarFile.getName() + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * Get a list of missing dependencies by loading JAR files and checking for classes
     * @return List of missing dependency names
     */
    private List<String> checkMissingDependencies() {
        // Try to load JAR files from lib folder before checking
        try {
            File libFolder = new File(pluginPath + "/lib");
            if (libFolder.exists()) {
                File[] libFiles = libFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
                if (libFiles != null && libFiles.length > 0) {
                    for (File libFile : libFiles) {
                        try {
                            loadJarFile(libFile);
                            logger.debug("Loaded library during dependency check: " + libFile.getName());
                        } catch (Exception e) {
                            logger.debug("Failed to load library during dependency check: " + libFile.getName() + " - " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Error loading library files during dependency check: " + e.getMessage());
        }

        // Now check all dependencies
        List<String> missingDependencies = new ArrayList<>();

        for (Map.Entry<String, DependencyInfo> entry : DEPENDENCIES.entrySet()) {
            String dependencyName = entry.getKey();
            DependencyInfo info = entry.getValue();

            if (info.isRequired()) {
                boolean available = isDependencyAvailable(info.getTestClass());
                if (!available) {
                    missingDependencies.add(dependencyName);
                } else {
                    logger.debug("Found required dependency: " + dependencyName);
                }
            }
        }

        if (!missingDependencies.isEmpty()) {
            logger.debug("Missing dependencies after loading attempt: " + String.join(", ", missingDependencies));
        } else {
            logger.debug("All required dependencies are available");
        }

        return missingDependencies;
    }

    /**
     * Check if a specific dependency class is available with detailed logging
     * @param className Full class name to check
     * @return true if the dependency is available, false otherwise
     */
    private boolean isDependencyAvailable(String className) {
        logger.debug("Checking dependency availability for: " + className);
        
        if (className == null || className.isEmpty()) {
            logger.debug("Dependency class name is null or empty");
            return false;
        }
        
        // First, list all loaded JAR files
        File libDirectory = new File(pluginPath + "/lib");
        if (libDirectory.exists()) {
            File[] libFiles = libDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (libFiles != null) {
                logger.debug("Loaded JAR files in lib directory:");
                for (File jar : libFiles) {
                    logger.debug("- " + jar.getName());
                }
            }
        }
        
        // Try to load the primary class
        try {
            Class.forName(className);
            logger.debug("Successfully loaded class: " + className);
            return true;
        } catch (ClassNotFoundException e) {
            logger.debug("Could not load class: " + className);
            
            // Alternative classes to try (none configured)
            String[] alternativeClasses = new String[0];
            
            for (String altClass : alternativeClasses) {
                try {
                    Class.forName(altClass);
                    logger.debug("Found alternative SLF4J class: " + altClass);
                    return true;
                } catch (ClassNotFoundException ignored) {
                    logger.debug("Alternative class not found: " + altClass);
                }
            }
            
            // Additional diagnostics
            String classpath = System.getProperty("java.class.path");
            logger.debug("Current Java Classpath: " + classpath);
            
            ClassLoader currentLoader = this.getClass().getClassLoader();
            logger.debug("Classloader Hierarchy:");
            while (currentLoader != null) {
                logger.debug("- " + currentLoader.getClass().getName());
                currentLoader = currentLoader.getParent();
            }
            
            try {
                // Look for an SLF4J Simple JAR in the lib folder
                String artifactId = "slf4j-simple";
                File searchLibDirectory = new File(pluginPath + "/lib");
                if (searchLibDirectory.exists()) {
                    File[] matchingJars = searchLibDirectory.listFiles((dir, name) -> 
                        name.toLowerCase().contains(artifactId.toLowerCase()) && name.toLowerCase().endsWith(".jar"));
                    
                    if (matchingJars != null && matchingJars.length > 0) {
                        for (File jar : matchingJars) {
                            logger.debug("Found potential SLF4J Simple JAR: " + jar.getName());
                            try {
                                loadJarFile(jar);
                                
                                // Try loading again after JAR load
                                for (String altClass : alternativeClasses) {
                                    try {
                                        Class.forName(altClass);
                                        logger.debug("Successfully loaded alternative class after JAR load: " + altClass);
                                        return true;
                                    } catch (ClassNotFoundException altIgnored) {
                                        logger.debug("Still could not load: " + altClass);
                                    }
                                }
                            } catch (Exception loadEx) {
                                logger.debug("Failed to load JAR: " + jar.getName() + " - " + loadEx.getMessage());
                            }
                        }
                    } else {
                        logger.debug("No JAR files found matching SLF4J Simple");
                    }
                }
            } catch (Exception ex) {
                logger.debug("Error in comprehensive SLF4J detection: " + ex.getMessage());
            }

            return false;
        }
    }

    /**
     * Check if a jar name potentially contains the dependency
     * @param jarName Name of the JAR file
     * @param className Class name to match
     * @return true if the JAR likely contains the dependency
     */
    private boolean containsMatchingDependencyName(String jarName, String className) {
        jarName = jarName.toLowerCase();

        // Extract meaningful parts from the class name
        String dependencyPart = "";
        if (className.contains(".")) {
            String[] parts = className.split("\\.");
            for (String part : parts) {
                // Skip common package prefixes
                if (part.length() > 2 && !isCommonPackageName(part)) {
                    if (jarName.contains(part.toLowerCase())) {
                        return true;
                    }
                    dependencyPart = part.toLowerCase();
                }
            }
        }
        
        // If we get here, check for specific library matches
        for (Map.Entry<String, DependencyInfo> entry : DEPENDENCIES.entrySet()) {
            DependencyInfo info = entry.getValue();
            String mavenCoords = info.getMavenCoordinates().toLowerCase();

            // If class name matches the test class
            if (info.getTestClass().equals(className)) {
                // Extract the artifact part of the maven coordinates
                String[] coords = mavenCoords.split(":");
                if (coords.length == 2) {
                    String artifactId = coords[1];
                    if (jarName.contains(artifactId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if a name is a common package prefix that should be ignored
     */
    private boolean isCommonPackageName(String name) {
        String[] commonNames = {
            "com", "org", "net", "io", "java", "javax", 
            "api", "impl", "internal", "util", "utils",
            "common", "core"
        };

        for (String common : commonNames) {
            if (common.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if all required dependencies are available
     * @return true if all dependencies are available, false otherwise
     */
    public boolean checkDependencies() {
        List<String> missingDependencies = checkMissingDependencies();
        if (missingDependencies.isEmpty()) {
            logger.debug("All required dependencies are available");
            return true;
        } else {
            logger.debug("Missing dependencies: " + String.join(", ", missingDependencies));
            return false;
        }
    }

    /**
     * Download missing dependencies from Maven Central
     * @param missingDependencies List of missing dependency names
     * @return true if all dependencies were downloaded successfully
     */
    private boolean downloadMissingDependencies(List<String> missingDependencies) {
        if (missingDependencies.isEmpty()) {
            return true;
        }

        logger.info("Attempting to download missing dependencies: " + String.join(", ", missingDependencies));

        // Don't start a new download if one is already in progress
        if (!downloadInProgress.compareAndSet(false, true)) {
            logger.warning("Download already in progress, cannot start a new one");
            return false;
        }

        try {
            // Ensure lib directory exists
            File libDir = new File(pluginPath + "/lib");
            if (!libDir.exists()) {
                libDir.mkdirs();
                logger.debug("Created lib directory at " + libDir.getAbsolutePath());
            }

            // Create a map to track download futures
            Map<String, Future<Boolean>> downloadFutures = new ConcurrentHashMap<>();

            // Start all downloads in parallel
            for (String dependencyName : missingDependencies) {
                DependencyInfo info = DEPENDENCIES.get(dependencyName);
                if (info != null) {
                    // Split Maven coordinates into group and artifact
                    String[] coordinates = info.getMavenCoordinates().split(":");
                    if (coordinates.length != 2) {
                        logger.warning("Invalid Maven coordinates format for: " + dependencyName);
                        continue;
                    }

                    String groupId = coordinates[0];
                    String artifactId = coordinates[1];

                    // Resolve latest version
                    String version = resolveLatestVersion(groupId, artifactId, dependencyName);
                    if (version == null) {
                        logger.warning("Failed to resolve latest version for: " + dependencyName);
                        // Fallback version for Trove4J only
                        if ("Trove4J".equals(dependencyName)) {
                            version = "3.1.0";
                        } else {
                            downloadFutures.put(dependencyName, CompletableFuture.completedFuture(false));
                            continue;
                        }
                    }

                    // Store the resolved version
                    info.setResolvedVersion(version);

                    // Build the download URL
                    String repositoryPath = groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/";
                    String filename = artifactId + "-" + version + ".jar";
                    String url = MAVEN_CENTRAL + repositoryPath + filename;

                    // Create a file to save the downloaded dependency
                    File outputFile = new File(libDir, filename);

                    // Submit the download task to the thread pool
                    Future<Boolean> future = downloadExecutor.submit(() -> downloadFile(url, outputFile));
                    downloadFutures.put(dependencyName, future);

                    logger.debug("Started download for: " + dependencyName + " (version " + version + ") from " + url);
                } else {
                    logger.warning("No download information for dependency: " + dependencyName);
                }
            }

            // Wait for all downloads to complete (with timeout)
            boolean allSuccessful = true;
            for (Map.Entry<String, Future<Boolean>> entry : downloadFutures.entrySet()) {
                String dependencyName = entry.getKey();
                Future<Boolean> future = entry.getValue();

                try {
                    // Wait for download to complete with timeout
                    boolean success = future.get(60, TimeUnit.SECONDS);
                    if (success) {
                        logger.info("Successfully downloaded: " + dependencyName + 
                                " (version " + DEPENDENCIES.get(dependencyName).getResolvedVersion() + ")");
                    } else {
                        logger.warning("Failed to download: " + dependencyName);
                        allSuccessful = false;
                    }
                } catch (Exception e) {
                    logger.warning("Error downloading " + dependencyName + ": " + e.getMessage());
                    future.cancel(true); // Try to cancel the task
                    allSuccessful = false;
                }
            }

            return allSuccessful;
        } catch (Exception e) {
            logger.severe("Error in dependency download process: " + e.getMessage());
            return false;
        } finally {
            // Mark download as complete
            downloadInProgress.set(false);
        }
    }

    /**
     * Resolves the latest version of a Maven artifact by querying Maven Central's metadata
     * 
     * @param groupId The Maven groupId
     * @param artifactId The Maven artifactId
     * @param dependencyName The human-readable name of the dependency (for logging)
     * @return The latest version string or null if resolution failed
     */
    private String resolveLatestVersion(String groupId, String artifactId, String dependencyName) {
        try {
            // Pinned version for trove4j core
            if ("core".equals(artifactId) && "net.sf.trove4j".equals(groupId)) {
                return "3.1.0";
            }
            
            // Pinned version for OkHttp
            if ("okhttp".equals(artifactId) && "com.squareup.okhttp3".equals(groupId)) {
                return "4.12.0";
            }
            
            // Pinned versions for Jackson
            if ("jackson-databind".equals(artifactId) && "com.fasterxml.jackson.core".equals(groupId)) {
                return "2.17.2";
            }
            if ("jackson-core".equals(artifactId) && "com.fasterxml.jackson.core".equals(groupId)) {
                return "2.17.2";
            }
            if ("jackson-annotations".equals(artifactId) && "com.fasterxml.jackson.core".equals(groupId)) {
                return "2.17.2";
            }
            
            // Construct the URL for the metadata file
            String metadataUrl = MAVEN_CENTRAL + groupId.replace('.', '/') + "/" + artifactId + "/" + MAVEN_METADATA_XML;
            logger.debug("Resolving latest version from: " + metadataUrl);
            
            URL url = new URI(metadataUrl).toURL();
            
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Discord-Admin-Plugin/3.4.1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.debug("Failed to access Maven metadata for " + dependencyName + ": HTTP " + responseCode);
                // Special case: If we're trying to get Trove4J and it fails, use known version
                if ("core".equals(artifactId) && "net.sf.trove4j".equals(groupId)) {
                    return "3.1.0";
                }
                return null;
            }
            
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }
            
            // Simple XML parsing to extract the latest version
            // Looking for either <release> or <versions>/<version>[latest]</version>
            // Try to get the release version first
            String version = extractXmlTagContent(content.toString(), "release");
            
            // If no release version found, try to extract the last version
            if (version == null || version.isEmpty()) {
                String versionsContent = extractXmlTagContent(content.toString(), "versions");
                if (versionsContent != null) {
                    String[] versionTags = versionsContent.split("<version>");
                    if (versionTags.length > 1) {
                        // Get the last version tag content
                        version = versionTags[versionTags.length - 1].split("</version>")[0];
                    }
                }
            }
            
            if (version == null || version.isEmpty()) {
                logger.debug("Could not extract version for " + dependencyName);
                // Special case: If we're trying to get Trove4J and it fails, use known version
                if ("core".equals(artifactId) && "net.sf.trove4j".equals(groupId)) {
                    return "3.1.0";
                }
                return null;
            }
            
            logger.debug("Resolved latest version for " + dependencyName + ": " + version);
            return version;
        } catch (Exception e) {
            logger.debug("Error resolving latest version for " + dependencyName + ": " + e.getMessage());
            // Special case: If we're trying to get Trove4J and it fails, use known version
            if ("core".equals(artifactId) && "net.sf.trove4j".equals(groupId)) {
                return "3.1.0";
            }
            return null;
        }
    }
    
    /**
     * Extract content between XML tags
     * 
     * @param xml The XML string
     * @param tagName The tag name to extract
     * @return The content between the tags or null if not found
     */
    private String extractXmlTagContent(String xml, String tagName) {
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";
        
        int startIndex = xml.indexOf(openTag);
        if (startIndex == -1) {
            return null;
        }
        
        startIndex += openTag.length();
        int endIndex = xml.indexOf(closeTag, startIndex);
        if (endIndex == -1) {
            return null;
        }
        
        return xml.substring(startIndex, endIndex).trim();
    }

    /**
     * Downloads a file from the specified URL to the specified output file
     *
     * @param urlString URL to download from
     * @param outputFile File to save to
     * @return true if download succeeded, false otherwise
     */
    private boolean downloadFile(String urlString, File outputFile) {
        Path tempFile = null;
        try {
            URL url;
            try {
                url = new URI(urlString).toURL();
            } catch (URISyntaxException e) {
                logger.debug("Invalid URI syntax: " + e.getMessage() + ", falling back to URL constructor");
                url = new URL(urlString); // Fallback to constructor
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Discord-Admin-Plugin/3.4.1");
            connection.setConnectTimeout(15000); // 15 seconds
            connection.setReadTimeout(60000); // 60 seconds

            // Check for response code
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.debug("Failed to download: " + urlString + " - HTTP error code: " + responseCode);
                
                // Try a fallback URL if this is a JDA download
                String fallbackUrl = "https://github.com/discord-jda/JDA/releases/download/v5.0.0-beta.18/JDA-5.0.0-beta.18-withDependencies.jar";
                if (urlString.contains("JDA") && !urlString.equals(fallbackUrl)) {
                    logger.debug("Trying fallback URL for JDA: " + fallbackUrl);
                    return downloadFile(fallbackUrl, outputFile);
                }
                
                // Try alternative format for 404 errors
                String fileName = outputFile.getName();
                if (responseCode == 404 && urlString.startsWith(MAVEN_CENTRAL) && !fileName.endsWith("-RELEASE.jar")) {
                    // Try with alternative filename format
                    String altFileName = fileName.replace(".jar", "-RELEASE.jar");
                    String altUrl = urlString.replace(fileName, altFileName);
                    logger.debug("Trying alternative URL format: " + altUrl);
                    return downloadFile(altUrl, new File(outputFile.getParentFile(), altFileName));
                }
                
                return false;
            }

            // Ensure parent directory exists
            if (!FileUtils.ensureParentDirectoryExists(outputFile)) {
                logger.warning("Failed to create parent directory for download: " + outputFile.getAbsolutePath());
                return false;
            }

            // Download into a temporary file first
            tempFile = Files.createTempFile(
                    outputFile.getName().replace(".jar", "-downloading-"), ".tmp");

            // Stream file with NIO channels
            long contentLength = connection.getContentLengthLong();
            logger.debug("Downloading " + outputFile.getName() + " (" + 
                    (contentLength > 0 ? (contentLength/1024) + " KB" : "unknown size") + ")");

            try (InputStream in = connection.getInputStream();
                 ReadableByteChannel readChannel = Channels.newChannel(in);
                 FileOutputStream fileOS = new FileOutputStream(tempFile.toFile());
                 FileChannel writeChannel = fileOS.getChannel()) {

                long totalBytes = contentLength;
                long bytesTransferred = 0;
                int bufferSize = 1024 * 1024; // 1MB buffer
                long position = 0;
                long lastProgressUpdate = 0;

                // Transfer with progress tracking
                while (bytesTransferred < totalBytes || totalBytes == -1) {
                    long transferred = writeChannel.transferFrom(
                            readChannel, position, bufferSize);

                    if (transferred == 0) {
                        // No more data or we're missing content length
                        if (totalBytes == -1) break; // Unknown size, assume complete
                        
                        // Short pause before retrying
                        try { Thread.sleep(100); } catch (InterruptedException e) { 
                            Thread.currentThread().interrupt();
                            throw new IOException("Download interrupted");
                        }
                        
                        // If we're stalled for too long, assume complete
                        if (++position % 30 == 0) {
                            logger.debug("Download stalled, assuming completion");
                            break;
                        }
                        continue;
                    }

                    // Update tracking
                    position += transferred;
                    bytesTransferred += transferred;

                    // Report progress for large files (only at 10%, 20%, etc.)
                    long now = System.currentTimeMillis();
                    if (totalBytes > 1024*1024 && totalBytes != -1 && 
                            now - lastProgressUpdate > 2000) { // At most every 2 seconds
                        int progress = (int)((bytesTransferred * 100) / totalBytes);
                        if (progress % 10 == 0 || progress == 99) {
                            logger.debug("Downloading " + outputFile.getName() + 
                                    ": " + progress + "% complete");
                            lastProgressUpdate = now;
                        }
                    }
                }
            }

            // Verify file isn't empty
            if (Files.size(tempFile) == 0) {
                logger.warning("Downloaded file is empty: " + outputFile.getName());
                Files.deleteIfExists(tempFile);
                return false;
            }

            // Verify the stream did not end before the announced length
            if (contentLength > 0 && Files.size(tempFile) < contentLength) {
                logger.warning("Download ended early: " + outputFile.getName());
                Files.deleteIfExists(tempFile);
                return false;
            }

            // Move the temp file to the final location
            Files.move(tempFile, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            logger.debug("Successfully downloaded " + outputFile.getName() + 
                    " (" + (outputFile.length()/1024) + " KB)");
            return true;
        } catch (IOException e) {
            logger.warning("Error downloading " + urlString + ": " + e.getMessage());
            if (tempFile != null) {
                tempFile.toFile().delete();
            }
            // Cleanup any empty output file
            if (outputFile.exists() && outputFile.length() == 0) {
                outputFile.delete();
            }
            return false;
        }
    }

    /**
     * Generate an environment report for debugging
     */
    public String generateEnvironmentReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== Discord Admin Plugin Environment Report ===\n");
        report.append("Java Version: ").append(System.getProperty("java.version")).append("\n");
        report.append("OS: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append("\n");
        report.append("Plugin Path: ").append(pluginPath).append("\n\n");

        // Check Rising World API
        report.append("== Rising World API Status ==\n");
        boolean apiAvailable = checkRisingWorldApiAvailable();
        report.append(apiAvailable ? "✓ Rising World API is available\n" : "✗ Rising World API is not available\n");

        // Check lib folder
        report.append("\n== Libraries Status ==\n");
        File libFolder = new File(pluginPath + "/lib");
        if (!libFolder.exists()) {
            report.append("Lib folder does not exist at: ").append(libFolder.getAbsolutePath()).append("\n");
        } else {
            File[] libFiles = libFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (libFiles == null || libFiles.length == 0) {
                report.append("No libraries found in lib folder\n");
            } else {
                report.append("Found ").append(libFiles.length).append(" libraries:\n");
                for (File lib : libFiles) {
                    report.append("- ").append(lib.getName()).append(" (").append(lib.length() / 1024).append(" KB)\n");
                }
            }
        }

        // Check dependencies individually with diagnostic information
        report.append("\n== Dependencies Check ==\n");
        for (Map.Entry<String, DependencyInfo> entry : DEPENDENCIES.entrySet()) {
            String dependencyName = entry.getKey();
            DependencyInfo info = entry.getValue();
            
            // Try to resolve latest version if not already resolved
            if (info.getResolvedVersion() == null) {
                String[] coordinates = info.getMavenCoordinates().split(":");
                if (coordinates.length == 2) {
                    String groupId = coordinates[0];
                    String artifactId = coordinates[1];
                    String version = resolveLatestVersion(groupId, artifactId, dependencyName);
                    if (version != null) {
                        info.setResolvedVersion(version);
                    }
                }
            }
            
            try {
                Class.forName(info.getTestClass());
                report.append("✓ ").append(dependencyName).append(" (").append(info.getFullCoordinates()).append(")\n");
            } catch (ClassNotFoundException e) {
                report.append("✗ ").append(dependencyName).append(" (").append(info.getFullCoordinates()).append(")\n");
                
                // Try to get Maven Central download URL
                String[] coordinates = info.getMavenCoordinates().split(":");
                if (coordinates.length == 2) {
                    String groupId = coordinates[0];
                    String artifactId = coordinates[1];
                    String version = info.getResolvedVersion();
                    
                    if (version != null) {
                        String mavenUrl = MAVEN_CENTRAL + groupId.replace('.', '/') + "/" + artifactId + "/" + 
                                version + "/" + artifactId + "-" + version + ".jar";
                        report.append("  Download URL: ").append(mavenUrl).append("\n");
                    } else {
                        report.append("  Could not resolve latest version. Check manually at: ").append(
                            MAVEN_CENTRAL + groupId.replace('.', '/') + "/" + artifactId + "/").append("\n");
                    }
                }
            }
        }

        // Java classpath
        report.append("\n== Java Classpath ==\n");
        String classpath = System.getProperty("java.class.path");
        report.append(classpath).append("\n");

        // Repository connectivity test
        report.append("\n== Network Connectivity Test ==\n");
        try {
            URL testUrl = new URL(MAVEN_CENTRAL);
            HttpURLConnection conn = (HttpURLConnection) testUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("HEAD");
            int responseCode = conn.getResponseCode();
            report.append("Maven Central connectivity: ").append(
                    responseCode == 200 ? "✓ Available" : "✗ Not available (Code: " + responseCode + ")").append("\n");
        } catch (Exception e) {
            report.append("Maven Central connectivity: ✗ Error - ").append(e.getMessage()).append("\n");
        }

        return report.toString();
    }
}
