/*
 * Gives one static entry point for reading, checking, withdrawing and depositing player balances
 * across several economy plugins, chosen by the EconomyType passed in. Each public call first asks
 * isEnabled whether the matching backend is available, then switches on the type. Vault goes
 * through MrLibVaultManager, and every other plugin is reached only through reflection on class
 * and method names, so none of them is needed at compile time. Reflective lookups mostly go
 * through findMethod, which tolerates primitive versus boxed parameter differences. Failures are
 * absorbed rather than thrown: reads give 0.0, writes give false, and currency listing returns
 * whatever it had collected.
 */
package eu.fenvilix.mrlibcore.economy;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Unified economy management system supporting multiple economy plugins through reflection.
 * <p>
 * Supports:
 * <ul>
 * <li><b>Vault</b>: Support through the Vault economy provider.</li>
 * <li><b>CoinsEngine</b>: Support for multi-currency economies.</li>
 * <li><b>BeastTokens</b>: Integration for token-based economies.</li>
 * <li><b>PlayerPoints</b>: Support for point-based systems.</li>
 * <li><b>Gems Economy</b>: Support for Gems Economy plugin.</li>
 * <li><b>MrUltimateEconomy</b>: Multi-currency integration.</li>
 * <li><b>VotingPlugin</b>: Integration with voting points.</li>
 * <li><b>MrVoteTrain</b>: Integration with vote points using database.</li>
 * </ul>
 * </p>
 */
public class MrLibEconomy {

    /**
     * Enumeration of supported economy types.
     */
    public enum EconomyType {
        /**
         * Standard Vault economy support.
         */
        VAULT,
        /**
         * CoinsEngine support with multiple currency capabilities.
         */
        COINS_ENGINE,
        /**
         * BeastTokens plugin integration.
         */
        BEAST_TOKENS,
        /**
         * PlayerPoints plugin integration.
         */
        PLAYER_POINTS,
        /**
         * Gems Economy plugin integration.
         */
        GEMS_ECONOMY,
        /**
         * MrUltimateEconomy plugin integration.
         */
        MR_ULTIMATE_ECONOMY,
        /**
         * VotingPlugin integration.
         */
        VOTING_PLUGIN,
        /**
         * MrVoteTrain integration.
         */
        MR_VOTE_TRAIN
    }

    /**
     * Checks if a specific economy type is currently available and enabled.
     *
     * @param type The economy type to check.
     * @return true if the economy plugin is present and active, false otherwise.
     */
    public static boolean isEnabled(EconomyType type) {
        // A null type counts as disabled. Every public method that starts with isEnabled therefore
        // returns its neutral value for null and never reaches a switch, where a null enum would
        // throw NullPointerException.
        if (type == null) return false;
        
        // Vault availability is decided by MrLibVaultManager. Every other type only checks that a
        // plugin with the given name is registered and enabled, not that its API classes can
        // actually be loaded, so later reflective steps can still fail.
        switch (type) {
            case VAULT:
                return MrLibVaultManager.getInstance().isEnabled();
            case COINS_ENGINE:
                return isPluginEnabled("CoinsEngine");
            case BEAST_TOKENS:
                return isPluginEnabled("BeastTokens");
            case PLAYER_POINTS:
                return isPluginEnabled("PlayerPoints");
            case GEMS_ECONOMY:
                return isPluginEnabled("GemsEconomy");
            case MR_ULTIMATE_ECONOMY:
                return isPluginEnabled("MrUltimateEconomy");
            case VOTING_PLUGIN:
                return isPluginEnabled("VotingPlugin");
            case MR_VOTE_TRAIN:
                return isPluginEnabled("MrVoteTrain");
            default:
                return false;
        }
    }

    private static boolean isPluginEnabled(String pluginName) {
        // getPlugin returns null for a name that was never loaded. A registered plugin can also be
        // disabled, so both checks are needed before reporting it as usable.
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Retrieves the balance of a player or offline player using the specified economy type.
     *
     * @param player   The target player.
     * @param type     The economy type to use.
     * @param currency The currency identifier (optional, used for CoinsEngine and MrUltimateEconomy).
     * @return The player's balance, or 0.0 if unavailable.
     */
    public static double getBalance(OfflinePlayer player, EconomyType type, String currency) {
        // An unavailable backend or a null player yields 0.0, the same value as a real empty
        // account, so callers cannot tell the two apart from this result.
        if (!isEnabled(type) || player == null) return 0.0;
        
        try {
            switch (type) {
                case VAULT:
                    // Online players are read through the manager with the live Player. Offline
                    // players need the provider's getBalance(OfflinePlayer), looked up by exact
                    // signature on the provider's runtime class.
                    if (player.isOnline()) {
                        return MrLibVaultManager.getInstance().getBalance(player.getPlayer());
                    } else {
                        // Offline balance via reflection on the Vault economy provider
                        Object vaultProvider = MrLibVaultManager.getInstance().getEconomy();
                        if (vaultProvider != null) {
                             Method getBal = vaultProvider.getClass().getMethod("getBalance", OfflinePlayer.class);
                             // The cast unboxes the invoke result. A result that is not a Double
                             // throws ClassCastException, which the catch below turns into 0.0.
                             return (double) getBal.invoke(vaultProvider, player);
                        }
                    }
                    // Reached when the Vault provider object is null, so an offline player then
                    // reads as 0.0.
                    return 0.0;
                case COINS_ENGINE:
                    return getCoinsEngineBalance(player, currency);
                case BEAST_TOKENS:
                    return getBeastTokensBalance(player);
                case PLAYER_POINTS:
                    return getPlayerPointsBalance(player);
                case GEMS_ECONOMY:
                    return getGemsEconomyBalance(player, currency);
                case MR_ULTIMATE_ECONOMY:
                    return getMrUltimateEconomyBalance(player, currency);
                case VOTING_PLUGIN:
                    return getVotingPluginBalance(player);
                case MR_VOTE_TRAIN:
                    return getMrVoteTrainBalance(player);
                default:
                    return 0.0;
            }
        } catch (Exception e) {
            // Missing classes, missing methods and exceptions thrown inside a plugin (wrapped by
            // invoke) all land here, are passed to the warning sayer with the type name, and
            // become 0.0.
            MrLibConsoleSayer.MrSay_Warning("Failed to get balance using " + type + ": " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Checks if a player has at least the specified amount in their account.
     *
     * @param player   The target player.
     * @param type     The economy type.
     * @param currency The currency identifier.
     * @param amount   The amount to check against.
     * @return true if the player has sufficient funds.
     */
    public static boolean has(OfflinePlayer player, EconomyType type, String currency, double amount) {
        // Only compares against getBalance. When the backend is unavailable the balance reads 0.0,
        // so has returns true only for amounts of 0 or below; for example, has(p, type, c, 0) is
        // true even if the plugin is missing.
        return getBalance(player, type, currency) >= amount;
    }

    /**
     * Withdraws a specific amount from a player's balance.
     *
     * @param player   The target player.
     * @param type     The economy type.
     * @param currency The currency identifier.
     * @param amount   The amount to withdraw.
     * @return true if the transaction was successful.
     */
    public static boolean withdraw(OfflinePlayer player, EconomyType type, String currency, double amount) {
        // Zero and negative amounts are rejected before any backend is touched, so the modify
        // helpers only ever see positive amounts at this point.
        if (!isEnabled(type) || player == null || amount <= 0) return false;
        
        try {
            switch (type) {
                case VAULT:
                    // Unlike getBalance, the Vault path hands the OfflinePlayer straight to the
                    // manager with no online check here.
                    return MrLibVaultManager.getInstance().withdraw(player, amount);
                case COINS_ENGINE:
                    return modifyCoinsEngineBalance(player, currency, amount, false);
                case BEAST_TOKENS:
                    return modifyBeastTokensBalance(player, amount, false);
                case PLAYER_POINTS:
                    // Point-based backends receive the amount truncated by the int cast. For
                    // example, 2.9 becomes 2, and 0.5 passes the positive check above but reaches
                    // the backend as 0.
                    return modifyPlayerPointsBalance(player, (int) amount, false);
                case GEMS_ECONOMY:
                    return modifyGemsEconomyBalance(player, currency, amount, false);
                case MR_ULTIMATE_ECONOMY:
                    return modifyMrUltimateEconomyBalance(player, currency, amount, false);
                case VOTING_PLUGIN:
                    return modifyVotingPluginBalance(player, (int) amount, false);
                case MR_VOTE_TRAIN:
                    return modifyMrVoteTrainBalance(player, (int) amount, false);
                default:
                    return false;
            }
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Warning("Failed to withdraw using " + type + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deposits a specific amount to a player's balance.
     *
     * @param player   The target player.
     * @param type     The economy type.
     * @param currency The currency identifier.
     * @param amount   The amount to deposit.
     * @return true if the transaction was successful.
     */
    public static boolean deposit(OfflinePlayer player, EconomyType type, String currency, double amount) {
        // Mirrors withdraw step for step. Only the give flag passed to each helper and the Vault
        // manager call differ.
        if (!isEnabled(type) || player == null || amount <= 0) return false;
        
        try {
            switch (type) {
                case VAULT:
                    return MrLibVaultManager.getInstance().deposit(player, amount);
                case COINS_ENGINE:
                    return modifyCoinsEngineBalance(player, currency, amount, true);
                case BEAST_TOKENS:
                    return modifyBeastTokensBalance(player, amount, true);
                case PLAYER_POINTS:
                    return modifyPlayerPointsBalance(player, (int) amount, true);
                case GEMS_ECONOMY:
                    return modifyGemsEconomyBalance(player, currency, amount, true);
                case MR_ULTIMATE_ECONOMY:
                    return modifyMrUltimateEconomyBalance(player, currency, amount, true);
                case VOTING_PLUGIN:
                    return modifyVotingPluginBalance(player, (int) amount, true);
                case MR_VOTE_TRAIN:
                    return modifyMrVoteTrainBalance(player, (int) amount, true);
                default:
                    return false;
            }
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Warning("Failed to deposit using " + type + ": " + e.getMessage());
            return false;
        }
    }

    // --- CoinsEngine Implementation (Reflection) ---

    private static double getCoinsEngineBalance(OfflinePlayer player, String currencyId) throws Exception {
        // A null or empty currency id falls back to "coins" before lookup. The write path applies
        // the same default, so reads and writes resolve the same currency.
        if (currencyId == null || currencyId.isEmpty()) currencyId = "coins"; // Default
        
        // CoinsEngineAPI.getCurrency(String) -> Currency
        Object currencyObj = getCoinsEngineCurrency(currencyId);
        // getCoinsEngineCurrency turns every failure into null: missing API class, missing
        // getCurrency, or an id the API does not resolve. All of these read as 0.0.
        if (currencyObj == null) return 0.0;
        
        // Currency object has getBalance(OfflinePlayer) or getBalance(Player)
        Method getBal = findMethod(currencyObj.getClass(), "getBalance", OfflinePlayer.class);
        // The OfflinePlayer overload is preferred. A method taking only Player is the fallback.
        if (getBal == null) getBal = findMethod(currencyObj.getClass(), "getBalance", Player.class);
        
        if (getBal != null) {
            // An online player is passed as the live Player, which also satisfies an OfflinePlayer
            // parameter. If only the Player overload exists and the player is offline, invoke
            // rejects the argument with IllegalArgumentException, and getBalance maps that to 0.0.
            Object result = getBal.invoke(currencyObj, player.isOnline() ? player.getPlayer() : player);
            // A null or non-numeric result counts as 0.0. Any Number is widened, so an int balance
            // of 7 reads as 7.0.
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyCoinsEngineBalance(OfflinePlayer player, String currencyId, double amount, boolean give) throws Exception {
        if (currencyId == null || currencyId.isEmpty()) currencyId = "coins";
        
        Object currencyObj = getCoinsEngineCurrency(currencyId);
        if (currencyObj == null) return false;
        
        // give selects addBalance and otherwise takeBalance. Both are searched with a player
        // parameter and a double amount.
        String methodName = give ? "addBalance" : "takeBalance";
        
        Method modifyMethod = findMethod(currencyObj.getClass(), methodName, OfflinePlayer.class, double.class);
        if (modifyMethod == null) modifyMethod = findMethod(currencyObj.getClass(), methodName, Player.class, double.class);
        
        if (modifyMethod != null) {
            // Success is judged only by invoke completing without an exception. Whatever the
            // CoinsEngine method returns is ignored.
            modifyMethod.invoke(currencyObj, player.isOnline() ? player.getPlayer() : player, amount);
            return true;
        }
        return false;
    }
    
    /**
     * Resolves a currency object by id through the static CoinsEngineAPI.getCurrency, probing two
     * package names because the API class may live under either.
     */
    private static Object getCoinsEngineCurrency(String id) {
        try {
            // Try different package names for CoinsEngineAPI
            Class<?> apiClass = null;
            try {
                // If the first package is absent, the second is tried. If that one is also absent,
                // its ClassNotFoundException reaches the outer catch and the method returns null.
                apiClass = Class.forName("su.nightexpress.coinsengine.api.CoinsEngineAPI");
            } catch (ClassNotFoundException e) {
                apiClass = Class.forName("su.nex.coinsengine.api.CoinsEngineAPI");
            }
            
            if (apiClass == null) return null;
            
            Method getCurrencyMethod = apiClass.getMethod("getCurrency", String.class);
            // Invoked with a null receiver because getCurrency is called as a static method.
            return getCurrencyMethod.invoke(null, id);
        } catch (Exception e) {
            return null;
        }
    }

    // --- BeastTokens Implementation (Reflection) ---

    private static double getBeastTokensBalance(OfflinePlayer player) throws Exception {
        // Class.forName throws when the API class is missing. The exception propagates to
        // getBalance, which logs it and returns 0.0.
        Class<?> apiClass = Class.forName("me.mraxet.beasttokens.api.BeastTokensAPI");
        
        // Try getTokens(OfflinePlayer)
        Method getTokens = findMethod(apiClass, "getTokens", OfflinePlayer.class);
        if (getTokens == null) getTokens = findMethod(apiClass, "getTokens", UUID.class);
        
        if (getTokens != null) {
            // Either lookup may have succeeded, so the parameter type of the method actually found
            // decides whether the player or its UUID is passed. The invoke receiver is null
            // because the token methods are called statically.
            Object param = getTokens.getParameterTypes()[0].equals(UUID.class) ? player.getUniqueId() : player;
            Object result = getTokens.invoke(null, param);
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyBeastTokensBalance(OfflinePlayer player, double amount, boolean give) throws Exception {
        Class<?> apiClass = Class.forName("me.mraxet.beasttokens.api.BeastTokensAPI");
        
        // give selects addTokens and otherwise removeTokens. findMethod's boxing rule lets a
        // method declared with a Double or Number amount also match the requested double.
        String methodName = give ? "addTokens" : "removeTokens";
        Method modifyMethod = findMethod(apiClass, methodName, OfflinePlayer.class, double.class);
        if (modifyMethod == null) modifyMethod = findMethod(apiClass, methodName, UUID.class, double.class);
        
        if (modifyMethod != null) {
             Object param = modifyMethod.getParameterTypes()[0].equals(UUID.class) ? player.getUniqueId() : player;
             // Returns true once the static call completes. Any return value from the token API is
             // ignored.
             modifyMethod.invoke(null, param, amount);
             return true;
        }
        return false;
    }

    // --- PlayerPoints Implementation (Reflection) ---

    private static double getPlayerPointsBalance(OfflinePlayer player) throws Exception {
        // The API object comes from the PlayerPoints plugin instance; a null here means the plugin
        // or its getAPI call was unavailable.
        Object api = getPlayerPointsAPI();
        if (api == null) return 0.0;
        
        Method look = findMethod(api.getClass(), "look", java.util.UUID.class);
        // Lookup by UUID is preferred. If none exists, a String overload is used and the player's
        // name is passed instead.
        if (look == null) look = findMethod(api.getClass(), "look", String.class); // Fall back to player name
        
        if (look != null) {
            Object param = look.getParameterTypes()[0].equals(java.util.UUID.class) ? player.getUniqueId() : player.getName();
            Object result = look.invoke(api, param);
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyPlayerPointsBalance(OfflinePlayer player, int amount, boolean give) throws Exception {
        Object api = getPlayerPointsAPI();
        if (api == null) return false;
        
        String methodName = give ? "give" : "take";
        
        // Try UUID first
        Method modifyMethod = findMethod(api.getClass(), methodName, java.util.UUID.class, int.class);
        if (modifyMethod == null) modifyMethod = findMethod(api.getClass(), methodName, String.class, int.class);
        
        if (modifyMethod != null) {
            Object param = modifyMethod.getParameterTypes()[0].equals(java.util.UUID.class) ? player.getUniqueId() : player.getName();
            Object result = modifyMethod.invoke(api, param, amount);
            // A Boolean return decides the outcome. A void method makes invoke return null, which
            // is not a Boolean, so it counts as success, as does any other return type.
            return result instanceof Boolean ? (Boolean) result : true; // Assume success if no boolean returned
        }
        return false;
    }
    
    /**
     * Calls getAPI on the plugin's runtime class. Any reflective failure, or an absent plugin,
     * gives null, which both callers treat as no balance or a failed write.
     */
    private static Object getPlayerPointsAPI() {
        try {
            Plugin pp = Bukkit.getPluginManager().getPlugin("PlayerPoints");
            if (pp == null) return null;
            
            Method getApiMethod = pp.getClass().getMethod("getAPI");
            return getApiMethod.invoke(pp);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Gems Economy Implementation (Reflection) ---

    private static double getGemsEconomyBalance(OfflinePlayer player, String currencyName) throws Exception {
        Class<?> apiClass = Class.forName("me.xanium.gemseconomy.api.GemsEconomyAPI");
        Constructor<?> constructor = apiClass.getConstructor();
        // A fresh API object is built with the public no-argument constructor on every call. If no
        // such constructor exists, NoSuchMethodException reaches the public method's catch.
        Object apiInstance = constructor.newInstance();
        
        // Try UUID first, then OfflinePlayer
        Method getBal = findMethod(apiClass, "getBalance", UUID.class);
        // The UUID signature is tried first, then OfflinePlayer. Whichever is found decides the
        // argument passed below.
        if (getBal == null) getBal = findMethod(apiClass, "getBalance", OfflinePlayer.class);
        
        if (getBal != null) {
            Object param = getBal.getParameterTypes()[0].equals(UUID.class) ? player.getUniqueId() : player;
            Object result = getBal.invoke(apiInstance, param);
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyGemsEconomyBalance(OfflinePlayer player, String currencyName, double amount, boolean give) throws Exception {
        Class<?> apiClass = Class.forName("me.xanium.gemseconomy.api.GemsEconomyAPI");
        Constructor<?> constructor = apiClass.getConstructor();
        Object apiInstance = constructor.newInstance();
        
        // give selects deposit and otherwise withdraw, each searched with a double amount.
        String methodName = give ? "deposit" : "withdraw";
        Method modifyMethod = findMethod(apiClass, methodName, UUID.class, double.class);
        if (modifyMethod == null) modifyMethod = findMethod(apiClass, methodName, OfflinePlayer.class, double.class);
        
        if (modifyMethod != null) {
            Object param = modifyMethod.getParameterTypes()[0].equals(UUID.class) ? player.getUniqueId() : player;
            modifyMethod.invoke(apiInstance, param, amount);
            // Success again means only that invoke did not throw.
            return true;
        }
        return false;
    }

    // --- MrUltimateEconomy Implementation (Reflection) ---

    private static double getMrUltimateEconomyBalance(OfflinePlayer player, String currencyName) throws Exception {
        // A null or empty currency name defaults to "dollar", and the write path uses the same
        // default.
        if (currencyName == null || currencyName.isEmpty()) currencyName = "dollar"; // Default currency
        
        Class<?> apiClass = Class.forName("eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI");
        Method getInstance = apiClass.getMethod("getInstance");
        // The API is a singleton reached through the static getInstance. A null instance reads as
        // 0.0 instead of throwing.
        Object apiInstance = getInstance.invoke(null);
        
        if (apiInstance != null) {
            // Uses getMethod with the exact (OfflinePlayer, String) signature rather than
            // findMethod, so a differently typed overload throws NoSuchMethodException. The cast
            // below also needs a Double result.
            Method getBal = apiClass.getMethod("getBalance", OfflinePlayer.class, String.class);
            return (double) getBal.invoke(apiInstance, player, currencyName);
        }
        return 0.0;
    }

    private static boolean modifyMrUltimateEconomyBalance(OfflinePlayer player, String currencyName, double amount, boolean give) throws Exception {
        if (currencyName == null || currencyName.isEmpty()) currencyName = "dollar";
        
        Class<?> apiClass = Class.forName("eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI");
        Method getInstance = apiClass.getMethod("getInstance");
        Object apiInstance = getInstance.invoke(null);
        
        if (apiInstance != null) {
            String methodName = give ? "give" : "take";
            // The exact signature is required here too: a method declared with a Double amount
            // would not match, and the failure surfaces through the public method's catch.
            Method modifyMethod = apiClass.getMethod(methodName, OfflinePlayer.class, String.class, double.class);
            modifyMethod.invoke(apiInstance, player, currencyName, amount);
            return true;
        }
        return false;
    }

    // --- VotingPlugin Implementation (Reflection) ---

    private static double getVotingPluginBalance(OfflinePlayer player) throws Exception {
        // The user object may be null whenever any step of the plugin, user manager and user chain
        // fails; that reads as 0.0.
        Object user = getVotingPluginUser(player);
        if (user == null) return 0.0;
        
        // With no parameter types, findMethod only matches a zero-argument getPoints, both in the
        // exact lookup and in the fallback scan.
        Method getPoints = findMethod(user.getClass(), "getPoints");
        if (getPoints != null) {
            Object result = getPoints.invoke(user);
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyVotingPluginBalance(OfflinePlayer player, int amount, boolean give) throws Exception {
        Object user = getVotingPluginUser(player);
        if (user == null) return false;
        
        String methodName = give ? "addPoints" : "removePoints";
        // Points are changed in whole units, matching the int cast applied by the public caller.
        Method modifyMethod = findMethod(user.getClass(), methodName, int.class);
        
        if (modifyMethod != null) {
            modifyMethod.invoke(user, amount);
            return true;
        }
        return false;
    }

    private static Object getVotingPluginUser(OfflinePlayer player) {
        try {
            // Walks a chain of calls: the static getPlugin, then getVotingPluginUserManager on the
            // result, then getVotingPluginUser for the OfflinePlayer. A null at either
            // intermediate step returns null early, and any reflective exception also yields null.
            Class<?> mainClass = Class.forName("com.bencodez.votingplugin.VotingPluginMain");
            Method getPlugin = mainClass.getMethod("getPlugin");
            Object pluginInstance = getPlugin.invoke(null);
            
            if (pluginInstance == null) return null;
            
            Method getUserManager = pluginInstance.getClass().getMethod("getVotingPluginUserManager");
            Object userManager = getUserManager.invoke(pluginInstance);
            
            if (userManager == null) return null;
            
            Method getUser = userManager.getClass().getMethod("getVotingPluginUser", OfflinePlayer.class);
            return getUser.invoke(userManager, player);
        } catch (Exception e) {
            return null;
        }
    }

    // --- MrVoteTrain Implementation (Reflection with Database) ---

    private static double getMrVoteTrainBalance(OfflinePlayer player) throws Exception {
        // The database manager comes from the plugin's getDatabaseManager. Null means the plugin
        // is absent or the call failed.
        Object dbManager = getMrVoteTrainDatabaseManager();
        if (dbManager == null) return 0.0;
        
        // DatabaseManager has getPlayerPoints(UUID)
        Method getPoints = findMethod(dbManager.getClass(), "getPlayerPoints", UUID.class);
        if (getPoints != null) {
            Object result = getPoints.invoke(dbManager, player.getUniqueId());
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        }
        return 0.0;
    }

    private static boolean modifyMrVoteTrainBalance(OfflinePlayer player, int amount, boolean give) throws Exception {
        Object dbManager = getMrVoteTrainDatabaseManager();
        if (dbManager == null) return false;
        
        // The change is a read-modify-write: the current total is read through
        // getMrVoteTrainBalance and truncated to int, then the new total is written with
        // setPlayerPoints. If the read fails it yields 0, so a deposit of 5 then stores 5.
        int currentPoints = (int) getMrVoteTrainBalance(player);
        int newPoints = give ? currentPoints + amount : currentPoints - amount;
        
        // Withdrawals that would go below zero are refused before writing. For example, with 10
        // points, withdrawing 15 gives -5 and returns false, while withdrawing 4 stores 6.
        if (newPoints < 0 && !give) return false; // Prevent negative balance for withdrawals
        
        Method setPoints = findMethod(dbManager.getClass(), "setPlayerPoints", UUID.class, int.class);
        if (setPoints != null) {
            // setPlayerPoints receives the absolute new total, not the difference.
            setPoints.invoke(dbManager, player.getUniqueId(), newPoints);
            return true;
        }
        return false;
    }
    
    /**
     * Same pattern as the PlayerPoints helper: calls a no-argument getter on the plugin's runtime
     * class, with any failure mapped to null.
     */
    private static Object getMrVoteTrainDatabaseManager() {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("MrVoteTrain");
            if (plugin == null) return null;
            
            Method getDb = plugin.getClass().getMethod("getDatabaseManager");
            return getDb.invoke(plugin);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Utility Methods ---

    /**
     * Retrieves a list of supported currencies/resources for a given economy type.
     *
     * @param type The economy type.
     * @return A list of currency identifiers.
     */
    public static List<String> getCurrencies(EconomyType type) {
        // A fresh list is returned on every call. A disabled type gets an empty list, not
        // "default".
        List<String> list = new ArrayList<>();
        if (!isEnabled(type)) return list;
        
        try {
            switch (type) {
                case VAULT:
                    // Vault reports a single entry named "default".
                    list.add("default"); // Vault exposes a single default currency
                    break;
                case COINS_ENGINE: {
                    // Try different package names for CoinsEngineAPI
                    Class<?> ceApiClass = null;
                    // Same two-package probe as getCoinsEngineCurrency. If both classes are
                    // missing, the exception reaches the outer catch and the still-empty list is
                    // returned.
                    try {
                        ceApiClass = Class.forName("su.nightexpress.coinsengine.api.CoinsEngineAPI");
                    } catch (ClassNotFoundException e2) {
                        ceApiClass = Class.forName("su.nex.coinsengine.api.CoinsEngineAPI");
                    }
                    
                    if (ceApiClass != null) {
                        // Takes the currency manager from the static getCurrencyManager, then its
                        // getCurrencies collection, and lists each currency's getId.
                        // String.valueOf turns a null id into the text "null".
                        Method getMgr = ceApiClass.getMethod("getCurrencyManager");
                        Object mgr = getMgr.invoke(null);
                        if (mgr != null) {
                             Method getCurs = mgr.getClass().getMethod("getCurrencies");
                             Collection<?> curs = (Collection<?>) getCurs.invoke(mgr);
                             if (curs != null) {
                                 for (Object cur : curs) {
                                     Method getId = cur.getClass().getMethod("getId");
                                     list.add(String.valueOf(getId.invoke(cur)));
                                 }
                             }
                        }
                    }
                    break;
                }
                case GEMS_ECONOMY:
                    Class<?> geApiClass = Class.forName("me.xanium.gemseconomy.api.GemsEconomyAPI");
                    Constructor<?> constr = geApiClass.getConstructor();
                    // Builds a new API object just as the balance helpers do, then lists each
                    // currency's getName.
                    Object geApi = constr.newInstance();
                    Method getCurs = geApiClass.getMethod("getCurrencies");
                    Collection<?> curs = (Collection<?>) getCurs.invoke(geApi);
                    if (curs != null) {
                        for (Object cur : curs) {
                            Method getName = cur.getClass().getMethod("getName");
                            list.add(String.valueOf(getName.invoke(cur)));
                        }
                    }
                    break;
                case MR_ULTIMATE_ECONOMY:
                    // Use MrUltimateEconomyAPI.getCurrencies()
                    Class<?> mueApiClass = Class.forName("eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI");
                    Method getInstance = mueApiClass.getMethod("getInstance");
                    // Uses the singleton from getInstance. Elements are converted with
                    // String.valueOf, so non-String entries are listed by their toString.
                    Object mueApi = getInstance.invoke(null);
                    if (mueApi != null) {
                        Method getCurs2 = mueApiClass.getMethod("getCurrencies");
                        List<?> curs2 = (List<?>) getCurs2.invoke(mueApi);
                        if (curs2 != null) {
                            for (Object cur : curs2) {
                                list.add(String.valueOf(cur));
                            }
                        }
                    }
                    break;
                // Covers the BEAST_TOKENS, PLAYER_POINTS, VOTING_PLUGIN and MR_VOTE_TRAIN types,
                // which each report one "default" entry.
                default:
                    // Single-currency economies like tokens and points
                    list.add("default");
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
        // An exception part-way through a loop keeps the entries already added, so the result can
        // be a partial list rather than an empty one.
        return list;
    }
    
    // Helper to find method with compatible types
    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // An exact public match, inherited methods included, is tried first. Only when it is
            // missing does the compatibility scan run.
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            // Check for compatible methods (e.g. primitive int vs Integer)
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterTypes.length) {
                    boolean match = true;
                    Class<?>[] types = method.getParameterTypes();
                    for (int i = 0; i < types.length; i++) {
                        // Example: requesting (UUID, double) against a method declared (UUID,
                        // Double) fails the direct check, but after wrapping, Double accepts
                        // Double, so it matches. A declared long does not match a requested
                        // double, because Long does not accept Double.
                        if (!types[i].isAssignableFrom(parameterTypes[i]) && 
                            !wrap(types[i]).isAssignableFrom(wrap(parameterTypes[i]))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return method;
                }
            }
            return null;
        }
    }

    private static Class<?> wrap(Class<?> type) {
        // Maps the eight primitive types to their wrappers and returns reference types unchanged.
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        // void.class is primitive but has no case, so it is returned as is.
        return type;
    }
}
