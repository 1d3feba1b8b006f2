/*
 * Covers holograms end to end on one server, in a fixed order, because the tests share the world,
 * the facade singleton and its active provider. The first test drives the holo subcommands, and
 * the second checks TextDisplay line settings through the facade. The third and fourth switch in
 * the entity and CMI providers with setProvider. The fifth checks how the preferred provider falls
 * back, and the last stops the server so it sweeps tagged displays. Entity lists are read fresh
 * from the world every time, and many steps tick the server first because the tests read spawns
 * and updates only after ticking.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Modules.Holograms.CMIHologram;

import eu.fenvilix.mrlibcore.holograms.MrLibHologramFacade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;

/** Holograms: the holo subcommands, the three providers, line settings, provider selection, the disable sweep. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HologramTest {

    private static StandInServer server;
    private static World world;
    private static MrLibHologramFacade facade;

    @BeforeAll
    static void start() {
        server = StandIn.start();
        server.join("Alice");
        server.console("op Alice");
        world = Bukkit.getWorld("world");
        facade = MrLibHologramFacade.getInstance();
    }

    private static <T extends Entity> List<T> all(Class<T> type) {
        // Filters the world's entities down to one type and casts them. Tests index into the
        // result by position.
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static List<String> texts() {
        // Formatting is stripped so lines compare as plain text.
        return all(TextDisplay.class).stream().map(t -> StandInServer.plain(t.getText())).toList();
    }

    private static void sudo(String line) {
        server.console("sudo Alice mrlibcore " + line);
        // Two ticks after each subcommand let the spawn or removal show before the world is read.
        server.tick(2);
    }

    @Test
    @Order(1)
    void holoCommandsSpawnReplaceClearAndPurge() {
        // This call skips sudo()'s ticks. Right after the command no display exists yet, and one
        // tick later all three lines are there.
        server.console("sudo Alice mrlibcore holo");
        assertTrue(texts().isEmpty());
        server.tick();
        List<String> lines = List.of("MrLibCore Hologram Test", "Player: Alice", "Pos: 0.5, 66.0, 0.5");
        assertEquals(lines, texts());
        // The title line keeps its yellow and bold section codes when serialized.
        assertEquals("\u00A7e\u00A7lMrLibCore Hologram Test", LegacyComponentSerializer.legacySection().serialize(all(TextDisplay.class).get(0).getText()));
        // Running holo again replaces the hologram rather than adding a second one: there are
        // still three lines, and the top one is at y 66.
        sudo("holo");
        assertEquals(lines, texts());
        assertEquals(66.0, all(TextDisplay.class).get(0).getLocation().getY());
        sudo("holostats");
        sudo("holoclear");
        assertTrue(texts().isEmpty());
        sudo("holo");
        sudo("holopurge");
        assertTrue(texts().isEmpty());
        // holovis gives a visible ArmorStand with a visible name. It is removed so the later count
        // of ArmorStands covers only that test's own stands.
        sudo("holovis");
        ArmorStand stand = all(ArmorStand.class).get(0);
        assertTrue(stand.isVisible() && stand.isCustomNameVisible());
        stand.remove();
        String seen = server.look("Alice");
        // holostats ran while the TextDisplay provider was active, so it reported no entity
        // provider and three TextDisplays. holopurge then removed three displays carrying the
        // metadata tag.
        assertTrue(seen.contains("Hologram stats: No entity provider active"));
        assertTrue(seen.contains("Total TextDisplay entities: 3"));
        assertTrue(seen.contains("Removed (with MrLibCore metadata): 3"));
    }

    @Test
    @Order(2)
    void textDisplayLinesFollowTheirSettings() {
        facade.createHologram("t", new Location(world, 10.5, 70, 10.5), List.of("&aOne (!hidden)", "Two"));
        server.tick();
        assertTrue(facade.hologramExists("t"));
        TextDisplay first = all(TextDisplay.class).get(0);
        facade.updateHologram("t", List.of("One changed", "Two"));
        server.tick();
        // An update with the same number of lines keeps the same TextDisplay entity and changes
        // only its text.
        assertSame(first, all(TextDisplay.class).get(0));
        assertEquals(List.of("One changed", "Two"), texts());

        // A #ITEM: line becomes an ItemDisplay of the named material.
        facade.updateHologram("t", List.of("A", "#ITEM:diamond", "C"));
        server.tick(4);
        ItemDisplay item = all(ItemDisplay.class).get(0);
        assertEquals(Material.DIAMOND, item.getItemStack().getType());
        // From a base y of 70, the item is expected at 69.75 and line C's TextDisplay at 69.35.
        // The item has a scale of 0.3, and it is either rotated or shifted up, and the check
        // accepts either.
        assertEquals(69.75, item.getLocation().getY());
        assertEquals(69.35, all(TextDisplay.class).get(1).getLocation().getY(), 1e-9);
        var t = item.getTransformation();
        assertEquals(0.3f, t.getScale().x);
        assertTrue(t.getLeftRotation().angle() != 0 || t.getTranslation().y != 0);

        // Type:Fixed:DoubleSide on the first line applies to every line: each text appears twice,
        // all FIXED, with the second copy at yaw 180. YLevel:+1.5 lifts the first line from 70 to
        // 71.5, TextSize:2 sets a scale of 2, and Texton:Left aligns left. The text left after the
        // tokens is what gets shown.
        facade.updateHologram("t", List.of("#Settings:Type:Fixed:DoubleSide Front", "#Settings:YLevel:+1.5",
                "#Settings:TextSize:2 Big", "Left #Settings:Texton:Left #Settings:YLevel:1"));
        server.tick(2);
        List<TextDisplay> shown = all(TextDisplay.class);
        assertEquals(List.of("Front", "Front", "Big", "Big", "Left", "Left"), texts());
        assertEquals(71.5, shown.get(0).getLocation().getY());
        assertEquals(180f, shown.get(1).getLocation().getYaw());
        assertTrue(shown.stream().allMatch(d -> d.getBillboard() == Display.Billboard.FIXED));
        assertEquals(2f, shown.get(2).getTransformation().getScale().x);
        assertEquals(TextDisplay.TextAlignment.LEFT, shown.get(4).getAlignment());

        // Deleting must remove every Display entity, and the facade must no longer know the name.
        facade.deleteHologram("t");
        server.tick();
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Display));
        assertFalse(facade.hologramExists("t"));
    }

    @Test
    @Order(3)
    void entityProviderUsesNamedArmorStands() {
        assertTrue(facade.setProvider("MrLibCore-Entity"));
        sudo("holo");
        List<ArmorStand> stands = all(ArmorStand.class);
        assertEquals(3, stands.size());
        // The entity provider uses invisible ArmorStands whose custom names carry the coloured
        // lines.
        assertTrue(stands.stream().noneMatch(ArmorStand::isVisible));
        assertEquals("\u00A7aPlayer: \u00A7fAlice", stands.get(1).getCustomName());
        assertTrue(server.console("mrlibcore holostats").contains("Holograms=1, Entities=3"));
        facade.updateHologram("mrlibcore_test_Alice", List.of("a", "b", "c"));
        server.tick();
        // With the same three lines the same stands are kept. Going from three lines to one
        // removes the two extra stands.
        assertEquals(stands, all(ArmorStand.class));
        assertEquals("c", stands.get(2).getCustomName());
        facade.updateHologram("mrlibcore_test_Alice", List.of("solo"));
        server.tick();
        assertEquals(1, all(ArmorStand.class).size());
        facade.deleteHologram("mrlibcore_test_Alice");
        // Unlike the TextDisplay case, the stands are gone right away, with no tick in between.
        assertTrue(all(ArmorStand.class).isEmpty());
        assertFalse(facade.has("mrlibcore_test_Alice"));
    }

    @Test
    @Order(4)
    void cmiProviderHoldsTheHologramHalfABlockLower() {
        assertTrue(facade.setProvider("CMI"));
        facade.createHologram("c", new Location(world, 1, 70, 1), List.of("&aC1", "C2 (!x)"));
        CMIHologram holo = CMI.getInstance().getHologramManager().getByName("c");
        // A hologram requested at y 70 is stored at 69.5. Its lines are colourised, and the (!x)
        // tag is stripped, which leaves the trailing space.
        assertEquals(69.5, holo.getLocation().getY());
        assertEquals(List.of("\u00A7aC1", "C2 "), holo.getLines());
        facade.updateHologram("c", List.of("&bC3"));
        assertEquals(List.of("\u00A7bC3"), holo.getLines());
        facade.deleteHologram("c");
        assertNull(CMI.getInstance().getHologramManager().getByName("c"));
        assertFalse(facade.hologramExists("c"));
    }

    @Test
    @Order(5)
    void selectionTakesThePreferredProviderElseTextDisplay() throws Exception {
        // An available preferred provider becomes active. An unknown name is refused by
        // setProvider, and as the preferred provider it falls back to MrLibCore-TextDisplay and
        // logs a warning.
        facade.setPreferredProvider("MrLibCore-Entity");
        assertEquals("MrLibCore-Entity", facade.getActiveProviderName());
        facade.setPreferredProvider("CMI");
        assertEquals("CMI", facade.getActiveProviderName());
        assertFalse(facade.setProvider("Nope"));
        facade.setPreferredProvider("Nope");
        assertEquals("MrLibCore-TextDisplay", facade.getActiveProviderName());
        assertTrue(log().contains("Preferred hologram provider 'Nope' not available"));
        facade.shutdown();
        // After shutdown, getInstance still reports the TextDisplay provider.
        assertEquals("MrLibCore-TextDisplay", MrLibHologramFacade.getInstance().getActiveProviderName());
    }

    @Test
    @Order(6)
    void stopSweepsTaggedTextDisplays() throws Exception {
        // This TextDisplay is spawned outside the facade but carries the MrLibCore-Hologram
        // metadata. Stopping the server must remove it, logging a count of 1 and no cleanup error.
        world.spawn(new Location(world, 5, 70, 5), TextDisplay.class,
                d -> d.setMetadata("MrLibCore-Hologram", new FixedMetadataValue(MrLibCore.getInstance(), true)));
        server.stop();
        assertTrue(texts().isEmpty());
        assertTrue(log().contains("Removed 1 TextDisplay entities on shutdown"));
        assertFalse(log().contains("Error cleaning up holograms"));
    }

    private static String log() throws Exception {
        return Files.readString(Path.of("logs/latest.log"));
    }
}
