// Stand-in for PlaceholderAPI's entry point (stubs/, see README): the expansion registry and
// %identifier_params% replacement.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Adds or replaces an expansion under its lower-cased identifier (called by register()). */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** Stand-in hook: the host plugin empties the registry at enable and disable. */
    public static void reset() {
        EXPANSIONS.clear();
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /** Each %identifier_params% with a registered identifier and a non-null answer is replaced. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || EXPANSIONS.isEmpty()) return text;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (true) {
            int start = text.indexOf('%', i);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) break;
            String body = text.substring(start + 1, end);
            int split = body.indexOf('_');
            PlaceholderExpansion expansion = split > 0
                    ? EXPANSIONS.get(body.substring(0, split).toLowerCase(Locale.ROOT)) : null;
            String answer = expansion == null ? null : expansion.onRequest(player, body.substring(split + 1));
            if (answer == null) {
                // The closing % may open the next placeholder.
                out.append(text, i, end);
                i = end;
            } else {
                out.append(text, i, start).append(answer);
                i = end + 1;
            }
        }
        return out.append(text.substring(i)).toString();
    }
}
