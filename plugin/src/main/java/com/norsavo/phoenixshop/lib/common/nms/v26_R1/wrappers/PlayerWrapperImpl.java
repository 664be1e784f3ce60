/*
 * Adapts a Bukkit Player to PlayerWrapper, mostly by forwarding calls, plus two larger features.
 * Totem resurrection is simulated by hand: it checks a half-second per-player cooldown kept in a
 * static map shared by every instance, takes a totem from a hand, fires EntityResurrectEvent and
 * applies the healing effects. Particle spawning resolves the library Particle to a Bukkit
 * particle for the running version, converts ParticleData into the Bukkit data object, substitutes
 * default data when the particle requires some, and finally type-checks and sends the particle to
 * this player only.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.wrappers;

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

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Vibration;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerWrapperImpl implements PlayerWrapper {
    /**
     * Static cache from library particle to resolved Bukkit particle, shared by all wrappers. Only
     * successful lookups are stored, so a particle that fails to resolve is looked up again on
     * every call.
     */
    private static final Map<Particle, org.bukkit.Particle> LAZY_PARTICLE_MAPPER = new HashMap<>();

    private final NMSFactory factory;
    private final org.bukkit.entity.Player player;

    public PlayerWrapperImpl(NMSFactory factory, org.bukkit.entity.Player player) {
        this.factory = factory;
        this.player = player;
    }

    @Override
    public NMSFactory getNMSFactory() {
        return factory;
    }

    @Override
    public org.bukkit.entity.Player getBukkit() {
        return this.player;
    }

    /**
     * Last successful totem use per player, in epoch milliseconds; static so the cooldown holds
     * across new wrapper instances for the same player.
     */
    private static final java.util.HashMap<java.util.UUID, Long> totemCooldownMap = new java.util.HashMap<>();


    @Override
    public int getTotemCooldownTicks() {
        java.util.UUID playerId = player.getUniqueId();

        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            if (elapsedTime < 500) { // Still on cooldown
                // Converts the remaining milliseconds to ticks at 50 ms per tick, rounding up: 120
                // ms elapsed leaves 380 ms, 380 / 50 = 7.6, reported as 8 ticks.
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
            }
        }
        return 0; // No active cooldown
    }

    /**
     * Consumes the Totem of Undying for a player and applies its resurrection effects.
     *
     * @return true: totem consumed, false: couldn't consume totem
     */
    @Override
    public boolean consumeTotemOfUndying() {

        java.util.UUID playerId = player.getUniqueId();

        // Same 500 ms window as getTotemCooldownTicks; inside it the call returns false before
        // touching the inventory or firing any event.
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            if (elapsedTime < 500) { // less than 0.5 seconds (10 server ticks)
                // Cooldown active
                return false;
            }
        }
        org.bukkit.inventory.EquipmentSlot slot = null;
        org.bukkit.inventory.ItemStack item = null;
        // The main hand is checked first, so when both hands hold a totem the main-hand one is
        // used.
        if (player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(org.bukkit.Material.TOTEM_OF_UNDYING)) {
            slot = org.bukkit.inventory.EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if (player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(org.bukkit.Material.TOTEM_OF_UNDYING)) {
            slot = org.bukkit.inventory.EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        if (slot == null) {
            return false;
        }

        // Listeners may cancel the event. Only when it is not cancelled are the cooldown recorded,
        // the totem taken and the effects applied; a cancelled event returns false and leaves the
        // totem in place.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());

            // The held stack is decremented and written back below; when it reaches zero the slot
            // is set to AIR so no zero-sized stack stays there.
            item.setAmount(item.getAmount() - 1);

            if (slot == org.bukkit.inventory.EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : item);
            } else if (slot == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : item);
            }

            player.setHealth(1.0);

            // These three effects are removed first so the fresh ones below start with full
            // duration and the stated amplifier.
            final org.bukkit.potion.PotionEffectType[] removeChecks = new org.bukkit.potion.PotionEffectType[]{org.bukkit.potion.PotionEffectType.REGENERATION, org.bukkit.potion.PotionEffectType.ABSORPTION, org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE};

            for (org.bukkit.potion.PotionEffectType type : removeChecks) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks: regeneration 900 (45 s), absorption 100 (5 s), fire
            // resistance 800 (40 s); amplifier 1 means level II.
            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.REGENERATION, 600 + 300, 1));
            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE, 600 + 200, 1));

            player.playEffect(org.bukkit.EntityEffect.TOTEM_RESURRECT);
        }
        // Reaches here with the slot found, so the result is simply whether the event went
        // through.
        return !event.isCancelled();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        player.setCooldown(material, ticks);
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemInMainHand() {
        return player.getInventory().getItemInMainHand();
    }

    @Override
    public boolean setItemInMainHand(org.bukkit.inventory.ItemStack item) {
        // Always reports success; the Bukkit setter returns nothing to check.
        player.getInventory().setItemInMainHand(item);
        return true;
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemInOffHand() {
        return player.getInventory().getItemInOffHand();
    }

    @Override
    public boolean setItemInOffHand(org.bukkit.inventory.ItemStack item) {
        player.getInventory().setItemInOffHand(item);
        return true;
    }

    @Override
    public int getPing() {
        return player.getPing();
    }

    @Override
    public double getBaseAttributeValue(Attribute attribute) {
        // Maps the wrapper attribute to Bukkit's by constant name, so an attribute name Bukkit
        // does not define throws.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // Null means the particle has no Bukkit counterpart for this server version; nothing is
        // spawned and false is returned.
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if (bukkitParticle == null)
            return false;

        Object bukkitData = asBukkit(data);
        // Data missing or converted to null is replaced by a placeholder only when the Bukkit
        // particle needs data; for example a block-data particle with no data gets barrier block
        // data. Without a usable default, false is returned.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            if (bukkitData == null)
                return false;
        }

        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    /**
     * With non-null data, NOTE requires an Integer and is converted to a color value; any other
     * particle must receive an instance of its Bukkit data type or false is returned. Null data is
     * passed through unchanged.
     */
    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {

            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer))
                    throw new IllegalArgumentException("Data expected to be Integer");

                int note = (int) data;

                // Maps the note value onto the 0–1 color range, e.g. note 12 gives 0.5. With count
                // 0 the client reads offsetX as the note color, so the caller's count and offsets
                // are ignored here.
                double value = note == 0 ? 0 : ((double) note / 24d);
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0d, 0d, 1d);
                return true;
            } else if (!particle.getDataType().isInstance(data))
                return false;

        }
        // Null data reaches this line only for particles whose data type is Void, since
        // spawnParticle returns false otherwise.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    /**
     * Resolves the version-specific name first so a particle marked NONE for this version is
     * rejected before the cache is consulted. The library constant name is tried before the
     * version-specific name.
     */
    private org.bukkit.Particle asBukkit(Particle effect) {
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE"))
            return null;

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {

            try { // In case the enum is a Bukkit particle, only in that case the name is the same
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit); // lazy the result
            } catch (Exception ignored) {
                try { // if name isn't the same and couldn't be fetched, then give the mapped one.
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit); // lazy the result
                } catch (Exception ignored2) { // couldn't be found, still not implemented or is not valid.
                    return null;
                }
            }
        }
        return bukkit;
    }

    /**
     * Converts each known data type to the object Bukkit expects for it; unknown types, and
     * vibrations with no destination, yield null, which spawnParticle then treats as missing data.
     */
    private Object asBukkit(ParticleData data) {
        if (data == null) {
            return null;
        }

        if (data instanceof VibrationData vibration) {
            Vibration.Destination destination;

            // A block destination wins when both destinations are set.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }

            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        }

        if (data instanceof ShriekData shriek) {
            return shriek.getDelay();
        }

        if (data instanceof SculkChargeData sculkCharge) {
            return sculkCharge.getRoll();
        }

        if (data instanceof BlockTexture blockTexture) {
            return org.bukkit.Bukkit.createBlockData(blockTexture.getMaterial());
        }

        if (data instanceof ItemTexture itemTexture) {
            return itemTexture.getItemStack();
        }

        if (data instanceof DustColorTransitionData dustColorTransition) {
            return new org.bukkit.Particle.DustTransition(
                    org.bukkit.Color.fromRGB((int) dustColorTransition.getRed(), (int) dustColorTransition.getGreen(), (int) dustColorTransition.getBlue()),
                    org.bukkit.Color.fromRGB(dustColorTransition.getFadeRed(), dustColorTransition.getFadeGreen(), dustColorTransition.getFadeBlue()),
                    dustColorTransition.getSize()
            );
        }

        // Dust data is shaped by the target particle: for notes it becomes a note value, for
        // particles taking DustOptions or DustTransition a size-1 value of that type, for
        // particles taking no data none, and for every other particle a bare Color.
        if (data instanceof DustData dust) {
            // Dust data is shaped by the target particle: for notes it becomes a note value, for
            // particles taking DustOptions or DustTransition a size-1 value of that type, for
            // particles taking no data none, and for every other particle a bare Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            }

            // The target particle is resolved again only to pick the data shape; if it cannot be
            // resolved none of the checks below match and a bare Color is returned.
            org.bukkit.Particle target = asBukkit(data.getEffect());
            org.bukkit.Color dustColor = org.bukkit.Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            if (target != null && target.getDataType().equals(org.bukkit.Particle.DustTransition.class)) {
                return new org.bukkit.Particle.DustTransition(dustColor, dustColor, 1.0f);
            }
            if (target != null && target.getDataType().equals(org.bukkit.Particle.DustOptions.class)) {
                return new org.bukkit.Particle.DustOptions(dustColor, 1.0f);
            }
            if (target != null && target.getDataType().equals(Void.class)) {
                return null;
            }

            return org.bukkit.Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
        }

        // Yields the Integer note that spawnBukkitParticle requires for NOTE.
        if (data instanceof NoteColor noteColor) {
            return noteColor.getNote();
        }

        if (data instanceof RegularColor regularColor) {
            // Regular colors become a note value for NOTE, a same-color transition of size 1 for
            // DUST_COLOR_TRANSITION, nothing for DUST_PLUME, and size-1 DustOptions for every
            // other particle.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            }

            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                org.bukkit.Color color = org.bukkit.Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1.0f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }

            return new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1.0f);
        }

        return null;
    }

    /**
     * Builds placeholder data from the particle's data type: red dust, barrier items or blocks, a
     * white-to-black transition, or zero for Float and Integer. ENTITY_EFFECT gets red DustOptions
     * whatever its declared type. Types not listed, including Vibration and Void, give null, so
     * spawnParticle returns false for a particle that needs such data.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();

        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(org.bukkit.Color.RED, 1);
        }

        if (dataType.equals(org.bukkit.inventory.ItemStack.class)) {
            return new org.bukkit.inventory.ItemStack(org.bukkit.Material.BARRIER);
        }

        if (dataType.equals(org.bukkit.block.data.BlockData.class)) {
            return org.bukkit.Bukkit.createBlockData(org.bukkit.Material.BARRIER);
        }

        if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(
                    org.bukkit.Color.WHITE, // Starting color
                    org.bukkit.Color.BLACK, // Ending color
                    1.0f // Size multiplier
            );
        }

        if (dataType.equals(Float.class)) {
            return 0.0f;
        }

        if (dataType.equals(Integer.class)) {
            return 0;
        }

        if (dataType.equals(org.bukkit.material.MaterialData.class)) {
            return new org.bukkit.material.MaterialData(org.bukkit.Material.BARRIER);
        }

        // Both this branch and the fall-through return null.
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
