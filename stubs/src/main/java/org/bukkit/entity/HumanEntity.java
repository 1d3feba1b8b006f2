// Stand-in for the Bukkit API (stubs/, see README): a human: its own inventory and the one it has open.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    /** The inventory opened on top, or null. */
    protected volatile Inventory open;

    protected HumanEntity(EntityType type, Location location, UUID id) { super(type, location, id); }

    public PlayerInventory getInventory() { return inventory; }

    /** With nothing open, the top inventory is the player's small crafting grid, as on a server. */
    public InventoryView getOpenInventory() {
        Inventory top = open;
        return new InventoryView(top == null ? crafting : top, inventory, this);
    }

    public InventoryView openInventory(Inventory inv) {
        open = inv;
        return getOpenInventory();
    }

    public void closeInventory() { open = null; }
}
