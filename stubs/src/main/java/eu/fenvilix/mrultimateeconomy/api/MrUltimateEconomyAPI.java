// Stand-in for MrUltimateEconomy's API (stubs/, see README): currencies "dollar" and "euro",
// balances by UUID in memory; getInstance() is null while the plugin is not enabled.
package eu.fenvilix.mrultimateeconomy.api;

import standin.hosts.HostPlugins.Ledger;

import java.util.List;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public class MrUltimateEconomyAPI {

    private static volatile MrUltimateEconomyAPI instance;
    private final Map<String, Ledger> ledgers = Map.of("dollar", new Ledger(), "euro", new Ledger());

    public static MrUltimateEconomyAPI getInstance() {
        return instance;
    }

    /** Stand-in hook: set by the host plugin at enable, null at disable. */
    public static void setInstance(MrUltimateEconomyAPI api) {
        instance = api;
    }

    /** 0 for an unknown currency. */
    public double getBalance(OfflinePlayer player, String currency) {
        Ledger ledger = ledgers.get(currency);
        return ledger == null ? 0.0 : ledger.get(player.getUniqueId());
    }

    public boolean give(OfflinePlayer player, String currency, double amount) {
        Ledger ledger = ledgers.get(currency);
        return ledger != null && ledger.add(player.getUniqueId(), amount);
    }

    /** False, taking nothing, for an unknown currency or a short balance. */
    public boolean take(OfflinePlayer player, String currency, double amount) {
        Ledger ledger = ledgers.get(currency);
        return ledger != null && ledger.take(player.getUniqueId(), amount);
    }

    public List<String> getCurrencies() {
        return List.of("dollar", "euro");
    }
}
