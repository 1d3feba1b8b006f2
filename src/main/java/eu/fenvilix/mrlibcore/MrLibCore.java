/*
 * Starts the library plugin's shared services when the server enables it and cleans them up when
 * it disables it. onEnable stores the singleton first, then creates the economy and hologram
 * singletons, registers the GUI listener, the PlaceholderAPI expansion if that plugin is present,
 * and the command, and starts an update check. It then sets up bStats and, if enabled in config,
 * FastStats, whose chart data are built from MrLibRegisterPlugin's registry each time they are
 * collected. onDisable removes holograms through the facade, then sweeps every world for leftover
 * tagged TextDisplay entities, and finally shuts FastStats down if it was created.
 */
package eu.fenvilix.mrlibcore;

import eu.fenvilix.mrlibcore.commands.MrLibCoreCommand;
import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;
import eu.fenvilix.mrlibcore.gui.MrLibGUIManager;
import eu.fenvilix.mrlibcore.holograms.MrLibHologramFacade;
import eu.fenvilix.mrlibcore.libs.faststats.bukkit.BukkitMetrics;
import eu.fenvilix.mrlibcore.libs.faststats.core.ErrorTracker;
import eu.fenvilix.mrlibcore.libs.faststats.core.data.Metric;
import eu.fenvilix.mrlibcore.placeholders.MrLibPlaceholderExpansion;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrlibcore.utils.MrLibPluginUpdater;
import eu.fenvilix.mrlibcore.utils.MrLibStartupPrinter;
import eu.fenvilix.mrlibcore.utils.MrLibUpdateChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class of MrLibCore plugin
 */
public final class MrLibCore extends JavaPlugin {
    
    // Singleton instance
    private static MrLibCore instance;
    
    // Error tracking (context-aware)
    public static final ErrorTracker ERROR_TRACKER = ErrorTracker.contextAware();
    
    /**
     * Stays null when FastStats is disabled in config or its factory throws, which is why
     * onDisable checks it before calling shutdown.
     */
    private BukkitMetrics metrics = null;
    
    @Override
    public void onEnable() {
        // Must run before anything else, since the FastStats check below reads the config through
        // getInstance(), which would otherwise return null.
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize Vault economy manager
        MrLibVaultManager.getInstance();
        
        // Initialize hologram facade and set preferred provider from config
        MrLibHologramFacade hologramFacade = MrLibHologramFacade.getInstance();
        // A missing or empty "hologram-provider" key leaves the facade's own default provider in
        // place.
        String preferredProvider = getConfig().getString("hologram-provider");
        if (preferredProvider != null && !preferredProvider.isEmpty()) {
            hologramFacade.setPreferredProvider(preferredProvider);
        }
        
        // Register event listeners
        Bukkit.getPluginManager().registerEvents(new MrLibGUIManager(), this);
        
        // Register PlaceholderAPI Expansion
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new MrLibPlaceholderExpansion().register();
            MrLibConsoleSayer.MrSay_Success("PlaceholderAPI expansion registered!");
        }
        
        // Register self with the plugin updater
        MrLibPluginUpdater.registerPlugin("MrLibCore", "mrlibcore");
        
        // Fetch the latest available version
        MrLibUpdateChecker updateChecker = new MrLibUpdateChecker(this, "mrlibcore");
        // The callback may receive null, and only a non-null result is logged.
        updateChecker.fetchLatestVersion(version -> {
            if (version != null) {
                MrLibConsoleSayer.MrSay_Info("Latest version available: " + version);
            }
        });
        
        MrLibConsoleSayer.MrSay_Success("MrLibCore is starting up...");
        
        MrLibConsoleSayer.MrSay_Success("MrLibCore enabled!");
        
        // Register command
        try {
            // Bukkit's getCommand returns null when the command is not declared in plugin.yml. In
            // that case registration is skipped instead of throwing.
            if (getCommand("mrlibcore") != null) {
                // One instance serves as both executor and tab completer.
                MrLibCoreCommand cmd = new MrLibCoreCommand(this);
                getCommand("mrlibcore").setExecutor(cmd);
                getCommand("mrlibcore").setTabCompleter(cmd);
            }
        } catch (Throwable e) {
            // Command could not be registered, skip
        }
        
        // Initialize bStats metrics with pie chart
        int pluginId = 24893;
        Metrics bstatsMetrics = new Metrics(this, pluginId);
        // Each registered plugin maps to 1 under its Modrinth slug, or under its plugin name if it
        // has no slug. For example, plugins with slug "alpha" and no-slug name "Beta" give
        // {alpha=1, Beta=1, mrlibcore=1}. Plugins sharing an id collapse into one key.
        bstatsMetrics.addCustomChart(new AdvancedPie("plugins_using_mrlibcore", () -> {
            Map<String, Integer> valueMap = new HashMap<>();
            Map<String, MrLibRegisterPlugin.RegisteredPlugin> plugins = MrLibRegisterPlugin.getAllPlugins();
            
            for (MrLibRegisterPlugin.RegisteredPlugin registered : plugins.values()) {
                // Get Modrinth slug if available, otherwise use plugin name
                String id = registered.getModrinthSlug();
                if (id == null || id.isEmpty()) {
                    id = registered.getName();
                }
                // Each plugin counts as 1
                valueMap.put(id, 1);
            }
            
            // Always add mrlibcore itself if not already present
            if (!valueMap.containsKey("mrlibcore")) {
                valueMap.put("mrlibcore", 1);
            }
            
            return valueMap;
        }));
        
        // Initialize FastStats metrics with error tracking
        if (MrLibCore.getInstance().getConfig().getBoolean("faststats-enabled", true)) {
            try {
                metrics = BukkitMetrics.factory()
                    .token("YOUR_FASTSTATS_TOKEN")
                    .errorTracker(ERROR_TRACKER)
                .addMetric(Metric.stringArray("plugins_using_mrlibcore", () -> {
                    // Unlike the bStats map, this list keeps duplicate ids. "mrlibcore" is
                    // appended only when no registered plugin already uses that id.
                    List<String> pluginIds = new ArrayList<>();
                    Map<String, MrLibRegisterPlugin.RegisteredPlugin> plugins = MrLibRegisterPlugin.getAllPlugins();
                    
                    for (MrLibRegisterPlugin.RegisteredPlugin registered : plugins.values()) {
                        // Get Modrinth slug if available, otherwise use plugin name
                        String id = registered.getModrinthSlug();
                        if (id == null || id.isEmpty()) {
                            id = registered.getName();
                        }
                        pluginIds.add(id);
                    }
                    
                    // Always add mrlibcore itself if not already present
                    if (!pluginIds.contains("mrlibcore")) {
                        pluginIds.add("mrlibcore");
                    }
                    
                    return pluginIds.toArray(new String[0]);
                }))
                    .create(this);
                // Called only after create(this) has returned the built metrics object.
                metrics.ready();
                MrLibConsoleSayer.MrSay_Success("FastStats enabled with error tracking!");
            } catch (Throwable e) {
                // Startup continues without FastStats. The error still reaches the shared tracker,
                // and the warning carries only the exception message.
                ERROR_TRACKER.trackError(e);
                MrLibConsoleSayer.MrSay_Warning("Failed to initialize FastStats: " + e.getMessage());
            }
        } else {
            MrLibConsoleSayer.MrSay_Info("FastStats disabled in config.");
        }
        
        MrLibStartupPrinter.print(this);
    }
    
    @Override
    public void onDisable() {
        // Cleanup all holograms
        try {
            MrLibHologramFacade hologramManager = MrLibHologramFacade.getInstance();
            if (hologramManager != null) {
                hologramManager.cleanupAllHolograms();
            }
            
            // Also cleanup any orphaned TextDisplay entities with our metadata
            int removed = 0;
            // Catches TextDisplay entities tagged with "MrLibCore-Hologram" metadata that the
            // facade did not remove. world.getEntities() covers only entities that are currently
            // loaded.
            for (World world : Bukkit.getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof TextDisplay && 
                        entity.hasMetadata("MrLibCore-Hologram")) {
                        entity.remove();
                        removed++;
                    }
                }
            }
            // The count is logged only when the sweep removed something.
            if (removed > 0) {
                MrLibConsoleSayer.MrSay_Info("Removed " + removed + " TextDisplay entities on shutdown");
            }
        } catch (Throwable e) {
            // Any failure in hologram cleanup is caught here, so metrics shutdown below still
            // runs.
            ERROR_TRACKER.trackError(e);
            getLogger().warning("Error cleaning up holograms: " + e.getMessage());
        }
        
        if (metrics != null) {
            try {
                // Shutdown errors are swallowed, so the disable message below is always printed.
                metrics.shutdown();
            } catch (Throwable e) {
                // Metrics shutdown failed, but not critical
            }
        }
        
        MrLibConsoleSayer.MrSay_Info("MrLibCore disabled!");
    }
    

    
    /**
     * Get singleton instance
     */
    public static MrLibCore getInstance() {
        // Returns null before onEnable has run.
        return instance;
    }
}
