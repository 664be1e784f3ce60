// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): every entity type name (from XSeries' XEntityType).
package org.bukkit.entity;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ACACIA_BOAT, ACACIA_CHEST_BOAT, ALLAY, AREA_EFFECT_CLOUD, ARMADILLO, ARMOR_STAND,
    ARROW, AXOLOTL, BAMBOO_CHEST_RAFT, BAMBOO_RAFT, BAT, BEE,
    BIRCH_BOAT, BIRCH_CHEST_BOAT, BLAZE, BLOCK_DISPLAY, BOGGED, BREEZE,
    BREEZE_WIND_CHARGE, CAMEL, CAT, CAVE_SPIDER, CHERRY_BOAT, CHERRY_CHEST_BOAT,
    CHEST_MINECART, CHICKEN, COD, COMMAND_BLOCK_MINECART, COW, CREAKING,
    CREAKING_TRANSIENT, CREEPER, DARK_OAK_BOAT, DARK_OAK_CHEST_BOAT, DOLPHIN, DONKEY,
    DRAGON_FIREBALL, DROWNED, EGG, ELDER_GUARDIAN, ENDERMAN, ENDERMITE,
    ENDER_DRAGON, ENDER_PEARL, END_CRYSTAL, EVOKER, EVOKER_FANGS, EXPERIENCE_BOTTLE,
    EXPERIENCE_ORB, EYE_OF_ENDER, FALLING_BLOCK, FIREBALL, FIREWORK_ROCKET, FISHING_BOBBER,
    FOX, FROG, FURNACE_MINECART, GHAST, GIANT, GLOW_ITEM_FRAME,
    GLOW_SQUID, GOAT, GUARDIAN, HAPPY_GHAST, HOGLIN, HOPPER_MINECART,
    HORSE, HUSK, ILLUSIONER, INTERACTION, IRON_GOLEM, ITEM,
    ITEM_DISPLAY, ITEM_FRAME, JUNGLE_BOAT, JUNGLE_CHEST_BOAT, LEASH_KNOT, LIGHTNING_BOLT,
    LINGERING_POTION, LLAMA, LLAMA_SPIT, MAGMA_CUBE, MANGROVE_BOAT, MANGROVE_CHEST_BOAT,
    MARKER, MINECART, MOOSHROOM, MULE, OAK_BOAT, OAK_CHEST_BOAT,
    OCELOT, OMINOUS_ITEM_SPAWNER, PAINTING, PALE_OAK_BOAT, PALE_OAK_CHEST_BOAT, PANDA,
    PARROT, PHANTOM, PIG, PIGLIN, PIGLIN_BRUTE, PILLAGER,
    PLAYER, POLAR_BEAR, PUFFERFISH, RABBIT, RAVAGER, SALMON,
    SHEEP, SHULKER, SHULKER_BULLET, SILVERFISH, SKELETON, SKELETON_HORSE,
    SLIME, SMALL_FIREBALL, SNIFFER, SNOWBALL, SNOW_GOLEM, SPAWNER_MINECART,
    SPECTRAL_ARROW, SPIDER, SPLASH_POTION, SPRUCE_BOAT, SPRUCE_CHEST_BOAT, SQUID,
    STRAY, STRIDER, TADPOLE, TEXT_DISPLAY, TNT, TNT_MINECART,
    TRADER_LLAMA, TRIDENT, TROPICAL_FISH, TURTLE, UNKNOWN, VEX,
    VILLAGER, VINDICATOR, WANDERING_TRADER, WARDEN, WIND_CHARGE, WITCH,
    WITHER, WITHER_SKELETON, WITHER_SKULL, WOLF, ZOGLIN, ZOMBIE,
    ZOMBIE_HORSE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, COPPER_GOLEM, MANNEQUIN, CAMEL_HUSK,
    NAUTILUS, PARCHED, ZOMBIE_NAUTILUS, SULFUR_CUBE;

    private static final Set<String> NOT_ALIVE_WORDS = Set.of("BOAT", "RAFT", "MINECART", "ARROW", "DISPLAY", "FIREBALL", "POTION",
            "PEARL", "BOTTLE", "CHARGE", "FRAME", "BULLET", "SKULL", "SPIT", "CLOUD", "FANGS");
    private static final Set<EntityType> NOT_ALIVE = Set.of(AREA_EFFECT_CLOUD, EGG, END_CRYSTAL, EXPERIENCE_ORB, EYE_OF_ENDER,
            FALLING_BLOCK, FIREWORK_ROCKET, FISHING_BOBBER, INTERACTION, ITEM, LEASH_KNOT, LIGHTNING_BOLT, MARKER, OMINOUS_ITEM_SPAWNER,
            PAINTING, SNOWBALL, TNT, TRIDENT, UNKNOWN);

    public boolean isAlive() {
        if (NOT_ALIVE.contains(this)) {
            return false;
        }
        for (String word : name().split("_")) {
            if (NOT_ALIVE_WORDS.contains(word)) {
                return false;
            }
        }
        return true;
    }

    public boolean isSpawnable() {
        return this != PLAYER && this != FISHING_BOBBER && this != UNKNOWN && this != CREAKING_TRANSIENT;
    }

    public String getName() {
        return this == UNKNOWN ? null : name().toLowerCase(Locale.ROOT);
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Class<? extends Entity> getEntityClass() {
        switch (this) {
            case PLAYER:
                return Player.class;
            case TEXT_DISPLAY:
                return TextDisplay.class;
            case ITEM_DISPLAY:
                return ItemDisplay.class;
            case BLOCK_DISPLAY:
                return BlockDisplay.class;
            case INTERACTION:
                return Interaction.class;
            case ARMOR_STAND:
                return ArmorStand.class;
            case ITEM:
                return Item.class;
            case SLIME:
                return Slime.class;
            case FROG:
                return Frog.class;
            default:
                return isAlive() ? LivingEntity.class : Entity.class;
        }
    }

    public static EntityType fromName(String name) {
        for (EntityType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
