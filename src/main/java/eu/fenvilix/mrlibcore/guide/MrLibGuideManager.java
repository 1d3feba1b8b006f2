/*
 * Builds and shows a chest-style guide menu in which players browse categories that plugins
 * register and take copies of the items listed in them. Plugins put a root GuideCategory into a
 * shared map under their plugin name. openGuide checks the server version and then opens the
 * top-level list, which shows one icon per registered root. Clicking an icon reopens the menu on
 * that category, which lists its subcategories first and then its items, 28 entries per page, with
 * Previous, Next and Back controls. Every navigation click builds a fresh GUI by calling
 * openCategory again.
 */
package eu.fenvilix.mrlibcore.guide;

import eu.fenvilix.mrlibcore.MrLibVersionDetector;
import eu.fenvilix.mrlibcore.gui.MrLibGUI;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MrLibGuideManager {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static MrLibGuideManager instance;
    /**
     * Keyed by plugin name, so registering a second category under the same name replaces the
     * first one.
     */
    private final Map<String, GuideCategory> pluginCategories = new HashMap<>();

    private MrLibGuideManager() {
    }

    public static MrLibGuideManager getInstance() {
        if (instance == null) {
            instance = new MrLibGuideManager();
        }
        return instance;
    }

    /**
     * Roots registered here keep a null parent, which is why Back from a root category returns to
     * the top-level list.
     */
    public void registerPluginCategory(String pluginName, GuideCategory category) {
        pluginCategories.put(pluginName, category);
    }

    public void unregisterPluginCategory(String pluginName) {
        pluginCategories.remove(pluginName);
    }

    public void openGuide(Player player) {
        // Only this entry point checks the version; openCategory itself runs on any server.
        if (!MrLibVersionDetector.isAtLeast(21)) {
            MrLibConsoleSayer.MrSay_Warning("Old Server - Some functions cant be enabled.");
            player.sendMessage(MrLibColors.colorize("&cThis feature requires Minecraft 1.21 or newer."));
            return;
        }
        openCategory(player, null);
    }

    public void openCategory(Player player, GuideCategory category) {
        openCategory(player, category, 0);
    }

    /**
     * Uses a six-row GUI; when category is null it draws the top-level list of registered roots
     * without paging, and otherwise it draws one clamped page of that category.
     */
    public void openCategory(Player player, GuideCategory category, int page) {
        String title = category == null ? "&8MrLibCore - Guide" : category.getTitle();
        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title), 6);

        // The single-space display name hides the item's default name on border panes.
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        if (borderMeta != null) {
            borderMeta.setDisplayName(" ");
            border.setItemMeta(borderMeta);
        }
        gui.fillBorder(border);

        ItemStack helpBook = new ItemStack(Material.BOOK);
        ItemMeta helpMeta = helpBook.getItemMeta();
        if (helpMeta != null) {
            helpMeta.setDisplayName(MrLibColors.colorize("&b&lGuide Info"));
            helpMeta.setLore(Arrays.asList(
                    MrLibColors.colorize("&7Left-Click: &fGive 1 item"),
                    MrLibColors.colorize("&7Right-Click: &fGive 64 items")
            ));
            helpBook.setItemMeta(helpMeta);
        }
        gui.setItem(4, helpBook);

        // Content starts at slot 10, and after each increment a slot in the last column skips two
        // ahead, e.g. 16 goes to 17 and then 19, so the filled slots are 10-16, 19-25, 28-34 and
        // 37-43, which is 28 slots in total.
        int slot = 10;

        if (category == null) {
            // HashMap iteration order is unspecified, so roots may appear in any order; the slot
            // walk goes from 43 to 46, which stops the loop after 28 roots.
            for (Map.Entry<String, GuideCategory> entry : pluginCategories.entrySet()) {
                if (slot > 43) break;

                GuideCategory pluginCategory = entry.getValue();
                // The icon is cloned so renaming it for display never changes the registered
                // category's own icon.
                ItemStack icon = pluginCategory.getIcon().clone();
                ItemMeta meta = icon.getItemMeta();
                if (meta != null) {
                    // The title is wrapped in gradient markers that MrLibColors.colorize turns
                    // into colors.
                    String gradientTitle = "{#8B5CF6>}" + pluginCategory.getTitle() + "{#3B82F6<}";
                    meta.setDisplayName(MrLibColors.colorize(gradientTitle));
                    icon.setItemMeta(meta);
                }

                gui.setItem(slot, icon, event -> {
                    openCategory(player, pluginCategory);
                });
                slot++;
                if (slot % 9 == 8) slot += 2;
            }
        } else {
            // Subcategories and items share one list, so paging counts both, and subcategories
            // always come first.
            List<Object> allItems = new ArrayList<>();
            allItems.addAll(category.getSubCategories());
            allItems.addAll(category.getItems());

            int itemsPerPage = 28;
            // For example, 30 entries give ceil(30 / 28.0) = 2 pages, and page 1 shows indexes 28
            // and 29; with no entries totalPages is 0, so nothing is drawn and no Next arrow
            // appears.
            int totalPages = (int) Math.ceil((double) allItems.size() / itemsPerPage);

            // Out-of-range pages are clamped, e.g. page 5 of 2 shows page 1; the totalPages > 0
            // check keeps an empty category on page 0 instead of -1.
            if (page < 0) page = 0;
            if (page >= totalPages && totalPages > 0) page = totalPages - 1;

            int startIndex = page * itemsPerPage;
            int endIndex = Math.min(startIndex + itemsPerPage, allItems.size());

            for (int i = startIndex; i < endIndex; i++) {
                Object obj = allItems.get(i);

                if (obj instanceof GuideCategory) {
                    GuideCategory sub = (GuideCategory) obj;
                    ItemStack icon = sub.getIcon().clone();
                    ItemMeta meta = icon.getItemMeta();
                    if (meta != null) {
                        String gradientTitle = "{#8B5CF6>}" + sub.getTitle() + "{#3B82F6<}";
                        meta.setDisplayName(MrLibColors.colorize(gradientTitle));
                        icon.setItemMeta(meta);
                    }
                    gui.setItem(slot, icon, event -> openCategory(player, sub));
                } else if (obj instanceof GuideItem) {
                    GuideItem item = (GuideItem) obj;
                    ItemStack displayItem = item.getItem().clone();

                    // A fresh clone is taken on each click, so the amount set on the given stack
                    // never changes the stored template.
                    gui.setItem(slot, displayItem, event -> {
                        if (event.isLeftClick()) {
                            ItemStack toGive = item.getItem().clone();
                            toGive.setAmount(1);
                            player.getInventory().addItem(toGive);
                        } else if (event.isRightClick()) {
                            ItemStack toGive = item.getItem().clone();
                            toGive.setAmount(64);
                            player.getInventory().addItem(toGive);
                        }
                    });
                }
                slot++;
                if (slot % 9 == 8) slot += 2;
            }

            // Slots 48, 49 and 50 are in the bottom row, next to the content slots but outside
            // them.
            if (page > 0) {
                ItemStack prevPage = new ItemStack(Material.ARROW);
                ItemMeta meta = prevPage.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize("&ePrevious Page"));
                    prevPage.setItemMeta(meta);
                }
                // A copy of page is needed because page was reassigned by the clamping, and a
                // lambda can capture only an effectively final variable.
                int finalPage = page;
                gui.setItem(48, prevPage, event -> openCategory(player, category, finalPage - 1));
            }

            if (page < totalPages - 1) {
                ItemStack nextPage = new ItemStack(Material.ARROW);
                ItemMeta meta = nextPage.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize("&eNext Page"));
                    nextPage.setItemMeta(meta);
                }
                int finalPage = page;
                gui.setItem(50, nextPage, event -> openCategory(player, category, finalPage + 1));
            }

            if (category.getParent() != null || category != null) {
                ItemStack back = new ItemStack(Material.BARRIER);
                ItemMeta meta = back.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize("&cBack"));
                    back.setItemMeta(meta);
                }
                // When the category has no parent, this passes null, which reopens the top-level
                // list.
                gui.setItem(49, back, event -> openCategory(player, category.getParent()));
            }
        }

        gui.open(player);
    }
}
