/*
 * Adapts a Bukkit Player to the PlayerWrapper interface, mostly by forwarding calls, with two
 * parts that carry their own logic. Totem use is emulated: consumeTotemOfUndying finds a totem in
 * a hand, fires an EntityResurrectEvent and, if that succeeds, applies the revival. It records the
 * time in a static per-UUID map, which getTotemCooldownTicks and later consumes read to enforce a
 * 500 ms cooldown. Particle spawning turns the library's Particle into a Bukkit particle (cached
 * statically) and its ParticleData into the object Bukkit expects. It supplies placeholder data
 * when a particle needs some, then spawns the particle through this player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.wrappers;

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
     * Caches each library Particle's resolved Bukkit particle for all instances. Failed lookups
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
        return factory;
    }

    @Override
    public Player getBukkit() {
        return player;
    }

    /**
     * Maps a player UUID to the System.currentTimeMillis of that player's last successful totem
     * use. Because the map is static, the cooldown follows the player across wrapper instances.
     * Entries are only ever overwritten, never removed.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId();
        if (totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;

            if (elapsedTime < 500) {
                // Converts the remaining milliseconds into 50 ms ticks, rounding up. With 120 ms
                // elapsed, 380 ms remain, and 380 / 50 = 7.6 gives 8 ticks. With 499 ms elapsed
                // the result is 1.
                return (int) Math.ceil((500 - elapsedTime) / 50.0);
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

            // A second use within 500 ms of the last one fails before any inventory check or event
            // is fired.
            if (elapsedTime < 500) {
                return false;
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;
        // The main hand is checked first, so with totems in both hands only the main-hand stack is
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

        // Listeners can cancel the revival. When they do, nothing is consumed, no cooldown is
        // recorded and false is returned.
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // The stack is decremented and written back into its slot. A stack that reaches zero,
            // for example a single totem, is replaced with AIR.
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }
            player.setHealth(1);
            // Existing regeneration, absorption and fire resistance are removed first so the new
            // effects replace them rather than compete with them. Amplifier 1 means level II.
            // Durations are in ticks: 900 is 45 s, 100 is 5 s and 800 is 40 s.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }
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
        // Always returns true, so the result carries no success information. The same holds for
        // setItemInOffHand.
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
        // The library attribute is mapped by constant name. valueOf throws if Bukkit has no
        // constant with the same name.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // Rejects a null particle with a NullPointerException before any lookup.
        if (particle == null) {
            throw new NullPointerException("particle is marked non-null but is null");
        }

        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        // A particle with no Bukkit counterpart on this server version spawns nothing and returns
        // false.
        if (bukkitParticle == null) {
            return false;
        }

        Object bukkitData = asBukkit(data);
        // If the caller gave no data, or data that converts to null, but the particle needs data,
        // a placeholder from createDefaultData is used. If no placeholder exists, false is
        // returned without spawning.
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
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
                // The note colour is passed through offsetX with a count of 0
                int note = (int) data;
                // Note 12 becomes 12 / 24 = 0.5, and note 0 stays 0. The caller's count, offsets
                // and extra are not used for NOTE.
                double value = note == 0 ? 0 : note / 24.0D;
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            } else if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }
        // Reached with null data, or with data that matches the particle's data type.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The mapper gives the particle's name for the running Minecraft version. A name of NONE,
        // in any case, means the particle has no counterpart on this version and is checked before
        // the cache.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The enum constant name is tried first, then the version-specific name. The first
                // one Bukkit's enum accepts is cached.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignoredFirst) {
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignoredSecond) {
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
        if (data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Vibration.Destination destination;
            // A block destination wins over an entity destination. With neither, the data converts
            // to null, and createDefaultData has no Vibration placeholder, so spawning returns
            // false.
            if (vibration.getBlockDestination() != null) {
                destination = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        }

        if (data instanceof ShriekData) {
            ShriekData shriek = (ShriekData) data;
            // Shriek and sculk charge pass their single value straight through. The isInstance
            // check at spawn time decides whether it fits the particle.
            return shriek.getDelay();
        }

        if (data instanceof SculkChargeData) {
            SculkChargeData sculkCharge = (SculkChargeData) data;
            return sculkCharge.getRoll();
        }

        if (data instanceof BlockTexture) {
            BlockTexture blockTexture = (BlockTexture) data;
            // Builds block data in the default state of the texture's material.
            return Bukkit.createBlockData(blockTexture.getMaterial());
        }

        if (data instanceof ItemTexture) {
            ItemTexture itemTexture = (ItemTexture) data;
            return itemTexture.getItemStack();
        }

        if (data instanceof DustColorTransitionData) {
            DustColorTransitionData dustTransition = (DustColorTransitionData) data;
            // Color.fromRGB accepts each component only in the range 0 to 255, for both the start
            // colour and the fade colour.
            return new org.bukkit.Particle.DustTransition(
                    Color.fromRGB((int) dustTransition.getRed(), (int) dustTransition.getGreen(), (int) dustTransition.getBlue()),
                    Color.fromRGB(dustTransition.getFadeRed(), dustTransition.getFadeGreen(), dustTransition.getFadeBlue()),
                    dustTransition.getSize()
            );
        }

        if (data instanceof DustData) {
            DustData dust = (DustData) data;
            // Dust colour aimed at NOTE becomes a note index; otherwise it is shaped to the data
            // type of the target particle (DustTransition or DustOptions of size 1, or no data for
            // a particle taking none), else a bare Color.
            if (data.getEffect().equals(Particle.NOTE)) {
                // Produces the Integer note index that spawnBukkitParticle requires for NOTE.
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            }
            org.bukkit.Particle target = asBukkit(data.getEffect());
            Color dustColor = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            if (target != null && target.getDataType().equals(org.bukkit.Particle.DustTransition.class)) {
                return new org.bukkit.Particle.DustTransition(dustColor, dustColor, 1f);
            } else if (target != null && target.getDataType().equals(org.bukkit.Particle.DustOptions.class)) {
                return new org.bukkit.Particle.DustOptions(dustColor, 1f);
            } else if (target != null && target.getDataType().equals(Void.class)) {
                return null;
            }
            // Reached when the target particle does not resolve or takes another data type. A bare
            // Color is only accepted at spawn time by particles whose data type is Color.
            return Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
        }

        if (data instanceof NoteColor) {
            NoteColor noteColor = (NoteColor) data;
            return noteColor.getNote();
        }

        if (data instanceof RegularColor) {
            RegularColor regularColor = (RegularColor) data;
            // NOTE gets a note index, DUST_COLOR_TRANSITION a transition from the colour to
            // itself, DUST_PLUME no data, and any other particle DustOptions of size 1.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            }
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1f);
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue()), 1f);
        }
        // Unrecognised data types convert to null, so spawnParticle substitutes placeholder data
        // if the particle needs any.
        return null;
    }

    /**
     * Builds placeholder data by the particle's data type: red dust, a barrier item, barrier block
     * data, a white-to-black transition, or zero for Float and Integer. ENTITY_EFFECT gets red
     * DustOptions whatever its data type is.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();

        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1f);
        }
        if (dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        }
        if (dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        }
        if (dataType.equals(org.bukkit.Particle.DustTransition.class)) {
            return new org.bukkit.Particle.DustTransition(Color.WHITE, Color.BLACK, 1f);
        }
        if (dataType.equals(Float.class)) {
            return 0f;
        }
        if (dataType.equals(Integer.class)) {
            return 0;
        }
        if (dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        }
        // Void, Vibration and unrecognised types have no placeholder. The null result makes
        // spawnParticle return false.
        if (dataType == null || dataType.equals(Void.class) || dataType.equals(org.bukkit.Vibration.class)) {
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
        // getBukkit returns the same wrapped player, so this acts on it directly like the other
        // forwarding methods.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }

}
