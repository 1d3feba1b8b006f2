package eu.fenvilix.mrlibcore.guide;

import org.bukkit.inventory.ItemStack;

/**
 * An item shown in a guide category; clicks give copies of it.
 */
public class GuideItem {
    private final ItemStack item;

    public GuideItem(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
