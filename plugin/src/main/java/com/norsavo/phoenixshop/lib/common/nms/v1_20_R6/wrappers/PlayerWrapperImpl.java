/*
 * Adapts a Bukkit Player to PlayerWrapper, mostly by forwarding calls to the player or its
 * inventory. Two areas carry real logic. Totem handling applies a totem's effects by hand and
 * throttles them per player through a static map of last-use times shared by all instances.
 * Particle spawning maps wrapper Particle and ParticleData values to Bukkit types and fills in
 * default data when a particle needs some. It then spawns the particle for this player only.
 * Particle lookups are cached in a second static map, also shared across instances.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.wrappers;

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
     * Filled on first successful lookup in asBukkit(Particle). Failed lookups are not stored, so
     * an unknown particle repeats both valueOf attempts on every call.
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
     * Last successful totem use per player, in milliseconds since the epoch. It is written only in
     * consumeTotemOfUndying and read by both totem methods.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();
    @Override
    public int getTotemCooldownTicks() {
        // Turns what is left of a 500 ms window into ticks at 50 ms per tick, rounding up. For
        // example, 120 ms elapsed leaves 380 ms, and 380 / 50 = 7.6 rounds up to 8. With no
        // record, or once 500 ms have passed, the result is 0.
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            if (elapsedTime < 500) {
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / (1000.0 / 20.0));

                return (remainingTicks);
            }
        }
        return 0;
    }

    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        // Within the same 500 ms window the call returns false before the inventory is touched.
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

        // The main hand is checked first, so with totems in both hands only the main-hand stack is
        // used.
        if (player.getInventory().getItemInMainHand() != null
                && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null
                && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        // No totem in either hand means no event is fired and nothing changes.
        if (slot == null) {
            return false;
        }

        // Listeners may cancel the event. When cancelled, no item, health, effect or cooldown
        // changes happen and false is returned.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // The cooldown starts only on an uncancelled use, so a cancelled attempt can be
            // retried at once.
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            item.setAmount(item.getAmount() - 1);// ItemCount--

            if (slot == EquipmentSlot.HAND) {
                // The reduced stack is written back. A last totem brings the amount to 0, and the
                // slot then becomes AIR instead of a zero-size stack.
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1d);

            // These three effects are removed first, so the following additions are applied over
            // an empty state for each type.
            for (PotionEffectType type : new PotionEffectType[] { PotionEffectType.REGENERATION,
                    PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE }) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks at 20 per second: 900 (45 s), 100 (5 s) and 800 (40 s), each
            // with amplifier 1.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 15 * 60, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 5 * 20, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 40 * 20, 1));

            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        // True only when a totem was found, the window had passed and the event was not cancelled.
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
        // Always returns true; nothing here reports whether the inventory accepted the item.
        return true;
    }

    @Override
    public ItemStack getItemInOffHand() {
        return player.getInventory().getItemInOffHand();
    }

    @Override
    public boolean setItemInOffHand(ItemStack item) {
        player.getInventory().setItemInOffHand(item);
        // Always returns true, the same as the main-hand setter.
        return true;
    }

    @Override
    public int getPing() {
        return player.getPing();
    }

    @Override
    public double getBaseAttributeValue(Attribute attribute) {

        // The wrapper attribute is matched to Bukkit's enum by name; valueOf throws
        // IllegalArgumentException when no Bukkit constant has that name.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ,
                              double extra, ParticleData data) {
        // A particle that has no Bukkit match, or that maps to NONE for this version, returns
        // false without spawning.
        org.bukkit.Particle bukkitParticle = this.asBukkit(particle);
        if (bukkitParticle == null) {
            return false;
        }
        Object bukkitData = this.asBukkit(data);
        // When the given data converts to nothing but the particle needs data (its data type is
        // not Void), a default is used. If there is no default, the method returns false. For
        // example, VibrationData with no destination converts to null, and Vibration has no
        // default, so nothing is spawned.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = this.createDefaultData(bukkitParticle);
            if (bukkitData == null) {
                return false;
            }
        }
        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    /**
     * ENTITY_EFFECT and NOTE ignore the caller's count, offsets and extra and encode their data in
     * the offsets instead. Any other non-null data must match the particle's data type or the call
     * returns false. Null data is passed straight through.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            if (particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
                if (!(data instanceof org.bukkit.Particle.DustOptions)) {
                    throw new IllegalArgumentException("Data expected to be DustOptions");
                }

                org.bukkit.Particle.DustOptions dust = (org.bukkit.Particle.DustOptions) data;
                // Each channel is scaled from 0 to 255 into 0.0 to 1.0; for example, red 255 gives
                // 1.0 and 128 gives about 0.502.
                double red = dust.getColor().getRed() / 255D;
                double green = dust.getColor().getGreen() / 255D;
                double blue = dust.getColor().getBlue() / 255D;
                // with a count of 0 the offsets carry the colour
                player.spawnParticle(particle, x, y, z, 0, red, green, blue, 1);
                return true;
            } else if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
                int note = ((int) data);
                double value;

                // The note is scaled into the offset as note / 24, so 12 gives 0.5 and 24 gives
                // 1.0.
                if (note == 0) {
                    value = 0;
                } else {
                    value = note / 24.0;
                }
                // with a count of 0 the x offset selects the note colour
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);

                return true;
            } else if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }
        // Player.spawnParticle shows the particle to this player only.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The particle's name for the running server version; NONE, in any case, marks it as
        // unavailable.
        String effectName = (String) effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The wrapper constant's own name is tried first, then the version-specific name.
                // Whichever resolves first is cached under the wrapper particle.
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
     * Converts each wrapper data type to the object Bukkit expects for it. It returns null for
     * null data, a vibration with no destination, dust or regular colour aimed at DUST_PLUME, and
     * any unlisted type. Each null sends spawnParticle to createDefaultData.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null) {
            return null;
        }
        if (data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Vibration.Destination destination;
            // A block destination wins when both a block and an entity destination are set.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        } else if (data instanceof ShriekData) {
            // Shriek and sculk-charge data are passed as their bare delay and roll values.
            return ((ShriekData) data).getDelay();
        } else if (data instanceof SculkChargeData) {
            return ((SculkChargeData) data).getRoll();
        } else if (data instanceof BlockTexture) {
            return Bukkit.createBlockData(((BlockTexture) data).getMaterial());
        } else if (data instanceof ItemTexture) {
            return ((ItemTexture) data).getItemStack();
        } else if (data instanceof DustColorTransitionData) {
            DustColorTransitionData transition = (DustColorTransitionData) data;
            // Color.fromRGB throws IllegalArgumentException for any component outside 0 to 255, so
            // out-of-range colours fail here.
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB((int) transition.getRed(), (int) transition.getGreen(), (int) transition.getBlue()),
                    Color.fromRGB(transition.getFadeRed(), transition.getFadeGreen(), transition.getFadeBlue()),
                    transition.getSize());
        } else if (data instanceof DustData) {
            DustData dust = (DustData) data;
            // The same dust data is shaped by the target particle. NOTE gets a note value from
            // NoteColor.calculateNote. DUST_COLOR_TRANSITION gets one colour at both ends, and
            // DUST_PLUME gets null. Anything else gets DustOptions with the dust size.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            }
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                // The (int) casts drop any fractional part of each component, so 200.9 becomes
                // 200.
                Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, dust.getSize());
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            return new org.bukkit.Particle.DustOptions(
                    Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue()),
                    dust.getSize());
        } else if (data instanceof NoteColor) {
            // An explicit note is passed through as is, with no colour calculation.
            return ((NoteColor) data).getNote();
        } else if (data instanceof RegularColor) {
            RegularColor regular = (RegularColor) data;
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regular.getRed(), regular.getGreen(), regular.getBlue()));
            }
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regular.getRed(), (int) regular.getGreen(), (int) regular.getBlue());
                // RegularColor has no size, so transitions and DustOptions built from it use 1.0F.
                return new org.bukkit.Particle.DustTransition(color, color, 1.0F);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            return new org.bukkit.Particle.DustOptions(Color
                    .fromRGB((int) regular.getRed(), (int) regular.getGreen(), (int) regular.getBlue()), 1.0F);
        }
        return null;
    }

    /**
     * Picks a placeholder by the particle's data type. ENTITY_EFFECT always gets red DustOptions
     * of size 1, since spawnBukkitParticle requires DustOptions for it. Item and block types get a
     * barrier, and a transition goes from white to black. Float and Integer types get zero.
     * Vibration, Void and any other type get null, which makes spawnParticle return false.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1.0F);
        }
        if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        }
        if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        }
        if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1.0F);
        }
        if (dataType.equals(Float.class)) {
            return 0.0F;
        }
        if (dataType.equals(Integer.class)) {
            return 0;
        }
        if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        }
        if (dataType == null || dataType.equals(Void.class) || dataType.equals(Vibration.class)) {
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
        // getBukkit returns the same wrapped player, so this matches calling player.stopSound
        // directly.
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }

}
