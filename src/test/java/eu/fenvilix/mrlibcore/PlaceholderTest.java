/*
 * Checks the %mrlibcore_...% placeholders end to end. One StandInServer, started once for all
 * tests with the plugins named in standin.plugins and the Sender caller, serves every test, and
 * Alice joins it. Each test deposits through MrLibEconomy, then reads the filled text back through
 * MrLibColors.colorize or from what Alice was shown. Alice and her balances are shared, so each
 * test uses its own economy type.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.actionbar.MrLibActionBar;
import eu.fenvilix.mrlibcore.economy.MrLibEconomy;
import eu.fenvilix.mrlibcore.economy.MrLibEconomy.EconomyType;
import eu.fenvilix.mrlibcore.title.MrLibTitle;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** The %mrlibcore_...% expansion through PlaceholderAPI, with CoinsEngine left out. */
class PlaceholderTest {

    public static class Sender extends StandIn.Caller {
    }

    private static StandInServer server;
    private static Player alice;

    @BeforeAll
    static void start() {
        // Set before StandIn.start so the server sees it at startup; COINS_ENGINE is disabled
        // because it is absent here, which the last test relies on.
        System.setProperty("standin.plugins", "PlaceholderAPI,Vault,MrUltimateEconomy");
        server = StandIn.start(Sender.class);
        alice = server.join("Alice");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void registeredExpansionFillsTitleAndActionBar() throws Exception {
        assertTrue(Files.readString(Path.of("logs/latest.log")).contains("PlaceholderAPI expansion registered!"));
        MrLibEconomy.deposit(alice, EconomyType.VAULT, null, 12.5);
        // StandIn loads each caller under its simple class name, so "Sender" finds the instance
        // passed to start.
        Sender sender = (Sender) server.getPluginManager().getPlugin("Sender");
        new MrLibTitle(sender).show(alice, "&a%mrlibcore_balance_vault%", "", 10, 70, 20);
        new MrLibActionBar(sender).show(alice, "&a%mrlibcore_balance_vault%");
        String seen = server.look("Alice");
        // The expected text has no &a code, only the balance 12.5.
        assertTrue(seen.contains("title: 12.5 |"), seen);
        assertTrue(seen.contains("action bar: 12.5"), seen);
    }

    @Test
    void eachPlaceholderOnceAndUnknownLeft() {
        MrLibEconomy.deposit(alice, EconomyType.MR_ULTIMATE_ECONOMY, "euro", 7);
        // Traced: version 1.0.0, server 1.21.8, the euro balance 7.0, and 0.0 for the form without
        // a currency although euro holds 7. The unknown key is left as written.
        assertEquals("1.0.0 1.21.8 7.0 0.0 %mrlibcore_nope%", MrLibColors.colorize(
                "%mrlibcore_version% %mrlibcore_server_version% %mrlibcore_balance_mr_ultimate_economy_euro%"
                        + " %mrlibcore_balance_mr_ultimate_economy% %mrlibcore_nope%", alice));
    }

    @Test
    void typeWithoutItsPluginIsDisabledAndReadsZero() {
        assertFalse(MrLibEconomy.isEnabled(EconomyType.COINS_ENGINE));
        assertFalse(MrLibEconomy.deposit(alice, EconomyType.COINS_ENGINE, null, 5));
        assertEquals("0.0", MrLibColors.colorize("%mrlibcore_balance_coins_engine%", alice));
    }
}
