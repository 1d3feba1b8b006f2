/*
 * Renders a form without native dialogs, in one of two ways. A form made of exactly one TEXT
 * element is asked in chat: a temporary listener takes that player's next chat line, removes
 * itself and passes the answer on. Any other form becomes a chest GUI that shows each label on a
 * paper item and puts a submit block in the last slot. Submitting the chest calls onSubmit with an
 * empty FormResult.
 */
package eu.fenvilix.mrlibcore.gui;

import eu.fenvilix.mrlibcore.MrLibCore;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Fallback system for non-native dialog support.
 */
public class MrLibFormFallback {

    private final String title;
    private final List<MrLibForm.FormElement> elements;
    private final Consumer<MrLibForm.FormResult> onSubmit;
    private final Runnable onCancel;

    public MrLibFormFallback(String title, List<MrLibForm.FormElement> elements, Consumer<MrLibForm.FormResult> onSubmit, Runnable onCancel) {
        this.title = title;
        this.elements = elements;
        this.onSubmit = onSubmit;
        this.onCancel = onCancel;
    }

    public void open(Player player) {
        // Chat mode needs exactly one element, and it must be TEXT; a text field plus a message,
        // for example, opens the chest instead.
        if (elements.size() == 1 && elements.get(0).type == MrLibForm.FormElementType.TEXT) {
            openChatFallback(player, elements.get(0));
        } else {
            openChestFallback(player);
        }
    }

    private void openChatFallback(Player player, MrLibForm.FormElement element) {
        // Closes any open inventory so the player can type into chat.
        player.closeInventory();
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&b&l" + title));
        player.sendMessage(MrLibColors.colorize("&7" + element.label + ":"));
        player.sendMessage(MrLibColors.colorize("&7(Type your answer in chat, or type 'cancel' to exit)"));
        player.sendMessage("");

        // The listener matches the player by UUID rather than by holding on to the Player object.
        UUID uuid = player.getUniqueId();
        Listener listener = new Listener() {
            // LOWEST priority runs this handler before handlers at higher priorities, so they
            // already see the event as cancelled.
            @EventHandler(priority = EventPriority.LOWEST)
            public void onChat(AsyncPlayerChatEvent event) {
                if (!event.getPlayer().getUniqueId().equals(uuid)) return;
                // Cancelling the event keeps the typed answer from being broadcast to other
                // players.
                event.setCancelled(true);
                String message = event.getMessage();
                
                // The chat event fires off the main thread, so unregistering the listener and
                // running the callbacks are scheduled onto the server thread.
                Bukkit.getScheduler().runTask(MrLibCore.getInstance(), () -> {
                    AsyncPlayerChatEvent.getHandlerList().unregister(this);
                    // The match ignores case, so "CANCEL" also aborts; any other text, including
                    // an empty line, is submitted.
                    if (message.equalsIgnoreCase("cancel")) {
                        if (onCancel != null) onCancel.run();
                        player.sendMessage(MrLibColors.colorize("&cInput cancelled."));
                    } else {
                        MrLibForm.FormResult result = new MrLibForm.FormResult();
                        // The answer is stored under the text element's id, the key the caller
                        // reads back with getString.
                        result.put(element.id, message);
                        if (onSubmit != null) onSubmit.accept(result);
                    }
                });
            }
        };

        Bukkit.getPluginManager().registerEvents(listener, MrLibCore.getInstance());
    }

    private void openChestFallback(Player player) {
        // One row per full nine elements plus one, capped at six rows. For example, 8 elements
        // give 1 row, 9 give 2 and 60 give 6.
        int rows = Math.min(6, (elements.size() / 9) + 1);
        MrLibGUI gui = new MrLibGUI(title, rows);
        int slot = 0;
        
        for (MrLibForm.FormElement element : elements) {
            // The last slot is kept for the submit button, so a 9-slot GUI shows at most 8 labels;
            // any further elements are not shown.
            if (slot >= gui.getSize() - 1) break;
            ItemStack item = new ItemStack(Material.PAPER);
            var meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(MrLibColors.colorize("&b" + element.label));
                item.setItemMeta(meta);
            }
            gui.setItem(slot++, item);
        }

        ItemStack submit = new ItemStack(Material.EMERALD_BLOCK);
        var sMeta = submit.getItemMeta();
        if (sMeta != null) {
            sMeta.setDisplayName(MrLibColors.colorize("&a&lSUBMIT"));
            submit.setItemMeta(sMeta);
        }
        // The result passed here is empty, because the paper items are labels only and collect no
        // values.
        gui.setItem(gui.getSize() - 1, submit, e -> {
            MrLibForm.FormResult result = new MrLibForm.FormResult();
            if (onSubmit != null) onSubmit.accept(result);
            player.closeInventory();
        });

        gui.open(player);
    }
}
