/*
 * Looks up Vault's economy provider once, when the single instance is first requested, and keeps
 * it as a plain Object; Vault's classes are reached only through Class.forName and reflection.
 * Balance, withdraw and deposit find the provider's method by name on each call and invoke it, and
 * a missing provider or any exception yields 0.0 or false instead of an error.
 */
package eu.fenvilix.mrlibcore.economy;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Finds Vault's economy provider through the services manager and reaches it by reflection, so
 * Vault stays optional.
 */
public class MrLibVaultManager {

    /**
     * Created on the first getInstance call; setupEconomy runs only then, so a provider registered
     * later is not picked up.
     */
    private static MrLibVaultManager instance;
    private Object economy;

    private MrLibVaultManager() {
        setupEconomy();
    }

    public static MrLibVaultManager getInstance() {
        if (instance == null) {
            instance = new MrLibVaultManager();
        }
        return instance;
    }

    private void setupEconomy() {
        // Checking for the plugin first avoids loading the Vault class when Vault is absent.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(economyClass);
            if (rsp != null) {
                economy = rsp.getProvider();
                MrLibConsoleSayer.MrSay_Success("Vault economy hooked!");
            }
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Warning("Vault economy not available: " + e.getMessage());
        }
    }

    public boolean isEnabled() {
        return economy != null;
    }

    /**
     * Vault's economy provider, or null without Vault.
     */
    public Object getEconomy() {
        return economy;
    }

    public double getBalance(Player player) {
        // A real balance of zero and a missing or failing economy both return 0.0.
        if (economy == null) return 0.0;
        try {
            Method getBalance = economy.getClass().getMethod("getBalance", OfflinePlayer.class);
            return ((Number) getBalance.invoke(economy, player)).doubleValue();
        } catch (Exception e) {
            return 0.0;
        }
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return transaction("withdrawPlayer", player, amount);
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return transaction("depositPlayer", player, amount);
    }

    private boolean transaction(String methodName, OfflinePlayer player, double amount) {
        if (economy == null) return false;
        try {
            // double.class is the primitive type, matching a provider method declared with a
            // double parameter.
            Method method = economy.getClass().getMethod(methodName, OfflinePlayer.class, double.class);
            Object response = method.invoke(economy, player, amount);
            // The provider returns a response object; its transactionSuccess() result is unboxed
            // into the returned boolean.
            return (boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
        } catch (Exception e) {
            return false;
        }
    }
}
