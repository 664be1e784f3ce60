/*
 * Wraps one Bukkit Player behind the PlayerWrapper interface: most methods forward to the player,
 * while totem use and particle spawning carry their own logic. Totem use is rate-limited through a
 * static map keyed by player UUID and shared by every instance; getTotemCooldownTicks reads it and
 * consumeTotemOfUndying writes it. spawnParticle resolves the wrapper particle to a Bukkit one
 * through asBukkit(Particle) and its static cache, then converts the data with
 * asBukkit(ParticleData). When the Bukkit particle needs data that is absent, it fills in a
 * default from createDefaultData and finally calls spawnBukkitParticle.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.wrappers;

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

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Vibration;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@AllArgsConstructor
public class PlayerWrapperImpl implements PlayerWrapper {

    /**
     * Resolved Bukkit particles, filled on the first successful lookup in asBukkit and shared by
     * all wrappers; failed lookups are not stored, so they are retried on each call.
     */
    private static final Map<Particle, org.bukkit.Particle> LAZY_PARTICLE_MAPPER = new HashMap<>();

    private final NMSFactory factory;
    private final Player player;

    @Override
    public NMSFactory getNMSFactory() {
        return this.factory;
    }

    @Override
    public Player getBukkit() {
        return this.player;
    }

    /**
     * Last totem use time per player in wall-clock milliseconds, shared across wrappers; written
     * each time a totem is consumed.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    /**
     * Reports how much of the 500 ms window after the last totem use remains, in 50 ms steps
     * rounded up. 120 ms after a use gives ceil(380 / 50.0) = 8; at 500 ms or later, or with no
     * recorded use, it returns 0.
     */
    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {

            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            if (elapsedTime < 500) {
                return (int) Math.ceil((500 - elapsedTime) / 50.0);
            }
        }
        return 0;
    }

    /**
     * Uses a totem for this player on demand and returns whether it happened. It refuses within
     * 500 ms of the last recorded use, or when neither hand holds a totem, and otherwise fires
     * EntityResurrectEvent so listeners can cancel it.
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

        org.bukkit.inventory.EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked first, so with a totem in both hands the main-hand one is used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = org.bukkit.inventory.EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = org.bukkit.inventory.EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) {
            return false;
        }

        org.bukkit.event.entity.EntityResurrectEvent event = new org.bukkit.event.entity.EntityResurrectEvent(player);
        org.bukkit.Bukkit.getPluginManager().callEvent(event);

        // The timestamp is stored only for an uncancelled event, so a cancelled attempt starts no
        // cooldown.
        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // The decremented stack is written back to its hand, and a stack that reaches 0 is
            // replaced by AIR; a stack of 1 therefore leaves the hand empty.
            item.setAmount(item.getAmount() - 1);

            if (slot == org.bukkit.inventory.EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            player.setHealth(1.0);
            // Any existing regeneration, absorption and fire resistance are cleared first, so the
            // effects added next start from nothing.
            for (org.bukkit.potion.PotionEffectType type : new org.bukkit.potion.PotionEffectType[] {
                    org.bukkit.potion.PotionEffectType.REGENERATION,
                    org.bukkit.potion.PotionEffectType.ABSORPTION,
                    org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE
            }) {
                player.removePotionEffect(type);
            }

            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(org.bukkit.EntityEffect.TOTEM_RESURRECT);
        }

        return !event.isCancelled();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        this.player.setCooldown(material, ticks);
    }

    @Override
    public ItemStack getItemInMainHand() { return this.player.getInventory().getItemInMainHand(); }

    /**
     * Both setters return true unconditionally; the result carries no failure information.
     */
    @Override
    public boolean setItemInMainHand(ItemStack item) { this.player.getInventory().setItemInMainHand(item); return true; }

    @Override
    public ItemStack getItemInOffHand() { return this.player.getInventory().getItemInOffHand(); }

    @Override
    public boolean setItemInOffHand(ItemStack item) { this.player.getInventory().setItemInOffHand(item); return true; }

    @Override
    public int getPing() {
        return this.player.getPing();
    }

    /**
     * Maps the wrapper attribute to Bukkit's by constant name and reads the base value, which
     * excludes modifiers.
     */
    @Override
    public double getBaseAttributeValue(Attribute attribute) {
        return this.player.getAttribute(
                org.bukkit.attribute.Attribute.valueOf(attribute.name())
        ).getBaseValue();
    }

    /**
     * Returns false when the particle has no Bukkit counterpart in this version, or when it needs
     * data and none could be converted or defaulted. For example, a particle whose data type is
     * DustOptions, called with null data, gets createDefaultData's red DustOptions at size 1.
     */
    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null) {
            return false;
        }

        Object bukkitData = asBukkit(data);
        // Void.class as the data type means the particle takes no data, so null goes through
        // unchanged for those particles.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null) {
                return false; // Particle requires data we couldn't construct
            }
        }

        return spawnBukkitParticle(
                bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData
        );
    }

    /**
     * Sends a particle effect packet to the player.
     *
     * @param particle - The particle to spawn.
     * @param x        - The X coordinate to spawn the particle at.
     * @param y        - The Y coordinate to spawn the particle at.
     * @param z        - The Z coordinate to spawn the particle at.
     * @param count    - The number of particles to spawn.
     * @param offsetX  - The X offset to add to each particle.
     * @param offsetY  - The Y offset to add to each particle.
     * @param offsetZ  - The Z offset to add to each particle.
     * @param extra    - The extra data.
     * @param data     - The data associated with the particle.
     * @return - True if the particle was sent successfully, false otherwise.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        // Null data skips both checks below and goes straight to the plain spawn call.
        if (data != null) {
            // Notes have a special treatment: the note value is passed as the X offset
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }

                // The note is scaled by 1/24 and sent with count 0 and extra 1.0, so note 12 sends
                // 0.5 and note 24 sends 1.0; the zero branch gives the same 0 the division would.
                // The caller's count, offsets and extra are ignored on this path.
                int note = (Integer) data;
                double value;
                if (note == 0) {
                    value = 0;
                } else {
                    value = note / 24.0;
                }

                this.player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1.0D);
                return true;
            }

            // Data of the wrong type returns false here instead of reaching Bukkit, whose
            // spawnParticle throws IllegalArgumentException for mismatched data.
            if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }

        this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    /**
     * The particle's version-specific name is checked first: NONE yields null before the cache is
     * consulted. Otherwise the enum constant's own name is tried, then the mapped name, and the
     * first one Bukkit's enum knows is cached; if neither exists, null is returned.
     */
    private org.bukkit.Particle asBukkit(Particle effect) {
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }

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
     * Branches are tested in order, so data matching two types takes the first branch. An
     * unhandled type, or a vibration with neither a block nor an entity destination, gives null,
     * which spawnParticle then treats as missing data.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null) {
            return null;
        }

        if (data instanceof VibrationData vibrationData) {
            Vibration.Destination destination;
            // A block destination takes precedence when both destinations are set.
            if (vibrationData.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibrationData.getBlockDestination());
            } else if (vibrationData.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibrationData.getEntityDestination());
            } else {
                return null;
            }

            return new Vibration(
                    vibrationData.getStart(),
                    destination,
                    vibrationData.getTicks()
            );
        } else if (data instanceof ShriekData shriekData) {
            // Shriek data reduces to its delay alone.
            return shriekData.getDelay();
        } else if (data instanceof SculkChargeData sculkChargeData) {
            // Sculk charge data reduces to its roll alone.
            return sculkChargeData.getRoll();
        }  else if (data instanceof BlockTexture blockTexture) {
            return Bukkit.createBlockData(blockTexture.getMaterial());
        } else if (data instanceof ItemTexture itemTexture) {
            return itemTexture.getItemStack();
        } else if (data instanceof DustColorTransitionData dustColorTransitionData) {
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB(dustColorTransitionData.getRed(), dustColorTransitionData.getGreen(), dustColorTransitionData.getBlue()),
                    Color.fromRGB(dustColorTransitionData.getFadeRed(), dustColorTransitionData.getFadeGreen(), dustColorTransitionData.getFadeBlue()),
                    dustColorTransitionData.getSize()
            );
        } else if (data instanceof DustData dustData) {
            // Dust colors are turned into something the target particle understands: a note value
            // for NOTE, a transition to the same color or dust options at size 1 for particles
            // that take them, no data for particles that take none, and a plain Color for the rest.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(
                        dustData.getRed(), dustData.getGreen(), dustData.getBlue()
                ));
            } else if (asBukkit(data.getEffect()) != null && asBukkit(data.getEffect()).getDataType().equals(org.bukkit.Particle.DustTransition.class)) {
                // The repeated asBukkit(Particle) calls in these conditions are answered from the
                // cache once a particle has been resolved.
                Color color = Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1F);
            } else if (asBukkit(data.getEffect()) != null && asBukkit(data.getEffect()).getDataType().equals(Void.class)) {
                return null;
            } else if (asBukkit(data.getEffect()) != null && asBukkit(data.getEffect()).getDataType().equals(org.bukkit.Particle.DustOptions.class)) {
                return new org.bukkit.Particle.DustOptions(
                        Color.fromRGB(dustData.getRed(), dustData.getGreen(), dustData.getBlue()),
                        1F
                );
            } else {
                return Color.fromRGB(dustData.getRed(), dustData.getGreen(), dustData.getBlue());
            }
        } else if (data instanceof NoteColor noteColor) {
            // A NoteColor already holds its note, which is passed on as is.
            return noteColor.getNote();
        } else if (data instanceof RegularColor regularColor) {
            // Unlike DustData, this branch picks its form by comparing wrapper particle constants,
            // not the Bukkit data type. NOTE gets a note, DUST_COLOR_TRANSITION a same-color
            // transition of size 1, DUST_PLUME no data, and every other particle DustOptions at
            // size 1.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(
                        regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()
                ));
            } else if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1F);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            } else {
                return new org.bukkit.Particle.DustOptions(
                        Color.fromRGB(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()),
                        1F
                );
            }
        }

        return null;
    }

    /**
     * Creates a default data object based on the particle's data type.
     *
     * @param particle - The particle.
     * @return - The data object, or null if not possible to create
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        // Items and blocks default to BARRIER, a transition to white fading to black at size 1,
        // Float and Integer to 0, and MaterialData to BARRIER. Vibration and any unlisted type
        // give null, so spawnParticle returns false for such particles.
        Class<?> dataType = particle.getDataType();

        // A particle taking a Color, as ENTITY_EFFECT does here, gets red; otherwise ENTITY_EFFECT
        // gets DustOptions whatever its data type is.
        if (dataType.equals(Color.class)) {
            return Color.RED;
        } else if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1F);
        } else if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        } else if(dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if(dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1F);
        } else if(dataType.equals(Float.class)) {
            return 0F;
        } else if(dataType.equals(Integer.class)) {
            return 0;
        } else if(dataType.equals(org.bukkit.material.MaterialData.class)) {
            return new org.bukkit.material.MaterialData(Material.BARRIER);
        } else if(dataType == null || dataType.equals(Void.class) || dataType.equals(org.bukkit.Vibration.class)) {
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
    public void stopSound(org.bukkit.Sound sound) {
        // Goes through getBukkit, which returns the same wrapped player that the other methods use
        // directly.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
