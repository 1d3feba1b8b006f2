/*
 * Exercises the guide GUI that /mrlibcore guide opens. The Guides caller plugin registers one
 * category holding a subcategory and thirty items. All tests share one server and check the
 * inventories printed by server.look: the root menu, the category opened from slot 10, paging,
 * Back navigation and item handouts. Each test after the first opens the category through openDemo
 * with its own player, so one test's inventory never carries into another.
 */
package eu.fenvilix.mrlibcore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrlibcore.guide.GuideCategory;
import eu.fenvilix.mrlibcore.guide.GuideItem;
import eu.fenvilix.mrlibcore.guide.MrLibGuideManager;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** The guide as `/mrlibcore guide` opens it for a category a caller registered. */
class GuideTest {

    public static class Guides extends StandIn.Caller {
        @Override
        public void onEnable() {
            // The order in which entries are added fixes the slots: the subcategory comes first,
            // then the items alternate DIAMOND for odd i and EMERALD for even i.
            GuideCategory cat = new GuideCategory("demo", "Demo", new ItemStack(Material.CHEST));
            GuideCategory sub = new GuideCategory("sub", "Sub", new ItemStack(Material.HOPPER));
            sub.addItem(new GuideItem(new ItemStack(Material.APPLE)));
            cat.addSubCategory(sub);
            for (int i = 1; i <= 30; i++) cat.addItem(new GuideItem(new ItemStack(i % 2 == 0 ? Material.EMERALD : Material.DIAMOND)));
            // The category is registered under this caller's plugin name when the caller is
            // enabled.
            MrLibGuideManager.getInstance().registerPluginCategory(getName(), cat);
        }
    }

    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandIn.start(Guides.class);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String openDemo(String name) {
        // Joins and ops the player, opens the guide, clicks slot 10 (where the root shows Demo),
        // and returns what the player now sees.
        server.join(name);
        server.console("op " + name);
        server.console("sudo " + name + " mrlibcore guide");
        server.console("click " + name + " 10");
        return server.look(name);
    }

    @Test
    void guideOpensRootThenCategoryForPlayersWithPermission() {
        // The console is refused because the guide is for players only. Bob is not opped, so he
        // lacks permission.
        assertTrue(server.console("mrlibcore guide").contains("This command can only be used by players."));
        server.join("Bob");
        server.console("sudo Bob mrlibcore guide");
        assertTrue(server.look("Bob").contains("You don't have permission to use this command."));
        server.join("Alice");
        server.console("op Alice");
        server.console("sudo Alice mrlibcore guide");
        String root = server.look("Alice");
        assertTrue(root.contains("open inventory: MrLibCore - Guide (54 slots)"));
        assertTrue(root.contains("[0] GRAY_STAINED_GLASS_PANE") && root.contains("[53] GRAY_STAINED_GLASS_PANE"));
        assertTrue(root.contains("[4] BOOK x1 \"Guide Info\""));
        assertTrue(root.contains("[10] CHEST x1 \"Demo\""));
        server.console("click Alice 10");
        String cat = server.look("Alice");
        assertTrue(cat.contains("open inventory: Demo"));
        // Page one starts with the subcategory at slot 10 and ends with a DIAMOND at 43. It has
        // Back at 49 and Next at 50, but no Previous Page at 48.
        assertTrue(cat.contains("[10] HOPPER x1 \"Sub\"") && cat.contains("[43] DIAMOND x1"));
        assertTrue(cat.contains("[49] BARRIER x1 \"Back\"") && cat.contains("[50] ARROW x1 \"Next Page\""));
        assertFalse(cat.contains("[48] ARROW"));
    }

    @Test
    void pagingAndBackWalkTheTree() {
        openDemo("Pia");
        server.console("click Pia 50");
        String page2 = server.look("Pia");
        // The category has 31 entries, the subcategory plus 30 items. Page two shows only 3 (i=28,
        // 29, 30), so page one took 28, and slots 10 and 12 show EMERALD for the even i values.
        assertTrue(page2.contains("[10] EMERALD") && page2.contains("[12] EMERALD") && !page2.contains("[13] "));
        assertTrue(page2.contains("[48] ARROW x1 \"Previous Page\"") && !page2.contains("[50] ARROW"));
        // The steps go back to page one, then into Sub. Back from Sub returns to Demo, and Back
        // from Demo returns to the root.
        server.console("click Pia 48");
        server.console("click Pia 10");
        assertTrue(server.look("Pia").contains("open inventory: Sub"));
        server.console("click Pia 49");
        assertTrue(server.look("Pia").contains("[10] HOPPER"));
        server.console("click Pia 49");
        assertTrue(server.look("Pia").contains("open inventory: MrLibCore - Guide"));
    }

    @Test
    void leftClickGivesOneAndRightClickSixtyFour() {
        openDemo("Gus");
        server.console("click Gus 11");
        server.console("click Gus 12 right");
        // Slot 11 holds the DIAMOND for i=1 and slot 12 the EMERALD for i=2. A left click gives
        // one item, and a right click gives a full stack of 64.
        assertTrue(server.look("Gus").endsWith("own inventory:\n  [0] DIAMOND x1\n  [1] EMERALD x64"));
    }

    @Test
    void clicksAreCancelledSoNothingLeavesTheGui() {
        openDemo("Cal");
        // Clicks on the border pane and on an item are both reported as cancelled. The item click
        // still hands over one DIAMOND, and the GUI keeps its slots.
        assertTrue(server.console("click Cal 0").endsWith(": cancelled"));
        assertTrue(server.console("click Cal 11").endsWith(": cancelled"));
        String seen = server.look("Cal");
        assertTrue(seen.contains("[0] GRAY_STAINED_GLASS_PANE") && seen.contains("[11] DIAMOND x1"));
        assertTrue(seen.endsWith("own inventory:\n  [0] DIAMOND x1"));
    }
}
