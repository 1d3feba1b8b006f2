/*
 * Gives plugins a single place to create, update, delete and check holograms by name, and passes
 * each call to whichever backend provider is active. Setup builds three providers under fixed keys
 * and picks the active one in order: the preferred name if that provider is enabled, then
 * TextDisplay, then Entity, and otherwise none. CMI is used only when it is named as preferred or
 * chosen through setProvider. Every call that handles lines strips (!...) parts first, and the
 * create, update and delete calls log details when the MrLibCore config flag debug-holograms is
 * true. shutdown cleans up, clears the state and drops the singleton, so the next getInstance
 * builds and selects providers again.
 */
package eu.fenvilix.mrlibcore.holograms;

import eu.fenvilix.mrlibcore.holograms.providers.MrLibCMIHologramProvider;
import eu.fenvilix.mrlibcore.holograms.providers.MrLibEntityHologramProvider;
import eu.fenvilix.mrlibcore.holograms.providers.MrLibTextDisplayHologramProvider;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class MrLibHologramFacade {

    private static MrLibHologramFacade instance;
    /**
     * Map keys are exact names, e.g. "CMI", and both setPreferredProvider and setProvider look
     * them up without changing case.
     */
    private final Map<String, MrLibHologramProvider> providers = new HashMap<>();
    /**
     * A null value means hologram support is off, and every operation that delegates to it returns
     * early in that case.
     */
    private MrLibHologramProvider activeProvider;
    private String preferredProvider = null;

    /**
     * The constructor has no preferred provider yet, so the first setup always auto-selects.
     */
    private MrLibHologramFacade() {
        setupProviders();
    }

    public static MrLibHologramFacade getInstance() {
        if (instance == null) {
            instance = new MrLibHologramFacade();
        }
        return instance;
    }

    /**
     * Creates new provider objects and runs the selection again, so the active provider afterwards
     * is one of the new instances.
     */
    public void setPreferredProvider(String providerName) {
        this.preferredProvider = providerName;
        setupProviders();
    }

    private void setupProviders() {
        // The plugin is looked up by name and passed to the two MrLibCore providers as it is, even
        // if the lookup returns null.
        Plugin mrLibCorePlugin = Bukkit.getPluginManager().getPlugin("MrLibCore");

        // Clearing first means the map only ever holds the three entries built just below.
        providers.clear();

        providers.put("MrLibCore-Entity", new MrLibEntityHologramProvider(mrLibCorePlugin));
        providers.put("MrLibCore-TextDisplay", new MrLibTextDisplayHologramProvider(mrLibCorePlugin));
        providers.put("CMI", new MrLibCMIHologramProvider());

        // An unknown or disabled preferred name only logs a warning and then falls through to the
        // automatic order below.
        if (preferredProvider != null && !preferredProvider.isEmpty()) {
            MrLibHologramProvider preferred = providers.get(preferredProvider);
            if (preferred != null && preferred.isEnabled()) {
                activeProvider = preferred;
                MrLibConsoleSayer.MrSay_Success("Hologram support enabled: " + preferredProvider);
                return;
            } else {
                MrLibConsoleSayer.MrSay_Warning("Preferred hologram provider '" + preferredProvider + "' not available, trying alternatives...");
            }
        }

        MrLibHologramProvider textDisplayProvider = providers.get("MrLibCore-TextDisplay");
        if (textDisplayProvider != null && textDisplayProvider.isEnabled()) {
            activeProvider = textDisplayProvider;
            MrLibConsoleSayer.MrSay_Success("Hologram support enabled: MrLibCore-TextDisplay (auto-detected)");
            return;
        }

        MrLibHologramProvider entityProvider = providers.get("MrLibCore-Entity");
        if (entityProvider != null && entityProvider.isEnabled()) {
            activeProvider = entityProvider;
            MrLibConsoleSayer.MrSay_Success("Hologram support enabled: MrLibCore-Entity (fallback)");
            return;
        }

        // Reached only when the preferred, TextDisplay and Entity providers are all unavailable.
        activeProvider = null;
        MrLibConsoleSayer.MrSay_Warning("Hologram support disabled: No providers available");
    }

    /**
     * Chooses among the providers already built without storing a preference, so a later
     * setPreferredProvider call runs the selection again and may pick a different one.
     */
    public boolean setProvider(String providerName) {
        MrLibHologramProvider provider = providers.get(providerName);
        if (provider != null && provider.isEnabled()) {
            activeProvider = provider;
            MrLibConsoleSayer.MrSay_Success("Hologram provider set to: " + providerName);
            return true;
        } else {
            MrLibConsoleSayer.MrSay_Warning("Failed to set hologram provider: " + providerName + " (not available)");
            return false;
        }
    }

    public boolean isEnabled() {
        return activeProvider != null;
    }

    public void createHologram(String name, Location location, List<String> lines) {
        // This guard must come before the delegation, since activeProvider is null whenever
        // support is off.
        if (!isEnabled()) return;

        // Remove (!...) parts from each line
        List<String> filteredLines = filterHologramLines(lines);

        // Optional debug logging for troubleshooting
        try {
            // The config flag is read on every call, and catching Throwable means a logging
            // failure can never stop the hologram from being created.
            org.bukkit.plugin.Plugin p = org.bukkit.Bukkit.getPluginManager().getPlugin("MrLibCore");
            boolean debug = p != null && p.getConfig().getBoolean("debug-holograms", false);
            if (debug) {
                String prov = activeProvider != null ? activeProvider.getProviderName() : "null";
                String world = (location != null && location.getWorld() != null) ? location.getWorld().getName() : "null";
                MrLibConsoleSayer.MrSay_Info("[Holograms-Facade] create name='" + name + "' provider=" + prov + " world=" + world + " loc=" + (location != null ? String.format("(%.2f, %.2f, %.2f)", location.getX(), location.getY(), location.getZ()) : "null") + " lines=" + (filteredLines != null ? filteredLines.size() : 0));
            }
        } catch (Throwable ignored) {}

        activeProvider.createHologram(name, location, filteredLines);
    }

    public void updateHologram(String name, List<String> lines) {
        if (!isEnabled()) return;

        // Remove (!...) parts from each line
        List<String> filteredLines = filterHologramLines(lines);

        try {
            org.bukkit.plugin.Plugin p = org.bukkit.Bukkit.getPluginManager().getPlugin("MrLibCore");
            boolean debug = p != null && p.getConfig().getBoolean("debug-holograms", false);
            if (debug) {
                String prov = activeProvider != null ? activeProvider.getProviderName() : "null";
                MrLibConsoleSayer.MrSay_Info("[Holograms-Facade] update name='" + name + "' provider=" + prov + " lines=" + (filteredLines != null ? filteredLines.size() : 0));
            }
        } catch (Throwable ignored) {}

        // The provider receives an empty list rather than null when lines was null.
        activeProvider.updateHologram(name, filteredLines);
    }

    public void deleteHologram(String name) {
        if (!isEnabled()) return;
        try {
            org.bukkit.plugin.Plugin p = org.bukkit.Bukkit.getPluginManager().getPlugin("MrLibCore");
            boolean debug = p != null && p.getConfig().getBoolean("debug-holograms", false);
            if (debug) {
                String prov = activeProvider != null ? activeProvider.getProviderName() : "null";
                MrLibConsoleSayer.MrSay_Info("[Holograms-Facade] delete name='" + name + "' provider=" + prov);
            }
        } catch (Throwable ignored) {}
        activeProvider.deleteHologram(name);
    }

    /**
     * Only the two MrLibCore providers have a bulk cleanup, so with CMI or no provider this only
     * logs.
     */
    public void cleanupAllHolograms() {
        try {
            org.bukkit.plugin.Plugin p = org.bukkit.Bukkit.getPluginManager().getPlugin("MrLibCore");
            boolean debug = p != null && p.getConfig().getBoolean("debug-holograms", false);
            if (debug) {
                MrLibConsoleSayer.MrSay_Info("[Holograms-Facade] cleanupAllHolograms invoked");
            }
        } catch (Throwable ignored) {}
        if (activeProvider instanceof MrLibEntityHologramProvider) {
            ((MrLibEntityHologramProvider) activeProvider).cleanupAllHolograms();
        } else if (activeProvider instanceof MrLibTextDisplayHologramProvider) {
            ((MrLibTextDisplayHologramProvider) activeProvider).cleanupAllHolograms();
        }
    }

    public boolean hologramExists(String name) {
        if (!isEnabled()) return false;
        return activeProvider.hologramExists(name);
    }

    /**
     * Gives the same result as hologramExists.
     */
    public boolean has(String name) {
        if (!isEnabled()) return false;
        return activeProvider.hologramExists(name);
    }

    public String getActiveProviderName() {
        return activeProvider == null ? null : activeProvider.getProviderName();
    }

    public MrLibHologramProvider getActiveProvider() {
        return activeProvider;
    }

    /**
     * Returns null whenever the active provider is not the Entity provider, including when support
     * is off.
     */
    public String getEntityHologramPerformanceStats() {
        if (activeProvider instanceof MrLibEntityHologramProvider) {
            return ((MrLibEntityHologramProvider) activeProvider).getPerformanceStats();
        }
        return null;
    }

    public void forceUpdateAllEntityHolograms() {
        if (activeProvider instanceof MrLibEntityHologramProvider) {
            ((MrLibEntityHologramProvider) activeProvider).forceUpdateAll();
        }
    }

    public boolean isUsingEntityProvider() {
        return activeProvider instanceof MrLibEntityHologramProvider;
    }

    /**
     * Holograms are cleaned up before the provider shuts down, and resetting instance means any
     * stored preferred provider is lost with it.
     */
    public void shutdown() {
        cleanupAllHolograms();

        if (activeProvider instanceof MrLibEntityHologramProvider) {
            ((MrLibEntityHologramProvider) activeProvider).shutdown();
        } else if (activeProvider instanceof MrLibTextDisplayHologramProvider) {
            ((MrLibTextDisplayHologramProvider) activeProvider).shutdown();
        }

        providers.clear();
        activeProvider = null;
        instance = null;
    }

    /**
     * Removes (!...) patterns from each hologram line.
     * Null lines are skipped; every other line is kept, even if empty after filtering.
     *
     * @param lines The original hologram lines
     * @return Filtered list with (!...) parts removed from each line
     */
    private List<String> filterHologramLines(List<String> lines) {
        // Returns an empty list rather than null, so providers never receive a null line list.
        if (lines == null) return new java.util.ArrayList<>();

        java.util.List<String> filteredLines = new java.util.ArrayList<>();

        // The pattern is non-greedy, so each (!...) group is removed on its own, e.g. "A (!x) B
        // (!y)" becomes "A  B ", and a "(!" with no closing bracket is left as it is.
        for (String line : lines) {
            if (line == null) continue;

            // Remove (!...) patterns from each line individually
            String filteredLine = line.replaceAll("\\(!.*?\\)", "");

            // Always add the line, even if empty after filtering
            filteredLines.add(filteredLine);
        }

        return filteredLines;
    }
}
