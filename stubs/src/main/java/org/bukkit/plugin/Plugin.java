// Stand-in for the Bukkit API (stubs/, see README): a plugin, an interface as bStats expects.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    FileConfiguration getConfig();
}
