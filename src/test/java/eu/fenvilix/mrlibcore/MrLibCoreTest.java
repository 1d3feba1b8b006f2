/*
 * Starts MrLibCore once with two caller plugins, one that registers a slug through
 * MrLibRegisterPlugin and one plain. The tests check startup logging, the mrlibcore command and
 * its tab completion, colour conversion, the scheduler's Bukkit path and FastStats reporting. Only
 * the banner test carries an Order, so it runs first and sees the log before the banner is
 * written. The other tests share the server and its log afterwards. Teardown stops the server and
 * expects the disable line in the log.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;

/**
 * MrLibCore as the stand-in server enables it: start and stop, the command, colours, scheduler and
 * the FastStats ids.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MrLibCoreTest {

    public static class Registered extends StandIn.Caller {
        @Override
        public void onEnable() {
            // Registers this caller with its own slug, which the FastStats test expects to see
            // reported.
            MrLibRegisterPlugin.register(this, "registered-slug");
        }
    }

    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandIn.start(Registered.class, StandIn.Plain.class);
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop();
        // The disable line is checked only after stop has run.
        assertTrue(log().contains("MrLibCore disabled!"));
    }

    private static String log() throws IOException {
        return Files.readString(Path.of("logs/latest.log"));
    }

    @Test
    @Order(1)
    void enablesAndPrintsTheBannerThreeSecondsLater() throws IOException {
        assertTrue(log().contains("MrLibCore enabled!"));
        assertTrue(log().contains("FastStats enabled with error tracking!"));
        // The banner must be absent at enable. After 61 ticks, just past the three seconds that 60
        // ticks make at 20 per second, and once async work has finished, the banner must be in the
        // log.
        assertFalse(log().contains("Registred Plugins"));
        server.tick(61);
        server.awaitAsync();
        String log = log();
        assertTrue(log.contains("Java Version: " + System.getProperty("java.version")));
        assertTrue(log.contains("Registred Plugins:"));
        // The Registered caller is listed under its plugin name.
        assertTrue(log.contains("  - Registered"));
        assertTrue(log.contains("Author: _PluginAuthor_"));
        assertTrue(log.contains("(MC: 1.21.8)"));
    }

    @Test
    void infoCommandOnlyForAdmins() {
        // The console gets the version line. A non-op gets the permission message, while an op
        // gets the help list, and an unknown subcommand points back to /mrlibcore.
        assertTrue(server.console("mrlibcore").contains("MrLibCore v1.0.0"));
        server.join("Bob");
        server.console("sudo Bob mrlibcore");
        assertTrue(server.look("Bob").contains("You don't have permission to use this command."));
        server.console("op Bob");
        server.console("sudo Bob mrlibcore");
        server.console("sudo Bob mrlibcore nope");
        String seen = server.look("Bob");
        assertTrue(seen.contains("/mrlibcore holopurge - Purge TextDisplay entities"));
        assertTrue(seen.contains("Unknown subcommand. Use /mrlibcore"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        server.join("Carl");
        // A player who is not op gets no suggestions. An op sees all seven subcommands, and update
        // completes to All or MrLibCore.
        assertEquals("[]", server.console("tab Carl mrlibcore ").trim());
        server.console("op Carl");
        assertEquals("[guide, holo, holostats, holoclear, holopurge, holovis, update]", server.console("tab Carl mrlibcore ").trim());
        assertEquals("[All, MrLibCore]", server.console("tab console mrlibcore update ").trim());
    }

    @Test
    void colorsTurnAllThreeNotationsIntoSectionCodes() {
        // &a becomes §a. {#FF0000} becomes §x followed by § and one hex digit, six times. A
        // two-letter gradient from {#FF0000>} to {#0000FF<} gives a the red end and b the blue
        // end.
        assertEquals("\u00A7aok", MrLibColors.colorize("&aok"));
        assertEquals("\u00A7x\u00A7F\u00A7F\u00A70\u00A70\u00A70\u00A70red", MrLibColors.colorize("{#FF0000}red"));
        assertEquals("\u00A7x\u00A7F\u00A7F\u00A70\u00A70\u00A70\u00A70a\u00A7x\u00A70\u00A70\u00A70\u00A70\u00A7F\u00A7Fb",
                MrLibColors.colorize("{#FF0000>}ab{#0000FF<}"));
    }

    @Test
    void schedulerRunsTheBukkitBranch() throws Exception {
        MrLibCore plugin = MrLibCore.getInstance();
        List<String> ran = new ArrayList<>();
        AtomicInteger timer = new AtomicInteger();
        // runTask runs on the next tick and runTaskLater after 3 ticks. The timer starts at delay
        // 0 and repeats every tick. The 2-tick task is cancelled before any tick, so it never adds
        // "cancelled".
        MrLibScheduler.runTask(plugin, () -> ran.add("now"));
        MrLibScheduler.runTaskLater(plugin, () -> ran.add("later"), 3);
        MrLibScheduler.MrLibTask repeating = MrLibScheduler.runTaskTimer(plugin, timer::incrementAndGet, 0, 1);
        MrLibScheduler.MrLibTask cancelled = MrLibScheduler.runTaskLater(plugin, () -> ran.add("cancelled"), 2);
        cancelled.cancel();
        Thread main = Thread.currentThread();
        Thread[] async = new Thread[1];
        MrLibScheduler.runTaskAsynchronously(plugin, () -> async[0] = Thread.currentThread());
        server.tick();
        assertEquals(List.of("now"), ran);
        server.tick(3);
        assertEquals(List.of("now", "later"), ran);
        repeating.cancel();
        int count = timer.get();
        server.tick(2);
        // The timer ran once on each of the 4 ticks before it was cancelled (1 + 3), and the 2
        // ticks after that add nothing.
        assertEquals(4, count);
        assertEquals(count, timer.get());
        assertTrue(cancelled.isCancelled());
        server.awaitAsync();
        // The async task must have run on a thread other than the test's.
        assertTrue(async[0] != null && async[0] != main);
    }

    @Test
    void fastStatsReceivesEveryRegisteredId() throws IOException {
        // After 101 ticks and the async wait, the FastStats line must name the registered slug,
        // the plain plugin by its name, and mrlibcore itself.
        server.tick(101);
        server.awaitAsync();
        String line = log().lines().filter(l -> l.contains("[FastStats] plugins_using_mrlibcore:")).findFirst().orElseThrow();
        assertTrue(line.contains("registered-slug"));
        assertTrue(line.contains("Plain"));
        assertTrue(line.contains("mrlibcore"));
    }
}
