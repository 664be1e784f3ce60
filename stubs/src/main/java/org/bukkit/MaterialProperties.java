// Stand-in for the Bukkit API: the plain data behind org.bukkit.Material (block/item/solid/edible/durability/stack size), worked out from the names.
package org.bukkit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class MaterialProperties {

    private static final Set<String> BLOCK_ONLY = setOf("WATER", "LAVA", "FIRE", "SOUL_FIRE", "CAVE_AIR", "VOID_AIR", "PISTON_HEAD",
            "MOVING_PISTON", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "BUBBLE_COLUMN", "FROSTED_ICE", "TRIPWIRE", "REDSTONE_WIRE",
            "CARROTS", "POTATOES", "BEETROOTS", "COCOA", "SWEET_BERRY_BUSH", "PUMPKIN_STEM", "MELON_STEM", "BAMBOO_SAPLING",
            "TALL_SEAGRASS", "PITCHER_CROP", "TORCHFLOWER_CROP", "POWDER_SNOW", "BIG_DRIPLEAF_STEM", "KELP_PLANT", "CAVE_VINES",
            "CAVE_VINES_PLANT", "TWISTING_VINES_PLANT", "WEEPING_VINES_PLANT", "WATER_CAULDRON", "LAVA_CAULDRON",
            "POWDER_SNOW_CAULDRON", "WHEAT");

    private static final String[] ITEM_SUFFIXES = {"_INGOT", "_NUGGET", "_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE",
            "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "_SPAWN_EGG", "_DYE", "_BUCKET", "_BOAT", "_RAFT", "_MINECART",
            "_POTTERY_SHERD", "_BANNER_PATTERN", "_SMITHING_TEMPLATE", "_HORSE_ARMOR", "_SEEDS", "_STEW", "_SOUP", "_SHARD",
            "_SCRAP", "_HARNESS", "_BUNDLE", "_ARROW", "_POTION", "_ON_A_STICK", "_SLICE", "_BOOK", "_BOTTLE", "_BALL", "_STAR",
            "_PEARL", "_EYE", "_ROD", "_POWDER", "_TEAR", "_FRAGMENT", "_CHARGE", "_PIE", "_NAUTILUS_ARMOR", "_FLESH"};

    private static final Set<String> ITEMS = setOf("AIR", "STICK", "DIAMOND", "EMERALD", "COAL", "CHARCOAL", "PAPER", "BOOK",
            "FEATHER", "STRING", "GUNPOWDER", "BONE", "LEATHER", "APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE", "BREAD",
            "BEEF", "COOKED_BEEF", "PORKCHOP", "COOKED_PORKCHOP", "CHICKEN", "COOKED_CHICKEN", "MUTTON", "COOKED_MUTTON", "RABBIT",
            "COOKED_RABBIT", "COD", "COOKED_COD", "SALMON", "COOKED_SALMON", "TROPICAL_FISH", "PUFFERFISH", "CARROT",
            "GOLDEN_CARROT", "POTATO", "BAKED_POTATO", "POISONOUS_POTATO", "BEETROOT", "COOKIE", "SPIDER_EYE", "DRIED_KELP",
            "SWEET_BERRIES", "GLOW_BERRIES", "CHORUS_FRUIT", "POPPED_CHORUS_FRUIT", "SUGAR", "EGG", "BLUE_EGG", "BROWN_EGG",
            "SNOWBALL", "CLAY_BALL", "BRICK", "NETHER_BRICK", "QUARTZ", "REDSTONE", "GLOWSTONE_DUST", "LAPIS_LAZULI",
            "AMETHYST_SHARD", "BOW", "CROSSBOW", "TRIDENT", "SHIELD", "ELYTRA", "SHEARS", "FLINT", "FLINT_AND_STEEL", "COMPASS",
            "RECOVERY_COMPASS", "CLOCK", "MAP", "FILLED_MAP", "SADDLE", "LEAD", "NAME_TAG", "BUCKET", "MINECART", "ARROW",
            "TOTEM_OF_UNDYING", "ARMOR_STAND", "ITEM_FRAME", "GLOW_ITEM_FRAME", "PAINTING", "FIREWORK_ROCKET", "FIREWORK_STAR",
            "BLAZE_ROD", "BREEZE_ROD", "GHAST_TEAR", "SLIME_BALL", "MAGMA_CREAM", "NETHER_STAR", "PRISMARINE_CRYSTALS",
            "RABBIT_HIDE", "RABBIT_FOOT", "PHANTOM_MEMBRANE", "NAUTILUS_SHELL", "HEART_OF_THE_SEA", "SCUTE", "TURTLE_SCUTE",
            "ARMADILLO_SCUTE", "HONEYCOMB", "INK_SAC", "GLOW_INK_SAC", "COCOA_BEANS", "WHEAT", "POTION", "SPLASH_POTION",
            "LINGERING_POTION", "TIPPED_ARROW", "SPECTRAL_ARROW", "ENCHANTED_BOOK", "WRITABLE_BOOK", "WRITTEN_BOOK",
            "KNOWLEDGE_BOOK", "EXPERIENCE_BOTTLE", "GLASS_BOTTLE", "HONEY_BOTTLE", "DRAGON_BREATH", "ENDER_PEARL", "ENDER_EYE",
            "SPYGLASS", "GOAT_HORN", "ECHO_SHARD", "DISC_FRAGMENT_5", "MACE", "HEAVY_CORE_KEY", "TRIAL_KEY", "OMINOUS_TRIAL_KEY",
            "WIND_CHARGE", "FIRE_CHARGE", "BRUSH", "BUNDLE", "DEBUG_STICK", "WOLF_ARMOR", "RESIN_BRICK", "NETHERITE_SCRAP",
            "CARROT_ON_A_STICK", "WARPED_FUNGUS_ON_A_STICK", "MELON_SLICE", "PUMPKIN_PIE", "ROTTEN_FLESH", "SUSPICIOUS_STEW",
            "RABBIT_STEW", "MUSHROOM_STEW", "BEETROOT_SOUP", "BOWL", "FERMENTED_SPIDER_EYE", "GLISTERING_MELON_SLICE",
            "BLAZE_POWDER", "RAW_IRON", "RAW_GOLD", "RAW_COPPER", "OMINOUS_BOTTLE", "PUMPKIN_SEEDS");

    private static final Set<String> EDIBLE = setOf("APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE", "BREAD", "BEEF",
            "COOKED_BEEF", "PORKCHOP", "COOKED_PORKCHOP", "CHICKEN", "COOKED_CHICKEN", "MUTTON", "COOKED_MUTTON", "RABBIT",
            "COOKED_RABBIT", "COD", "COOKED_COD", "SALMON", "COOKED_SALMON", "TROPICAL_FISH", "PUFFERFISH", "CARROT",
            "GOLDEN_CARROT", "POTATO", "BAKED_POTATO", "POISONOUS_POTATO", "BEETROOT", "BEETROOT_SOUP", "MUSHROOM_STEW",
            "RABBIT_STEW", "SUSPICIOUS_STEW", "COOKIE", "MELON_SLICE", "PUMPKIN_PIE", "ROTTEN_FLESH", "SPIDER_EYE", "DRIED_KELP",
            "SWEET_BERRIES", "GLOW_BERRIES", "HONEY_BOTTLE", "CHORUS_FRUIT");

    private static final String[] NOT_SOLID_WORDS = {"SAPLING", "TORCH", "SIGN", "BUTTON", "PRESSURE_PLATE", "RAIL", "FLOWER",
            "TULIP", "MUSHROOM", "VINE", "GRASS", "FERN", "BUSH", "CORAL", "ROOTS", "FUNGUS", "SPROUTS", "KELP", "SEAGRASS",
            "LEVER", "LADDER", "REDSTONE", "TRIPWIRE", "SNOW", "CARPET", "LICHEN", "DANDELION", "POPPY", "ORCHID", "ALLIUM",
            "BLUET", "DAISY", "CORNFLOWER", "LILY", "ROSE", "PEONY", "LILAC", "SUNFLOWER", "DEAD_BUSH", "PETALS", "COBWEB",
            "LIGHT", "STRUCTURE_VOID", "BANNER", "HEAD", "SKULL", "CANDLE", "FROGSPAWN", "SPORE_BLOSSOM", "HANGING_ROOTS"};

    private MaterialProperties() {
    }

    private static Set<String> setOf(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    static boolean isAir(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    static boolean isItem(Material material) {
        String name = material.name();
        if (material == Material.AIR) {
            return true;
        }
        if (BLOCK_ONLY.contains(name) && !name.equals("WHEAT")) {
            return false;
        }
        return !(name.contains("_WALL_") || name.startsWith("POTTED_") || name.startsWith("ATTACHED_")
                || name.endsWith("_CANDLE_CAKE") || name.endsWith("_CAULDRON") && !name.equals("CAULDRON"));
    }

    static boolean isBlock(Material material) {
        String name = material.name();
        if (isAir(material) || BLOCK_ONLY.contains(name) && !name.equals("WHEAT")) {
            return true;
        }
        if (ITEMS.contains(name) || name.startsWith("MUSIC_DISC_")) {
            return false;
        }
        for (String suffix : ITEM_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return false;
            }
        }
        return true;
    }

    static boolean isSolid(Material material) {
        if (!isBlock(material) || isAir(material) || BLOCK_ONLY.contains(material.name())) {
            return false;
        }
        String name = material.name();
        if (name.equals("SNOW_BLOCK") || name.equals("REDSTONE_BLOCK") || name.equals("REDSTONE_LAMP")
                || name.equals("REDSTONE_ORE") || name.equals("DEEPSLATE_REDSTONE_ORE") || name.equals("MUSHROOM_STEM")
                || name.endsWith("MUSHROOM_BLOCK") || name.equals("GLOWSTONE")) {
            return true;
        }
        for (String word : NOT_SOLID_WORDS) {
            if (name.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static boolean isEdible(Material material) {
        return EDIBLE.contains(material.name());
    }

    static boolean isInteractable(Material material) {
        String name = material.name();
        return name.endsWith("CHEST") || name.endsWith("BARREL") || name.endsWith("SHULKER_BOX") || name.endsWith("_DOOR")
                || name.endsWith("_TRAPDOOR") || name.endsWith("_BUTTON") || name.endsWith("_SIGN") || name.equals("LEVER")
                || name.endsWith("TABLE") || name.endsWith("FURNACE") || name.equals("SMOKER") || name.equals("HOPPER")
                || name.equals("DISPENSER") || name.equals("DROPPER") || name.equals("ANVIL") || name.endsWith("_GATE");
    }

    static short maxDurability(Material material) {
        String name = material.name();
        int tool = toolDurability(name);
        if (tool > 0 && (name.endsWith("_SWORD") || name.endsWith("_PICKAXE") || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_SPEAR"))) {
            return (short) tool;
        }
        int armor = armorMultiplier(name);
        if (armor > 0) {
            if (name.endsWith("_HELMET")) {
                return (short) (11 * armor);
            }
            if (name.endsWith("_CHESTPLATE")) {
                return (short) (16 * armor);
            }
            if (name.endsWith("_LEGGINGS")) {
                return (short) (15 * armor);
            }
            if (name.endsWith("_BOOTS")) {
                return (short) (13 * armor);
            }
        }
        switch (name) {
            case "TURTLE_HELMET":
                return 275;
            case "BOW":
                return 384;
            case "CROSSBOW":
                return 465;
            case "TRIDENT":
            case "MACE":
                return (short) (name.equals("MACE") ? 500 : 250);
            case "SHIELD":
                return 336;
            case "FISHING_ROD":
            case "FLINT_AND_STEEL":
            case "BRUSH":
                return 64;
            case "SHEARS":
                return 238;
            case "ELYTRA":
                return 432;
            case "CARROT_ON_A_STICK":
                return 25;
            case "WARPED_FUNGUS_ON_A_STICK":
                return 100;
            case "WOLF_ARMOR":
                return 64;
            default:
                return 0;
        }
    }

    private static int toolDurability(String name) {
        if (name.startsWith("WOODEN_")) {
            return 59;
        }
        if (name.startsWith("STONE_")) {
            return 131;
        }
        if (name.startsWith("COPPER_")) {
            return 190;
        }
        if (name.startsWith("IRON_")) {
            return 250;
        }
        if (name.startsWith("GOLDEN_")) {
            return 32;
        }
        if (name.startsWith("DIAMOND_")) {
            return 1561;
        }
        if (name.startsWith("NETHERITE_")) {
            return 2031;
        }
        return 0;
    }

    private static int armorMultiplier(String name) {
        if (name.startsWith("LEATHER_")) {
            return 5;
        }
        if (name.startsWith("CHAINMAIL_") || name.startsWith("IRON_")) {
            return 15;
        }
        if (name.startsWith("COPPER_")) {
            return 11;
        }
        if (name.startsWith("GOLDEN_")) {
            return 7;
        }
        if (name.startsWith("DIAMOND_")) {
            return 33;
        }
        if (name.startsWith("NETHERITE_")) {
            return 37;
        }
        return 0;
    }

    static int maxStackSize(Material material) {
        String name = material.name();
        if (isAir(material)) {
            return 64;
        }
        if (maxDurability(material) > 0 || name.endsWith("_BUCKET") || name.endsWith("MINECART") || name.endsWith("_BOAT")
                || name.endsWith("_RAFT") || name.endsWith("_BED") || name.startsWith("MUSIC_DISC_") || name.endsWith("POTION")
                || name.endsWith("SHULKER_BOX") || name.endsWith("_STEW") || name.endsWith("_SOUP") || name.endsWith("_HORSE_ARMOR")
                || name.endsWith("_HARNESS") || name.endsWith("BUNDLE") || name.equals("ENCHANTED_BOOK")
                || name.equals("WRITABLE_BOOK") || name.equals("SADDLE") || name.equals("TOTEM_OF_UNDYING") || name.equals("CAKE")
                || name.equals("KNOWLEDGE_BOOK") || name.equals("DEBUG_STICK") || name.equals("GOAT_HORN")
                || name.equals("SPYGLASS")) {
            return 1;
        }
        if (name.equals("ENDER_PEARL") || name.equals("SNOWBALL") || name.endsWith("EGG") && !name.endsWith("SPAWN_EGG")
                || name.endsWith("_SIGN") || name.endsWith("_BANNER") || name.equals("HONEY_BOTTLE") || name.equals("BUCKET")
                || name.equals("ARMOR_STAND") || name.equals("WRITTEN_BOOK")) {
            return 16;
        }
        return 64;
    }
}
