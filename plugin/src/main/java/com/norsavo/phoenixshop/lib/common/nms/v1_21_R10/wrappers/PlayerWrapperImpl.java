/*
 * Adapts a Bukkit Player to the library's PlayerWrapper interface. Most methods forward straight
 * to the player or its inventory. Two parts carry their own logic. The first is a totem-of-undying
 * routine gated by a static per-player 500 ms cooldown map. The second is particle spawning: a
 * library Particle is resolved to a Bukkit particle through a static lazily filled cache, library
 * ParticleData is converted to a Bukkit data object, default data is filled in when the particle
 * needs data and none was given, and the result is then spawned for this player. Both static maps
 * are shared by every instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.wrappers;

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
    // Lazily filled cache from library particles to Bukkit particles.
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
     * Static map shared by every wrapper, keyed by player id and holding a millisecond timestamp;
     * it is set when a totem is consumed.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();
    /**
     * Converts the milliseconds left in the 500 ms window into 50 ms ticks, rounding up. For
     * example, 120 ms elapsed leaves 380 ms, and 380 / 50 = 7.6, which rounds up to 8 ticks. With
     * no entry, or with 500 ms or more elapsed, the result is 0.
     */
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            // The comparison is strict, so at exactly 500 ms elapsed the cooldown already reads 0.
            if (elapsedTime < 500) {
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        return 0;
    }

    /**
     * Inside the 500 ms window this refuses without firing the event. Otherwise it finds a totem
     * in a hand, fires EntityResurrectEvent and applies the resurrection only if no listener
     * cancelled it. The return value is true only when a totem was found and the event stayed
     * uncancelled.
     */
    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            if (elapsedTime < 500) {
                return false;
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;
        // The main hand is checked first, so with totems in both hands the main-hand one is used.
        if (player.getInventory().getItemInMainHand() != null &&  player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)){
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }
        if (slot == null) {
            return false;
        }

        // The event is built and fired here rather than by the server. A listener cancelling it
        // leaves the inventory, health and cooldown untouched.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // The timestamp is recorded only on success, so a cancelled event does not start the
            // cooldown.
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // A stack that drops to zero is replaced with an AIR stack. For example, a stack of 1
            // goes to 0 and the slot becomes AIR, while a stack of 3 goes to 2 and is written
            // back.
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1.0);
            // Clears any existing effect of these three types first so that the effects added
            // below take their place.
            for (PotionEffectType type : new PotionEffectType[]{
                    PotionEffectType.REGENERATION,
                    PotionEffectType.ABSORPTION,
                    PotionEffectType.FIRE_RESISTANCE,
            }) {
                player.removePotionEffect(type);
            }
            // Durations are in ticks, so 900 is 45 s, 100 is 5 s and 800 is 40 s. An amplifier of
            // 1 is level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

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
        // Always returns true, because the setter itself reports nothing.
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
        // The library attribute is mapped to the Bukkit attribute by constant name, and the base
        // value is read, not the modified total.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    /**
     * The particle is resolved first and the spawn gives up with false if it has no Bukkit form.
     * The data is converted next. A particle whose data type is not Void.class needs data, so a
     * null conversion falls back to createDefaultData, and if that is also null the call returns
     * false.
     */
    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null)
            return false;
        Object bukkitData = asBukkit(data);
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            // Fall back to default data for particles that require it
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null)
                return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    /**
     * Data reaches this method either as null, for particles needing none, or as a converted
     * object. A NOTE particle with data takes its own path. Any other particle with data of the
     * wrong type returns false instead of handing mismatched data to Bukkit.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer))
                    throw new IllegalArgumentException("Data expected to be Integer");
                int note = (int) data;
                // Note color is passed through offsetX with a count of 0
                double value = note == 0 ? 0.0 : ((double) note / 24.0);
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0.0, 0.0, 1.0);
                return true;
            } else if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    /**
     * Resolution goes in this order. A version mapping of NONE returns null. Otherwise the cache
     * is consulted, then Bukkit is tried by the library constant's own name, and then by the
     * version-specific name. Only successes are cached, so a failed lookup is retried on every
     * call.
     */
    private org.bukkit.Particle asBukkit(Particle effect) {
        // Effects mapped to NONE don't exist in this version.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        // This check runs before the cache, so a particle mapped to NONE for the running version
        // is never returned, even if it is cached.
        if (effectName.equalsIgnoreCase("NONE"))
            return null;
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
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

    /**
     * Types are tested in this order, and a data object matching more than one type takes the
     * first branch. An unrecognised type yields null, which leads the caller to the default-data
     * fallback.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null)
            return null;
        if (data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Vibration.Destination destination;
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                // A vibration with neither a block nor an entity destination converts to null.
                // createDefaultData has no case for Vibration, so the spawn then returns false.
                return null;
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        } else if (data instanceof ShriekData) {
            ShriekData shriek = (ShriekData) data;
            return shriek.getDelay();
        } else if (data instanceof SculkChargeData) {
            SculkChargeData sculkCharge = (SculkChargeData) data;
            return sculkCharge.getRoll();
        } else if (data instanceof BlockTexture) {
            BlockTexture blockTexture = (BlockTexture) data;
            return Bukkit.createBlockData(blockTexture.getMaterial());
        } else if (data instanceof ItemTexture) {
            ItemTexture itemTexture = (ItemTexture) data;
            return itemTexture.getItemStack();
        } else if (data instanceof DustColorTransitionData) {
            DustColorTransitionData dustTransition = (DustColorTransitionData) data;
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB((int) dustTransition.getRed(), (int) dustTransition.getGreen(), (int) dustTransition.getBlue()),
                    Color.fromRGB(dustTransition.getFadeRed(), dustTransition.getFadeGreen(), dustTransition.getFadeBlue()),
                    dustTransition.getSize());
        } else if (data instanceof DustData) {
            DustData dust = (DustData) data;
            // The branch depends on the data's own effect. NOTE is turned into a note index by
            // NoteColor.calculateNote. DUST_COLOR_TRANSITION uses the same color at both ends with
            // size 1. DUST_PLUME yields null, so defaults apply if the particle needs data. Any
            // other effect gets a plain Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            } else {
                // A plain Color passes the type check in spawnBukkitParticle only for particles
                // whose data type is Color.
                return Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            }
        } else if (data instanceof NoteColor) {
            NoteColor noteColor = (NoteColor) data;
            return noteColor.getNote();
        } else if (data instanceof RegularColor) {
            RegularColor regularColor = (RegularColor) data;
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            } else {
                // Unlike the DustData branch, this one wraps the color in DustOptions with size 1.
                return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1.0f);
            }
        }
        return null;
    }

    /**
     * Picks a fixed placeholder by the particle's data type: red DustOptions, a barrier item or
     * block, a white-to-black transition, or a zero Float or Integer. ENTITY_EFFECT is matched by
     * identity and gets the same red DustOptions. Every other type, including Vibration, gets
     * null, and the caller then returns false.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1.0f);
        } else if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        } else if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1.0f);
        } else if (dataType.equals(Float.class)) {
            return 0.0f;
        } else if (dataType.equals(Integer.class)) {
            return (Integer) 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if (dataType != null && !dataType.equals(Void.class) && !dataType.equals(Vibration.class)) {
            return null;
        }
        return null;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.player.setCollidable(collidable);
    }

    @Override
    public void setArrowsInBody(int count) {
        this.player.setArrowsInBody(count);
    }

    @Override
    public void stopSound(Sound sound) {
        // This goes through getBukkit(), which is the same wrapped player the other methods use.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
