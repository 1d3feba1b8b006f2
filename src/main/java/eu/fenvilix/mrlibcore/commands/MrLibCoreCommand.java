/*
 * Handles the /mrlibcore command and its tab completion. Each call is first gated on the admin
 * permission, then the lowercased first argument picks a branch. The branches are an info listing
 * when there are no arguments, opening the guide, hologram test and cleanup helpers that use the
 * hologram facade or scan world entities, an armor stand render check, and plugin updates. The
 * update branch downloads on an async scheduler task and returns to the main thread to report. Tab
 * completion offers only what the sender's permissions allow, plus update targets taken from the
 * updater's registry.
 */
package eu.fenvilix.mrlibcore.commands;

import eu.fenvilix.mrlibcore.MrLibCore;
import eu.fenvilix.mrlibcore.utils.MrLibPluginUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * 📜 Script: MrLibCoreCommand.java
 * 📚 Description: Base command for MrLibCore library. Provides core subcommands
 *    (/mrlibcore update, /mrlibcore guide) and hologram debug helpers.
 */
public class MrLibCoreCommand implements TabExecutor, CommandExecutor {

    /**
     * Supplies the version shown in the info listing and owns the scheduler tasks the update
     * branch starts.
     */
    private final MrLibCore plugin;

    public MrLibCoreCommand(MrLibCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if sender has admin permission
        if (!sender.hasPermission("mrlibcore.admin")) {
            // This check runs before any argument is read, so every subcommand, guide included,
            // needs mrlibcore.admin.
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // If no arguments, show plugin info
        if (args.length == 0) {
            // Shown for a bare /mrlibcore; each line's & codes are translated separately, and the
            // version comes from the plugin description.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m--------------------------------------------------"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6MrLibCore &7v" + plugin.getDescription().getVersion()));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Created by &e_ExampleDev_"));
            sender.sendMessage("");
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore update &7- Check for updates"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore guide &7- Open item guide"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore holo &7- Hologram debug info"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore holostats &7- Hologram performance stats"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore holoclear &7- Clear all holograms"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore holopurge &7- Purge TextDisplay entities"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6/mrlibcore holovis &7- Toggle hologram visualization"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m--------------------------------------------------"));
            return true;
        }

        // Lowercasing lets HOLO and holo reach the same case.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "guide":
                // The guide is opened for a Player, so console senders are turned away first. The
                // guide then also needs mrlibcore.command.guide on top of the admin permission
                // checked above.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                    return true;
                }
                if (!sender.hasPermission("mrlibcore.command.guide")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                eu.fenvilix.mrlibcore.guide.MrLibGuideManager.getInstance().openGuide((Player) sender);
                return true;
            case "holo": {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(ChatColor.RED + "This subcommand can only be used by a player.");
                    return true;
                }
                // Spawn a small test hologram near the player for verification
                org.bukkit.Location loc = p.getLocation().clone().add(0, 2.0, 0);
                // An optional second argument names the hologram; without it, a player named Alex
                // gets mrlibcore_test_Alex.
                String name = (args.length >= 2) ? args[1] : ("mrlibcore_test_" + p.getName());
                java.util.List<String> lines = new java.util.ArrayList<>();
                lines.add("&e&lMrLibCore Hologram Test");
                lines.add("&aPlayer: &f" + p.getName());
                // The location is two blocks above the feet, and coordinates are rounded to one
                // decimal, so x 12.345 shows as 12.3.
                lines.add("&7Pos: &f" + String.format("%.1f, %.1f, %.1f", loc.getX(), loc.getY(), loc.getZ()));

                eu.fenvilix.mrlibcore.holograms.MrLibHologramFacade.getInstance().createHologram(name, loc, lines);
                // The console log that follows guards against a null world and prints coordinates
                // at full precision, unlike the rounded hologram line.
                sender.sendMessage(ChatColor.GREEN + "Spawned test hologram '" + name + "' at your position.");
                // Log debug coordinates
                eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer.MrSay_Info("[Holograms] /mrlibcore holo -> name=" + name +
                        ", world=" + (loc.getWorld() != null ? loc.getWorld().getName() : "null") +
                        ", x=" + loc.getX() + ", y=" + loc.getY() + ", z=" + loc.getZ());
                return true;
            }
            case "holostats": {
                String stats = eu.fenvilix.mrlibcore.holograms.MrLibHologramFacade.getInstance().getEntityHologramPerformanceStats();
                // The facade returns null when no entity provider is active; this replaces it with
                // readable text.
                if (stats == null) stats = "No entity provider active";
                sender.sendMessage(ChatColor.YELLOW + "Hologram stats: " + ChatColor.WHITE + stats);
                return true;
            }
            case "holoclear": {
                eu.fenvilix.mrlibcore.holograms.MrLibHologramFacade.getInstance().cleanupAllHolograms();
                sender.sendMessage(ChatColor.RED + "All holograms removed.");
                return true;
            }
            case "holopurge": {
                sender.sendMessage(ChatColor.YELLOW + "Scanning all worlds for TextDisplay entities...");
                // total counts every TextDisplay seen, and removed counts only the tagged ones. So
                // with 5 found and 3 tagged, the report reads 5, 3 and 2 remaining.
                int removed = 0;
                int total = 0;
                
                // Scan ALL worlds for TextDisplay entities
                for (org.bukkit.World world : Bukkit.getWorlds()) {
                    for (org.bukkit.entity.Entity entity : world.getEntities()) {
                        if (entity instanceof org.bukkit.entity.TextDisplay) {
                            total++;
                            // Check if entity has our metadata
                            if (entity.hasMetadata("MrLibCore-Hologram")) {
                                entity.remove();
                                removed++;
                            }
                        }
                    }
                }
                
                sender.sendMessage(ChatColor.GREEN + "Scan complete!");
                sender.sendMessage(ChatColor.YELLOW + "Total TextDisplay entities: " + ChatColor.WHITE + total);
                sender.sendMessage(ChatColor.YELLOW + "Removed (with MrLibCore metadata): " + ChatColor.WHITE + removed);
                sender.sendMessage(ChatColor.YELLOW + "Remaining: " + ChatColor.WHITE + (total - removed));
                
                if (removed > 0) {
                    eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer.MrSay_Info("[Holograms] Purged " + removed + " TextDisplay entities");
                }
                return true;
            }
            case "holovis": {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(ChatColor.RED + "This subcommand can only be used by a player.");
                    return true;
                }
                // Spawn a visible armor stand to test if custom names render
                org.bukkit.Location loc = p.getLocation().clone().add(0, 0.2, 0);
                try {
                    // The consumer configures the stand before spawn adds it to the world, so it
                    // never appears with default settings. The stand is not tracked afterwards,
                    // and holopurge, which only removes TextDisplay entities, leaves it alone.
                    org.bukkit.entity.ArmorStand stand = (org.bukkit.entity.ArmorStand) p.getWorld().spawn(loc, org.bukkit.entity.ArmorStand.class, s -> {
                        s.setVisible(true);
                        s.setGravity(false);
                        s.setMarker(false);
                        s.setSmall(false);
                        s.setCustomNameVisible(true);
                        s.setCustomName(ChatColor.translateAlternateColorCodes('&', "&aDEBUG &7(visible AS)"));
                    });
                    sender.sendMessage(ChatColor.GREEN + "Spawned a VISIBLE ArmorStand with name tag at your feet. If you can see its name, environment is fine.");
                } catch (Throwable t) {
                    sender.sendMessage(ChatColor.RED + "Failed to spawn visible ArmorStand: " + t.getMessage());
                }
                return true;
            }
            case "update": {
                // A target is required: a registered plugin name, or All in any case.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /" + label + " update <Plugin|All>");
                    return true;
                }
                String target = args[1];
                sender.sendMessage(ChatColor.YELLOW + "Starting plugin update process...");
                
                // Run async to avoid blocking
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    int updated = 0;
                    if (target.equalsIgnoreCase("all")) {
                        updated = MrLibPluginUpdater.updateAllPlugins();
                    } else {
                        // A single-plugin update counts as 1 when updatePlugin returns true, and 0
                        // otherwise.
                        if (MrLibPluginUpdater.updatePlugin(target)) {
                            updated = 1;
                        }
                    }
                    
                    // A copy is needed because updated is reassigned above, and a lambda can only
                    // capture effectively final locals.
                    final int finalUpdated = updated;
                    
                    // Send messages on main thread
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (finalUpdated > 0) {
                            sender.sendMessage(ChatColor.GREEN + "✓ Plugins downloaded successfully!");
                            sender.sendMessage(ChatColor.YELLOW + "✓ Old versions removed");
                            sender.sendMessage(ChatColor.GOLD + "⚠ Please restart the server to apply updates");
                            sender.sendMessage(ChatColor.GRAY + "Updated " + finalUpdated + " plugin(s)");
                        } else {
                            sender.sendMessage(ChatColor.RED + "✗ No plugins were updated");
                        }
                    });
                });
                return true;
            }
            default:
                // Points the sender to the bare command, which prints the subcommand listing.
                sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use /" + label);
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each sender sees only the names their permissions allow; the list is returned whole, not
        // narrowed by what has been typed.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("mrlibcore.command.guide")) subs.add("guide");
            if (sender.hasPermission("mrlibcore.admin")) {
                subs.add("holo"); // debug helper
                subs.add("holostats"); // debug helper
                subs.add("holoclear"); // debug helper
                subs.add("holopurge"); // debug helper
                subs.add("holovis"); // debug helper
                subs.add("update");
            }
            return subs;
        }
        // After update, admins are offered All plus each key of the updater's registered plugin
        // map.
        if (args.length == 2 && args[0].equalsIgnoreCase("update") && sender.hasPermission("mrlibcore.admin")) {
            List<String> options = new ArrayList<>();
            options.add("All");
            options.addAll(MrLibPluginUpdater.getRegisteredPlugins().keySet());
            return options;
        }
        return Collections.emptyList();
    }
}
