/*
 * Sends one MrLibForm through each of its three delivery paths, restarting the server at the game
 * version each path needs: a native dialog on 1.21.8, and chat or chest fallbacks on 1.20.4. Each
 * test builds its form with form() or full(), and their callbacks append to this instance's calls
 * list. The assertions read that list to see in which order submit and cancel fired.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.gui.MrLibForm;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** A form through each path: native dialog on 1.21.8, chat and chest fallbacks on 1.20.4. */
class FormTest {

    private static StandInServer server;
    private static String version;
    private final List<String> calls = new ArrayList<>();

    /**
     * The server is restarted only when the version changes, so tests on the same version share
     * one server and its players. The property is set before start so the new server reports that
     * version.
     */
    private static void server(String mc) {
        if (mc.equals(version)) return;
        if (server != null) server.stop();
        System.setProperty("standin.mc-version", version = mc);
        server = StandIn.start();
        server.join("Alice");
        server.join("Bob");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private MrLibForm form() {
        // The submit callback records the name text and the ok checkbox joined by a space. A field
        // that was never filled shows as null, and a checkbox that was never added shows as false.
        return new MrLibForm("Quiz").onCancel(() -> calls.add("cancel"))
                .onSubmit(r -> calls.add(r.getString("name") + " " + r.getBoolean("ok")));
    }

    private MrLibForm full() {
        return form().addText("name", "Name").addCheckbox("ok", "Agree", false).addMessage("Hello");
    }

    @Test
    void nativeDialogSubmitsValuesAndCancels() {
        server("1.21.8");
        full().open(server.getPlayer("Alice"));
        String seen = server.look("Alice");
        assertTrue(seen.contains("dialog: Quiz\n  message: Hello\n  input text name: Name"));
        assertTrue(seen.contains("input bool ok: Agree (initial false)"));
        // The console submits name=Steve and ok=true, which yields the first entry "Steve true".
        // The second open is then cancelled, which adds "cancel".
        server.console("dialog Alice confirm name=Steve ok=true");
        full().open(server.getPlayer("Alice"));
        server.console("dialog Alice cancel");
        assertEquals(List.of("Steve true", "cancel"), calls);
    }

    @Test
    void chatFallbackTakesThePrivateAnswerOrCancel() {
        server("1.20.4");
        form().addText("name", "Name").open(server.getPlayer("Alice"));
        assertTrue(server.look("Alice").contains("chat: Name:"));
        // Bob chats first so the test can show that only Alice's own message is taken as her
        // answer.
        server.console("chat Bob hi");
        // This form has no checkbox, so the answer is recorded as "Steve false".
        server.console("chat Alice Steve");
        server.tick();
        form().addText("name", "Name").open(server.getPlayer("Alice"));
        // Typing CANCEL ends the second form through onCancel instead of onSubmit.
        server.console("chat Alice CANCEL");
        server.tick();
        assertEquals(List.of("Steve false", "cancel"), calls);
        assertTrue(server.look("Alice").contains("chat: Input cancelled."));
        // Once both forms are finished, Alice's chat reaches public chat again. Bob saw his own
        // line but never the answers Alice typed into the forms.
        assertTrue(server.console("chat Alice after").contains("<Alice> after"));
        String bob = server.look("Bob");
        assertTrue(bob.contains("<Bob> hi"));
        assertFalse(bob.contains("Steve") || bob.contains("CANCEL"));
    }

    @Test
    void chestFallbackSubmits() {
        server("1.20.4");
        full().open(server.getPlayer("Alice"));
        String seen = server.look("Alice");
        assertTrue(seen.contains("open inventory: Quiz (9 slots)\n  [0] PAPER x1 \"Name\"\n  [1] PAPER x1 \"Agree\"\n  [2] PAPER x1 \"Hello\""));
        assertTrue(seen.contains("[8] EMERALD_BLOCK x1 \"SUBMIT\""));
        // Slot 8 is the submit button. Nothing was typed, so the callback receives "null false"
        // and the inventory closes.
        server.console("click Alice 8");
        assertEquals(List.of("null false"), calls);
        assertFalse(server.look("Alice").contains("open inventory"));
    }
}
