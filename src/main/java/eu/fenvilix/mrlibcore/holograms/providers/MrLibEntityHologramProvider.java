/*
 * Keeps each named hologram as a base location and its stands in a concurrent map. Creation and
 * same-size updates run as region tasks through MrLibScheduler, so a new map entry appears only
 * once its task has run; deletion and cleanup remove the stands at once on the calling thread.
 */
package eu.fenvilix.mrlibcore.holograms.providers;

import eu.fenvilix.mrlibcore.holograms.MrLibHologramProvider;
import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Entity fallback: each line is a named, invisible marker ArmorStand, 0.25 blocks below the one
 * before.
 */
public class MrLibEntityHologramProvider implements MrLibHologramProvider {

    private static final double LINE_SPACING = 0.25;

    private final Plugin plugin;
    /**
     * Concurrent because region tasks and calling threads both read and write it.
     */
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public MrLibEntityHologramProvider(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void createHologram(String name, Location location, List<String> lines) {
        if (name == null || location == null || location.getWorld() == null) return;
        // Copying the list keeps later changes by the caller out of the scheduled task.
        List<String> copy = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
        MrLibScheduler.runTaskForRegion(plugin, location, () -> {
            // A hologram with the same name is removed first, so creating again replaces it rather
            // than doubling it.
            removeNow(holograms.remove(name));
            Hologram holo = new Hologram(location.clone());
            for (int i = 0; i < copy.size(); i++) {
                holo.stands.add(spawnLine(holo.base, i, copy.get(i)));
            }
            // Stored only after every line has spawned, so hologramExists stays false until the
            // task runs.
            holograms.put(name, holo);
        });
    }

    private ArmorStand spawnLine(Location base, int index, String text) {
        Location loc = base.clone().subtract(0, index * LINE_SPACING, 0);
        // The spawn callback configures the stand before it enters the world.
        return loc.getWorld().spawn(loc, ArmorStand.class, stand -> {
            stand.setVisible(false);
            stand.setGravity(false);
            stand.setMarker(true);
            stand.setCustomName(MrLibColors.colorize(text));
            stand.setCustomNameVisible(true);
            if (plugin != null) {
                stand.setMetadata("MrLibCore-Hologram", new FixedMetadataValue(plugin, true));
            }
        });
    }

    /**
     * Same line count: names change in place; otherwise the hologram is rebuilt.
     */
    @Override
    public void updateHologram(String name, List<String> lines) {
        Hologram holo = holograms.get(name);
        if (holo == null) return;
        List<String> copy = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
        // A different line count rebuilds at the stored base; createHologram removes the old
        // stands first.
        if (copy.size() != holo.stands.size()) {
            createHologram(name, holo.base, copy);
            return;
        }
        MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
            for (int i = 0; i < copy.size(); i++) {
                holo.stands.get(i).setCustomName(MrLibColors.colorize(copy.get(i)));
            }
        });
    }

    @Override
    public void deleteHologram(String name) {
        // Unlike creation this is not scheduled; the stands go on the calling thread.
        removeNow(holograms.remove(name));
    }

    @Override
    public boolean isEnabled() {
        return plugin != null;
    }

    @Override
    public boolean hologramExists(String name) {
        return name != null && holograms.containsKey(name);
    }

    @Override
    public String getProviderName() {
        return "MrLibCore-Entity";
    }

    /**
     * Removes on the calling thread, which also works while the plugin is disabling.
     */
    public void cleanupAllHolograms() {
        holograms.values().forEach(this::removeNow);
        holograms.clear();
    }

    public String getPerformanceStats() {
        // Two holograms of three lines give "Holograms=2, Entities=6".
        int entities = holograms.values().stream().mapToInt(h -> h.stands.size()).sum();
        return "Holograms=" + holograms.size() + ", Entities=" + entities;
    }

    /**
     * Puts every line back at its place below the base.
     */
    public void forceUpdateAll() {
        for (Hologram holo : holograms.values()) {
            // One task per hologram, each run on the region of its own base.
            MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
                for (int i = 0; i < holo.stands.size(); i++) {
                    holo.stands.get(i).teleport(holo.base.clone().subtract(0, i * LINE_SPACING, 0));
                }
            });
        }
    }

    public void shutdown() {
        cleanupAllHolograms();
    }

    private void removeNow(Hologram holo) {
        if (holo != null) {
            holo.stands.forEach(ArmorStand::remove);
        }
    }

    /**
     * Stands are held in line order, index 0 being the top line at the base itself.
     */
    private static class Hologram {
        private final Location base;
        private final List<ArmorStand> stands = new ArrayList<>();

        private Hologram(Location base) {
            this.base = base;
        }
    }
}
