package eu.fenvilix.mrlibcore.holograms.providers;

import eu.fenvilix.mrlibcore.holograms.MrLibHologramProvider;
import eu.fenvilix.mrlibcore.holograms.displays.MrLibTextDisplayHologramManager;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * TextDisplay holograms, kept by MrLibTextDisplayHologramManager.
 */
public class MrLibTextDisplayHologramProvider implements MrLibHologramProvider {

    private final Plugin plugin;

    public MrLibTextDisplayHologramProvider(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reached on use, so the manager is built with the plugin once it is loaded.
     */
    private MrLibTextDisplayHologramManager manager() {
        return MrLibTextDisplayHologramManager.getInstance(plugin);
    }

    @Override
    public void createHologram(String name, Location location, List<String> lines) {
        manager().createHologram(name, location, lines);
    }

    @Override
    public void updateHologram(String name, List<String> lines) {
        manager().updateHologram(name, lines);
    }

    @Override
    public void deleteHologram(String name) {
        manager().removeHologram(name);
    }

    /**
     * Enabled where the server has TextDisplay (1.19.4 and newer).
     */
    @Override
    public boolean isEnabled() {
        try {
            Class.forName("org.bukkit.entity.TextDisplay");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean hologramExists(String name) {
        return manager().hologramExists(name);
    }

    @Override
    public String getProviderName() {
        return "MrLibCore-TextDisplay";
    }

    /**
     * Acts on the running manager only: building one here would schedule its animation, which a
     * disabling plugin may not do.
     */
    public void cleanupAllHolograms() {
        MrLibTextDisplayHologramManager manager = MrLibTextDisplayHologramManager.getInstance();
        if (manager != null) manager.removeAllHolograms();
    }

    public void shutdown() {
        MrLibTextDisplayHologramManager manager = MrLibTextDisplayHologramManager.getInstance();
        if (manager != null) manager.shutdown();
    }
}
