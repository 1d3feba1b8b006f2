/*
 * Runs three passes over the text: gradients are replaced first, then {#RRGGBB} tags, and finally
 * &-codes through Bukkit's translateAlternateColorCodes. Hex colours become BungeeCord ChatColor
 * codes via hex, which gradient also uses for each character.
 */
package eu.fenvilix.mrlibcore.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Turns &-codes, {#RRGGBB} and gradients {#RRGGBB>}text{#RRGGBB<} into section-sign codes.
 */
public class MrLibColors {

    /**
     * The lazy (.*?) ends each gradient at the nearest closing tag, so two gradients on one line
     * stay separate.
     */
    private static final Pattern GRADIENT = Pattern.compile("\\{#([0-9A-Fa-f]{6})>}(.*?)\\{#([0-9A-Fa-f]{6})<}");
    private static final Pattern HEX = Pattern.compile("\\{#([0-9A-Fa-f]{6})}");

    public static String colorize(String text) {
        if (text == null) return "";
        Matcher gradient = GRADIENT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (gradient.find()) {
            // quoteReplacement stops "$" or "\" in the text being read as group references.
            gradient.appendReplacement(out, Matcher.quoteReplacement(
                    gradient(gradient.group(2), Integer.parseInt(gradient.group(1), 16), Integer.parseInt(gradient.group(3), 16))));
        }
        gradient.appendTail(out);

        Matcher hex = HEX.matcher(out.toString());
        out = new StringBuilder();
        while (hex.find()) {
            hex.appendReplacement(out, Matcher.quoteReplacement(hex(Integer.parseInt(hex.group(1), 16))));
        }
        hex.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /**
     * Also resolves PlaceholderAPI placeholders for the player while PlaceholderAPI is enabled.
     */
    public static String colorize(String text, Player player) {
        // Null text skips PlaceholderAPI and comes out as an empty string.
        if (text != null && player != null && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, text);
        }
        return colorize(text);
    }

    /**
     * Each character gets its own colour, stepping evenly from start to end.
     */
    private static String gradient(String text, int start, int end) {
        StringBuilder out = new StringBuilder();
        // steps is at least 1, so a single character takes the start colour and there is no
        // division by zero.
        int steps = Math.max(1, text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            int r = channel(start, end, 16, i, steps);
            int g = channel(start, end, 8, i, steps);
            int b = channel(start, end, 0, i, steps);
            out.append(hex((r << 16) | (g << 8) | b)).append(text.charAt(i));
        }
        return out.toString();
    }

    private static int channel(int start, int end, int shift, int i, int steps) {
        int from = (start >> shift) & 0xFF;
        int to = (end >> shift) & 0xFF;
        // Multiplying before dividing keeps precision; red going from 0xFF to 0x00 over "abc"
        // gives 255, then 255 + (-255)*1/2 = 128, then 0.
        return from + (to - from) * i / steps;
    }

    private static String hex(int rgb) {
        // Formats the value as six upper-case hex digits, e.g. 128 as "#000080".
        return net.md_5.bungee.api.ChatColor.of(String.format("#%06X", rgb)).toString();
    }
}
