/*
 * Exercises the action bar, boss bar and title helpers of a caller plugin against one shared test
 * server. Shows builds the helpers in onEnable and keeps them in static fields; each test joins
 * its own player, advances time with tick and reads what that player currently sees through look.
 * The tick counts in the assertions fix the timing each helper must keep.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.actionbar.MrLibActionBar;
import eu.fenvilix.mrlibcore.bossbar.MrLibBossBar;
import eu.fenvilix.mrlibcore.title.MrLibTitle;
import eu.fenvilix.mrlibcore.title.MrLibTitle.TitleSequence;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Action bars, boss bars and titles a caller plugin shows to online players, as `look` sees them. */
class DisplaysTest {

    public static class Shows extends StandIn.Caller {
        /**
         * Static so the test methods reach the instances created when the plugin enabled.
         */
        static MrLibActionBar bar;
        static MrLibBossBar boss;
        static MrLibTitle title;

        @Override
        public void onEnable() {
            bar = new MrLibActionBar(this);
            boss = new MrLibBossBar(this);
            title = new MrLibTitle(this);
        }
    }

    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandIn.start(Shows.class);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static boolean sees(String name, String text) {
        return server.look(name).contains(text);
    }

    @Test
    void actionBarOneShotTimedDynamicAndCleared() {
        Player p = server.join("Ann");
        Shows.bar.show(p, "&aonce");
        // The &a code does not appear in what look reports.
        assertTrue(sees("Ann", "action bar: once"));
        Shows.bar.showSeconds(p, "timed", 1);
        // With one second the bar is still shown after 79 ticks and gone at tick 80.
        server.tick(79);
        assertTrue(sees("Ann", "action bar: timed"));
        server.tick(1);
        assertFalse(sees("Ann", "action bar"));
        AtomicInteger sent = new AtomicInteger();
        Shows.bar.showDynamic(p, q -> "n" + sent.incrementAndGet(), 3);
        // After five ticks a three-tick dynamic bar has called its function exactly three times,
        // ending on "n3".
        server.tick(5);
        assertEquals(3, sent.get());
        assertTrue(sees("Ann", "action bar: n3"));
        Shows.bar.clear(p);
        assertFalse(sees("Ann", "action bar"));
    }

    @Test
    void bossBarPermanentFillingAndCountdownWithTimeRoundedDown() {
        Player p = server.join("Ben");
        Shows.boss.showPermanent(p, "perm", BarColor.GREEN, BarStyle.SOLID);
        assertTrue(sees("Ben", "boss bar: perm | progress 1.00"));
        Shows.boss.showFilling(p, "fill", BarColor.BLUE, BarStyle.SOLID, 4);
        // One tick into a four-tick fill gives 1/4 = 0.25, and the new bar has replaced the
        // permanent one.
        server.tick(1);
        String seen = server.look("Ben");
        assertTrue(seen.contains("boss bar: fill | progress 0.25") && !seen.contains("perm"));
        server.tick(3);
        assertFalse(sees("Ben", "boss bar"));
        Shows.boss.showCountdown(p, "in %time%", BarColor.RED, BarStyle.SOLID, 40);
        // After 1 tick, 39 of 40 ticks remain: 39/20 seconds rounds down to 1, and 39/40 = 0.975
        // shows as 0.98.
        server.tick(1);
        assertTrue(sees("Ben", "boss bar: in 1 | progress 0.98"));
        // At 21 ticks, 19 remain: 0 whole seconds, with 19/40 shown as 0.48.
        server.tick(20);
        assertTrue(sees("Ben", "boss bar: in 0 | progress 0.48"));
        server.tick(19);
        assertFalse(sees("Ben", "boss bar"));
    }

    @Test
    void bossBarProgressClampedAndRemoveAllHidesEveryBar() {
        Player p = server.join("Cid");
        Player q = server.join("Dee");
        double[] next = {1.3};
        // The supplied progress of 1.3 and then -0.5 must be clamped into 0 to 1.
        Shows.boss.showDynamic(p, x -> "dyn", x -> next[0], BarColor.PURPLE, BarStyle.SOLID, 100);
        server.tick(1);
        assertTrue(sees("Cid", "boss bar: dyn | progress 1.00"));
        next[0] = -0.5;
        server.tick(1);
        assertTrue(sees("Cid", "boss bar: dyn | progress 0.00"));
        // A zero-tick fill leaves no bar after one tick.
        Shows.boss.showFilling(q, "zero", BarColor.BLUE, BarStyle.SOLID, 0);
        server.tick(1);
        assertFalse(sees("Dee", "boss bar"));
        Shows.boss.showPermanent(q, "perm", BarColor.GREEN, BarStyle.SOLID);
        // removeAll hides the bars of all players at once.
        Shows.boss.removeAll();
        assertFalse(sees("Cid", "boss bar"));
        assertFalse(sees("Dee", "boss bar"));
    }

    @Test
    void titleShowCountdownSequenceAndClear() {
        Player p = server.join("Eve");
        Shows.title.show(p, "&6Hi", "there", 10, 70, 20);
        assertTrue(sees("Eve", "title: Hi | subtitle: there"));
        Shows.title.showCountdown(p, "in %time%", "go", 3);
        // The countdown shows 3 after one tick, 2 twenty ticks later and 1 after forty more.
        server.tick(1);
        assertTrue(sees("Eve", "title: in 3 | subtitle: go"));
        server.tick(20);
        assertTrue(sees("Eve", "title: in 2"));
        server.tick(40);
        assertTrue(sees("Eve", "title: in 1"));
        // The first entry's 0 + 5 + 0 ticks decide when the second replaces it.
        Shows.title.showSequence(p, new TitleSequence("one", "a", 0, 5, 0), TitleSequence.of("two", "b"));
        assertTrue(sees("Eve", "title: one | subtitle: a"));
        server.tick(5);
        assertTrue(sees("Eve", "title: two | subtitle: b"));
        Shows.title.clearTitle(p);
        assertFalse(sees("Eve", "title:"));
    }

    @Test
    void repeatingTitleSendsOncePerIntervalUntilItsDurationOrClearAll() {
        Player p = server.join("Fin");
        AtomicInteger sent = new AtomicInteger();
        Shows.title.showRepeating(p, x -> "rep" + sent.incrementAndGet(), null, 20, 50);
        // A 20-tick interval over 50 ticks sends three times within 81 ticks.
        server.tick(81);
        assertEquals(3, sent.get());
        Shows.title.showRepeating(p, x -> "again" + sent.incrementAndGet(), null, 20, 1000);
        server.tick(1);
        // The second repeating title sends once in its first tick; clearAll stops it, so forty
        // more ticks leave the count at 4.
        Shows.title.clearAll();
        server.tick(40);
        assertEquals(4, sent.get());
    }

    @Test
    void quittingStopsEveryTimedDisplay() {
        Player p = server.join("Gus");
        Player q = server.join("Hal");
        AtomicInteger calls = new AtomicInteger();
        Shows.bar.showDynamic(p, x -> "" + calls.incrementAndGet(), 1000);
        Shows.boss.showFilling(p, "fill", BarColor.BLUE, BarStyle.SOLID, 1000);
        Shows.title.showRepeating(p, x -> "" + calls.incrementAndGet(), null, 1, 1000);
        Shows.title.showSequence(q, new TitleSequence("one", "", 0, 5, 0), new TitleSequence("two", "", 0, 100, 0));
        server.tick(1);
        server.console("quit Gus");
        server.console("quit Hal");
        server.tick(5);
        // Only the first tick's two calls count, one from the bar and one from the repeating
        // title; nothing runs after the quits.
        assertEquals(2, calls.get());
        assertFalse(sees("Gus", "boss bar"));
        // The second player left before the first sequence entry's five ticks ran out, so "two" is
        // never shown.
        assertFalse(sees("Hal", "title: two"));
    }

    @Test
    void aNewShowReplacesTheRunningOne() {
        Player p = server.join("Ida");
        Shows.bar.showDynamic(p, x -> "dyn", 100);
        server.tick(1);
        Shows.bar.show(p, "static");
        Shows.title.showSequence(p, new TitleSequence("one", "", 0, 1, 0), new TitleSequence("two", "", 0, 1, 0));
        Shows.title.show(p, "new", "", 0, 100, 0);
        server.tick(2);
        String seen = server.look("Ida");
        // A one-shot bar and a plain title each replaced the running dynamic bar and sequence.
        assertTrue(seen.contains("action bar: static") && seen.contains("title: new"));
    }
}
