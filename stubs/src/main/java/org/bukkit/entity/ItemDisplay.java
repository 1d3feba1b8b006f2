// Stand-in for the Bukkit API (stubs/, see README): an item display entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private volatile ItemStack item;

    public ItemDisplay(Location location) { super(EntityType.ITEM_DISPLAY, location); }

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
}
