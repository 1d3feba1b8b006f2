// Stand-in for the Bukkit API (stubs/, see README): executor and completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
