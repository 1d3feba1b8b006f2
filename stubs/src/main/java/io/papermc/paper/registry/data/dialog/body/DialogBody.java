// Stand-in for Paper's dialog API (stubs/, see README): a message or an item in a dialog.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public final class DialogBody {
    public final Component message;
    public final ItemStack item;

    private DialogBody(Component message, ItemStack item) { this.message = message; this.item = item; }

    public static DialogBody plainMessage(Component message) { return new DialogBody(message, null); }
    public static DialogBody item(ItemStack item) { return new DialogBody(null, item.clone()); }
}
