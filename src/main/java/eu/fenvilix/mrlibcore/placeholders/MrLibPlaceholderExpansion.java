/*
 * Registers the "mrlibcore" PlaceholderAPI expansion, taking author and version from the MrLibCore
 * plugin description and answering each request in onRequest by matching the parameter text.
 */
package eu.fenvilix.mrlibcore.placeholders;

import eu.fenvilix.mrlibcore.MrLibCore;
import eu.fenvilix.mrlibcore.MrLibVersionDetector;
import eu.fenvilix.mrlibcore.economy.MrLibEconomy;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %mrlibcore_version%, %mrlibcore_server_version%, %mrlibcore_balance_<type>% and
 * %mrlibcore_balance_<type>_<currency>%, where type is an EconomyType in lower case (e.g.
 * coins_engine). Anything else is left unreplaced.
 */
public class MrLibPlaceholderExpansion extends PlaceholderExpansion {

    @Override
    public String getIdentifier() {
        return "mrlibcore";
    }

    @Override
    public String getAuthor() {
        // Several authors are joined with ", ".
        return String.join(", ", MrLibCore.getInstance().getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return MrLibCore.getInstance().getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params.equals("version")) {
            return getVersion();
        }
        if (params.equals("server_version")) {
            return MrLibVersionDetector.getVersion();
        }
        if (params.startsWith("balance_")) {
            String rest = params.substring("balance_".length());
            // The longest matching type wins, since type names contain underscores themselves.
            MrLibEconomy.EconomyType match = null;
            for (MrLibEconomy.EconomyType type : MrLibEconomy.EconomyType.values()) {
                String name = type.name().toLowerCase();
                // Each type name is tried both as the whole rest and as a prefix followed by an
                // underscore.
                if ((rest.equals(name) || rest.startsWith(name + "_"))
                        && (match == null || name.length() > match.name().length())) {
                    match = type;
                }
            }
            if (match != null) {
                // For "coins_engine_gems" the match is coins_engine, 12 characters, so the
                // currency starts after the underscore at index 12 and is "gems"; "coins_engine"
                // alone gives a null currency.
                String currency = rest.length() > match.name().length() ? rest.substring(match.name().length() + 1) : null;
                return String.valueOf(MrLibEconomy.getBalance(player, match, currency));
            }
        }
        // Unknown parameters and balance requests with no matching type end here.
        return null;
    }
}
