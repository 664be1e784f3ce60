/*
 * Adapts a Bukkit Player to the plugin's PlayerWrapper. Simple calls pass straight through, while
 * totem use and particle spawning are rebuilt here. Totem consumption and the cooldown query share
 * a static map of last-use times keyed by player UUID, so one player's cooldown holds across every
 * wrapper instance for that player. Particle spawning resolves the plugin's Particle to a Bukkit
 * constant through a static cache. It then converts the ParticleData into the object Bukkit
 * expects, falls back to a default when that yields nothing, and spawns the particle for this
 * player alone.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.wrappers;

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
import org.bukkit.Particle.DustOptions;
import org.bukkit.Particle.DustTransition;
import org.bukkit.Sound;
import org.bukkit.Vibration;
import org.bukkit.Vibration.Destination;
import org.bukkit.Vibration.Destination.BlockDestination;
import org.bukkit.Vibration.Destination.EntityDestination;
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
     * Holds each plugin Particle that resolved to a Bukkit constant and is shared by all
     * instances. Lookups that fail are not stored, so they are retried on every call.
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
        return this.player;
    }


    /**
     * Time (in ms) at which each player last consumed a totem, used to enforce a 500ms cooldown.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();


    /**
     * @return The remaining cooldown in ticks of the player's totem of undying or <code>0</code> if off cooldown,
     * calculated relative to the recorded time at which the player last consumed a totem.
     */
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            // The 500 ms window must match the one in consumeTotemOfUndying, so change both
            // together.
            if (elapsedTime < 500) {
                // Leftover milliseconds become 50 ms ticks, rounded up. For example, 120 ms
                // elapsed leaves 380 ms, which is 7.6 ticks and is reported as 8. Any remainder
                // from 1 to 50 ms still reports 1.
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);

                return remainingTicks;
            }
        }
        return 0;
    }

    /**
     * Attempts to consume a totem of undying held in the player's main hand or off hand.
     * Fails while the totem is on cooldown or if the resurrect event is cancelled.
     *
     * @return Whether a totem was successfully used.
     */
    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        // This uses the same 500 ms window as getTotemCooldownTicks. Inside it, no totem is taken
        // and no event fires.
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
        // The main hand is checked first, so when both hands hold totems only the main-hand one is
        // used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) return false;

        // The event fires before anything changes so that listeners can cancel it. If it is
        // cancelled, the inventory, health and effects stay as they were and no cooldown is
        // recorded.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            // Recording the time only here means the 500 ms cooldown starts only after a
            // successful use.
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            item.setAmount(item.getAmount() - 1);
            // A stack that reaches zero is replaced by an AIR stack rather than written back with
            // an amount of zero.
            if (slot == EquipmentSlot.HAND)
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            else if (slot == EquipmentSlot.OFF_HAND)
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);

            // Health is set to exactly 1 whatever it was before.
            player.setHealth(1);
            // Existing effects of these three types are removed first, so the player ends with
            // exactly the durations and levels applied below.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }
            // Durations are in ticks and amplifier 1 means level II. That gives 900 ticks (45
            // seconds) of regeneration, 100 ticks (5 seconds) of absorption and 800 ticks (40
            // seconds) of fire resistance.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        // The result is true only when a totem was found and the event was not cancelled.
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
        // This always returns true, because the Bukkit setter gives no result to report.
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
        // The attribute is mapped by constant name, so it must have a same-named constant in
        // Bukkit's Attribute, or valueOf throws IllegalArgumentException.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // A null result means the particle does not exist on this server version, so nothing
        // spawns and false is returned.
        org.bukkit.Particle bukkitParticle = this.asBukkit(particle);
        if (bukkitParticle == null) return false;

        Object bukkitData = this.asBukkit(data);
        // When data is missing or cannot be converted and the particle needs data (its data type
        // is not Void), a default is built. For example, a vibration with neither destination
        // converts to null, and VIBRATION has no default, so the call returns false.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = this.createDefaultData(bukkitParticle);
            if (bukkitData == null) return false;
        }

        return this.spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        // Null data only reaches this point for particles whose data type is Void, so it is passed
        // on as it is.
        if (data == null) {
            this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
            return true;
        }

        if (particle.equals(org.bukkit.Particle.NOTE)) {
            if (!(data instanceof Integer)) {
                throw new IllegalArgumentException("Data expected to be Integer");
            }

            int note = (Integer) data;
            // The note number is divided by 24 to get the colour value. Note 12 gives 0.5 and note
            // 24 gives 1.0.
            double value = note == 0 ? 0.0D : note / 24.0D;
            // With count 0 the client reads offsetX as the note colour rather than as a spread, so
            // the caller's count, offsets and extra are not used on this path.
            this.player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0.0D, 0.0D, 1.0D);
            return true;
        }

        // Data whose type does not match the particle is refused with false before Bukkit is
        // called.
        if (!particle.getDataType().isInstance(data)) {
            return false;
        }

        this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The Particle supplies its own field name for the running version, and "NONE" marks a
        // particle that this version lacks.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) return null;

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The enum constant's own name is tried first and the version-specific name
                // second. The first one that matches is cached.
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
        if (data == null) {
            return null;
        }

        if (data instanceof VibrationData vibration) {
            Destination destination;
            // The block destination wins when both destinations are set. With neither set, the
            // method returns null and spawnParticle falls back to a default.
            if (vibration.getBlockDestination() != null) {
                destination = new BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        } else if (data instanceof ShriekData shriek) {
            // Shriek and sculk charge particles take a bare number: the delay and the roll
            // respectively.
            return shriek.getDelay();
        } else if (data instanceof SculkChargeData sculkCharge) {
            return sculkCharge.getRoll();
        } else if (data instanceof BlockTexture blockTexture) {
            return Bukkit.createBlockData(blockTexture.getMaterial());
        } else if (data instanceof ItemTexture itemTexture) {
            return itemTexture.getItemStack();
        } else if (data instanceof DustColorTransitionData transition) {
            // Colour channels are truncated to int, and Color.fromRGB rejects values outside 0 to
            // 255 with IllegalArgumentException.
            return new DustTransition(Color.fromRGB((int) transition.getRed(), (int) transition.getGreen(), (int) transition.getBlue()), Color.fromRGB((int) transition.getFadeRed(), (int) transition.getFadeGreen(), (int) transition.getFadeBlue()), transition.getSize());
        } else if (data instanceof DustData dust) {
            // The target effect decides the form of the data. For NOTE, the colour is reduced to a
            // note number, which later takes the NOTE path in spawnBukkitParticle.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                // The transition effect fades to the same colour with a fixed size of 1.
                Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
                return new DustTransition(color, color, 1f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                // The plume effect takes no data.
                return null;
            } else if (this.asBukkit(data.getEffect()) == org.bukkit.Particle.DUST) {
                // The dust effect uses dust options with a fixed size of 1.
                return new DustOptions(Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue()), 1f);
            } else {
                // Any other effect gets a plain Bukkit Color.
                return Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            }
        } else if (data instanceof NoteColor noteColor) {
            // A NoteColor already carries its note number, so it is passed on unchanged.
            return noteColor.getNote();
        } else if (data instanceof RegularColor regularColor) {
            // RegularColor follows the same routing as DustData, except that any effect not named
            // here gets DustOptions of size 1 rather than a plain Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            }

            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new DustTransition(color, color, 1f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }

            return new DustOptions(Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1f);
        }

        // Data of any other kind converts to null, which spawnParticle treats the same as missing
        // data.
        return null;
    }

    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        // Defaults are chosen by data type. DustOptions, and ENTITY_EFFECT, get red at size 1.
        // Item and block data get a barrier, and dust transition fades from white to black. Float
        // and Integer get 0. Every other type, Vibration included, yields null, which makes
        // spawnParticle return false.
        return dataType.equals(DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT) ? new DustOptions(Color.RED, 1f) : (dataType.equals(ItemStack.class) ? new ItemStack(Material.BARRIER) : (dataType.equals(BlockData.class) ? Bukkit.createBlockData(Material.BARRIER) : (dataType.equals(DustTransition.class) ? new DustTransition(Color.WHITE, Color.BLACK, 1f) : (dataType.equals(Float.class) ? 0f : (dataType.equals(Integer.class) ? 0 : (dataType.equals(MaterialData.class) ? new MaterialData(Material.BARRIER) : (dataType != null && !dataType.equals(Void.class) && !dataType.equals(Vibration.class) ? null : null)))))));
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
        // The sound stops only for this player.
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
