/*
 * Prefixes each message with the MrLibCore tag and a level colour, then colours it with
 * MrLibColors.colorize and sends it to the console sender.
 */
package eu.fenvilix.mrlibcore.utils;

import org.bukkit.Bukkit;

/**
 * Coloured console lines with the MrLibCore prefix; Clean prints the text alone.
 */
public class MrLibConsoleSayer {

    private static final String PREFIX = "&8[&dMrLibCore&8] ";

    public static void MrSay_Success(String message) {
        say(PREFIX + "&a" + message);
    }

    public static void MrSay_Info(String message) {
        say(PREFIX + "&7" + message);
    }

    public static void MrSay_Warning(String message) {
        say(PREFIX + "&e" + message);
    }

    public static void MrSay_Error(String message) {
        say(PREFIX + "&c" + message);
    }

    /**
     * No prefix or level colour, though &-codes and hex tags still apply.
     */
    public static void MrSay_Clean(String message) {
        say(message);
    }

    private static void say(String message) {
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize(message));
    }
}
