/*
 * Checks update lookups and the update command on one server with Slugged, Current and Plain.
 * Slugged's onLoad writes the release files the web addresses serve, plus an old core jar in
 * plugins/, before any plugin is enabled. The checks run during enable and register therefore
 * already see them. The tests then read the outcome from logs/latest.log, from the registry and
 * from Alice's messages.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Update checks at enable and register, the banner's versions, the registry and /mrlibcore update. */
class UpdateTest {

    public static class Slugged extends StandIn.Caller {
        @Override
        public void onLoad() {
            // One release folder per slug: Slugged has 1.0 and 1.1 plus a dev marker, and Current
            // has only 1.0. MrLibCore 1.0.0 is what the command puts in place of
            // plugins/MrLibCore-0.9.jar.
            put("web/modrinth/mrlibcore/MrLibCore-1.0.0.jar", "new core");
            put("web/modrinth/slugged/Slugged-1.0.jar", "a");
            put("web/modrinth/slugged/Slugged-1.1.jar", "b");
            put("web/updates/slugged/latest-dev", "1.2-dev");
            put("web/modrinth/current/Current-1.0.jar", "c");
            put("plugins/MrLibCore-0.9.jar", "old core");
        }

        @Override
        public void onEnable() {
            MrLibRegisterPlugin.register(this, "slugged");
        }
    }

    public static class Current extends StandIn.Caller {
        @Override
        public void onEnable() {
            MrLibRegisterPlugin.register(this, "current");
        }
    }

    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start(Slugged.class, Current.class, StandIn.Plain.class);
        // Lets the enable-time checks finish and 61 ticks pass before the log is read.
        server.awaitAsync();
        server.tick(61);
        server.join("Alice");
        // Alice gets operator status before update() runs the command through sudo as her.
        server.console("op Alice");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void put(String path, String text) {
        try {
            Files.createDirectories(Path.of(path).getParent());
            Files.writeString(Path.of(path), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String log() throws IOException {
        return Files.readString(Path.of("logs/latest.log"));
    }

    private static String update(String target) {
        server.look("Alice");
        server.console("sudo Alice mrlibcore update " + target);
        // awaitAsync and one tick let the command's async work finish and its reply reach Alice
        // before the last look.
        server.awaitAsync();
        server.tick();
        return server.look("Alice");
    }

    @Test
    void enableAndRegisterCheckVersionsForTheBanner() throws IOException {
        String log = log();
        assertTrue(log.contains("Latest version available: 1.0.0"));
        assertTrue(log.contains("[Slugged] Update available! Current: 1.0, Latest: 1.1"));
        assertTrue(log.contains("[Current] Version 1.0 is up to date!"));
        String banner = log.substring(log.indexOf("Registred Plugins:"));
        // Traced: Slugged shows 1.1 and 1.2-dev from its dev marker. Current shows 1.0 and
        // DONT-EXIST, since it has no dev file. Plain stays Checking... because it has no slug.
        assertTrue(banner.contains("Newest Stable Version: 1.1\n    - Newest Dev Version: 1.2-dev"));
        assertTrue(banner.contains("Newest Stable Version: 1.0\n    - Newest Dev Version: DONT-EXIST"));
        assertTrue(banner.contains("Newest Stable Version: Checking...\n    - Newest Dev Version: Checking..."));
    }

    @Test
    void registryChecksOnlySluggedPlugins() throws IOException {
        assertEquals("1.1", MrLibRegisterPlugin.getPlugin("Slugged").getLatestStableVersion());
        assertTrue(MrLibRegisterPlugin.getAllPlugins().keySet().containsAll(java.util.List.of("Slugged", "Current", "Plain")));
        MrLibRegisterPlugin.unregister("Current");
        assertNull(MrLibRegisterPlugin.getPlugin("Current"));
        // Only log text written after this mark is checked, so earlier enable-time lines cannot
        // satisfy the asserts.
        int mark = log().length();
        MrLibRegisterPlugin.checkAllUpdates();
        server.awaitAsync();
        server.tick();
        String out = log().substring(mark);
        assertTrue(out.contains("[Slugged] Update available!"));
        assertFalse(out.contains("[Current]") || out.contains("Plain"));
        // Plain has no slug, so no check ever fills its dev version.
        assertNull(MrLibRegisterPlugin.getPlugin("Plain").getLatestDevVersion());
    }

    @Test
    void updateCommandSwapsTheJarOnlyWithAMatchingHash() {
        assertTrue(server.console("mrlibcore update").contains("Usage: /mrlibcore update <Plugin|All>"));
        assertTrue(update("Nope").contains("No plugins were updated"));

        // A .sha512 of 00 does not match the download, so nothing is swapped. With that file
        // deleted, the same update goes ahead: it renames the old jar to .old and writes
        // MrLibCore.jar.
        put("web/modrinth/mrlibcore/MrLibCore-1.0.0.jar.sha512", "00");
        assertTrue(update("MrLibCore").contains("No plugins were updated"));
        assertTrue(new File("plugins/MrLibCore-0.9.jar").exists());
        assertFalse(new File("plugins/MrLibCore.jar").exists());

        new File("web/modrinth/mrlibcore/MrLibCore-1.0.0.jar.sha512").delete();
        assertTrue(update("MrLibCore").contains("Please restart the server to apply updates"));
        assertTrue(new File("plugins/MrLibCore-0.9.jar.old").exists());
        assertTrue(new File("plugins/MrLibCore.jar").exists());

        assertTrue(update("All").contains("Updated 1 plugin(s)"));
        // Names are matched on containing .jar, so this also requires the MrLibCore-0.9.jar.old
        // backup to be gone after the All run.
        assertEquals(java.util.List.of("MrLibCore.jar"), java.util.Arrays.stream(new File("plugins").list())
                .filter(n -> n.contains(".jar")).toList());
    }
}
