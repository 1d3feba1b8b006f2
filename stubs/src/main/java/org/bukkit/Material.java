// Stand-in for the Bukkit API (stubs/, see README): item and block types (the ones the code, tests
// and common guides name).
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GLASS, OAK_LOG, OAK_PLANKS, CHEST, HOPPER, TORCH,
    BOOK, WRITABLE_BOOK, ENCHANTED_BOOK, PAPER, ARROW, BARRIER, COMPASS, CLOCK, NAME_TAG, OAK_SIGN,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, REDSTONE, LAPIS_LAZULI, NETHER_STAR,
    DIAMOND_BLOCK, EMERALD_BLOCK, GOLD_BLOCK, IRON_BLOCK,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, LIME_DYE, RED_DYE,
    DIAMOND_SWORD, IRON_SWORD, DIAMOND_PICKAXE, BOW, APPLE, BREAD, GOLDEN_APPLE, ENDER_PEARL,
    EXPERIENCE_BOTTLE, PLAYER_HEAD;

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || this == BOW || n.endsWith("E_BOOK") || this == ENCHANTED_BOOK) return 1;
        return this == ENDER_PEARL || this == OAK_SIGN ? 16 : 64;
    }

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
