/*
 * Lists the fake entity kinds and maps each to Bukkit's EntityType by constant name. Each constant
 * carries a network id, zero for most and nonzero for a few object types such as ARMOR_STAND with
 * 78. isSupported reports whether the running Bukkit has a same-named EntityType and caches the
 * answer per constant; toBukkit and fromBukkit convert by name and return null when no match
 * exists.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import org.bukkit.entity.EntityType;

// TODO: keep updating this enum, for new versions if required and possible (depends on each version support)
public enum FakeEntityType {
    NOTSET(0),
    ELDER_GUARDIAN(0),
    WITHER_SKELETON(0),
    STRAY(0),
    HUSK(0),
    ZOMBIE_VILLAGER(0),
    EVOKER(0),
    VEX(0),
    VINDICATOR(0),
    ILLUSIONER(0),
    CREEPER(0),
    SKELETON(0),
    SPIDER(0),
    GIANT(0),
    ZOMBIE(0),
    SLIME(0),
    GHAST(0),
    ZOMBIFIED_PIGLIN(0),
    ENDERMAN(0),
    CAVE_SPIDER(0),
    SILVERFISH(0),
    BLAZE(0),
    MAGMA_CUBE(0),
    ENDER_DRAGON(0),
    WITHER(0),
    BAT(0),
    WITCH(0),
    ENDERMITE(0),
    GUARDIAN(0),
    SHULKER(0),
    PIG(0),
    SHEEP(0),
    COW(0),
    CHICKEN(0),
    SQUID(0),
    WOLF(0),
    MUSHROOM_COW(0),
    SNOWMAN(0),
    OCELOT(0),
    IRON_GOLEM(0),
    HORSE(0),
    RABBIT(0),
    POLAR_BEAR(0),
    VILLAGER(0),
    TURTLE(0),
    PHANTOM(0),
    DROWNED(0),
    DOLPHIN(0),
    PANDA(0),
    PILLAGER(0),
    RAVAGER(0),
    WANDERING_TRADER(0),
    FOX(0),
    BEE(0),
    HOGLIN(0),
    PIGLIN(0),
    STRIDER(0),
    ZOGLIN(0),
    PIGLIN_BRUTE(0),
    AXOLOTL(0),
    GLOW_SQUID(0),
    GOAT(0),
    ALLAY(0),
    FROG(0),
    WARDEN(0),
    SNIFFER(0),
    LLAMA(0),
    TADPOLE(0),
    PARROT(0),
    CAT(0),
    CAMEL(0),
    BREEZE(0),
    TRADER_LLAMA(0),
    SKELETON_HORSE(0),
    ZOMBIE_HORSE(0),
    DONKEY(0),
    MULE(0),
    ARMADILLO(0),

    DROPPED_ITEM(2),
    PRIMED_TNT(50),
    ENDER_CRYSTAL(51),
    LIGHTNING(59),
    ARROW(60),
    SNOWBALL(61),
    EGG(62),
    FALLING_BLOCK(70),
    ITEM_FRAME(71),
    ENDER_SIGNAL(72),
    SPLASH_POTION(73),
    THROWN_EXP_BOTTLE(75),
    FIREWORK(76),
    LEASH_HITCH(77),
    ARMOR_STAND(78),
    TEXT_DISPLAY(0),
    BLOCK_DISPLAY(0),
    ITEM_DISPLAY(0),
    INTERACTION(0),
    PLAYER(0),
    MANNEQUIN(0)
    ;

    private int networkId;
    /**
     * Lazily filled cache, null until isSupported first runs; volatile makes a stored result
     * visible across threads, and a race only recomputes the same value.
     */
    private volatile Boolean supported;

    FakeEntityType(int networkId){
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public boolean isSupported() {
        Boolean supported = this.supported;
        if (supported == null) {
            // NOTSET, PLAYER and DROPPED_ITEM count as supported without a lookup; the rest need a
            // Bukkit EntityType with exactly the same name.
            supported = this == NOTSET || this == PLAYER || this == DROPPED_ITEM || hasBukkitType();
            this.supported = supported;
        }
        return supported;
    }

    private boolean hasBukkitType() {
        // Scans names instead of calling valueOf, so a missing name yields false without an
        // exception.
        for (EntityType type : EntityType.values()) {
            if (type.name().equals(this.name()))
                return true;
        }
        return false;
    }

    /**
     * Prints the stack trace and returns null when the running Bukkit has no constant of this
     * name.
     */
    public EntityType toBukkit(){
        try {
            return EntityType.valueOf(this.name());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverse of toBukkit: a Bukkit type with no same-named constant gives null, and a null
     * argument throws NullPointerException from type.name().
     */
    public static FakeEntityType fromBukkit(EntityType type){
        try {
            return FakeEntityType.valueOf(type.name());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
