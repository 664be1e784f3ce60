// Stand-in for the Bukkit API (org.bukkit.Particle): every particle name (from XSeries' XParticle) and the dust data types.
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    ANGRY_VILLAGER, ASH, BLOCK, BLOCK_CRUMBLE, BLOCK_MARKER, BUBBLE,
    BUBBLE_COLUMN_UP, BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CAMPFIRE_SIGNAL_SMOKE, CHERRY_LEAVES, CLOUD,
    COMPOSTER, CRIMSON_SPORE, CRIT, CURRENT_DOWN, DAMAGE_INDICATOR, DOLPHIN,
    DRAGON_BREATH, DRIPPING_DRIPSTONE_LAVA, DRIPPING_DRIPSTONE_WATER, DRIPPING_HONEY, DRIPPING_LAVA, DRIPPING_OBSIDIAN_TEAR,
    DRIPPING_WATER, DUST, DUST_COLOR_TRANSITION, DUST_PILLAR, DUST_PLUME, EFFECT,
    EGG_CRACK, ELDER_GUARDIAN, ELECTRIC_SPARK, ENCHANT, ENCHANTED_HIT, END_ROD,
    ENTITY_EFFECT, EXPLOSION, EXPLOSION_EMITTER, FALLING_DRIPSTONE_LAVA, FALLING_DRIPSTONE_WATER, FALLING_DUST,
    FALLING_HONEY, FALLING_LAVA, FALLING_NECTAR, FALLING_OBSIDIAN_TEAR, FALLING_SPORE_BLOSSOM, FALLING_WATER,
    FIREFLY, FIREWORK, FISHING, FLAME, FLASH, FOOTSTEP,
    GLOW, GLOW_SQUID_INK, GUST, GUST_EMITTER_LARGE, GUST_EMITTER_SMALL, HAPPY_VILLAGER,
    HEART, INFESTED, INSTANT_EFFECT, ITEM, ITEM_COBWEB, ITEM_SLIME,
    ITEM_SNOWBALL, ITEM_TAKE, LANDING_HONEY, LANDING_LAVA, LANDING_OBSIDIAN_TEAR, LARGE_SMOKE,
    LAVA, MYCELIUM, NAUTILUS, NOTE, OMINOUS_SPAWNING, PALE_OAK_LEAVES,
    POOF, PORTAL, RAID_OMEN, RAIN, REVERSE_PORTAL, SCRAPE,
    SCULK_CHARGE, SCULK_CHARGE_POP, SCULK_SOUL, SHRIEK, SMALL_FLAME, SMALL_GUST,
    SMOKE, SNEEZE, SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME,
    SPIT, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK, SWEEP_ATTACK, TINTED_LEAVES,
    TOTEM_OF_UNDYING, TRAIL, TRIAL_OMEN, TRIAL_SPAWNER_DETECTION, TRIAL_SPAWNER_DETECTION_OMINOUS, UNDERWATER,
    VAULT_CONNECTION, VIBRATION, WARPED_SPORE, WAX_OFF, WAX_ON, WHITE_ASH,
    WHITE_SMOKE, WITCH, COPPER_FIRE_FLAME, PAUSE_MOB_GROWTH, RESET_MOB_GROWTH, SULFUR_BUBBLES,
    NOXIOUS_GAS, NOXIOUS_GAS_CLOUD, GEYSER, GEYSER_BASE, GEYSER_POOF, GEYSER_PLUME,
    SULFUR_CUBE_GOO;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Class<?> getDataType() {
        switch (this) {
            case DUST:
                return DustOptions.class;
            case DUST_COLOR_TRANSITION:
                return DustTransition.class;
            case ENTITY_EFFECT:
                return Color.class;
            case VIBRATION:
                return Vibration.class;
            default:
                return Void.class;
        }
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }

        public Color getToColor() {
            return toColor;
        }
    }
}
