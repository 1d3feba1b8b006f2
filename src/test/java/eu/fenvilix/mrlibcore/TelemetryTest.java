/*
 * Drives FenviLixStats and slug lookup on one server holding Teller, registered with slug telly,
 * and Plain, registered without one. System.out is swapped for a buffer before start so the ping
 * and report lines printed there can be polled. OrderAnnotation runs the two @Order tests first,
 * in order, and the unannotated ones after them, so the acceptance done in the first test is in
 * place for every later one.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.stats.FenviLixStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;

/** Telemetry: key and acceptance, pings, masking, the startup report's cooldown and getPluginBySlug. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelemetryTest {

    public static class Teller extends StandIn.Caller {
        @Override
        public void onEnable() {
            MrLibRegisterPlugin.register(this, "telly");
        }
    }

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static StandInServer server;
    private static JavaPlugin teller;

    @BeforeAll
    static void start() throws IOException {
        System.setOut(new PrintStream(printed, true));
        server = StandIn.start(Teller.class, StandIn.Plain.class);
        teller = (JavaPlugin) server.getPluginManager().getPlugin("Teller");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void await(Supplier<String> seen, String text) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so that a
        // timeout fails with the awaited text as the message.
        for (int i = 0; i < 500 && !seen.get().contains(text); i++) Thread.sleep(10);
        assertTrue(seen.get().contains(text), text);
    }

    @Test
    @Order(1)
    void initAcceptsAfterTheNextStartAndPingsEveryPlugin() throws Exception {
        // The first init writes the key to plugins/Teller/.statskey but stays Not Accepted.
        // printPolicyAndAccept then creates server-id.txt, and only the next init shows Accepted,
        // with the same key.
        FenviLixStats.init(teller);
        assertTrue(FenviLixStats.getStatusLine().contains("Not Accepted"));
        String key = Files.readString(Path.of("plugins/Teller/.statskey"));
        assertEquals(key, FenviLixStats.getApiKey());
        FenviLixStats.printPolicyAndAccept(teller);
        assertTrue(Files.readString(Path.of("logs/latest.log")).contains("Privacy & Telemetry Notice"));
        assertTrue(new File("plugins/Teller/server-id.txt").exists());
        FenviLixStats.init(teller);
        assertTrue(FenviLixStats.getStatusLine().contains("&aAccepted"));
        assertEquals(key, FenviLixStats.getApiKey());
        // After 199 ticks and all async work, no ping has printed. The 200th tick starts one ping
        // per registered plugin, with Plain under its lower-cased name.
        server.tick(199);
        server.awaitAsync();
        assertFalse(printed.toString().contains("analytics/ping"));
        server.tick();
        await(printed::toString, "ping {\"plugin_slug\":\"telly\"");
        await(printed::toString, "ping {\"plugin_slug\":\"plain\"");
    }

    @Test
    @Order(2)
    void reportErrorMasksAddressesAndHomeFolders() throws InterruptedException {
        FenviLixStats.reportError("telly", new IllegalStateException("at 10.0.0.7 in /home/alice/srv and C:\\Users\\bob\\srv"), null);
        await(printed::toString, "report-error {\"plugin_slug\":\"telly\",\"message\":\"java.lang.IllegalStateException: at "
                + "// PRIVATE INFORMATION // in // PRIVATE INFORMATION ///srv and // PRIVATE INFORMATION //\\\\srv\"");
        String body = printed.toString().substring(printed.toString().indexOf("report-error {"));
        // 1.0 is the version StandIn gives every caller's descriptor.
        assertTrue(body.contains("\"plugin_version\":\"1.0\""));
        assertFalse(body.contains("10.0.0.7") || body.contains("alice") || body.contains("bob"));
    }

    @Test
    void startupReportGivesThePasteUrlThenWaitsFiveMinutes() throws IOException, InterruptedException {
        Player alice = server.join("Alice");
        StringBuilder seen = new StringBuilder();
        FenviLixStats.executeStartupReport("telly", alice);
        server.awaitAsync();
        // Appending every look() result keeps text from earlier polls in the searched string.
        await(() -> seen.append(server.look("Alice")).toString(), "URL: " + StandIn.web.base() + "/telemetry/paste/");
        FenviLixStats.executeStartupReport("telly", alice);
        // A second request at once hits the cooldown: 300 seconds less the few already spent
        // leaves a count between 290 and 299.
        assertTrue(server.look("Alice").matches("(?s).*Please wait 29\\d seconds before generating another report\\..*"));
    }

    @Test
    void getPluginBySlugFallsBackToTheLowerCasedName() {
        // A slug matches only as given at register; without one, the lower-cased name serves. So
        // neither the name Teller nor the capitalised Plain resolves.
        assertEquals("Teller", MrLibRegisterPlugin.getPluginBySlug("telly").getName());
        assertEquals("Plain", MrLibRegisterPlugin.getPluginBySlug("plain").getName());
        assertNull(MrLibRegisterPlugin.getPluginBySlug("teller"));
        assertNull(MrLibRegisterPlugin.getPluginBySlug("Plain"));
    }
}
