// Stand-in for the Bukkit API (stubs/, see README): the server console as a sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
