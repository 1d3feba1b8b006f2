// Stand-in for BeastTokens' static API (stubs/, see README): tokens by UUID, offline players too.
package me.mraxet.beasttokens.api;

import standin.hosts.HostPlugins.Ledger;

import org.bukkit.OfflinePlayer;

public final class BeastTokensAPI {

    private static final Ledger LEDGER = new Ledger();

    private BeastTokensAPI() {}

    public static double getTokens(OfflinePlayer player) { return LEDGER.get(player.getUniqueId()); }
    public static void addTokens(OfflinePlayer player, double amount) { LEDGER.add(player.getUniqueId(), amount); }

    /** Removes nothing when the player has too few tokens. */
    public static void removeTokens(OfflinePlayer player, double amount) { LEDGER.take(player.getUniqueId(), amount); }

    /** Stand-in hook: the host plugin empties the balances at enable. */
    public static void reset() { LEDGER.clear(); }
}
