package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.wrappers;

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

/**
 * Adapts a Bukkit Player to PlayerWrapper, translating the library's particle and particle data
 * types into Bukkit ones.
 */
public class PlayerWrapperImpl implements PlayerWrapper {

    /**
     * Shared static cache filled on first lookup; a plain HashMap, so concurrent lookups off the
     * main thread are not guarded.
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
     * Keyed by player UUID and static, so entries are shared across wrapper instances; an entry is
     * written on each successful totem consumption and never removed.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();


    /**
     * Gets the remaining cooldown time for the Totem of Undying in ticks.
     *
     * <p>This method checks if the Totem of Undying cooldown is active for the player
     * and returns the remaining time in ticks. If the cooldown is not active, it returns 0.</p>
     *
     * @return The remaining cooldown time in ticks, or 0 if the cooldown is not active.
     */
    @Override
    public int getTotemCooldownTicks() {
        // Without an entry for the player the result is always 0.
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            // Wall-clock milliseconds, so a clock change can make this negative and leave the
            // cooldown active.
            long elapsedTime = currentTime - lastConsumeTime;
            
            // Totem of Undying has a cooldown of 500 milliseconds (10 ticks)
            if (elapsedTime < 500) {
                // Convert the remaining cooldown time from milliseconds to ticks
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0); // 1 tick = 50 milliseconds
                // Rounded up, e.g. 120 ms elapsed leaves 380 ms, 380 / 50 = 7.6, returned as 8
                // ticks.
                return remainingTicks;
            }
        }
        return 0;
    }

    /**
     * Consumes the Totem of Undying for death prevention.
     *
     * <p>This method checks if the player has a Totem of Undying in either hand
     * and consumes it to prevent death, applying the totem's effects.</p>
     *
     * @return true if the totem was consumed successfully, false otherwise.
     */
    @Override
    public boolean consumeTotemOfUndying() {
        // Check if the player is already on cooldown
        UUID playerId = player.getUniqueId();
        // Same 500 ms window as getTotemCooldownTicks; inside it nothing is consumed and false is
        // returned.
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            
            // Totem of Undying has a cooldown of 500 milliseconds (10 ticks)
            if (elapsedTime < 500) {
                return false;
            }
        }

        // Both stay null unless a hand holds a totem; slot is the flag checked below.
        EquipmentSlot slot = null;
        ItemStack item = null;

        // Check main hand first
        if (player.getInventory().getItemInMainHand() != null &&
            player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            // The main hand wins when both hands hold a totem, so only that one is consumed.
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        }
        // Check off hand if main hand doesn't have the totem
        else if (player.getInventory().getItemInOffHand() != null &&
                player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        // If no totem found, return false
        if (slot == null) {
            return false;
        }

        // Create and call the entity resurrect event
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        // Listeners may cancel; in that case the item, health and effects are left untouched.
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // Decrease the item amount
            item.setAmount(item.getAmount() - 1);

            // Update the item in the appropriate hand
            if (slot == EquipmentSlot.HAND) {
                // A stack that reaches 0 is replaced with AIR rather than left with an amount of
                // 0.
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            // Apply totem effects
            player.setHealth(1.0);
            // Existing effects of these types are cleared first so the fixed durations below take
            // their place.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }
            // Durations are in ticks (900 = 45 s) and amplifier 1 is level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));

            // Play totem effect
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }
        // Return true if the event wasn't cancelled (totem was consumed successfully)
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
        // Mapped by name to Bukkit's Attribute; a name with no match throws, and an attribute the
        // player lacks gives a NullPointerException.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(
            @NonNull Particle particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra,
            ParticleData data) {
        // Null means the particle has no Bukkit counterpart on this server version, reported as
        // false.
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null) {
            return false;
        }

        Object bukkitData = asBukkit(data);
        if (bukkitData == null) {
            // A particle that needs data gets a default when none was supplied or the given data
            // could not be converted.
            if (!bukkitParticle.getDataType().equals(Void.class)) {
                bukkitData = createDefaultData(bukkitParticle);
                if (bukkitData == null) {
                    return false; // If it's still null, we cannot proceed as the particle requires data
                }
            }
        }

        // bukkitData is still null here only for particles whose data type is Void.
        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(
            org.bukkit.Particle particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra,
            Object data
    ) {
        if (data != null) {
            // NOTE takes its colour from an Integer note, not from the regular data argument.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                // Handle the special case for NOTE particle
                if (data instanceof Integer) {
                    int note = (int) data;
                    // Note 12 gives 12 / 24 = 0.5; the fraction is the colour value carried in the
                    // X offset.
                    double value = note == 0 ? 0d : note / 24D;
                    // With a count of 0 the X offset carries the note colour value
                    player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0d, 0d, 1d);
                    return true; // Particle spawned successfully
                } else {
                    // Any other data type for NOTE throws instead of returning false.
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
            } else if (!particle.getDataType().isInstance(data)) {
                // Mismatched data returns false rather than letting spawnParticle throw.
                return false; // Data does not match the expected type
            }
        }

        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true; // Particle spawned successfully
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The version-specific name is checked first; "NONE" marks a particle absent on the
        // running version.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null; // Particle is not available on this version
        }

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The enum constant name is tried first, then the version-specific name; only
                // successes are cached.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored) {
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignored1) {
                    // Failures are not cached, so an unknown particle is looked up again on every
                    // call.
                    return null; // Return null if the particle is not found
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
            Vibration.Destination destination;
            // A block destination takes priority over an entity destination; with neither set, no
            // data is produced.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null; // Invalid vibration data
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        } else if (data instanceof ShriekData shriek) {
            return shriek.getDelay();
        } else  if (data instanceof SculkChargeData sculkCharge) {
            return sculkCharge.getRoll();
        } else if (data instanceof BlockTexture blockTexture) {
            return Bukkit.createBlockData(blockTexture.getMaterial());
        } else if (data instanceof ItemTexture itemTexture) {
            return itemTexture.getItemStack();
        } else if (data instanceof DustColorTransitionData dustTransition) {
            return new org.bukkit.Particle.DustTransition(
                    org.bukkit.Color.fromRGB((int) dustTransition.getRed(), (int) dustTransition.getGreen(), (int) dustTransition.getBlue()),
                    org.bukkit.Color.fromRGB(dustTransition.getFadeRed(), dustTransition.getFadeGreen(), dustTransition.getFadeBlue()),
                    dustTransition.getSize()
            );
        } else if (data instanceof DustData dustData) {
            // The NOTE check must come before the generic colour branch, since NOTE expects an
            // Integer note, not a Color.
            if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dustData.getRed(), dustData.getGreen(), dustData.getBlue()));
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_COLOR_TRANSITION)) {
                org.bukkit.Color color = org.bukkit.Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_PLUME)) {
                return null;
            } else {
                // DustOptions for particles expecting them, otherwise a plain Color; an unmatching
                // type is then rejected by the spawn type check.
                org.bukkit.Color color = org.bukkit.Color.fromRGB((int) dustData.getRed(), (int) dustData.getGreen(), (int) dustData.getBlue());
                org.bukkit.Particle bukkitEffect = asBukkit(data.getEffect());
                if (bukkitEffect != null && org.bukkit.Particle.DustOptions.class.equals(bukkitEffect.getDataType())) {
                    return new org.bukkit.Particle.DustOptions(color, 1.0f);
                }
                return color;
            }
        } else if (data instanceof NoteColor noteColor) {
            return noteColor.getNote();
        } else if (data instanceof RegularColor regularColor) {
            if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            }
            if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_COLOR_TRANSITION)) {
                org.bukkit.Color color = org.bukkit.Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle.DUST_PLUME)) {
                return null;
            }
            // Other non-NOTE regular colours become DustOptions of size 1.
            return new org.bukkit.Particle.DustOptions(
                    org.bukkit.Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()),
                    1.0f
            );
        }

        // Null here lets spawnParticle fall back to default data for the particle.
        return null; // Unsupported particle data type
    }

    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();

        // ENTITY_EFFECT gets DustOptions whatever its declared data type; the spawn type check may
        // then reject it.
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1.0F); // Red color, size 1
        } else if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER); // Default ItemStack
        } else if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER); // Default BlockData
        } else if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1.0F); // Default dust transition
        } else if (dataType.equals(Float.class)) {
            return 0.0F;
        } else if (dataType.equals(Integer.class)) {
            return 0;
        } else if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if (dataType == null || dataType.equals(Void.class) || dataType.equals(Vibration.class)) {
            return null; // No data required
        } else {
            return null;
        }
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
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }
}
