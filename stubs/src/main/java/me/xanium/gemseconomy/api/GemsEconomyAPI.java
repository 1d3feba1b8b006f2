// Stand-in for GemsEconomy's API (stubs/, see README): built fresh per call, so the balances
// (by UUID, one currency "gems") are static.
package me.xanium.gemseconomy.api;

import standin.hosts.HostPlugins.Ledger;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class GemsEconomyAPI {

    private static final Ledger LEDGER = new Ledger();
    private static final List<GemsCurrency> CURRENCIES = List.of(new GemsCurrency("gems"));

    public GemsEconomyAPI() {}

    public double getBalance(UUID id) { return LEDGER.get(id); }
    public void deposit(UUID id, double amount) { LEDGER.add(id, amount); }

    /** Takes nothing when the balance is short. */
    public void withdraw(UUID id, double amount) { LEDGER.take(id, amount); }

    public Collection<GemsCurrency> getCurrencies() { return CURRENCIES; }

    /** Stand-in hook: the host plugin empties the balances at enable. */
    public static void reset() { LEDGER.clear(); }
}
