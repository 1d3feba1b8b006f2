// Stand-in host plugins (stubs/, see README): the plugin main classes the stand-in server loads
// for Vault, PlaceholderAPI, CMI, CoinsEngine, BeastTokens, PlayerPoints, GemsEconomy,
// MrUltimateEconomy, VotingPlugin and MrVoteTrain, plus the in-memory ledger they share.
package standin.hosts;

import com.Zrips.CMI.CMI;
import com.bencodez.votingplugin.VotingPluginMain;
import eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI;
import me.mraxet.beasttokens.api.BeastTokensAPI;
import me.xanium.gemseconomy.api.GemsEconomyAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import su.nightexpress.coinsengine.api.CoinsEngineAPI;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class HostPlugins {

    /** Plugin name → main class, in enable order. */
    public static final LinkedHashMap<String, Class<? extends JavaPlugin>> ALL = new LinkedHashMap<>();

    static {
        ALL.put("Vault", VaultPlugin.class);
        ALL.put("PlaceholderAPI", PlaceholderAPIPlugin.class);
        ALL.put("CMI", CMI.class);
        ALL.put("CoinsEngine", CoinsEnginePlugin.class);
        ALL.put("BeastTokens", BeastTokensPlugin.class);
        ALL.put("PlayerPoints", PlayerPointsPlugin.class);
        ALL.put("GemsEconomy", GemsEconomyPlugin.class);
        ALL.put("MrUltimateEconomy", MrUltimateEconomyPlugin.class);
        ALL.put("VotingPlugin", VotingPluginMain.class);
        ALL.put("MrVoteTrain", MrVoteTrainPlugin.class);
    }

    private HostPlugins() {}

    /** Balances by UUID (offline players too); nothing goes below zero. */
    public static final class Ledger {
        private final Map<UUID, Double> balances = new HashMap<>();

        public synchronized double get(UUID id) {
            return balances.getOrDefault(id, 0.0);
        }

        public synchronized void set(UUID id, double value) {
            balances.put(id, value);
        }

        /** False for a negative amount. */
        public synchronized boolean add(UUID id, double amount) {
            if (!(amount >= 0)) return false;
            balances.put(id, get(id) + amount);
            return true;
        }

        /** False, and nothing taken, for a negative amount or one above the balance. */
        public synchronized boolean take(UUID id, double amount) {
            if (!(amount >= 0) || amount > get(id)) return false;
            balances.put(id, get(id) - amount);
            return true;
        }

        public synchronized void clear() {
            balances.clear();
        }
    }

    /** Vault: registers an in-memory Economy service at enable. */
    public static class VaultPlugin extends JavaPlugin {
        @Override
        public void onEnable() {
            // Real Vault provides only the API and registers no Economy of its own; an economy
            // plugin supplies the provider. Here Vault's own enable registers this in-memory one
            // at Normal priority, so getRegistration returns it unless something registers at a
            // higher priority.
            Bukkit.getServicesManager().register(Economy.class, new VaultEconomy(), this, ServicePriority.Normal);
        }
    }

    /** The in-memory economy behind Vault. */
    public static class VaultEconomy implements Economy {
        private final Ledger ledger = new Ledger();

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "StandInEconomy"; }
        @Override public double getBalance(OfflinePlayer player) { return ledger.get(player.getUniqueId()); }
        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return response(player, amount, false, "Cannot withdraw negative funds");
            boolean ok = ledger.take(player.getUniqueId(), amount);
            return response(player, amount, ok, ok ? null : "Insufficient funds");
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            boolean ok = ledger.add(player.getUniqueId(), amount);
            return response(player, amount, ok, ok ? null : "Cannot deposit negative funds");
        }

        private EconomyResponse response(OfflinePlayer player, double amount, boolean ok, String error) {
            return new EconomyResponse(amount, getBalance(player), ok, error);
        }
    }

    /** PlaceholderAPI: owns the expansion registry (cleared at enable and disable). */
    public static class PlaceholderAPIPlugin extends JavaPlugin {
        @Override public void onEnable() { me.clip.placeholderapi.PlaceholderAPI.reset(); }
        @Override public void onDisable() { me.clip.placeholderapi.PlaceholderAPI.reset(); }
    }

    public static class CoinsEnginePlugin extends JavaPlugin {
        @Override public void onEnable() { CoinsEngineAPI.reset(); }
    }

    public static class BeastTokensPlugin extends JavaPlugin {
        @Override public void onEnable() { BeastTokensAPI.reset(); }
    }

    /** PlayerPoints: getAPI() gives whole points by UUID. */
    public static class PlayerPointsPlugin extends JavaPlugin {
        private final PlayerPointsAPI api = new PlayerPointsAPI();

        public PlayerPointsAPI getAPI() {
            return api;
        }
    }

    public static class PlayerPointsAPI {
        private final Ledger ledger = new Ledger();

        public int look(UUID id) { return (int) ledger.get(id); }
        public boolean give(UUID id, int amount) { return amount > 0 && ledger.add(id, amount); }
        public boolean take(UUID id, int amount) { return amount > 0 && ledger.take(id, amount); }
    }

    public static class GemsEconomyPlugin extends JavaPlugin {
        @Override public void onEnable() { GemsEconomyAPI.reset(); }
    }

    /** MrUltimateEconomy: its API instance exists while the plugin is enabled. */
    public static class MrUltimateEconomyPlugin extends JavaPlugin {
        @Override public void onEnable() { MrUltimateEconomyAPI.setInstance(new MrUltimateEconomyAPI()); }
        @Override public void onDisable() { MrUltimateEconomyAPI.setInstance(null); }
    }

    /** MrVoteTrain: getDatabaseManager() keeps vote points by UUID in memory. */
    public static class MrVoteTrainPlugin extends JavaPlugin {
        private final MrVoteTrainDatabase database = new MrVoteTrainDatabase();

        public MrVoteTrainDatabase getDatabaseManager() {
            return database;
        }
    }

    public static class MrVoteTrainDatabase {
        private final Ledger ledger = new Ledger();

        public int getPlayerPoints(UUID id) { return (int) ledger.get(id); }
        public void setPlayerPoints(UUID id, int points) { ledger.set(id, points); }
    }
}
