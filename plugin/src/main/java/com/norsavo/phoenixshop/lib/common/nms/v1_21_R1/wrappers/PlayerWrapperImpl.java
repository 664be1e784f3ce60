/*
 * Adapts a Bukkit Player to the plugin's PlayerWrapper, mostly by delegating to the player and its
 * inventory. Two parts do real work. The first is totem of undying use, which runs the resurrect
 * event, takes the item and applies the effects itself behind a 500 ms per-player cooldown. The
 * second is particle spawning: spawnParticle maps the plugin particle to a Bukkit one, converts or
 * invents its data, checks the data type and shows the particle to this player alone. The cooldown
 * table and the particle cache are static, so every wrapper instance shares them.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.wrappers;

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
     * Holds each plugin particle's Bukkit particle after its first successful lookup. Failed
     * lookups are not stored, so they are tried again on every call.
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
     * Holds the time in milliseconds of each player's last successful totem use, keyed by UUID. A
     * cooldown is active while less than 500 ms have passed since then.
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
                // Ticks are 50 ms each and the result is rounded up. With 120 ms elapsed, (500 -
                // 120) / 50.0 = 7.6, which gives 8. Once 500 ms have passed, or when there is no
                // entry, the result is 0.
                int remainingTicks = (int) Math.ceil((500 - elapsedTime) / 50.0);
                return remainingTicks;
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

            // This uses the same 500 ms window as getTotemCooldownTicks, and a use inside it fails
            // before the inventory is looked at.
            if (elapsedTime < 500) {
                return false;
            }
        }

        EquipmentSlot slot = null;
        ItemStack item = null;

        // The main hand is checked first, so a totem there is used even when the off hand also
        // holds one.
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

        EntityResurrectEvent event = new EntityResurrectEvent(player);
        // Listeners see the event before anything changes. If one cancels it, the method returns
        // false and the cooldown, item, health and effects all stay as they were.
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            totemCooldownMap.put(playerId, System.currentTimeMillis());
            // The stack is shrunk in place and written back. When the last totem is used, the slot
            // is set to air instead of holding an empty stack.
            item.setAmount(item.getAmount() - 1);
            if (slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            } else if (slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }

            // Health is set to exactly 1 whatever it was. Then the three effects are cleared and
            // added afresh, so the durations and levels in force are the ones given below.
            player.setHealth(1);

            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }

            // Durations are in ticks: 900 is 45 seconds of regeneration, 100 is 5 seconds of
            // absorption and 800 is 40 seconds of fire resistance, each at amplifier 1.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        // The cancel flag is read again, so the result is true only when the totem was actually
        // used.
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
        // This always reports success, because the inventory call gives no result to check.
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
        // The plugin attribute is matched to the Bukkit attribute of the same name. A name with no
        // Bukkit match makes valueOf throw IllegalArgumentException.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // A false result means the particle has no Bukkit counterpart on the running server
        // version.
        org.bukkit.Particle bukkitParticle = this.asBukkit(particle);
        if (bukkitParticle == null) {
            return false;
        }

        Object bukkitData = this.asBukkit(data);
        // Data is invented only when none could be converted and the particle needs some.
        // Particles whose data type is Void go on with null.
        if (bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = this.createDefaultData(bukkitParticle);
            if (bukkitData == null) {
                return false;
            }
        }
        return this.spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if (data != null) {
            // NOTE is sent with count 0, the note passed as offsetX and extra set to 1. The note
            // is scaled, so note 12 gives 12 / 24.0 = 0.5. The caller's count, offsets and extra
            // are not used.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) {
                    throw new IllegalArgumentException("Data expected to be Integer");
                }
                int note = (Integer) data;
                double value = note == 0 ? 0 : note / 24.0;
                this.player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            } else if (!particle.getDataType().isInstance(data)) {
                return false;
            }
        }
        // This is reached with matching data or with null data, and the particle is shown to this
        // player only.
        this.player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The mapper gives the particle's name for the running Minecraft version. NONE means the
        // particle is unavailable there, and it is checked before the cache on every call.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if (effectName.equalsIgnoreCase("NONE")) {
            return null;
        }

        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if (bukkit == null) {
            try {
                // The plugin constant's own name is tried first and the version-mapped name
                // second. Whichever one resolves is cached under the plugin particle.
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
        if (data == null) {
            return null;
        }

        if (data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Vibration.Destination o;
            // A block destination wins over an entity destination. With neither set there is no
            // target, and the data converts to null.
            if (vibration.getBlockDestination() != null) {
                o = new Vibration.Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                o = new Vibration.Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }
            return new Vibration(vibration.getStart(), o, vibration.getTicks());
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
            DustColorTransitionData dustTransition = (DustColorTransitionData) data;
            // A two-color transition keeps its own start color, fade color and size. Color.fromRGB
            // throws for any component outside 0 to 255.
            return new org.bukkit.Particle.DustTransition(Color.fromRGB((int) dustTransition.getRed(), (int) dustTransition.getGreen(), (int) dustTransition.getBlue()), Color.fromRGB(dustTransition.getFadeRed(), dustTransition.getFadeGreen(), dustTransition.getFadeBlue()), dustTransition.getSize());
        } else if (data instanceof DustData) {
            DustData dust = (DustData) data;
            // One dust color serves several particles. NOTE gets the note computed from the color,
            // DUST_COLOR_TRANSITION gets a transition from the color to itself at the dust size,
            // DUST_PLUME gets null, and any other effect gets plain dust options.
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            }
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, dust.getSize());
            } else if (data.getEffect().equals(Particle.DUST_PLUME)) {
                // Null here makes spawnParticle fall back to createDefaultData whenever the
                // particle still expects data.
                return null;
            }
            return new org.bukkit.Particle.DustOptions(Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue()), dust.getSize());
        } else if (data instanceof NoteColor) {
            NoteColor noteColor = (NoteColor) data;
            return noteColor.getNote();
        } else if (data instanceof RegularColor) {
            RegularColor regularColor = (RegularColor) data;
            if (data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(regularColor.getRed(), regularColor.getGreen(), regularColor.getBlue()));
            }
            // The transition effect takes a transition from the color to itself at size 1; dust
            // plume takes no data.
            if (data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color color = Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
                return new org.bukkit.Particle.DustTransition(color, color, 1);
            }
            if (data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            // Any other effect receives a plain Bukkit color built from the three components.
            return Color.fromRGB((int) regularColor.getRed(), (int) regularColor.getGreen(), (int) regularColor.getBlue());
        }
        // Data types not listed above convert to null, which spawnParticle then treats the same as
        // missing data.
        return null;
    }

    /**
     * Fallback data for a particle that needs data; null when none can be made, such as for
     * vibration. ENTITY_EFFECT is given a color when its data type is a color, else dust options.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        if (dataType.equals(Color.class)) {
            return Color.RED;
        }
        if (dataType.equals(org.bukkit.Particle.DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new org.bukkit.Particle.DustOptions(Color.RED, 1);
        }

        // Texture particles fall back to a barrier item, block or material data, so a particle is
        // still spawned when no texture was given.
        if (dataType.equals(ItemStack.class)) {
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
            // Null here, as for any unmatched type, makes spawnParticle return false without
            // spawning anything.
            return null;
        }

        return null;
    }

    /**
     * Set collidable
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
        // This goes through getBukkit(), which returns the same player object the other methods
        // use.
        this.getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        this.player.openBook(item);
    }
}
