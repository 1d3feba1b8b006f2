// Stand-in for the Bukkit API (stubs/, see README): a player's own 36 slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36, "Inventory"); }
}
