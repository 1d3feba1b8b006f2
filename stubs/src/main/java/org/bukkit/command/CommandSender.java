// Stand-in for the Bukkit API (stubs/, see README): who runs a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
