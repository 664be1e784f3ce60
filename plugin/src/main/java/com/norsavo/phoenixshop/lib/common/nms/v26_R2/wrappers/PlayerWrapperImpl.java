/*
 * Adapts a Bukkit Player to the PlayerWrapper interface, mostly by passing calls straight to the
 * player. Two areas have logic of their own. Totem use fires an EntityResurrectEvent, applies the
 * revive effects and records a 500 ms per-player cooldown in a static map, which
 * getTotemCooldownTicks reads back. Particle spawning maps the wrapper particle to a Bukkit
 * particle through a static cache and converts the wrapper data into the object Bukkit expects. It
 * fills in a default when data is required but missing, and it rejects data of the wrong type.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.SculkChargeData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ShriekData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.VibrationData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color.DustColorTransitionData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color.DustData;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color.NoteColor;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color.RegularColor;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.texture.BlockTexture;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.texture.ItemTexture;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Vibration;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerWrapperImpl implements PlayerWrapper {
    /**
     * Static cache shared by every wrapper instance, from wrapper particle to Bukkit particle.
     * Only successful lookups are stored, so a particle that fails to resolve is looked up again
     * on every call.
     */
    private static final Map<Particle, org.bukkit.Particle> LAZY_PARTICLE_MAPPER = new HashMap<>();

    private final NMSFactory factory;
    private final Player player;

    public PlayerWrapperImpl(NMSFactory factory, Player player) {
        this.factory = factory;
        this.player = player;
    }

    @Override
    public NMSFactory getNMSFactory() {
        return factory;
    }

    @Override
    public Player getBukkit() {
        return player;
    }

    /**
     * Maps a player's UUID to the wall-clock millisecond time of their last uncancelled totem use.
     * consumeTotemOfUndying writes it and both totem methods read it; it is static, so every
     * wrapper for the same player sees the same entry.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            if (elapsedTime < 500) {
                // Converts the rest of the 500 ms window into 50 ms ticks, rounding up. Example:
                // 120 ms elapsed leaves 380 ms, and 380 / 50 = 7.6 rounds up to 8 ticks. From 500
                // ms onward, or with no entry, the result is 0.
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        return 0;
    }

    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            // A second use inside the same 500 ms window is refused before the inventory is
            // touched.
            if (elapsedTime < 500) {
                return false;
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked first, so when both hands hold a totem only the main-hand stack
        // is used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) {
            return false;
        }

        // The event fires before anything changes. If a listener cancels it, the inventory, health
        // and effects stay as they were, and the cooldown is not recorded.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // The stack is shrunk in place and then written back. When it reaches 0 the slot is
            // set to air rather than to an empty stack.
            item.setAmount(item.getAmount() - 1);

            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1.0);
            // Any running instance of the three effects is removed first, so each one ends with
            // the exact duration and amplifier set below.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks: 900 is 45 s, 100 is 5 s and 800 is 40 s. Amplifier 1 is
            // effect level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
            totemCooldownMap.put(playerId, System.currentTimeMillis());
        }

        // Returns true only when the event was not cancelled, which is also the only case in which
        // the totem was used.
        return !event.isCancelled();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        player.setCooldown(material, ticks);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return player.getInventory().getItemInMainHand();
    }

    @Override
    public boolean setItemInMainHand(ItemStack item) {
        player.getInventory().setItemInMainHand(item);
        // Always reports success; the return value does not depend on what the inventory did.
        return true;
    }

    @Override
    public ItemStack getItemInOffHand() {
        return player.getInventory().getItemInOffHand();
    }

    @Override
    public boolean setItemInOffHand(ItemStack item) {
        player.getInventory().setItemInOffHand(item);
        return true;
    }

    @Override
    public int getPing() {
        return player.getPing();
    }

    @Override
    public double getBaseAttributeValue(Attribute attribute) {
        // Maps the wrapper attribute to Bukkit's attribute by constant name and reads the base
        // value, without any modifiers applied.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        // A particle with no Bukkit equivalent on this server version makes the spawn report
        // false.
        if (bukkitParticle == null) return false;

        Object bukkitData = asBukkit(data);

        // When the conversion yields no data but the Bukkit particle requires some, a placeholder
        // from createDefaultData is used. The spawn is abandoned only if no placeholder exists;
        // for example, a vibration with neither destination ends up returning false here.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null) return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // Note particles ignore the given count, offsets and extra. With a count of 0 the
            // client reads offsetX as the colour, so the note number is scaled to 0–1: note 12
            // gives 12 / 24.0 = 0.5.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
                // Note colour is passed through offsetX with a count of 0
                int note = (int) data;
                double value = note == 0 ? 0.0 : note / 24.0;
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0.0D, 0.0D, 1.0D);
                return true;
            }

            // Data whose class does not match the particle's data type returns false instead of
            // being passed to spawnParticle.
            if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }

        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The wrapper supplies a name that depends on the running Minecraft version; "NONE" means
        // the particle does not exist there.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The wrapper's own constant name is tried first, then the version-specific name.
                // A failure of both returns null without caching.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored1) {
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignored2) {
                    return null;
                }
            }
        }
        return bukkit;
    }

    private Object asBukkit(ParticleData data) {
        if (data == null) return null;

        if (data instanceof VibrationData vibration) {
            Vibration.Destination destination;
            // A block destination takes precedence over an entity destination. Without either, no
            // vibration can be built, and the caller's default lookup yields nothing for
            // Vibration.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }

            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        }

        if (data instanceof ShriekData shriek) {
            // Shriek delay and sculk charge roll are passed as raw values. spawnBukkitParticle
            // later checks them against the particle's data type.
            return shriek.getDelay();
        }

        if (data instanceof SculkChargeData sculkCharge) {
            return sculkCharge.getRoll();
        }

        if (data instanceof BlockTexture blockTexture) {
            return Bukkit.createBlockData(blockTexture.getMaterial());
        }

        if (data instanceof ItemTexture itemTexture) {
            return itemTexture.getItemStack();
        }

        if (data instanceof DustColorTransitionData dustTransition) {
            // Builds the transition from the start and fade RGB values and the size carried by the
            // data.
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB((int) dustTransition.getRed(), (int) dustTransition.getGreen(), (int) dustTransition.getBlue()),
                    Color.fromRGB(dustTransition.getFadeRed(), dustTransition.getFadeGreen(), dustTransition.getFadeBlue()),
                    dustTransition.getSize()
            );
        }

        if (data instanceof DustData dust) {
            // Dust colour feeds note particles a computed note number, transition particles a
            // size-1 transition, plume particles no data, particles taking DustOptions DustOptions
            // of size 1, and anything else a plain Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                // Dust colour turned into a note number follows the note-particle path in
                // spawnBukkitParticle.
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0F);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                // Null is returned for plume particles, so spawnParticle spawns them bare if
                // Bukkit needs no data, and otherwise substitutes a default.
                return null;
            } else {
                // Looks up the Bukkit particle for the data's own effect, so the output type
                // follows that particle's expected data type.
                org.bukkit.Particle bukkitEffect = asBukkit(data.getEffect());
                if (bukkitEffect != null && org.bukkit.Particle.DustOptions.class.equals(bukkitEffect.getDataType())) {
                    return new org.bukkit.Particle.DustOptions(
                            Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue()),
                            1.0F
                    );
                }
                return Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            }
        }

        if (data instanceof NoteColor noteColor) {
            // The stored note number is passed through as an Integer and takes the note path when
            // spawned.
            return noteColor.getNote();
        }

        if (data instanceof RegularColor regularColor) {
            // Plain colour turns into a note number for note particles, a size-1 transition for
            // transition particles, no data for plume particles and into size-1 dust otherwise.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0F);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            } else {
                // Any effect not handled above gets size-1 dust options, regardless of the
                // particle's data type. The type check in spawnBukkitParticle decides whether they
                // are used.
                return new org.bukkit.Particle.DustOptions(
                        Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()),
                        1.0F
                );
            }
        }

        return null;
    }

    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        // Placeholder data: red dust of size 1, a barrier item or block, a white-to-black
        // transition, or zero for Float and Integer types. ENTITY_EFFECT also gets red dust
        // options whatever its declared type.
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1.0F);
        } else if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        } else if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1.0F);
        } else if (dataType.equals(Float.class)) {
            return 0.0F;
        } else if (dataType.equals(Integer.class)) {
            return 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if (dataType == null || dataType.equals(Void.class) || dataType.equals(Vibration.class)) {
            return null;
        }
        return null;
    }

    @Override
    public void setCollidable(boolean collidable) {
        player.setCollidable(collidable);
    }

    @Override
    public void setArrowsInBody(int count) {
        player.setArrowsInBody(count);
    }

    @Override
    public void stopSound(Sound sound) {
        // Goes through getBukkit, which returns the same wrapped player.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
