// Stand-in for a CoinsEngine currency (stubs/, see README): balances by UUID, offline players too.
package su.nightexpress.coinsengine.api;

import standin.hosts.HostPlugins.Ledger;

import org.bukkit.OfflinePlayer;

public class CoinsCurrency {

    private final String id;
    private final Ledger ledger = new Ledger();

    public CoinsCurrency(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public double getBalance(OfflinePlayer player) { return ledger.get(player.getUniqueId()); }
    public void addBalance(OfflinePlayer player, double amount) { ledger.add(player.getUniqueId(), amount); }

    /** Takes nothing when the balance is short. */
    public void takeBalance(OfflinePlayer player, double amount) { ledger.take(player.getUniqueId(), amount); }

    void clear() { ledger.clear(); }
}
