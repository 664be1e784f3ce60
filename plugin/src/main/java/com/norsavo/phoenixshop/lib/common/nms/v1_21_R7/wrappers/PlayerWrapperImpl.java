/*
 * Wraps a Bukkit Player to carry out the PlayerWrapper operations: hand items, cooldowns, ping,
 * attributes, sounds, books, a scripted totem-of-undying use and particle spawning. Totem use
 * checks a static 500 ms per-player cooldown, fires EntityResurrectEvent, and only if it is not
 * cancelled consumes the totem and applies its effects. Particle spawning runs in three steps: map
 * the plugin Particle to a Bukkit Particle through a static cache, convert the ParticleData to the
 * object that Bukkit particle expects, and fill a default when the particle needs data but none
 * was produced.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.wrappers;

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
     * Static and shared by every instance, filled the first time a Particle resolves; a failed
     * lookup is not stored, so it is tried again on each call.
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
     * Keyed by player UUID and static, so it outlives wrapper instances; written on each
     * successful totem use.
     */
    private final static HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();

        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            // Ticks are rounded up at 50 ms each: 120 ms elapsed leaves 380 ms, 380 / 50.0 = 7.6,
            // so 8 ticks; 500 ms or more, or no entry, gives 0.
            if (elapsedTime < 500) {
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

            // A second use within 500 ms of the last successful one fails before the hands are
            // checked.
            if (elapsedTime < 500) {
                return false;
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked first, so if both hands hold totems the main-hand one is used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null)
            return false;

        // Listeners may cancel the event; the cooldown, item removal, health and effects below
        // happen only when it is not cancelled.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // The stack is decremented and written back, and replaced by AIR once its amount
            // reaches 0 so the slot is emptied.
            item.setAmount(item.getAmount() - 1);

            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1.0D);

            // Existing effects of these three types are removed first so the new ones apply with
            // exactly these durations and levels.
            for (PotionEffectType type : new PotionEffectType[]{ PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }

            // Amplifier 1 is level II; 900, 100 and 800 ticks are 45, 5 and 40 seconds.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));

            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        // True only when listeners left the event uncancelled, the same condition under which the
        // totem was consumed.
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
        // Always reports success; the inventory call returns nothing to check.
        player.getInventory().setItemInMainHand(item);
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
    public double getBaseAttributeValue(PlayerWrapper.Attribute attribute) {
       // The wrapper attribute is matched to Bukkit's Attribute by constant name, so an unmatched
       // name throws IllegalArgumentException.
       return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // A particle with no Bukkit form for this server version makes the call return false
        // without spawning.
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null) return false;

        Object bukkitData = asBukkit(data);

        // Void.class marks particles that take no data; any other type with no converted data gets
        // a placeholder from createDefaultData, and if none exists the call returns false.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null) return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // Note particles take their colour from offsetX when count is 0, so the note index
            // becomes offsetX and the given count, offsets and extra are ignored; note 12 gives 12
            // / 24 = 0.5.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
                int note = (int) data;
                double value = note == 0 ? 0 : (double) note / 24;
                this.player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1.0);
                return true;
            } else if (!particle.getDataType().isInstance(data)) return false;
        }
        this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The version-specific name is computed before the cache lookup, so a particle mapped to
        // NONE for this version resolves to null even if cached earlier.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) return null;

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The plugin enum's own constant name is tried first, then the version-specific
                // name; if neither is a Bukkit constant the result is null and nothing is cached.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored) {
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignored1) {
                    return null;
                }
            }
        }
        return bukkit;
    }

    /**
     * Returns null when no conversion applies; spawnParticle then substitutes default data or
     * fails.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null) return null;

        if (data instanceof VibrationData i) {
            Vibration.Destination o;
            // A block destination wins over an entity destination; with neither set the vibration
            // cannot be built and null is returned.
            if (i.getBlockDestination() != null) {
                o = new Vibration.Destination.BlockDestination(i.getBlockDestination());
            } else if (i.getEntityDestination() != null) {
                o = new Vibration.Destination.EntityDestination(i.getEntityDestination());
            } else return null;

            return new Vibration(i.getStart(), o, i.getTicks());
        } else if (data instanceof ShriekData i) {
            // Delay and roll are returned boxed and checked against the particle's data type in
            // spawnBukkitParticle.
            return i.getDelay();
        } else if (data instanceof SculkChargeData i) {
            return i.getRoll();
        } else if (data instanceof BlockTexture i) {
            return Bukkit.createBlockData(i.getMaterial());
        } else if (data instanceof ItemTexture i) {
            return i.getItemStack();
        }

        // Colors
        else if (data instanceof DustColorTransitionData i) {
            // Color.fromRGB throws IllegalArgumentException for any component outside 0 to 255, in
            // both the start and fade colours.
            return new org.bukkit.Particle.DustTransition(Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue()),
                    Color.fromRGB(i.getFadeRed(), i.getFadeGreen(), i.getFadeBlue()), i.getSize());
        } else if (data instanceof DustData i) {
            // The target particle is checked before the data type: NOTE gets a note index from the
            // colour, DUST_COLOR_TRANSITION a transition with the same start and end colour,
            // DUST_PLUME null, a DustOptions particle size-1 dust, and anything else a bare Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(i.getRed(), i.getGreen(), i.getBlue()));
            }

            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            if (asBukkit(data.getEffect()) != null && asBukkit(data.getEffect()).getDataType().equals(org.bukkit.Particle.DustOptions.class)) {
                return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue()), 1.0f);
            }
            return Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue());
        } else if (data instanceof NoteColor i) {
            // A NoteColor already holds its note index, which the NOTE path in spawnBukkitParticle
            // expects as an Integer.
            return i.getNote();
        } else if (data instanceof RegularColor i) {
            // Same target checks as for DustData, except the fallback is always size-1 DustOptions
            // whatever data type the particle takes.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(i.getRed(), i.getGreen(), i.getBlue()));
            }
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) i.getRed(), (int) i.getGreen(), (int) i.getBlue()), 1.0f);
        }

        return null;
    }

    /**
     * Chooses a placeholder by data type: red dust, barrier item, block or MaterialData,
     * white-to-black transition, or 0; ENTITY_EFFECT is given dust options by a check on the
     * particle itself. Any other type yields null, which makes spawnParticle return false.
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
        } else if (dataType.equals(Float.class) || dataType.equals(Integer.class)) {
            // The same boxed 0 is returned for both Float and Integer data types.
            return 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if (dataType == null || dataType.equals(Void.class) || dataType.equals(Vibration.class)) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void setCollidable(boolean collidable) {
        player.setCollidable(collidable);
    }

    @Override
    public void setArrowsInBody(int arrowsInBody) {
        player.setArrowsInBody(arrowsInBody);
    }

    @Override
    public void stopSound(Sound sound) {
        // Goes through getBukkit(), which returns the same wrapped player.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
