/*
 * Adapts a Bukkit Player to PlayerWrapper, forwarding most calls directly and adding two pieces of
 * logic of its own. Totem use is simulated by hand: consumeTotemOfUndying fires an
 * EntityResurrectEvent, removes one totem and applies health and potion effects. It then stamps a
 * static per-UUID time that getTotemCooldownTicks reads back. spawnParticle resolves the library
 * Particle to a Bukkit Particle through a shared cache and converts the ParticleData into Bukkit's
 * data object. It substitutes default data when a particle needs some, then hands off to
 * spawnBukkitParticle. Both static maps are shared by every wrapper instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.wrappers;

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
     * Holds only successful lookups from asBukkit, keyed by library particle. Failed lookups are
     * not stored, so they are retried on each call.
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
     * Last successful totem use per player UUID, in epoch milliseconds, shared by all wrappers.
     * Only consumeTotemOfUndying writes it, and nothing here removes entries.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    /**
     * The remaining time is rounded up to whole 50 ms ticks: 120 ms after a use, (500 - 120) /
     * 50.0 = 7.6, so 8 ticks are returned. At 500 ms or later, or with no record, the result is 0.
     */
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();

        // Check if the player has a recorded time in totemCooldownMap
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();

            // Calculate time since the last totem usage
            long elapsedTime = currentTime - lastConsumeTime;

            // Check if the time since the last usage is less than 500 milliseconds
            if (elapsedTime < 500) {
                // Calculate remaining time in ticks (assuming 20 ticks per second)
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        return 0;
    }



    /**
     * It uses the same 500 ms window as getTotemCooldownTicks, so a false return for cooldown
     * lines up with a non-zero tick count there.
     */
    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();

        // Check if the player has a recorded time in totemCooldownMap
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();

            // Calculate time since the last totem usage
            long elapsedTime = currentTime - lastConsumeTime;

            // Check if the time since the last usage is less than 500 milliseconds
            if (elapsedTime < 500) {
                return false;  // Not enough time has passed since last use
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked first, so when both hands hold a totem the main-hand stack is
        // the one used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) {
            return false;  // No totem found in hands
        }

        // Listeners may cancel the resurrection. In that case no item is taken, no effect is
        // applied, no time is recorded and false is returned.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // A stack of 1 drops to 0 and is swapped for an AIR stack. A larger stack is written
            // back with one fewer, so 3 becomes 2.
            item.setAmount(item.getAmount() - 1);

            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            // Simulate effects of totem usage
            player.setHealth(1.0);  // Set player health to 1.0 (half a heart)

            // Clearing these three effects first means the new ones replace whatever the player
            // already had of these types, whatever its level or remaining time.
            player.removePotionEffect(PotionEffectType.REGENERATION);
            player.removePotionEffect(PotionEffectType.ABSORPTION);
            player.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);

            // Durations are in ticks: 900 is 45 seconds, 100 is 5 seconds and 800 is 40 seconds,
            // each with amplifier 1.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));  // Regeneration II
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));    // Absorption II
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));  // Fire Resistance

            // Play totem sound and animation effect
            player.playEffect(EntityEffect.TOTEM_RESURRECT);

            totemCooldownMap.put(playerId, System.currentTimeMillis());
        }

        // The event is read after all handlers have run, so true means the totem was actually
        // consumed and the cooldown stamped.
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
        // Always reports success, since the Bukkit setter gives no result to pass on.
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
        // The wrapper attribute is turned into a Bukkit Attribute by its constant name.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // A particle with no Bukkit match for this server version makes the call return false
        // without spawning anything.
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null) return false;

        Object bukkitData = asBukkit(data);

        // When the conversion produced no data but the particle requires some, a default is built.
        // Particles with no usable default, such as a vibration with no destination, return false.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null) return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // NOTE is spawned with count 0 and the note packed into offsetX, ignoring the caller's
            // count, offsets and extra; note 12 gives 12 / 24 = 0.5. With count 0, Minecraft
            // treats the offset values as particle parameters rather than a random spread.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) throw new IllegalArgumentException("Data expected to be Integer");
                int note = (int) data;
                double value = note == 0 ? 0 : note / 24d;

                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            }
            // For other particles, data of the wrong class returns false instead of being passed
            // to Bukkit.
            if (!particle.getDataType().isInstance(data)) return false;
        }

        // From spawnParticle, null data arrives here only for particles whose data type is Void.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The version-specific name is read first, so a particle mapped to NONE on this server
        // version is rejected before the cache is consulted.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);

        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            // The library constant's own name is tried first and the version-mapped name second.
            // Whichever resolves is cached under the library particle.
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

    private Object asBukkit(ParticleData data) {
        if (data == null) return null;
        // Each ParticleData subtype becomes the object Bukkit expects. Unknown types and
        // incomplete data yield null, which spawnParticle may replace with a default.
        if (data instanceof VibrationData) {
            VibrationData vibrationData = (VibrationData) data;
            Vibration.Destination o;
            // A block destination wins over an entity destination; with neither set, null is
            // returned.
            if (vibrationData.getBlockDestination() != null) {
                o = new Vibration.Destination.BlockDestination(vibrationData.getBlockDestination());
            } else if (vibrationData.getEntityDestination() != null){
                o = new Vibration.Destination.EntityDestination(vibrationData.getEntityDestination());
            } else return null;

            return new Vibration(vibrationData.getStart(), o, vibrationData.getTicks());
        } else if (data instanceof ShriekData) {
            ShriekData shriekData = (ShriekData) data;
            return shriekData.getDelay();
        } else if (data instanceof SculkChargeData) {
            SculkChargeData sculkChargeData = (SculkChargeData) data;
            return sculkChargeData.getRoll();
        } else if (data instanceof BlockTexture) {
            BlockTexture blockTexture = (BlockTexture) data;
            return Bukkit.createBlockData(blockTexture.getMaterial());
        } else if (data instanceof ItemTexture) {
            ItemTexture itemTexture = (ItemTexture) data;
            return itemTexture.getItemStack();
        } else if (data instanceof DustColorTransitionData) {
            // This branch is tested before DustData, so an object matching both becomes a
            // two-colour transition with its own size.
            DustColorTransitionData dustColorTransitionData = (DustColorTransitionData) data;
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB((int) dustColorTransitionData.getRed(), (int) dustColorTransitionData.getGreen(), (int) dustColorTransitionData.getBlue()),
                    Color.fromRGB(dustColorTransitionData.getFadeRed(), dustColorTransitionData.getFadeGreen(), dustColorTransitionData.getFadeBlue()),
                    dustColorTransitionData.getSize()
            );
        } else if (data instanceof DustData) {
            DustData dustData = (DustData) data;
            // For NOTE the colour is reduced to a note index by NoteColor.calculateNote. For
            // DUST_COLOR_TRANSITION the same colour is used at both ends with size 1. DUST_PLUME
            // gets null here, so spawnParticle builds default data.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dustData.getRed(), dustData.getGreen(), dustData.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            org.bukkit.Particle target = asBukkit(data.getEffect());
            // Other particles get DustOptions of size 1 when their Bukkit data type is
            // DustOptions, otherwise a bare Color.
            if (target != null && target.getDataType().equals(org.bukkit.Particle.DustOptions.class)) {
                return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue()), 1);
            }
            return Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
        } else if (data instanceof NoteColor) {
            NoteColor noteColor = (NoteColor) data;
            return noteColor.getNote();
        } else if (data instanceof RegularColor) {
            RegularColor regularColor = (RegularColor) data;
            // RegularColor follows the DustData rules except the last case, which always yields
            // DustOptions of size 1 without checking the target's data type.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            } else return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1);
        }
        return null;
    }

    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        // Defaults are placeholders chosen by data type: red dust of size 1, a barrier item or
        // block, a white-to-black transition, or zero for numeric data. Any other type, including
        // Vibration, has no default and yields null.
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
        // getBukkit() returns the same wrapped player, so this matches the direct calls used
        // elsewhere in the class.
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
