package eu.fenvilix.mrlibcore.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Cancels clicks in an MrLibGUI, so nothing can be taken out, and runs the clicked slot's handler.
 */
public class MrLibGUIManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof MrLibGUI gui) {
            event.setCancelled(true);
            if (event.getRawSlot() >= 0 && event.getRawSlot() < gui.getSize()) {
                gui.handleClick(event);
            }
        }
    }
}
