package com.norsavo.phoenixshop.sdk.compat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves {@link Material} and {@link ItemStack} across Minecraft versions and legacy
 * naming, including the "{@code MATERIAL:data}" form that old plugins wrote into their
 * configs. Recognised material names, including old names and {@code :data} forms, still
 * resolve on a newer server.
 */
public final class Materials {

    /**
     * Sixteen colors in legacy data order. The index is the data value for colored(), so
     * reordering shifts every colored mapping.
     */
    private static final String[] COLORS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME",
            "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};

    /**
     * Legacy wood data order. The index is the data value for wooded(), so adding or moving an
     * entry changes every wood mapping.
     */
    private static final String[] WOODS = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK"};

    /** Renamed materials; lists newest first. */
    private static final Map<String, String[]> RENAMED = Names.groups(new String[][]{
            {"SHORT_GRASS", "GRASS"},
            {"TURTLE_SCUTE", "SCUTE"},
            {"IRON_CHAIN", "CHAIN"},
    });

    /**
     * Materials a legacy {@code :data} number splits into, in color or variant order.
     */
    private static final Map<String, String[]> BY_DATA = new HashMap<>();

    /** One old constant name mapped straight to its modern equivalent. */
    private static final Map<String, String> LEGACY = new HashMap<>();

    static {
        colored("WOOL", "_WOOL");
        colored("STAINED_GLASS", "_STAINED_GLASS");
        colored("STAINED_GLASS_PANE", "_STAINED_GLASS_PANE");
        colored("STAINED_CLAY", "_TERRACOTTA");
        colored("CARPET", "_CARPET");
        colored("CONCRETE", "_CONCRETE");
        colored("CONCRETE_POWDER", "_CONCRETE_POWDER");
        colored("BED", "_BED");
        colored("SHULKER_BOX", "_SHULKER_BOX");

        String[] banners = new String[16];
        for (int i = 0; i < 16; i++) {
            // Banner data runs in reverse color order. Data 0 is BLACK_BANNER and data 15 is
            // WHITE_BANNER, unlike wool, where 0 is WHITE.
            banners[i] = COLORS[15 - i] + "_BANNER";
        }
        BY_DATA.put("BANNER", banners);

        // The dye data order differs from COLORS. Data 0 is INK_SAC, 4 is LAPIS_LAZULI and 15 is
        // BONE_MEAL.
        BY_DATA.put("INK_SACK", new String[]{"INK_SAC", "RED_DYE", "GREEN_DYE", "COCOA_BEANS",
                "LAPIS_LAZULI", "PURPLE_DYE", "CYAN_DYE", "LIGHT_GRAY_DYE", "GRAY_DYE", "PINK_DYE",
                "LIME_DYE", "YELLOW_DYE", "LIGHT_BLUE_DYE", "MAGENTA_DYE", "ORANGE_DYE", "BONE_MEAL"});

        // Logs and leaves are split across two legacy names. For example, "LOG_2:1" gives
        // DARK_OAK_LOG, not the data 1 of "LOG".
        BY_DATA.put("LOG", new String[]{"OAK_LOG", "SPRUCE_LOG", "BIRCH_LOG", "JUNGLE_LOG"});
        BY_DATA.put("LOG_2", new String[]{"ACACIA_LOG", "DARK_OAK_LOG"});
        BY_DATA.put("LEAVES", new String[]{"OAK_LEAVES", "SPRUCE_LEAVES", "BIRCH_LEAVES", "JUNGLE_LEAVES"});
        BY_DATA.put("LEAVES_2", new String[]{"ACACIA_LEAVES", "DARK_OAK_LEAVES"});
        wooded("WOOD", "_PLANKS");
        wooded("SAPLING", "_SAPLING");
        wooded("WOOD_STEP", "_SLAB");

        BY_DATA.put("SKULL_ITEM", new String[]{"SKELETON_SKULL", "WITHER_SKELETON_SKULL",
                "ZOMBIE_HEAD", "PLAYER_HEAD", "CREEPER_HEAD", "DRAGON_HEAD"});
        BY_DATA.put("GOLDEN_APPLE", new String[]{"GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE"});
        BY_DATA.put("COAL", new String[]{"COAL", "CHARCOAL"});
        BY_DATA.put("SAND", new String[]{"SAND", "RED_SAND"});
        BY_DATA.put("STONE", new String[]{"STONE", "GRANITE", "POLISHED_GRANITE", "DIORITE",
                "POLISHED_DIORITE", "ANDESITE", "POLISHED_ANDESITE"});
        BY_DATA.put("DIRT", new String[]{"DIRT", "COARSE_DIRT", "PODZOL"});
        BY_DATA.put("SMOOTH_BRICK", new String[]{"STONE_BRICKS", "MOSSY_STONE_BRICKS",
                "CRACKED_STONE_BRICKS", "CHISELED_STONE_BRICKS"});
        BY_DATA.put("SPONGE", new String[]{"SPONGE", "WET_SPONGE"});
        BY_DATA.put("RAW_FISH", new String[]{"COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH"});
        BY_DATA.put("COOKED_FISH", new String[]{"COOKED_COD", "COOKED_SALMON"});
        BY_DATA.put("QUARTZ_BLOCK", new String[]{"QUARTZ_BLOCK", "CHISELED_QUARTZ_BLOCK", "QUARTZ_PILLAR"});
        BY_DATA.put("SANDSTONE", new String[]{"SANDSTONE", "CHISELED_SANDSTONE", "CUT_SANDSTONE"});
        BY_DATA.put("RED_SANDSTONE", new String[]{"RED_SANDSTONE", "CHISELED_RED_SANDSTONE", "CUT_RED_SANDSTONE"});
        BY_DATA.put("PRISMARINE", new String[]{"PRISMARINE", "PRISMARINE_BRICKS", "DARK_PRISMARINE"});
        BY_DATA.put("ANVIL", new String[]{"ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL"});
        BY_DATA.put("RED_ROSE", new String[]{"POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET",
                "RED_TULIP", "ORANGE_TULIP", "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY"});
        BY_DATA.put("DOUBLE_PLANT", new String[]{"SUNFLOWER", "LILAC", "TALL_GRASS",
                "LARGE_FERN", "ROSE_BUSH", "PEONY"});
        // This table holds "SHORT_GRASS", so on servers that only have "GRASS" it still resolves
        // through RENAMED.
        BY_DATA.put("LONG_GRASS", new String[]{"DEAD_BUSH", "SHORT_GRASS", "FERN"});

        // Old name mapped straight to the modern equivalent.
        legacy("THIN_GLASS", "GLASS_PANE");
        legacy("HARD_CLAY", "TERRACOTTA");
        legacy("WATCH", "CLOCK");
        legacy("EXP_BOTTLE", "EXPERIENCE_BOTTLE");
        legacy("ENDER_PORTAL_FRAME", "END_PORTAL_FRAME");
        legacy("EYE_OF_ENDER", "ENDER_EYE");
        legacy("FIREWORK", "FIREWORK_ROCKET");
        legacy("FIREWORK_CHARGE", "FIREWORK_STAR");
        legacy("FIREBALL", "FIRE_CHARGE");
        legacy("BOOK_AND_QUILL", "WRITABLE_BOOK");
        legacy("EMPTY_MAP", "MAP");
        legacy("SIGN", "OAK_SIGN");
        legacy("WORKBENCH", "CRAFTING_TABLE");
        legacy("IRON_FENCE", "IRON_BARS");
        legacy("FENCE", "OAK_FENCE");
        legacy("FENCE_GATE", "OAK_FENCE_GATE");
        legacy("WOOD_DOOR", "OAK_DOOR");
        legacy("WOODEN_DOOR", "OAK_DOOR");
        legacy("TRAP_DOOR", "OAK_TRAPDOOR");
        legacy("WOOD_BUTTON", "OAK_BUTTON");
        legacy("STONE_PLATE", "STONE_PRESSURE_PLATE");
        legacy("WOOD_PLATE", "OAK_PRESSURE_PLATE");
        legacy("GOLD_PLATE", "LIGHT_WEIGHTED_PRESSURE_PLATE");
        legacy("IRON_PLATE", "HEAVY_WEIGHTED_PRESSURE_PLATE");
        legacy("WOOD_SWORD", "WOODEN_SWORD");
        legacy("WOOD_AXE", "WOODEN_AXE");
        legacy("WOOD_PICKAXE", "WOODEN_PICKAXE");
        legacy("WOOD_SPADE", "WOODEN_SHOVEL");
        legacy("WOOD_HOE", "WOODEN_HOE");
        legacy("GOLD_SWORD", "GOLDEN_SWORD");
        legacy("GOLD_AXE", "GOLDEN_AXE");
        legacy("GOLD_PICKAXE", "GOLDEN_PICKAXE");
        legacy("GOLD_SPADE", "GOLDEN_SHOVEL");
        legacy("GOLD_HOE", "GOLDEN_HOE");
        legacy("STONE_SPADE", "STONE_SHOVEL");
        legacy("IRON_SPADE", "IRON_SHOVEL");
        legacy("DIAMOND_SPADE", "DIAMOND_SHOVEL");
        legacy("GOLD_HELMET", "GOLDEN_HELMET");
        legacy("GOLD_CHESTPLATE", "GOLDEN_CHESTPLATE");
        legacy("GOLD_LEGGINGS", "GOLDEN_LEGGINGS");
        legacy("GOLD_BOOTS", "GOLDEN_BOOTS");
        legacy("GOLD_BARDING", "GOLDEN_HORSE_ARMOR");
        legacy("IRON_BARDING", "IRON_HORSE_ARMOR");
        legacy("DIAMOND_BARDING", "DIAMOND_HORSE_ARMOR");
        legacy("GRILLED_PORK", "COOKED_PORKCHOP");
        legacy("PORK", "PORKCHOP");
        legacy("RAW_BEEF", "BEEF");
        legacy("RAW_CHICKEN", "CHICKEN");
        legacy("MUSHROOM_SOUP", "MUSHROOM_STEW");
        legacy("SULPHUR", "GUNPOWDER");
        legacy("SEEDS", "WHEAT_SEEDS");
        legacy("MELON_BLOCK", "MELON");
        legacy("NETHER_STALK", "NETHER_WART");
        legacy("REDSTONE_TORCH_ON", "REDSTONE_TORCH");
        legacy("DIODE", "REPEATER");
        legacy("REDSTONE_COMPARATOR", "COMPARATOR");
        legacy("SNOW_BALL", "SNOWBALL");
        legacy("CARROT_ITEM", "CARROT");
        legacy("POTATO_ITEM", "POTATO");
        legacy("SPECKLED_MELON", "GLISTERING_MELON_SLICE");
        legacy("ENCHANTMENT_TABLE", "ENCHANTING_TABLE");
        legacy("BREWING_STAND_ITEM", "BREWING_STAND");
        legacy("CAULDRON_ITEM", "CAULDRON");
        legacy("FLOWER_POT_ITEM", "FLOWER_POT");
        legacy("MOB_SPAWNER", "SPAWNER");
        legacy("NETHER_BRICK_ITEM", "NETHER_BRICK");
        legacy("CLAY_BRICK", "BRICK");
        legacy("YELLOW_FLOWER", "DANDELION");
        legacy("WEB", "COBWEB");
        legacy("STEP", "STONE_SLAB");
        legacy("BOAT", "OAK_BOAT");
        legacy("STORAGE_MINECART", "CHEST_MINECART");
        legacy("POWERED_MINECART", "FURNACE_MINECART");
        legacy("EXPLOSIVE_MINECART", "TNT_MINECART");
        legacy("COMMAND", "COMMAND_BLOCK");
        legacy("ENDER_STONE", "END_STONE");
        legacy("NETHER_FENCE", "NETHER_BRICK_FENCE");
        legacy("QUARTZ_ORE", "NETHER_QUARTZ_ORE");
        legacy("MYCEL", "MYCELIUM");
        legacy("SOIL", "FARMLAND");
        legacy("WATER_LILY", "LILY_PAD");
        legacy("LEASH", "LEAD");
        legacy("SKULL", "SKELETON_SKULL");
        legacy("PISTON_BASE", "PISTON");
        legacy("PISTON_STICKY_BASE", "STICKY_PISTON");
        legacy("RAILS", "RAIL");
        legacy("CARROT_STICK", "CARROT_ON_A_STICK");
        legacy("TOTEM", "TOTEM_OF_UNDYING");
        legacy("DRAGONS_BREATH", "DRAGON_BREATH");
        legacy("SILVER_SHULKER_BOX", "LIGHT_GRAY_SHULKER_BOX");
        legacy("GOLD_RECORD", "MUSIC_DISC_13");
        legacy("GREEN_RECORD", "MUSIC_DISC_CAT");
        legacy("RECORD_3", "MUSIC_DISC_BLOCKS");
        legacy("RECORD_4", "MUSIC_DISC_CHIRP");
        legacy("RECORD_5", "MUSIC_DISC_FAR");
        legacy("RECORD_6", "MUSIC_DISC_MALL");
        legacy("RECORD_7", "MUSIC_DISC_MELLOHI");
        legacy("RECORD_8", "MUSIC_DISC_STAL");
        legacy("RECORD_9", "MUSIC_DISC_STRAD");
        legacy("RECORD_10", "MUSIC_DISC_WARD");
        legacy("RECORD_11", "MUSIC_DISC_11");
        legacy("RECORD_12", "MUSIC_DISC_WAIT");
    }

    private Materials() {
    }

    /**
     * Finds a material by name, or the legacy {@code "MATERIAL:data"} form old configs
     * wrote, so an older name or data value keeps working on a newer server.
     *
     * @param input a material name or a legacy {@code "MATERIAL:data"} string
     * @return the material, or empty if not found
     */
    public static Optional<Material> match(String input) {
        return Optional.ofNullable(resolve(input, true));
    }

    /**
     * Like {@link #match(String)}, but returns {@code fallback} when nothing matches.
     *
     * @param input    a material name or a legacy {@code "MATERIAL:data"} string
     * @param fallback returned when nothing matches
     */
    public static Material matchOr(String input, Material fallback) {
        Material material = resolve(input, true);
        return material == null ? fallback : material;
    }

    /**
     * Finds a material like {@link #match(String)}, without warning when an old name is used.
     *
     * @param name the material name
     * @return the material, or {@code null} if not found
     */
    public static Material of(String name) {
        return resolve(name, false);
    }

    /**
     * Finds a material without warning, or returns {@code fallback} when not found.
     *
     * @param name     the material name
     * @param fallback returned when not found
     */
    public static Material orElse(String name, Material fallback) {
        Material material = resolve(name, false);
        return material == null ? fallback : material;
    }

    /**
     * Checks whether a material exists on this server.
     *
     * @param name the material name
     * @return {@code true} if known
     */
    public static boolean exists(String name) {
        return resolve(name, false) != null;
    }

    /**
     * Builds a one-item stack for a named material.
     *
     * @param name the material name
     * @return a stack of one, or {@code null} if the material is unknown or is not an item
     */
    public static ItemStack item(String name) {
        Material material = resolve(name, false);
        // Materials that exist but are not items, such as block-only ones, return null instead of
        // an ItemStack.
        return material != null && material.isItem() ? new ItemStack(material) : null;
    }

    /**
     * Builds a one-item stack for a material, skipping the name lookup.
     *
     * @param material the material
     */
    public static ItemStack item(Material material) {
        return new ItemStack(material);
    }

    /**
     * Resolution order is the data variant first, then the exact name, then the legacy table, then
     * the first data variant. With warn off, nothing is logged. Null, blank or a bare "minecraft:"
     * gives null.
     */
    static Material resolve(String input, boolean warn) {
        String name = Names.constant(input);
        if (name == null) {
            return null;
        }
        // A "LEGACY_" prefix is stripped so the rest goes through the same tables. For example,
        // "LEGACY_WOOL:14" becomes "WOOL" with data "14".
        if (name.startsWith("LEGACY_")) {
            name = name.substring(7);
        }

        String data = null;
        int colon = name.indexOf(':');
        // The colon must come after at least one character. A leading colon keeps the whole string
        // as the name, which then matches nothing.
        if (colon > 0) {
            data = name.substring(colon + 1);
            name = name.substring(0, colon);
        }

        // A legacy data value picks a variant; if that fails, fall back to the plain name.
        if (data != null) {
            String byData = byData(name, data);
            if (byData != null) {
                Material material = current(byData);
                if (material != null) {
                    // No warning is logged when the variant equals the name itself. "COAL:0" maps
                    // to "COAL", which is already current.
                    if (warn && !byData.equals(name)) {
                        Names.warnOldName("Material", input, material.name());
                    }
                    return material;
                }
            }
        }

        // A name that exists on this server wins over the tables. "GOLDEN_APPLE" stays itself
        // rather than being treated as legacy.
        Material direct = current(name);
        if (direct != null) {
            return direct;
        }

        String modern = LEGACY.get(name);
        if (modern == null) {
            // A bare legacy name with data variants maps to its first variant. For example, "WOOL"
            // becomes WHITE_WOOL and "LOG" becomes OAK_LOG.
            String[] options = BY_DATA.get(name);
            modern = options == null ? null : options[0];
        }
        if (modern == null) {
            return null;
        }
        Material material = current(modern);
        if (material != null && warn) {
            Names.warnOldName("Material", input, material.name());
        }
        return material;
    }

    /** Resolves a constant against this server, following renames. */
    private static Material current(String name) {
        Material material = Material.getMaterial(name);
        if (material != null) {
            return material;
        }
        String[] group = RENAMED.get(name);
        if (group != null) {
            for (String other : group) {
                Material renamed = Material.getMaterial(other);
                if (renamed != null) {
                    return renamed;
                }
            }
        }
        return null;
    }

    /**
     * Returns null only when the name has no data table. A negative, out-of-range or non-numeric
     * data value gives the first variant rather than failing. For example, "WOOL:99" and "WOOL:x"
     * both give WHITE_WOOL.
     */
    private static String byData(String name, String data) {
        String[] options = BY_DATA.get(name);
        if (options == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(data.trim());
            return value >= 0 && value < options.length ? options[value] : options[0];
        } catch (NumberFormatException ex) {
            return options[0];
        }
    }

    private static void colored(String legacy, String suffix) {
        String[] names = new String[16];
        for (int i = 0; i < 16; i++) {
            names[i] = COLORS[i] + suffix;
        }
        BY_DATA.put(legacy, names);
    }

    private static void wooded(String legacy, String suffix) {
        String[] names = new String[WOODS.length];
        for (int i = 0; i < WOODS.length; i++) {
            names[i] = WOODS[i] + suffix;
        }
        BY_DATA.put(legacy, names);
    }

    private static void legacy(String legacy, String modern) {
        LEGACY.put(legacy, modern);
    }
}
