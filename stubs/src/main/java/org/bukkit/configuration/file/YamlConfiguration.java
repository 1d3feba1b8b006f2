// Stand-in for the Bukkit API (stubs/, see README): YAML configurations from files and readers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.bukkit.Bukkit;

public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration; an unreadable one is logged and empty too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (file.isFile()) {
            try {
                c.load(file);
            } catch (IOException e) {
                warn("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException e) {
            warn("Cannot load configuration from reader: " + e.getMessage());
        }
        return c;
    }

    private static void warn(String message) {
        if (Bukkit.getServer() != null) Bukkit.getLogger().severe(message);
        else System.err.println(message);
    }
}
