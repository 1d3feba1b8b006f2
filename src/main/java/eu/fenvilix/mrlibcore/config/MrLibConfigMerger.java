package eu.fenvilix.mrlibcore.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merges a downloaded config into the current one. Either way the result carries the remote's
 * version key, so the next run reports it up to date.
 */
public class MrLibConfigMerger {

    private final JavaPlugin plugin;

    public MrLibConfigMerger(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The remote file is the base; every value the current file holds is kept, including keys the
     * remote lacks.
     */
    public void smartMerge(File current, File remote, String configName) throws IOException {
        if (copyIfMissing(current, remote)) return;
        YamlConfiguration base = YamlConfiguration.loadConfiguration(remote);
        copyValues(YamlConfiguration.loadConfiguration(current), base, true);
        save(base, remote, current, configName);
    }

    /**
     * The current file stays as it is and only gains the keys it lacks.
     */
    public void mergeMessagesOnly(File current, File remote, String configName) throws IOException {
        if (copyIfMissing(current, remote)) return;
        YamlConfiguration base = YamlConfiguration.loadConfiguration(current);
        copyValues(YamlConfiguration.loadConfiguration(remote), base, false);
        save(base, remote, current, configName);
    }

    private boolean copyIfMissing(File current, File remote) throws IOException {
        if (current.exists()) return false;
        Files.copy(remote.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    private void copyValues(YamlConfiguration from, YamlConfiguration to, boolean overwrite) {
        for (String key : from.getKeys(true)) {
            if (!from.isConfigurationSection(key) && (overwrite || !to.contains(key))) {
                to.set(key, from.get(key));
            }
        }
    }

    private void save(YamlConfiguration merged, File remote, File current, String configName) throws IOException {
        String versionKey = MrLibConfigConverter.versionKey(configName);
        merged.set(versionKey, YamlConfiguration.loadConfiguration(remote).get(versionKey));
        merged.save(current);
    }
}
