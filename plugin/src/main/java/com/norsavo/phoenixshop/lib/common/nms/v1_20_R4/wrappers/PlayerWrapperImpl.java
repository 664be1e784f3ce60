/*
 * Adapts a Bukkit Player to the plugin's PlayerWrapper, mostly by forwarding calls, with two paths
 * that carry their own logic. consumeTotemOfUndying emulates a totem pop: it enforces a 500 ms
 * per-player cooldown kept in a static map shared by every instance, takes a totem from the main
 * or off hand, fires EntityResurrectEvent and, unless cancelled, applies health and effects.
 * spawnParticle resolves the plugin's Particle to a Bukkit constant through a static cache, turns
 * ParticleData into Bukkit's data object or a default, and hands both to spawnBukkitParticle,
 * which encodes SPELL_MOB and NOTE colours before spawning for this player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.wrappers;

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
     * Filled by asBukkit on the first successful lookup of each plugin particle; failed lookups
     * are not stored, so they are retried on every call.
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
        return this.factory;
    }

    @Override
    public Player getBukkit() {
        return player;
    }

    /**
     * Time in epoch milliseconds of each player's last successful totem use, written only when the
     * resurrect event is not cancelled and read by both totem methods.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<UUID, Long>();
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            if (elapsedTime < 500) {
                // One tick is 50 ms, rounded up: 120 ms after a use, 380 / 50 = 7.6 gives 8 ticks.
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        // No record, or 500 ms have passed.
        return 0;
    }

    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            // Inside the window nothing is touched and no event is fired.
            if (elapsedTime < 500) {
                return false;
            }
        }
        EquipmentSlot slot = null;
        ItemStack item = null;
        // The main hand is checked first, so when both hands hold totems the main-hand one is
        // used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        }
        else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) {
            return false;
        }

        // The event fires before any change, so a cancelling listener leaves inventory, health and
        // cooldown as they were.
        EntityResurrectEvent event = new EntityResurrectEvent(this.player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());

            // The decremented stack is written back explicitly; an emptied slot is set to AIR.
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand((item.getAmount() <= 0) ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand((item.getAmount() <= 0) ? new ItemStack(Material.AIR) : item);
            }

            // The three effects are removed before being re-added so the new durations replace
            // longer or stronger ones; durations are in ticks (900 is 45 s, 100 is 5 s, 800 is 40
            // s) and amplifier 1 is level II.
            this.player.setHealth(1);
            for (PotionEffectType type : new PotionEffectType[] { PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE })
                this.player.removePotionEffect(type);

            this.player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            this.player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            this.player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            this.player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        return !event.isCancelled();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        this.player.setCooldown(material, ticks);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return player.getInventory().getItemInMainHand();
    }

    @Override
    public boolean setItemInMainHand(ItemStack item) {
        player.getInventory().setItemInMainHand(item);
        // Reports true whatever the inventory does with the item.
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
        // The plugin attribute is matched to Bukkit's by constant name; a name Bukkit lacks throws
        // IllegalArgumentException.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        org.bukkit.Particle bukkitParticle = asBukkit(particle);

        // The particle does not exist on the running version.
        if (bukkitParticle == null) {
            return false;
        }

        Object bukkitData = asBukkit(data);

        // Missing or unconvertible data is replaced by a default only when the particle takes
        // data; if no default exists the spawn is refused.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null) {
                return false;
            }
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // These particles carry colour in the offsets: with count 0 and extra 1 the offsets
            // are read as RGB from 0 to 1, so red 255 and green 128 become 1.0 and about 0.502.
            if (particle.equals(org.bukkit.Particle.SPELL_MOB) || particle.equals(org.bukkit.Particle.SPELL_MOB_AMBIENT)) {
                // A wrong data type throws here instead of returning false.
                if (!(data instanceof org.bukkit.Particle.DustOptions)) {
                    throw new IllegalArgumentException("Data expected to be DustOptions");
                }

                org.bukkit.Particle.DustOptions dust = (org.bukkit.Particle.DustOptions) data;
                double red = (double) dust.getColor().getRed() /255;
                double green = (double) dust.getColor().getGreen() /255;
                double blue = (double) dust.getColor().getBlue() /255;

                player.spawnParticle(particle, x, y, z, 0, red, green, blue, 1);
                return true;
            }

            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }

                int note = (int) data;
                // The note index is scaled into the X offset, so note 12 gives 12 / 24 = 0.5.
                double value = note == 0 ? 0 : note / 24D;

                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            }

            // Any other particle needs data of Bukkit's declared type, or nothing is spawned.
            if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }
        // The caller's count, offsets and extra pass through unchanged; data is null only for
        // particles that take none.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    // === NMS UTILS === //

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The version-specific name, where NONE means the particle does not exist on this version.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);

        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }

        // Try to get bukkit from mapper
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {

            // Try to get bukkit from the name
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which moves on to
                // the mapped name.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored) {

                // Try to get bukkit from the mapped name
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignored2) {
                    // Neither name matched; nothing is cached.
                    return null;
                }

            }
        }

        return bukkit;
    }

    /**
     * Checks run in a fixed order and the first matching type decides the result; null or an
     * unlisted type yields null, which spawnParticle treats as missing data.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null) {
            return null;
        }

        if (data instanceof VibrationData) {
            VibrationData cast = (VibrationData) data;

            Vibration.Destination o;
            // A block destination wins over an entity one; with neither, null is returned, and
            // since createDefaultData has no default for Vibration the spawn then fails.
            if (cast.getBlockDestination() != null) {
                o = new Vibration.Destination.BlockDestination(cast.getBlockDestination());
            } else if (cast.getEntityDestination() != null) {
                o = new Vibration.Destination.EntityDestination(cast.getEntityDestination());
            } else {
                return null;
            }

            return new Vibration(cast.getStart(), o, cast.getTicks());
        }

        if (data instanceof ShriekData) {
            ShriekData cast = (ShriekData) data;

            // Shriek particles take only the delay, sculk charge only the roll.
            return cast.getDelay();
        }

        if (data instanceof SculkChargeData) {
            SculkChargeData cast = (SculkChargeData) data;

            return cast.getRoll();
        }

        if (data instanceof BlockTexture) {
            BlockTexture cast = (BlockTexture) data;

            return Bukkit.createBlockData(cast.getMaterial());
        }

        if (data instanceof ItemTexture) {
            ItemTexture cast = (ItemTexture) data;

            return cast.getItemStack();
        }

        if (data instanceof DustColorTransitionData) {
            DustColorTransitionData cast = (DustColorTransitionData) data;

            // Start channels are cast to int while fade channels are passed as they are;
            // Color.fromRGB throws for any value outside 0 to 255.
            return new org.bukkit.Particle.DustTransition(Color.fromRGB((int) cast.getRed(), (int) cast.getGreen(), (int) cast.getBlue()),
                    Color.fromRGB(cast.getFadeRed(), cast.getFadeGreen(), cast.getFadeBlue()), cast.getSize());
        }

        if (data instanceof DustData) {
            DustData cast = (DustData) data;

            // Plain dust data is reshaped for the target particle: a NOTE gets the nearest note
            // index, a colour transition fades to the same colour, and anything else gets
            // DustOptions with the data's size.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(cast.getRed(), cast.getGreen(), cast.getBlue()));
            }

            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) cast.getRed(), (int) cast.getGreen(), (int) cast.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, cast.getSize());
            }
            return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) cast.getRed(), (int) cast.getGreen(), (int) cast.getBlue()), cast.getSize());
        }

        if (data instanceof NoteColor) {
            NoteColor cast = (NoteColor) data;

            return cast.getNote();
        }

        // Same reshaping as DustData but with a fixed size of 1.
        if (data instanceof RegularColor) {
            RegularColor cast = (RegularColor) data;

            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(cast.getRed(), cast.getGreen(), cast.getBlue()));
            }

            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) cast.getRed(), (int) cast.getGreen(), (int) cast.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            }
            return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) cast.getRed(), (int) cast.getGreen(), (int) cast.getBlue()), 1);
        }

        return null;
    }

    /**
     * Builds placeholder data from Bukkit's declared type; SPELL_MOB and SPELL_MOB_AMBIENT get
     * DustOptions by name because spawnBukkitParticle requires that type for them.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();

        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.SPELL_MOB) || particle.equals(org.bukkit.Particle.SPELL_MOB_AMBIENT)) {
            // Red at size 1.
            return new org.bukkit.Particle.DustOptions(Color.RED, 1);
        }

        if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        }

        if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        }

        if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1);
        }
        // Numeric data such as a delay or roll defaults to zero.
        if (dataType.equals(Float.class)) {
            return 0F;
        }
        if (dataType.equals(Integer.class)) {
            return 0;
        }

        if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        }

        // Vibration and every type not listed above get no default, so spawnParticle returns false
        // for them.
        if (dataType != null && !dataType.equals(Void.class) && !dataType.equals(Vibration.class)) {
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
