/*
 * A chest inventory that names itself as its holder, which is how MrLibGUIManager recognises it,
 * plus a map from slot to click handler. Each setItem either replaces the slot's handler or clears
 * it, and handleClick runs the handler stored for the clicked raw slot.
 */
package eu.fenvilix.mrlibcore.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest GUI whose slots may carry click handlers; MrLibGUIManager cancels every click in it.
 */
public class MrLibGUI implements InventoryHolder {

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    public MrLibGUI(String title, int rows) {
        // Size is rows times nine, e.g. 3 rows give 27 slots.
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public int getSize() {
        return inventory.getSize();
    }

    public void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        // Dropping the entry keeps a previous handler from firing on the new item.
        handlers.remove(slot);
    }

    public void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        handlers.put(slot, handler);
    }

    /**
     * Fills the outer ring: the first and last rows and both side columns.
     */
    public void fillBorder(ItemStack item) {
        int size = getSize();
        for (int slot = 0; slot < size; slot++) {
            // With 27 slots this picks 0–8, 18–26, and the side slots 9 and 17.
            if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8) {
                // Each slot gets its own clone, and this handler-free setItem clears any handler
                // there.
                setItem(slot, item.clone());
            }
        }
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    void handleClick(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler != null) {
            handler.accept(event);
        }
    }
}
