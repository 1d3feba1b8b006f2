/*
 * Moves a config's version number from the old top-level "version" key to the per-file key that
 * versionKey builds, which MrLibConfigMerger also reads and writes; needsConversion checks a file
 * in the plugin's data folder and convertConfig then rewrites it in place.
 */
package eu.fenvilix.mrlibcore.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Converts old-format configs, which keep their version under a top-level "version" key, to the
 * "<name>-version" key that MrLibConfigDownloader reads.
 */
public class MrLibConfigConverter {

    private final JavaPlugin plugin;

    public MrLibConfigConverter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean needsConversion(String configName) {
        File file = new File(plugin.getDataFolder(), configName);
        if (!file.exists()) return false;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        return config.contains("version") && !config.contains(versionKey(configName));
    }

    public void convertConfig(String configName) throws IOException {
        File file = new File(plugin.getDataFolder(), configName);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(versionKey(configName), config.getInt("version"));
        // Setting null deletes the old key, after its value was copied in the line above.
        config.set("version", null);
        config.save(file);
    }

    /**
     * Every ".yml" in the name is stripped, not just a trailing one: "config.yml" gives
     * "config-version", "Shops/food.yml" gives "Shops/food-version".
     */
    static String versionKey(String configName) {
        return configName.replace(".yml", "") + "-version";
    }
}
