package eu.fenvilix.mrlibcore;

import eu.fenvilix.mrlibcore.config.MrLibConfigDownloader;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrlibcore.utils.MrLibUpdateChecker;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility for plugins to register with MrLibCore
 * Simplifies plugin registration and provides easy access to MrLibCore services
 */
public class MrLibRegisterPlugin {
    
    /**
     * Keyed by plugin name; registering the same name again replaces the earlier entry.
     */
    private static final Map<String, RegisteredPlugin> registeredPlugins = new HashMap<>();
    
    /**
     * Register a plugin with MrLibCore without Modrinth update checking
     * @param plugin The plugin instance
     */
    public static void register(JavaPlugin plugin) {
        // This overload does no update check here and always downloads configs asynchronously.
        String name = plugin.getName();
        String version = plugin.getDescription().getVersion();
        
        RegisteredPlugin registered = new RegisteredPlugin(plugin, version, null);
        registeredPlugins.put(name, registered);
        
        MrLibConsoleSayer.MrSay_Success("Plugin connecting to MrLibCore: &e" + name + " &7v" + version);
        
        // Automatically download configs
        downloadConfigs(plugin);
    }
    
    /**
     * Register a plugin with MrLibCore
     * @param plugin The plugin instance
     * @param modrinthSlug The Modrinth plugin slug for update checking (null for no update check)
     */
    public static void register(JavaPlugin plugin, String modrinthSlug) {
        // Defaults to the asynchronous config download.
        register(plugin, modrinthSlug, false);
    }
    
    /**
     * Register a plugin with MrLibCore, optionally downloading configs synchronously
     * @param plugin The plugin instance
     * @param modrinthSlug The Modrinth plugin slug for update checking (null for no update check)
     * @param syncConfigDownload If true, configs are downloaded synchronously
     */
    public static void register(JavaPlugin plugin, String modrinthSlug, boolean syncConfigDownload) {
        String name = plugin.getName();
        String version = plugin.getDescription().getVersion();
        
        // Stored before configs download and updates are checked, so getPlugin sees the entry even
        // if those steps fail.
        RegisteredPlugin registered = new RegisteredPlugin(plugin, version, modrinthSlug);
        registeredPlugins.put(name, registered);
        
        MrLibConsoleSayer.MrSay_Success("Plugin connecting to MrLibCore: &e" + name + " &7v" + version);
        
        // Automatically download configs
        if (syncConfigDownload) {
            // Synchronous download
            downloadConfigsSync(plugin);
        } else {
            // Asynchronous download
            downloadConfigs(plugin);
        }
        
        // Check for updates if slug is provided
        checkUpdates(plugin, modrinthSlug);
    }
    
    /**
     * Download configuration files (async)
     */
    private static void downloadConfigs(JavaPlugin plugin) {
        // Only Exception is caught: the plugin falls back to its local files with a warning.
        // Errors still propagate to the caller of register.
        try {
            MrLibConfigDownloader downloader = 
                new MrLibConfigDownloader(plugin);
            downloader.downloadConfigs();
        } catch (Exception e) {
            // Fall back to local configs
            MrLibConsoleSayer.MrSay_Warning("[" + plugin.getName() + "] Using local configuration files");
        }
    }
    
    /**
     * Download configuration files (synchronous)
     */
    private static void downloadConfigsSync(JavaPlugin plugin) {
        try {
            MrLibConfigDownloader downloader = 
                new MrLibConfigDownloader(plugin);
            downloader.downloadConfigsSync();
        } catch (Exception e) {
            // Fall back to local configs
            MrLibConsoleSayer.MrSay_Warning("[" + plugin.getName() + "] Using local configuration files");
        }
    }
    
    /**
     * Check for updates and print formatted version info
     */
    private static void checkUpdates(JavaPlugin plugin, String modrinthSlug) {
        // Null and empty slugs both skip the check.
        if (modrinthSlug == null || modrinthSlug.isEmpty()) {
            return;
        }
        
        MrLibUpdateChecker.checkAndPrintVersion(plugin, modrinthSlug);
    }
    
    /**
     * Check for updates for all registered plugins
     */
    public static void checkAllUpdates() {
        registeredPlugins.values().forEach(registered -> {
            // Only null is filtered here; empty slugs are filtered inside checkUpdates.
            if (registered.modrinthSlug != null) {
                checkUpdates(registered.plugin, registered.modrinthSlug);
            }
        });
    }
    
    /**
     * Get a registered plugin by name
     * @param name Plugin name
     * @return RegisteredPlugin or null
     */
    public static RegisteredPlugin getPlugin(String name) {
        return registeredPlugins.get(name);
    }
    
    /**
     * Get a registered plugin by its Modrinth slug, or by lower-cased name for one without a slug
     * @param slug Modrinth slug
     * @return RegisteredPlugin or null
     */
    public static RegisteredPlugin getPluginBySlug(String slug) {
        for (RegisteredPlugin registered : registeredPlugins.values()) {
            String id = registered.getModrinthSlug();
            if (id == null || id.isEmpty()) {
                id = registered.getName().toLowerCase();
            }
            if (id.equals(slug)) {
                return registered;
            }
        }
        return null;
    }
    
    /**
     * Get all registered plugins
     * @return Copy of the map of plugin name to RegisteredPlugin
     */
    public static Map<String, RegisteredPlugin> getAllPlugins() {
        // Shallow copy: callers may change the map without touching the registry, but the
        // RegisteredPlugin objects are shared.
        return new HashMap<>(registeredPlugins);
    }
    
    /**
     * Unregister a plugin
     * @param name Plugin name
     */
    public static void unregister(String name) {
        registeredPlugins.remove(name);
    }
    
    /**
     * Pad plugin name to a fixed width
     */
    private static String formatPluginName(String name) {
        return String.format("%-15s", name);
    }
    
    /**
     * Pad version to a fixed width
     */
    private static String formatVersion(String version) {
        return String.format("%-26s", version);
    }
    
    /**
     * Container for registered plugin information
     */
    public static class RegisteredPlugin {
        private final JavaPlugin plugin;
        private final String version;
        private final String modrinthSlug;
        /**
         * Null until a setter is called; this class never fills these itself.
         */
        private String latestStableVersion;
        private String latestDevVersion;
        
        public RegisteredPlugin(JavaPlugin plugin, String version, String modrinthSlug) {
            this.plugin = plugin;
            this.version = version;
            this.modrinthSlug = modrinthSlug;
        }
        
        public JavaPlugin getPlugin() {
            return plugin;
        }
        
        public String getVersion() {
            return version;
        }
        
        public String getModrinthSlug() {
            return modrinthSlug;
        }
        
        public String getName() {
            // Read from the plugin on each call, not stored.
            return plugin.getName();
        }
        
        public String getLatestStableVersion() {
            return latestStableVersion;
        }
        
        public void setLatestStableVersion(String version) {
            this.latestStableVersion = version;
        }
        
        public String getLatestDevVersion() {
            return latestDevVersion;
        }
        
        public void setLatestDevVersion(String version) {
            this.latestDevVersion = version;
        }
    }
}
