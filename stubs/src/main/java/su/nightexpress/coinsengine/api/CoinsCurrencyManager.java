// Stand-in for CoinsEngine's currency manager (stubs/, see README).
package su.nightexpress.coinsengine.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CoinsCurrencyManager {

    private final Map<String, CoinsCurrency> currencies = new LinkedHashMap<>();

    public CoinsCurrencyManager(String... ids) {
        for (String id : ids) currencies.put(id, new CoinsCurrency(id));
    }

    public CoinsCurrency getCurrency(String id) {
        return currencies.get(id);
    }

    public Collection<CoinsCurrency> getCurrencies() {
        return currencies.values();
    }
}
