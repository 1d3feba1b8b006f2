/*
 * Checks MrLibVersionDetector against several game versions, starting a fresh server for each one.
 * The old 1.x scheme and the newer scheme led by a single number are both split into parts and
 * packed into one comparable number.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * MrLibVersionDetector follows the version the stand-in server reports.
 */
class MrLibVersionDetectorTest {

    private static void on(String version, Runnable checks) {
        // The version is set before the server starts. The detector's cache is cleared so it reads
        // the new version. The server is stopped and the property cleared even when a check fails.
        System.setProperty("standin.mc-version", version);
        StandIn.clean();
        StandInServer server = StandInServer.start(new File("."));
        try {
            MrLibVersionDetector.clearCache();
            checks.run();
        } finally {
            server.stop();
            System.clearProperty("standin.mc-version");
        }
    }

    @Test
    void oldSchemeSkipsTheLeadingOne() {
        // For 1.21.8 the leading 1 is skipped, giving major 21 and minor 8. The packed number is
        // 1, 21 and 8 in three-digit groups: 1021008.
        on("1.21.8", () -> {
            assertEquals("1.21.8", MrLibVersionDetector.getVersion());
            assertEquals(21, MrLibVersionDetector.getMajorVersion());
            assertEquals(8, MrLibVersionDetector.getMinorVersion());
            assertTrue(MrLibVersionDetector.is1_21());
            assertTrue(MrLibVersionDetector.isAtLeast(21, 6));
            assertFalse(MrLibVersionDetector.isAtLeast(21, 9));
            assertTrue(MrLibVersionDetector.isSupported());
            assertEquals(1021008, MrLibVersionDetector.getVersionNumber());
        });
        on("1.20.4", () -> {
            assertTrue(MrLibVersionDetector.is1_20());
            assertFalse(MrLibVersionDetector.isAtLeast(21));
            assertTrue(MrLibVersionDetector.isInRange(19, 21));
        });
        // 1.21.10 parses to minor 10 but is reported as unsupported.
        on("1.21.10", () -> {
            assertEquals(10, MrLibVersionDetector.getMinorVersion());
            assertFalse(MrLibVersionDetector.isSupported());
        });
    }

    @Test
    void newSchemeTakesTheFirstNumber() {
        // For 26.1 the first number is the major version, patch is 0, and the packed number is
        // 26001000. It counts as at least 21.9 but not at least 27.
        on("26.1", () -> {
            assertEquals("26.1", MrLibVersionDetector.getVersion());
            assertTrue(MrLibVersionDetector.isNewVersionScheme());
            assertEquals(26, MrLibVersionDetector.getMajorVersion());
            assertEquals(0, MrLibVersionDetector.getPatchVersion());
            assertTrue(MrLibVersionDetector.is26());
            assertFalse(MrLibVersionDetector.is1_21());
            assertTrue(MrLibVersionDetector.isAtLeast(21, 9));
            assertFalse(MrLibVersionDetector.isAtLeast(27));
            assertTrue(MrLibVersionDetector.isSupported());
            assertEquals(26001000, MrLibVersionDetector.getVersionNumber());
        });
    }
}
