/*
 * Brings a plugin's YAML config files in its data folder up to date from a remote folder, falling
 * back to defaults bundled in the plugin jar when nothing usable comes back. A run converts
 * old-format files first, then fetches a versions.json map of relative file name to version
 * number, then downloads each listed file according to per-plugin rules, and finally schedules a
 * reflective reload of the plugin's own config holders. Downloads either go to a temp file and are
 * passed to MrLibConfigMerger, or overwrite the target directly. Per-plugin state across runs is
 * kept in marker files in the data folder that stop whole folders from being fetched again.
 */
package eu.fenvilix.mrlibcore.config;

import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no mutable state beyond the plugin reference and its cached name, so the same instance can
 * run several downloads, and every network or file step reads and writes straight under
 * plugin.getDataFolder().
 */
public class MrLibConfigDownloader {
    
    /**
     * Can be overridden with the mrlibcore.configs-url system property; the value must end with a
     * slash, because plugin folder and file names are appended to it without a separator.
     */
    private static final String BASE_URL = System.getProperty("mrlibcore.configs-url", "https://pack.configs.example/configs/");
    /**
     * Applied separately as both the connect timeout and the read timeout of every request, so one
     * slow request can take longer than this in total.
     */
    private static final int TIMEOUT = 10000; // 10 second timeout
    private final JavaPlugin plugin;
    /**
     * Cached once from plugin.getName(); every branch below matches it exactly and
     * case-sensitively, and its lower-cased form is the remote folder name.
     */
    private final String pluginName;
    
    public MrLibConfigDownloader(JavaPlugin plugin) {
        this.plugin = plugin;
        this.pluginName = plugin.getName();
    }
    
    /**
     * Downloads configuration files asynchronously
     * Works offline - falls back to local configs if download fails
     */
    public void downloadConfigs() {

        // Returns at once and runs performDownload on a thread picked by MrLibScheduler, so file
        // writes and merges happen off the calling thread.
        MrLibScheduler.runTaskAsynchronously(plugin, this::performDownload);
    }
    
    /**
     * Downloads configuration files synchronously
     */
    public void downloadConfigsSync() {
        // Runs the whole sequence on the caller's thread, blocking it for up to two timeouts per
        // request made.
        performDownload();
    }
    
    /**
     * Order matters: conversion runs first so the version reads and merges below see converted
     * files, and the reload is only scheduled after every listed file has been handled. Each
     * per-file download catches its own errors, so one failed file does not stop the others.
     */
    private void performDownload() {
        try {
            // Convert old format configs first
            convertOldConfigs();
            
            // Get version info from server
            Map<String, Integer> configVersions = getConfigVersions();

            
            // If no versions found online, use local configs
            if (configVersions.isEmpty()) {
                // Reached when the version request failed, returned a status other than 200, could
                // not be parsed, or every key was rejected as pointing outside the data folder.
                MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] No remote configurations found, using defaults");
                createDefaultConfigs();
                return;
            }
            
            // Get plugin-specific logic
            if (pluginName.equals("MrUltimateShop")) {
                downloadMrUltimateShopConfigs(configVersions);
            } else if (pluginName.equals("MrUltimateFishing")) {
                downloadMrUltimateFishingConfigs(configVersions);
            } else if (pluginName.equals("MrUltimateJobs")) {
                downloadMrUltimateJobsConfigs(configVersions);
            } else if (pluginName.equals("MrSellChests")) {
                downloadMrSellChestsConfigs(configVersions);
            } else {
                // Download all configs normally for other plugins
                for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
                    // Plugins without special rules send every listed file through the
                    // version-checked merge path; the order is the HashMap's, so it is not fixed.
                    String configName = entry.getKey();
                    int remoteVersion = entry.getValue();
                    downloadConfig(configName, remoteVersion);
                }
            }
            
            // Printed even when single files failed, because downloadConfig and
            // downloadConfigWithoutMerge only log their errors and never throw.
            MrLibConsoleSayer.MrSay_Success("[" + pluginName + "] Configuration files loaded successfully");
            
            // Reload plugin's internal configs if needed
            MrLibScheduler.runTask(plugin, () -> {
                // Each branch looks up a public no-argument method by name on the running plugin's
                // class, so renaming that method makes the reload fail quietly unless
                // Debug.Enabled is true.
                if (pluginName.equals("MrUltimateFishing")) {
                    // Trigger ConfigManager reload
                    try {
                        // Two hops: fetch the config manager object first, then call reloadConfigs
                        // on its own runtime class; a null manager skips the reload without a
                        // message.
                        java.lang.reflect.Method getConfigManager = plugin.getClass().getMethod("getConfigManager");
                        Object configManager = getConfigManager.invoke(plugin);
                        if (configManager != null) {
                            java.lang.reflect.Method reloadConfigs = configManager.getClass().getMethod("reloadConfigs");
                            reloadConfigs.invoke(configManager);
                            MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Triggered internal config reload");
                        }
                    } catch (Exception e) {
                        // Only reported when debug is enabled
                        if (plugin.getConfig().getBoolean("Debug.Enabled", false)) {
                            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to trigger internal reload: " + e.getMessage());
                        }
                    }
                } else if (pluginName.equals("MrUltimateJobs")) {
                    // Trigger plugin reload
                    try {
                        // Calls the plugin's own reload method instead of a config manager.
                        java.lang.reflect.Method reload = plugin.getClass().getMethod("reload");
                        reload.invoke(plugin);
                        MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Triggered internal config reload");
                    } catch (Exception e) {
                        // Only reported when debug is enabled
                        if (plugin.getConfig().getBoolean("Debug.Enabled", false)) {
                            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to trigger internal reload: " + e.getMessage());
                        }
                    }
                } else if (pluginName.equals("MrUltimateShop")) {
                    // Trigger MrUltimateShop reloadConfiguration
                    try {
                        // MrUltimateShop, MrSellChests and MrCommunityQuest all expose the same
                        // reloadConfiguration name, so the three branches differ only in the name
                        // they match.
                        java.lang.reflect.Method reloadConfiguration = plugin.getClass().getMethod("reloadConfiguration");
                        reloadConfiguration.invoke(plugin);
                        MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Triggered internal config reload");
                    } catch (Exception e) {
                        // Only reported when debug is enabled
                        if (plugin.getConfig().getBoolean("Debug.Enabled", false)) {
                            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to trigger internal reload: " + e.getMessage());
                        }
                    }
                } else if (pluginName.equals("MrSellChests")) {
                    // Trigger MrSellChests reloadConfiguration
                    try {
                        java.lang.reflect.Method reloadConfiguration = plugin.getClass().getMethod("reloadConfiguration");
                        reloadConfiguration.invoke(plugin);
                        MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Triggered internal config reload");
                    } catch (Exception e) {
                        // Only reported when debug is enabled
                        if (plugin.getConfig().getBoolean("Debug.Enabled", false)) {
                            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to trigger internal reload: " + e.getMessage());
                        }
                    }
                } else if (pluginName.equals("MrCommunityQuest")) {
                    // Trigger MrCommunityQuest reloadConfiguration
                    try {
                        java.lang.reflect.Method reloadConfiguration = plugin.getClass().getMethod("reloadConfiguration");
                        reloadConfiguration.invoke(plugin);
                        MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Triggered internal config reload");
                    } catch (Exception e) {
                        // Only reported when debug is enabled
                        if (plugin.getConfig().getBoolean("Debug.Enabled", false)) {
                            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to trigger internal reload: " + e.getMessage());
                        }
                    }
                }
            });
            
        } catch (Exception e) {
            // Config download failed - will use local configs

            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to download configs: " + e.getMessage());
            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Using local configuration files");
            // The same fallback used for an empty version list, so an error part way through still
            // ends with the bundled defaults written where files are missing.
            createDefaultConfigs();
        }
    }
    
    /**
     * Three tiers: config.yml and messages.yml are version-checked and merged every run, the
     * listed GUI and menu files are fetched once when missing, and anything under Shops/ is
     * written raw until the shops marker exists. Any other key in the version list is ignored.
     */
    private void downloadMrUltimateShopConfigs(Map<String, Integer> configVersions) {
        // Download required configs
        for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
            String configName = entry.getKey();
            int remoteVersion = entry.getValue();
            
            // Required configs - download for new installs AND update if needed
            if (configName.equals("config.yml") || configName.equals("messages.yml")) {
                downloadConfig(configName, remoteVersion);
            }
            // Optional configs - only download if they don't exist
            else if (configName.equals("tracker.yml") || configName.equals("sell-gui.yml") || 
                     configName.equals("sell-all-gui.yml") || configName.equals("menu.yml") || 
                     configName.equals("buy-gui.yml")) {
                
                // An existing file is never touched, even when the remote version is newer, so
                // user edits to these files survive.
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    downloadConfig(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
            // Shops directory - only download if the marker file doesn't exist
            else if (configName.startsWith("Shops/")) {
                // The marker is checked per entry but only created after the loop, so every Shops/
                // entry is fetched in the same run that first sees them.
                File shopsMarker = new File(plugin.getDataFolder(), ".shops-downloaded");
                if (!shopsMarker.exists()) {
                    // Download shop config WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                }
            }
        }
        
        // Create marker file if shops were downloaded
        if (configVersions.keySet().stream().anyMatch(name -> name.startsWith("Shops/"))) {
            // Created when any listed key starts with Shops/, whatever the status of each request;
            // from then on shop files deleted by the user are not restored.
            File shopsMarker = new File(plugin.getDataFolder(), ".shops-downloaded");
            if (!shopsMarker.exists()) {
                try {
                    shopsMarker.createNewFile();
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Shops downloaded - will not download again (even if missing)");
                } catch (Exception ignored) {}
            }
        }
    }
    
    /**
     * config.yml, messages.yml and seasonalevents.yml are merged on version change; the listed
     * content files and anything under Menus/ are only fetched when missing, and both of those go
     * through downloadConfig, so they are merged with a version check rather than written raw.
     */
    private void downloadMrUltimateFishingConfigs(Map<String, Integer> configVersions) {
        for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
            String configName = entry.getKey();
            int remoteVersion = entry.getValue();
            
            // Core configs - download for new installs AND update if needed
            if (configName.equals("config.yml") || configName.equals("messages.yml") || configName.equals("seasonalevents.yml")) {
                downloadConfig(configName, remoteVersion);
            }
            // Download for new installs only (if missing)
            else if (configName.equals("fish.yml") || configName.equals("events.yml") || configName.equals("boosters.yml") || 
                     configName.equals("rarity.yml") || configName.equals("tournaments.yml")) {
                
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installation only
                    downloadConfig(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
            // Download menu configs for new installs (if missing)
            else if (configName.startsWith("Menus/")) {
                // Keys such as Menus/main.yml resolve to a subfolder of the data folder;
                // downloadConfig creates that folder for its temp file before writing.
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installation only
                    downloadConfig(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
        }
    }
    
    /**
     * Only config.yml and messages.yml are merged; the missing-only files and Menus/ entries are
     * written raw, and Jobs/ entries are guarded by their own marker exactly like the shop folder.
     */
    private void downloadMrUltimateJobsConfigs(Map<String, Integer> configVersions) {
        for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
            String configName = entry.getKey();
            int remoteVersion = entry.getValue();
            
            // Core configs - download for new installs AND update if needed
            if (configName.equals("config.yml") || configName.equals("messages.yml")) {
                downloadConfig(configName, remoteVersion);
            }
            // Download for new installs only (if missing)
            else if (configName.equals("boosters.yml") || configName.equals("events.yml") || 
                     configName.equals("tournaments.yml") || configName.equals("data.yml")) {
                
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installation only WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
            // Download menu configs for new installs (if missing)
            else if (configName.startsWith("Menus/")) {
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installation only WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
            // Jobs configs - only download if the marker file doesn't exist
            else if (configName.startsWith("Jobs/")) {
                // Checked per entry but created only after the loop, so all Jobs/ files are
                // written in the first run that lists them.
                File jobsMarker = new File(plugin.getDataFolder(), ".jobs-downloaded");
                if (!jobsMarker.exists()) {
                    // Download jobs config WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                }
            }
        }
        
        // Create marker file if jobs were downloaded
        if (configVersions.keySet().stream().anyMatch(name -> name.startsWith("Jobs/"))) {
            // Once this exists, no Jobs/ file is downloaded again, even if the folder is deleted.
            File jobsMarker = new File(plugin.getDataFolder(), ".jobs-downloaded");
            if (!jobsMarker.exists()) {
                try {
                    jobsMarker.createNewFile();
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Jobs downloaded - will not download again (even if missing)");
                } catch (Exception ignored) {}
            }
        }
    }
    
    /**
     * Everything except config.yml and messages.yml is written raw and only when missing, so the
     * final else picks up every remaining key, including files in subfolders.
     */
    private void downloadMrSellChestsConfigs(Map<String, Integer> configVersions) {
        // Download essential configs and new features
        for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
            String configName = entry.getKey();
            int remoteVersion = entry.getValue();
            
            // Essential configs - download and update if needed
            if (configName.equals("config.yml") || configName.equals("messages.yml")) {
                downloadConfig(configName, remoteVersion);
            }
            // New feature configs - download if missing
            else if (configName.equals("sell-prices.yml") || configName.equals("boosters.yml")) {
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installations only WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
            // SellChest configs - download if missing
            else {
                // No name filter here, so any new key added to the remote version list is
                // installed on servers that lack it.
                File configFile = new File(plugin.getDataFolder(), configName);
                if (!configFile.exists()) {
                    // Download for new installations only WITHOUT merging
                    downloadConfigWithoutMerge(configName, remoteVersion);
                } else {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " already exists, skipping download");
                }
            }
        }
    }
    
    /**
     * Candidate lists depend on the plugin; for each name, MrLibConfigConverter decides whether
     * conversion is needed. Any exception ends the whole pass silently, so files after the failing
     * one stay unconverted for this run.
     */
    private void convertOldConfigs() {
        try {
            MrLibConfigConverter converter = new MrLibConfigConverter(plugin);
            
            // List of configs to check for conversion
            String[] configsToConvert;
            if (pluginName.equals("MrUltimateFishing")) {
                configsToConvert = new String[]{
                    "config.yml", "messages.yml", "fish.yml", "events.yml", "boosters.yml", "rarity.yml", "tournaments.yml"
                };
            } else if (pluginName.equals("MrUltimateJobs")) {
                configsToConvert = new String[]{
                    "config.yml", "messages.yml", "boosters.yml", "events.yml", "tournaments.yml", "data.yml"
                };
            } else {
                // The default list covers every plugin without its own list, MrUltimateShop and
                // MrSellChests included.
                configsToConvert = new String[]{
                    "config.yml", "messages.yml", "menu.yml", "boosters.yml"
                };
            }
            
            for (String configName : configsToConvert) {
                if (converter.needsConversion(configName)) {
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Converting old " + configName + " to new format...");
                    converter.convertConfig(configName);
                }
            }
        } catch (Exception ignored) {
            // Conversion errors are ignored
        }
    }
    
    /**
     * Always returns a map, never null: any failure leaves it empty, which performDownload treats
     * as the signal to fall back to defaults.
     */
    private Map<String, Integer> getConfigVersions() {
        Map<String, Integer> versions = new HashMap<>();
        
        try {
            // For example, a plugin named MrUltimateShop asks for BASE_URL +
            // "mrultimateshop/versions.json", and the User-Agent below becomes "MrUltimateShop/"
            // followed by its plugin.yml version.
            URL url = new URL(BASE_URL + pluginName.toLowerCase() + "/versions.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", pluginName + "/" + plugin.getDescription().getVersion());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless here because the
                    // parser only splits on commas and colons.
                    response.append(line);
                }
                reader.close();
                
                // Parse JSON - simple version
                String json = response.toString();
                parseVersionsJson(json, versions);
            }
        } catch (Exception ignored) {
            // Failed to get versions - will use local configs
        }
        
        return versions;
    }
    
    /**
     * Handles only a flat object of string keys and integer values, with no nesting and no commas
     * or colons inside keys. Entries are added as they are read, so an exception part way through
     * keeps the entries already parsed.
     */
    private void parseVersionsJson(String json, Map<String, Integer> versions) {
        // Simple JSON parser for {"key": value} format
        try {
            json = json.trim();
            if (json.startsWith("{")) json = json.substring(1);
            if (json.endsWith("}")) json = json.substring(0, json.length() - 1);
            
            // Worked example: {"config.yml": 3, "Menus/main.yml": 2} becomes two entries;
            // "config.yml": 3 splits into the quoted key and " 3", giving config.yml mapped to 3.
            String[] entries = json.split(",");
            for (String entry : entries) {
                String[] parts = entry.split(":");
                // An entry whose split on ":" does not give exactly two parts, such as a key with
                // a colon in it, is skipped without error.
                if (parts.length == 2) {
                    String key = parts[0].trim().replace("\"", "");
                    // A quoted or non-numeric value throws here and ends parsing, so later entries
                    // are lost for this run.
                    int version = Integer.parseInt(parts[1].trim());
                    // Every key is later used as a path under the data folder, so it is checked
                    // before it enters the map.
                    if (isInsideDataFolder(key)) {
                        versions.put(key, version);
                    }
                }
            }
        } catch (Exception ignored) {
            // Failed to parse JSON
        }
    }
    
    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before
     * comparing. For example, "Menus/a.yml" is accepted, while "../other/a.yml" resolves outside
     * and is rejected, and "." resolves to the folder itself and is also rejected. An IOException
     * while resolving counts as outside.
     */
    private boolean isInsideDataFolder(String configName) {
        try {
            File base = plugin.getDataFolder().getCanonicalFile();
            File target = new File(base, configName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Fetches the remote file only when it is missing locally or its stored version is lower,
     * writes it to a temp file next to the target, and lets MrLibConfigMerger combine the two.
     * Errors are logged and swallowed so the calling loop can go on.
     */
    private void downloadConfig(String configName, int remoteVersion) {
        try {
            File configFile = new File(plugin.getDataFolder(), configName);
            // For example, config.yml is staged as config.yml.remote-temp in the same folder,
            // which keeps the merge inputs beside the target.
            File tempFile = new File(plugin.getDataFolder(), configName + ".remote-temp");
            
            // Boosters config is never downloaded through the merging path
            if (configName.equals("boosters.yml")) {
                // This guard sits before any version read or request, so every caller that routes
                // boosters.yml here, the generic loop included, leaves it alone.
                return;
            }
            
            // Special handling for messages.yml
            boolean isMessagesFile = configName.equals("messages.yml");
            
            // Get local version
            int localVersion = 0;
            // A missing file keeps version 0; the exists check in the comparison below makes a
            // missing file download even when the remote version is 0.
            if (configFile.exists()) {
                FileConfiguration localConfig = YamlConfiguration.loadConfiguration(configFile);
                // The key is derived from the file name: config.yml is read as config-version and
                // Menus/main.yml as Menus/main-version, with a missing key counting as 0.
                String versionKey = configName.replace(".yml", "") + "-version";
                localVersion = localConfig.getInt(versionKey, 0);
            }
            
            // Skip if local version is newer or same
            if (remoteVersion <= localVersion && configFile.exists()) {
                // Example: local config-version 3 with remote 3 or 2 stops here; remote 4 goes on
                // to download and merge.
                MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] " + configName + " is up to date (v" + localVersion + ")");
                return;
            }
            
            // Download new version
            URL url = new URL(BASE_URL + pluginName.toLowerCase() + "/" + configName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", pluginName + "/" + plugin.getDescription().getVersion());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                // Save to temp file first
                tempFile.getParentFile().mkdirs();
                
                // Copies the body in 4096-byte chunks; try-with-resources closes both streams
                // before the merger opens the temp file.
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                
                // Merge with existing config
                MrLibConfigMerger merger = new MrLibConfigMerger(plugin);
                
                // messages.yml gets the merge that only adds new keys, so edited message texts are
                // kept; all other files go through smartMerge.
                if (isMessagesFile) {
                    // Special merge for messages - only adds new messages
                    merger.mergeMessagesOnly(configFile, tempFile, configName);
                    MrLibConsoleSayer.MrSay_Success("[" + pluginName + "] Added new messages to " + configName + " (v" + remoteVersion + ", user customizations preserved)");
                } else {
                    // Regular merge for other configs
                    merger.smartMerge(configFile, tempFile, configName);
                    MrLibConsoleSayer.MrSay_Success("[" + pluginName + "] Updated " + configName + " to v" + remoteVersion + " (preserved user data)");
                }
                
                // Delete temp file
                tempFile.delete();
                
            } else {
                // A non-200 status leaves the existing file and any earlier temp file untouched
                // and only logs the code.
                MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to download " + configName + " (HTTP " + responseCode + ")");
            }
            
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Error downloading " + configName + ": " + e.getMessage());
        }
    }
    
    /**
     * Writes the response straight over the target with no version check and no merge, so callers
     * must decide when overwriting is wanted. The remote version is only used in the log line.
     */
    private void downloadConfigWithoutMerge(String configName, int remoteVersion) {
        try {
            File configFile = new File(plugin.getDataFolder(), configName);
            
            // Create parent directories if needed
            if (configFile.getParentFile() != null) {
                // Needed for nested keys such as Jobs/miner.yml, where the subfolder may not exist
                // yet.
                configFile.getParentFile().mkdirs();
            }
            
            // Download directly without merge
            URL url = new URL(BASE_URL + pluginName.toLowerCase() + "/" + configName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", pluginName + "/" + plugin.getDescription().getVersion());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                // FileOutputStream truncates an existing file, so a 200 response always replaces
                // the whole local copy.
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(configFile)) {
                    
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                
                MrLibConsoleSayer.MrSay_Success("[" + pluginName + "] Downloaded " + configName + " (v" + remoteVersion + ")");
            } else {
                MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Failed to download " + configName + " (HTTP " + responseCode + ")");
            }
            
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Warning("[" + pluginName + "] Error downloading " + configName + ": " + e.getMessage());
        }
    }
    
    /**
     * Scheduled on the server's main thread through the Bukkit scheduler, so it can be called from
     * the async download thread. Only files that are missing and bundled in the jar are written;
     * existing files are never replaced.
     */
    private void createDefaultConfigs() {
        // Run on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Create basic config files if they don't exist
                File configFile = new File(plugin.getDataFolder(), "config.yml");
                if (!configFile.exists()) {
                    // Bukkit copies the bundled config.yml only when no file exists, which matches
                    // the check above.
                    plugin.saveDefaultConfig();
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Created default config.yml");
                }
                
                File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
                // getResource returns null when the jar does not bundle the file, so plugins
                // without a messages.yml skip this step instead of making saveResource throw.
                if (!messagesFile.exists() && plugin.getResource("messages.yml") != null) {
                    plugin.saveResource("messages.yml", false);
                    MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Created default messages.yml");
                }
            
                // Create other common configs if they exist in resources
                String[] possibleConfigs = {"menu.yml", "shops.yml", "items.yml", "boosters.yml"};
                // Each optional name is written only if the jar bundles it and no local copy
                // exists, with replace set to false.
                for (String configName : possibleConfigs) {
                    File file = new File(plugin.getDataFolder(), configName);
                    if (!file.exists() && plugin.getResource(configName) != null) {
                        plugin.saveResource(configName, false);
                        MrLibConsoleSayer.MrSay_Info("[" + pluginName + "] Created default " + configName);
                    }
                }
            } catch (Exception e) {
                MrLibConsoleSayer.MrSay_Error("[" + pluginName + "] Failed to create default configs: " + e.getMessage());
            }
        });
    }
    
    /**
     * Force download - overwrites existing configs
     */
    public void forceDownload() {
        // Skips conversion, version checks, merging, per-plugin rules and the reload callback:
        // every listed file, markers aside, is deleted and fetched raw. An empty or failed version
        // list makes this a no-op that still logs success.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Integer> configVersions = getConfigVersions();
                
                for (Map.Entry<String, Integer> entry : configVersions.entrySet()) {
                    String configName = entry.getKey();
                    int remoteVersion = entry.getValue();
                    
                    // Delete old config if exists
                    File configFile = new File(plugin.getDataFolder(), configName);
                    if (configFile.exists()) {
                        // A failed request after this delete leaves the file absent until the next
                        // normal run restores it or createDefaultConfigs writes a bundled copy.
                        configFile.delete();
                    }
                    
                    // Download fresh
                    downloadConfigWithoutMerge(configName, remoteVersion);
                }
                
                // Printed whenever the loop ends, since each per-file failure is already logged
                // inside downloadConfigWithoutMerge.
                MrLibConsoleSayer.MrSay_Success("[" + pluginName + "] Force downloaded all configuration files");
            } catch (Exception e) {
                MrLibConsoleSayer.MrSay_Error("[" + pluginName + "] Force download failed: " + e.getMessage());
            }
        });
    }
}
