/*
 * Wraps a Bukkit Player behind the plugin's PlayerWrapper interface, forwarding most calls
 * directly and adding logic for totem use and particles. Totem use is emulated by hand: a 500 ms
 * per-player cooldown is checked, a totem is looked for in the main hand and then the off hand,
 * and an EntityResurrectEvent is fired. Only if that event stays uncancelled is one totem consumed
 * and the healing and effects applied. Particle spawning resolves the plugin particle to a Bukkit
 * Particle, converts the plugin data to the Bukkit data type, and falls back to default data when
 * the particle needs data but none was produced. Both static maps are shared by every instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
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
     * Filled by asBukkit(Particle) on the first successful lookup for each particle; failed
     * lookups are not stored, so they are retried on every call.
     */
    private static final Map<com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle, org.bukkit.Particle> LAZY_PARTICLE_MAPPER = new HashMap<>();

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
     * Records when each player last used a totem, shared across all wrapper instances; an entry is
     * written on each successful use.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    /**
     * Converts the time left in the 500 ms window into 50 ms ticks, rounding up. For example, 120
     * ms after the last use, 380 ms remain, 380 / 50 = 7.6, and the result is 8. The result is 0
     * when the player has no entry or the window has passed.
     */
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            if (elapsedTime < 500) {
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        return 0;
    }

    /**
     * Returns false while still within 500 ms of the last use, or when neither hand holds a totem;
     * otherwise it returns whether the resurrect event stayed uncancelled.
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
        // The main hand is checked first, so when both hands hold a totem, the main-hand one is
        // used.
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
        // Listeners can cancel this event to block the resurrection; when they do, nothing is
        // consumed, no effects are applied and no cooldown starts.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // The timestamp is written only on success, so a cancelled attempt does not start the
            // 500 ms window.
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                // A stack that drops to zero is replaced with AIR so the slot is emptied rather
                // than left holding a zero-amount stack.
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1.0);

            // These effects are removed first so the ones added below start fresh instead of
            // interacting with effects already active.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks: 900 is 45 s, 100 is 5 s and 800 is 40 s; amplifier 1 is
            // level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));

            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }
        // Listeners have already run at this point, so this is the same cancellation state checked
        // above.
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
        // The Bukkit setter reports nothing, so true is returned unconditionally.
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
    public double getBaseAttributeValue(Attribute attribute) {
        // The wrapper attribute is matched to Bukkit's by constant name, and valueOf throws for an
        // unmatched name. If the player lacks the attribute, getAttribute returns null and the
        // chained getBaseValue call throws NullPointerException.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    /**
     * Returns false when the particle has no Bukkit counterpart on this server version, or when it
     * needs data and neither conversion nor a default produced any.
     */
    @Override
    public boolean spawnParticle(@NonNull com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {

        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null)
            return false;

        Object bukkitData = asBukkit(data);
        // A data type of Void means the particle takes no data, so a default is only sought for
        // particles that do take data.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null)
                return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    /**
     * Data that is not an instance of the particle's expected type makes this return false, except
     * for NOTE. Because Void.class matches no object, any data given to a no-data particle also
     * returns false.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // NOTE data is a note index, and it is sent as the color value in offsetX with count 0
            // and extra 1; the caller's count, offsets and extra are ignored. For example, note 12
            // gives 12 / 24 = 0.5.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                // This mismatch throws IllegalArgumentException instead of returning false as the
                // other mismatches do.
                if (!(data instanceof Integer))
                    throw new IllegalArgumentException("Data expected to be Integer");
                int note = (int) data;
                double value = note == 0 ? 0 : (note / 24D);
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            }

            if (!particle.getDataType().isInstance(data))
                return false;
        }

        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    /**
     * The field-name mapper gives this particle's name for the running Minecraft version, and
     * "NONE" there means it has no counterpart; this check runs before the cache. After that, the
     * cache is tried, then the plugin constant's own name, then the mapped name.
     */
    private org.bukkit.Particle asBukkit(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle effect) {

        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE"))
            return null;

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored) {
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
     * Conversion is chosen by the runtime type of the data. The result is null for null data, an
     * unrecognized type, a vibration with no destination, or any color data aimed at DUST_PLUME.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null)
            return null;

        if (data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Vibration.Destination destination;
            // When both destinations are set, the block destination wins.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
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
            DustColorTransitionData dustColorTransition = (DustColorTransitionData) data;
            // Color.fromRGB accepts only channels from 0 to 255 and throws
            // IllegalArgumentException otherwise.
            return new org.bukkit.Particle.DustTransition(Color.fromRGB((int) dustColorTransition.getRed(), (int) dustColorTransition.getGreen(), (int) dustColorTransition.getBlue()), Color.fromRGB(dustColorTransition.getFadeRed(), dustColorTransition.getFadeGreen(), dustColorTransition.getFadeBlue()), dustColorTransition.getSize());
        } else if (data instanceof DustData) {

            DustData dustData = (DustData) data;
            // The same DustData is converted according to the particle it targets: a note index
            // for NOTE, a transition of size 1 for the transition particle, no data for the plume,
            // and a plain Color for all others.
            if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dustData.getRed(), dustData.getGreen(), dustData.getBlue()));
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_PLUME)) {
                return null;
            } else {
                return Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
            }
        } else if (data instanceof NoteColor) {
            // The raw note index is passed through; spawnBukkitParticle turns it into the NOTE
            // color value.
            NoteColor noteColor = (NoteColor)data;
            return noteColor.getNote();
        } else if (data instanceof RegularColor) {
            RegularColor regularColor = (RegularColor) data;
            // This follows the same per-particle split as DustData, except that the default case
            // wraps the color in a size-1 DustOptions instead of returning a plain Color.
            if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_PLUME)) {
                return null;
            } else {
                return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1);
            }
        }

        return null;
    }

    /**
     * Supplies placeholder data for each data type: red size-1 dust, a barrier item or block, a
     * white-to-black transition, or 0 for Float and Integer. ENTITY_EFFECT gets dust options
     * whatever its data type. Any other type, including Vibration, yields null, which makes
     * spawnParticle return false.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1);
        } else if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        } else if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1);
        } else if (dataType.equals(Float.class)) {
            return 0F;
        } else if (dataType.equals(Integer.class)) {
            return 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if (dataType != null && !dataType.equals(Void.class) && !dataType.equals(Vibration.class)) {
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
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
