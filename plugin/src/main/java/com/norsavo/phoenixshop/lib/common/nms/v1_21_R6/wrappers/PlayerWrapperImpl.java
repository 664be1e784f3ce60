/*
 * Adapts a Bukkit Player to PlayerWrapper, mostly by forwarding to the player and its inventory.
 * Two parts carry their own logic. A totem-of-undying routine fires an EntityResurrectEvent, takes
 * a totem from a hand, resets health and effects, and stamps the time in a static map that imposes
 * a 500 ms cooldown across all wrapper instances. Particle spawning maps the plugin's Particle to
 * Bukkit's through a static cache, converts ParticleData into the object Bukkit expects,
 * substitutes default data when needed, and shows the result to this player alone.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.wrappers;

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
     * Plugin particle to Bukkit particle, filled by asBukkit(Particle) on the first successful
     * lookup and shared by all instances. Failed lookups and NONE particles are not stored, so
     * they are resolved again on every call.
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
        return this.player;
    }

    /**
     * Last totem use per player in epoch milliseconds, shared by all instances; it is recorded
     * when a totem is consumed.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();
    /**
     * Turns the time left in the 500 ms window into 50 ms ticks, rounding up. For example, 120 ms
     * after a use leaves 380 ms, 380 / 50.0 = 7.6, and ceil gives 8. It returns 0 for a player
     * never recorded, or once 500 ms have passed.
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

    @Override
    public boolean consumeTotemOfUndying() {
        UUID playerId = player.getUniqueId();
        // This is the same window that getTotemCooldownTicks reports; while it is open the method
        // returns false without firing any event or touching the inventory.
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            if (elapsedTime < 500) {
                return false; // On cooldown, cannot consume the totem
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked before the off hand, so with totems in both hands the main-hand
        // one is used.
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

        // The event is fired before anything changes. If a listener cancels it, no totem is taken,
        // no health or effects change, no cooldown is stamped, and false is returned.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // The stack is edited in place and then written back, and a count that drops to 0 is
            // replaced with an AIR stack.
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }
            player.setHealth(1);
            // These effects are removed first so the three added below are applied instead of
            // anything the player already had.
            PotionEffectType[] removeEffects = new PotionEffectType[] {
                    PotionEffectType.REGENERATION,
                    PotionEffectType.ABSORPTION,
                    PotionEffectType.FIRE_RESISTANCE
            };
            for (PotionEffectType type : removeEffects) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks at 20 per second: 900 is 45 s of regeneration, 100 is 5 s of
            // absorption and 800 is 40 s of fire resistance. Amplifier 1 is level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
            // The cooldown is stamped only after a resurrection goes through.
            totemCooldownMap.put(playerId, System.currentTimeMillis());
        }
        return !event.isCancelled();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        this.player.setCooldown(material, ticks);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return this.player.getInventory().getItemInMainHand();
    }

    @Override
    public boolean setItemInMainHand(ItemStack item) {
        // Returns true unconditionally.
        this.player.getInventory().setItemInMainHand(item);
        return true;
    }

    @Override
    public ItemStack getItemInOffHand() {
        return this.player.getInventory().getItemInOffHand();
    }

    @Override
    public boolean setItemInOffHand(ItemStack item) {
        this.player.getInventory().setItemInOffHand(item);
        return true;
    }

    @Override
    public int getPing() {
        return this.player.getPing();
    }

    @Override
    public double getBaseAttributeValue(Attribute attribute) {
        // Resolves the Bukkit attribute from the wrapper constant's name and returns the player's
        // base value, which leaves out modifiers.
        return this.player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    /**
     * The Bukkit particle is resolved first, and an unknown or NONE particle gives false. If the
     * data converts to null but the particle's data type is not Void, createDefaultData supplies a
     * placeholder, and false is returned when it has none. Particles go through
     * Player.spawnParticle, so only this player sees them.
     */
    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData particleData) {
        if (particle == null) {
            throw new NullPointerException("particle is marked non-null but is null");
        } else {
            org.bukkit.Particle bukkitParticle = this.asBukkit(particle);
            if (bukkitParticle == null) {
                return false;
            } else {
                Object bukkitData = this.asBukkit(particleData);
                if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
                    bukkitData = this.createDefaultData(bukkitParticle);
                    if (bukkitData == null) {
                        return false;
                    }
                }
                return this.spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
            }
        }
    }

    /**
     * Null data skips both the NOTE handling and the type check and goes straight to Bukkit. Data
     * of the wrong class for the particle gives false instead of spawning.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }

                // Note particles take their colour from offsetX when count is 0
                int note = (Integer)data;
                // The note index is divided by 24 to give offsetX; for example, note 12 gives 0.5.
                // Count is forced to 0 and extra to 1, so the caller's count, offsets and extra
                // are ignored.
                double value = note == 0 ? 0.0 : (double)note / 24.0D;
                this.player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0.0, 0.0, 1.0);
                return true;
            }

            if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }

        this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    /**
     * The version-specific name from the particle's field-name mapper decides availability, with
     * NONE meaning the particle is absent for the running version. Otherwise the constant's own
     * name is tried first and then the mapped name. The first match is cached, and null is
     * returned when neither name is a Bukkit particle.
     */
    private org.bukkit.Particle asBukkit(Particle effect) {
        String effectName = (String) effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }else {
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
    }

    /**
     * Converts each data kind to the object Bukkit takes. The order of the instanceof tests
     * decides which branch a value matching several types takes. Null input or an unlisted kind
     * gives null, which spawnParticle treats as missing data.
     */
    private Object asBukkit(ParticleData effectData) {
        if (effectData == null) {
            return null;
        } else {
            Object destination;
            if (effectData instanceof VibrationData) {
                VibrationData data = (VibrationData) effectData;
                // A block destination wins over an entity destination, and with neither set the
                // vibration cannot be built, so null is returned.
                if (data.getBlockDestination() != null) {
                    destination = new Vibration.Destination.BlockDestination(data.getBlockDestination());
                } else {
                    if (data.getEntityDestination() == null) {
                        return null;
                    }

                    destination = new Vibration.Destination.EntityDestination(data.getEntityDestination());
                }

                return new Vibration(data.getStart(), (Vibration.Destination)destination, data.getTicks());
            } else if (effectData instanceof ShriekData) {
                ShriekData data = (ShriekData) effectData;
                // Shriek data becomes its delay and sculk charge data its roll, the bare values
                // Bukkit takes for those particles.
                return data.getDelay();
            } else if (effectData instanceof SculkChargeData) {
                SculkChargeData data = (SculkChargeData) effectData;
                return data.getRoll();
            } else if (effectData instanceof BlockTexture) {
                BlockTexture data = (BlockTexture) effectData;
                return Bukkit.createBlockData(data.getMaterial());
            } else if (effectData instanceof ItemTexture) {
                ItemTexture data = (ItemTexture) effectData;
                return data.getItemStack();
            } else if (effectData instanceof DustColorTransitionData) {
                DustColorTransitionData data = (DustColorTransitionData) effectData;
                return new org.bukkit.Particle.DustTransition(Color.fromRGB((int)data.getRed(), (int)data.getGreen(), (int)data.getBlue()), Color.fromRGB(data.getFadeRed(), data.getFadeGreen(), data.getFadeBlue()), data.getSize());
            } else if (effectData instanceof DustData) {
                DustData data = (DustData) effectData;
                // For NOTE, the RGB colour is converted into a note index by
                // NoteColor.calculateNote, which spawnBukkitParticle then maps to offsetX.
                if (effectData.getEffect().equals(Particle.NOTE)) {
                    return NoteColor.calculateNote(new java.awt.Color(data.getRed(), data.getGreen(), data.getBlue()));
                } else {
                    // Particles taking DustTransition or DustOptions get them at size 1, particles
                    // taking no data get none; other particles get a bare Color.
                    Color color = Color.fromRGB((int)data.getRed(), (int)data.getGreen(), (int)data.getBlue());
                    // The target is resolved through the same cached lookup spawnParticle uses, so
                    // an unavailable particle gives null here and the bare Color is returned.
                    org.bukkit.Particle target = this.asBukkit(effectData.getEffect());
                    if (target != null && target.getDataType().equals(org.bukkit.Particle.DustTransition.class)) {
                        return new org.bukkit.Particle.DustTransition(color, color, 1.0F);
                    } else if (target != null && target.getDataType().equals(Void.class)) {
                        return null;
                    }
                    return target != null && target.getDataType().equals(org.bukkit.Particle.DustOptions.class) ? new org.bukkit.Particle.DustOptions(color, 1.0F) : color;
                }
            } else if (effectData instanceof NoteColor) {
                NoteColor data = (NoteColor) effectData;
                // A NoteColor already holds the index and passes it through unchanged.
                return data.getNote();
            } else if (effectData instanceof RegularColor) {
                RegularColor data = (RegularColor) effectData;
                if (effectData.getEffect().equals(Particle.NOTE)) {
                    return NoteColor.calculateNote(new java.awt.Color(data.getRed(), data.getGreen(), data.getBlue()));
                } else if (effectData.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                    Color color = Color.fromRGB((int)data.getRed(), (int)data.getGreen(), (int)data.getBlue());
                    // A single colour becomes a transition from that colour to itself at size 1.
                    return new org.bukkit.Particle.DustTransition(color, color, 1.0F);
                } else if (effectData.getEffect().equals(Particle.DUST_PLUME)) {
                    // Null here makes spawnParticle treat the data as missing, so DUST_PLUME falls
                    // back to createDefaultData if its type needs data.
                    return null;
                } else {
                    return new org.bukkit.Particle.DustOptions(Color.fromRGB((int)data.getRed(), (int)data.getGreen(), (int)data.getBlue()), 1.0F);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Picks a placeholder by the particle's data type. Any type not listed gives null, which makes
     * spawnParticle return false.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();

        // A particle taking a Color gets red; otherwise ENTITY_EFFECT is given DustOptions
        // whatever its declared data type; spawnBukkitParticle then returns false if that type
        // does not match.
        if (dataType.equals(Color.class)) {
            return Color.RED;
        } else if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1.0F);
        } else if (dataType.equals(ItemStack.class)) {
            // The barrier item and block serve as visible placeholder textures.
            return new ItemStack(Material.BARRIER);
        } else if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            // With no colours given, a transition runs from white to black at size 1.
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1.0F);
        } else if (dataType.equals(Float.class)) {
            // Numeric data types default to zero.
            return 0.0F;
        } else if (dataType.equals(Integer.class)) {
            return 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else {
            return null;
        }
    }

    /**
     * The remaining methods forward directly to the wrapped Bukkit player.
     */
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
        // getBukkit() returns the same wrapped player, so this behaves like the direct calls
        // around it.
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        this.player.openBook(item);
    }
}
