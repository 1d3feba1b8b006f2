// Stand-in for CoinsEngine's static API (stubs/, see README): currencies "coins" and "gems".
package su.nightexpress.coinsengine.api;

public final class CoinsEngineAPI {

    private static final CoinsCurrencyManager MANAGER = new CoinsCurrencyManager("coins", "gems");

    private CoinsEngineAPI() {}

    /** Null for an unknown id. */
    public static CoinsCurrency getCurrency(String id) {
        return MANAGER.getCurrency(id);
    }

    public static CoinsCurrencyManager getCurrencyManager() {
        return MANAGER;
    }

    /** Stand-in hook: the host plugin empties every balance at enable. */
    public static void reset() {
        MANAGER.getCurrencies().forEach(CoinsCurrency::clear);
    }
}
