// Stand-in for the Bukkit API (stubs/, see README): a plugin's main class. The stand-in server
// creates it through create(), which hands the constructor its description, data folder, resources
// and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, TabExecutor {
    private static final ThreadLocal<Object[]> NEXT = new ThreadLocal<>();
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URL resources;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new java.util.LinkedHashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        Object[] init = NEXT.get();
        if (init == null) throw new IllegalStateException("A JavaPlugin is created by the server (JavaPlugin.create)");
        description = (PluginDescriptionFile) init[0];
        dataFolder = (File) init[1];
        resources = (URL) init[2];
        logger = (Logger) init[3];
        description.getCommands().forEach((name, s) -> {
            Object aliases = s.get("aliases");
            List<String> a = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : aliases == null ? List.of() : List.of(aliases.toString());
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, a, s.get("usage") == null ? null : s.get("usage").toString(), this));
        });
    }

    /**
     * Stand-in plumbing: builds the plugin. Resources (getResource) resolve against the URL of its
     * plugin.yml; null means it has none.
     */
    public static <T extends JavaPlugin> T create(Class<T> main, PluginDescriptionFile description, File dataFolder,
                                                  URL pluginYml, Logger logger) throws ReflectiveOperationException {
        NEXT.set(new Object[]{description, dataFolder, pluginYml, logger});
        try {
            var c = main.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } finally {
            NEXT.remove();
        }
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    /**
     * setEnabled below only sets this flag. Bukkit's protected setEnabled also calls onEnable or
     * onDisable when the value changes.
     */
    @Override public boolean isEnabled() { return enabled; }
    /** Stand-in plumbing: the server flips this around onEnable and onDisable. */
    public void setEnabled(boolean value) { enabled = value; }

    /** The command of that name or alias from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Only this plugin's plugin.yml names and aliases are searched. Bukkit asks the server's
        // command map, so it also accepts the name prefixed with the plugin's name and a colon.
        String n = name.toLowerCase(Locale.ROOT);
        if (commands.containsKey(n)) return commands.get(n);
        for (PluginCommand c : commands.values()) if (c.getAliases().stream().anyMatch(n::equalsIgnoreCase)) return c;
        return null;
    }

    /** Stand-in: every command from plugin.yml. */
    public java.util.Collection<PluginCommand> commands() { return commands.values(); }

    /** A file of the plugin's own jar (next to its plugin.yml), or null. */
    public InputStream getResource(String path) {
        if (resources == null) return null;
        try {
            // A null path throws NullPointerException here; Bukkit throws
            // IllegalArgumentException.
            URLConnection c = new URL(resources, path.replace('\\', '/')).openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        File out = new File(dataFolder, path);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml of the data folder, over the jar's config.yml as defaults. */
    public void reloadConfig() {
        FileConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (in) {
                c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException ignored) {
            }
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
