// Stand-in for Bukkit's Material: only what BelvoNia calls, with an everyday set of materials.
package org.bukkit;

import java.util.Locale;

/** A block or item type with its real maximum stack size. */
public enum Material {
    /**
     * In this stub the materials are a hand-picked subset of Paper's, and stack sizes are set by
     * hand: 64 unless an entry gives another size.
     */
    AIR, WATER, LAVA, FIRE, BARRIER,
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, GRAVEL, GLASS, OAK_LOG, OAK_PLANKS, TORCH,
    CRAFTING_TABLE, FURNACE, CHEST, ENDER_CHEST, HOPPER, BEACON, SHULKER_BOX(1),
    COAL, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, NETHERITE_INGOT, DIAMOND, EMERALD, LAPIS_LAZULI,
    REDSTONE, QUARTZ, AMETHYST_SHARD, IRON_ORE, GOLD_ORE, DIAMOND_ORE, IRON_BLOCK, GOLD_BLOCK,
    DIAMOND_BLOCK, EMERALD_BLOCK,
    APPLE, BREAD, CARROT, BAKED_POTATO, COOKIE, PUMPKIN_PIE, COOKED_BEEF, COOKED_CHICKEN,
    COOKED_PORKCHOP, GOLDEN_CARROT, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, CAKE(1), MUSHROOM_STEW(1),
    EXPERIENCE_BOTTLE, ENDER_PEARL(16), SNOWBALL(16), EGG(16), ARROW, STICK, STRING, FEATHER, BONE,
    SLIME_BALL, BOOK, WRITABLE_BOOK(1), ENCHANTED_BOOK(1), PAPER, NAME_TAG, CLOCK, COMPASS,
    SUNFLOWER, NETHER_STAR, TOTEM_OF_UNDYING(1), FIREWORK_ROCKET, PLAYER_HEAD, BUCKET(16),
    WATER_BUCKET(1), SADDLE(1), MINECART(1), CHEST_MINECART(1), ELYTRA(1),
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    IRON_PICKAXE(1), DIAMOND_PICKAXE(1), NETHERITE_PICKAXE(1), DIAMOND_AXE(1), BOW(1), SHIELD(1),
    IRON_HELMET(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), NETHERITE_CHESTPLATE(1),
    GLASS_PANE, WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    PURPLE_STAINED_GLASS_PANE;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** False for air and for blocks with no item form. */
    public boolean isItem() {
        return !isAir() && this != WATER && this != LAVA && this != FIRE;
    }

    /** The material named {@code name} (any case, optional {@code minecraft:}), or null. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String id = name.strip().toUpperCase(Locale.ROOT);
        id = (id.startsWith("MINECRAFT:") ? id.substring(10) : id).replace(' ', '_').replace('-', '_');
        try {
            return valueOf(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
