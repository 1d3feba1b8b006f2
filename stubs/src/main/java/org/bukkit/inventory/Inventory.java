// Stand-in for the Bukkit API (stubs/, see README): a chest-like inventory of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    /** Stand-in: the title it was created with. */
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public synchronized ItemStack getItem(int slot) { return items[slot]; }

    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public synchronized ItemStack[] getContents() { return items.clone(); }
    public synchronized void clear() { java.util.Arrays.fill(items, null); }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack it = add[i];
            int n = it.getAmount(), max = it.getMaxStackSize();
            // Only the item's own max stack size caps a slot here; Bukkit also caps it at the
            // inventory's max stack size.
            for (int s = 0; s < items.length && n > 0; s++) {
                if (items[s] != null && items[s].isSimilar(it) && items[s].getAmount() < max) {
                    int m = Math.min(n, max - items[s].getAmount());
                    items[s].setAmount(items[s].getAmount() + m);
                    n -= m;
                }
            }
            for (int s = 0; s < items.length && n > 0; s++) {
                if (items[s] == null) {
                    items[s] = it.clone();
                    items[s].setAmount(Math.min(n, max));
                    n -= items[s].getAmount();
                }
            }
            if (n > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }
}
