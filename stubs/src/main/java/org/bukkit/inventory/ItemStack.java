// Stand-in for the Bukkit API (stubs/, see README): a stack of items with an optional meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new ItemMeta()); }

    /** A copy (null for air); changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && type == o.type && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.setItemMeta(meta);
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack i && amount == i.amount && isSimilar(i); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    /** e.g. DIAMOND x64 "Shiny" lore [a, b] */
    @Override
    public String toString() {
        // Bukkit's ItemStack prints in another form, ItemStack{TYPE x N, meta}.
        String s = type + " x" + amount;
        if (meta != null && meta.hasDisplayName()) s += " \"" + meta.getDisplayName() + "\"";
        if (meta != null && meta.hasLore()) s += " lore " + meta.getLore();
        return s;
    }
}
