/*
 * Checks MrLibEconomy's deposit, withdraw, balance, has and currency calls across all eight
 * EconomyType values. One server is started for the whole class with the economy plugins named in
 * the system property and without PlaceholderAPI. The server and the online player Alice are
 * shared by the tests, so a balance persists between tests for the same player, type and currency.
 * Tests that assert an exact balance use a player, type or currency no other test touches, and
 * they expect it to start at zero.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.economy.MrLibEconomy;
import eu.fenvilix.mrlibcore.economy.MrLibEconomy.EconomyType;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.server.StandInServer;

/** MrLibEconomy over the eight host economies, with every economy plugin but no PlaceholderAPI. */
class EconomyTest {

    private static StandInServer server;
    private static Player alice;

    @BeforeAll
    static void start() {
        // The plugin list has to be set before StandIn.start runs. PlaceholderAPI is not in the
        // list, and the last test depends on that.
        System.setProperty("standin.plugins", "Vault,CoinsEngine,BeastTokens,PlayerPoints,GemsEconomy,MrUltimateEconomy,VotingPlugin,MrVoteTrain");
        server = StandIn.start();
        alice = server.join("Alice");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void onlinePlayerPaysThroughVault() {
        // Depositing 100 and then withdrawing 30 leaves 70, so has is expected to be true at
        // exactly 70 and false at 71. A null currency is passed to use the type's only or first
        // currency.
        assertTrue(MrLibEconomy.deposit(alice, EconomyType.VAULT, null, 100));
        assertTrue(MrLibEconomy.withdraw(alice, EconomyType.VAULT, null, 30));
        assertEquals(70.0, MrLibEconomy.getBalance(alice, EconomyType.VAULT, null));
        assertTrue(MrLibEconomy.has(alice, EconomyType.VAULT, null, 70));
        assertFalse(MrLibEconomy.has(alice, EconomyType.VAULT, null, 71));
    }

    @ParameterizedTest
    @CsvSource({"VAULT,default", "COINS_ENGINE,coins gems", "BEAST_TOKENS,default", "PLAYER_POINTS,default",
            "GEMS_ECONOMY,gems", "MR_ULTIMATE_ECONOMY,dollar euro", "VOTING_PLUGIN,default", "MR_VOTE_TRAIN,default"})
    void eachTypeKeepsAnOfflinePlayersBalance(EconomyType type, String currencies) {
        // Every row reuses the name Zed, but each row uses a different type, so each one starts
        // from an empty balance in its own economy and ends at 100 - 30 = 70.
        OfflinePlayer zed = Bukkit.getOfflinePlayer("Zed");
        assertTrue(MrLibEconomy.isEnabled(type));
        assertTrue(MrLibEconomy.deposit(zed, type, null, 100));
        assertTrue(MrLibEconomy.withdraw(zed, type, null, 30));
        assertEquals(70.0, MrLibEconomy.getBalance(zed, type, null));
        // The currency names are joined with spaces. CoinsEngine reports coins and gems,
        // MrUltimateEconomy reports dollar and euro, GemsEconomy reports gems, and the other types
        // report default.
        assertEquals(currencies, String.join(" ", MrLibEconomy.getCurrencies(type)));
    }

    @Test
    void namedCurrencyIsKeptApart() {
        assertTrue(MrLibEconomy.deposit(alice, EconomyType.COINS_ENGINE, "gems", 5));
        assertEquals(5.0, MrLibEconomy.getBalance(alice, EconomyType.COINS_ENGINE, "gems"));
        // The deposit into gems must leave coins of the same type at 0, so each named currency
        // keeps its own balance.
        assertEquals(0.0, MrLibEconomy.getBalance(alice, EconomyType.COINS_ENGINE, "coins"));
    }

    @Test
    void pointTypesTakeWholeNumbers() {
        OfflinePlayer pat = Bukkit.getOfflinePlayer("Pat");
        // VotingPlugin holds whole points, so a deposit of 2.9 is expected to land as 2: the
        // fraction is dropped, not rounded up to 3.
        assertTrue(MrLibEconomy.deposit(pat, EconomyType.VOTING_PLUGIN, null, 2.9));
        assertEquals(2.0, MrLibEconomy.getBalance(pat, EconomyType.VOTING_PLUGIN, null));
    }

    @Test
    void refusesAmountsOfZeroOrLessAndVoteTrainBelowZero() {
        OfflinePlayer rex = Bukkit.getOfflinePlayer("Rex");
        // Every type must refuse a deposit of 0 and a withdrawal of -5. The type name is the
        // assertion message, so a failure names the type that broke.
        for (EconomyType type : EconomyType.values()) {
            assertFalse(MrLibEconomy.deposit(rex, type, null, 0), type.name());
            assertFalse(MrLibEconomy.withdraw(rex, type, null, -5), type.name());
        }
        assertTrue(MrLibEconomy.deposit(rex, EconomyType.MR_VOTE_TRAIN, null, 5));
        // Withdrawing 8 from a balance of 5 must fail and leave 5, because the MrVoteTrain balance
        // may not drop below zero.
        assertFalse(MrLibEconomy.withdraw(rex, EconomyType.MR_VOTE_TRAIN, null, 8));
        assertEquals(5.0, MrLibEconomy.getBalance(rex, EconomyType.MR_VOTE_TRAIN, null));
    }

    @Test
    void withoutPlaceholderApiNothingRegistersAndTextKeepsPlaceholder() throws Exception {
        // With no PlaceholderAPI, the expansion's log line must be absent. colorize still turns &a
        // into a section code but leaves the %mrlibcore_balance_vault% token as literal text.
        assertFalse(Files.readString(Path.of("logs/latest.log")).contains("PlaceholderAPI expansion registered!"));
        assertEquals("\u00A7a%mrlibcore_balance_vault%", MrLibColors.colorize("&a%mrlibcore_balance_vault%", alice));
    }
}
