/*
 * Prints a startup banner to the server console: a colored logo, server and Java versions, this
 * plugin's version and links, and a block for each plugin registered through MrLibRegisterPlugin.
 * Each block shows that plugin's current and latest known versions. print only schedules the work,
 * and the three printing methods then run in order inside one task 60 ticks later through
 * MrLibScheduler. Colors are written as markup strings passed to MrLibColors.colorize.
 */
package eu.fenvilix.mrlibcore.utils;

import eu.fenvilix.mrlibcore.MrLibCore;
import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

public class MrLibStartupPrinter {
    
    private static final String[] LOGO = {
        "  __  __          _       _   _        ____                       ",
        " |  \\/  |  _ __  | |     (_) | |__    / ___|   ___    _ __    ___ ",
        " | |\\/| | | '__| | |     | | | '_ \\  | |      / _ \\  | '__|  / _ \\",
        " | |  | | | |    | |___  | | | |_) | | |___  | (_) | | |    |  __/",
        " |_|  |_| |_|    |_____| |_| |_.__/   \\____|  \\___/  |_|     \\___|"
    };
    
    /**
     * The output comes from a delayed task, so plugins registered before it runs, 60 ticks or
     * three seconds at 20 ticks per second, appear in the list.
     */
    public static void print(MrLibCore plugin) {
        // Print after 3 seconds (60 ticks)
        MrLibScheduler.runTaskLater(plugin, () -> {
            printLogo();
            printInfo(plugin);
            printRegisteredPlugins();
        }, 60L);
    }
    
    private static void printLogo() {
        for (String line : LOGO) {
            // Each logo line is wrapped in a start tag and an end tag carrying two different hex
            // colors; how the tags are rendered is up to MrLibColors.colorize.
            String colored = "{#8B5CF6>}" + line + "{#3B82F6<}";
            Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize(colored));
        }
        // An empty message prints a blank console line separating the logo from the information
        // block.
        Bukkit.getConsoleSender().sendMessage("");
    }
    
    private static void printInfo(MrLibCore plugin) {
        PluginDescriptionFile desc = plugin.getDescription();
        String primaryColor = "8B5CF6";
        String secondaryColor = "3B82F6";
        
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("{#" + primaryColor + "} Server Informations:"));
        // The & markers are legacy color codes; &f prints each value in white after the colored
        // label.
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}Server Version: &f" + Bukkit.getName() + " " + Bukkit.getVersion()));
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}Java Version: &f" + System.getProperty("java.version")));
        Bukkit.getConsoleSender().sendMessage("");
        
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("{#" + primaryColor + "} Informations:"));
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}Version: &f" + desc.getVersion()));
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}Author: &f_PluginAuthor_"));
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}Wiki: &fdocs.example/wiki"));
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + secondaryColor + "}License: &fdocs.example/license"));
        Bukkit.getConsoleSender().sendMessage("");
    }
    
    private static void printRegisteredPlugins() {
        String primaryColor = "8B5CF6";
        String secondaryColor = "3B82F6";
        
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("{#" + primaryColor + "} Registred Plugins:"));
        
        // Only the values are read, so output order follows whatever map getAllPlugins returns.
        Map<String, MrLibRegisterPlugin.RegisteredPlugin> plugins = 
            MrLibRegisterPlugin.getAllPlugins();
        
        for (MrLibRegisterPlugin.RegisteredPlugin registered : plugins.values()) {
            String name = registered.getName();
            Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("  - {#" + primaryColor + "}" + name));
            Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Version: &f" + registered.getVersion()));
            
            String latestStable = registered.getLatestStableVersion();
            String latestDev = registered.getLatestDevVersion();
            
            // A null latest version prints "Checking..." in gray (&7) in place of a value.
            if (latestStable != null) {
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Newest Stable Version: &f" + latestStable));
            } else {
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Newest Stable Version: &7Checking..."));
            }
            
            if (latestDev != null) {
                // "DONT-EXIST" is handled as a special dev-version value and printed in red (&c)
                // rather than as a version number.
                if ("DONT-EXIST".equals(latestDev)) {
                    Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Newest Dev Version: &cDONT-EXIST"));
                } else {
                    Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Newest Dev Version: &f" + latestDev));
                }
            } else {
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Newest Dev Version: &7Checking..."));
            }
            
            List<String> authors = registered.getPlugin().getDescription().getAuthors();
            // Only the first listed author is shown, or "Unknown" when the description lists none.
            Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - {#" + secondaryColor + "}Author: &f" + (authors.isEmpty() ? "Unknown" : authors.get(0))));
            
            // Exact string equality decides the status line, so "1.2" and "1.2.0" count as
            // different and print "Update available!"; with no known stable version, no status
            // line is printed.
            if (latestStable != null && registered.getVersion().equals(latestStable)) {
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - &aThis plugin is on newest stable version"));
            } else if (latestStable != null) {
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("    - &eUpdate available! (Stable: " + latestStable + ")"));
            }
        }
    }
}
