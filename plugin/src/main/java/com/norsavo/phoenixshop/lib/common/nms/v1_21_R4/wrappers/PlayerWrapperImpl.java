/*
 * Adapts a Bukkit Player to PlayerWrapper, mostly by forwarding calls to the player or its
 * inventory, with two areas that hold real logic. A manual totem-of-undying use checks a
 * per-player 500 ms cooldown in a static map that all wrappers share, then takes a totem from the
 * main hand or off hand and fires EntityResurrectEvent. If the event isn't cancelled, it uses up
 * the totem, records the time and applies health, effects and the animation, and
 * getTotemCooldownTicks reads the same map. Particle spawning maps the plugin's Particle to a
 * Bukkit particle (memoized in a static map), turns ParticleData into the Bukkit data object that
 * particle expects, falls back to default data when none is usable, and spawns the particle for
 * this player alone.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.wrappers;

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
     * Filled lazily by asBukkit(Particle) and kept static, so one lookup serves every wrapper
     * instance, while failed lookups are not stored.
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
     * Holds the epoch-millisecond time of each player's last successful totem use, keyed by UUID.
     * It is written only by consumeTotemOfUndying and read by both totem methods.
     */
    private static final HashMap<UUID, Long> totemCooldownMap = new HashMap<>();

    @Override
    public int getTotemCooldownTicks() {
        UUID playerId = player.getUniqueId(); // Suponiendo que tienes acceso al jugador
        // Primero, verifica si el jugador está en el mapa
        if(totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            // For example, a totem used 120 ms ago leaves 380 ms, which is 7.6 ticks and rounds up
            // to 8. At 500 ms or more, or with no entry, the result is 0.
            long elapsedTime = currentTime - lastConsumeTime;
            // Si el jugador ha consumido un tótem hace menos de 500ms...
            if (elapsedTime < 500) {
                // Calcula el tiempo restante en milisegundos
                long remainingTimeMs = 500 - elapsedTime;
                // Convertir de milisegundos a ticks y asegurarse de que el tiempo restante sea positivo
                int remainingTicks = (int) Math.ceil(remainingTimeMs / 50.0); // Asume 50 ms por tick
                return remainingTicks; // Retornar el tiempo restante en ticks
            }
        }
        // Si el jugador no ha consumido ningún tótem recientemente o el tiempo de espera ha pasado,
        // o el jugador no está en el mapa, retorna 0.
        return 0;
    }


    @Override
    public boolean consumeTotemOfUndying() {
        // This uses the same window as getTotemCooldownTicks, so whenever that method would return
        // more than 0, this one returns false.
        UUID playerId = player.getUniqueId(); // Suponiendo que tienes acceso al jugador
        // Primero, verifica si el jugador está en el mapa
        if(totemCooldownMap.containsKey(playerId)) {
            long lastConsumeTime = totemCooldownMap.get(playerId);
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConsumeTime;
            // Si el jugador ha consumido un tótem hace menos de 500ms...
            if (elapsedTime < 500) {
                // Devuelve false porque no ha pasado suficiente tiempo (medio segundo)
                return false;
            }
        }

        // The main hand is checked first, so a player holding a totem in each hand uses the
        // main-hand one; slot stays null only when neither hand holds a totem.
        EquipmentSlot slot = null;
        ItemStack item = null;

        // Comprobación del inventario del jugador
        if(player.getInventory().getItemInMainHand() != null && player.getInventory().getItemInMainHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.HAND;
            item = player.getInventory().getItemInMainHand();
        } else if(player.getInventory().getItemInOffHand() != null && player.getInventory().getItemInOffHand().getType().equals(Material.TOTEM_OF_UNDYING)) {
            slot = EquipmentSlot.OFF_HAND;
            item = player.getInventory().getItemInOffHand();
        }

        // Si no se encontró el ítem del tótem, entonces cancelamos y devolvemos false
        if(slot == null) {
            return false;
        }

        // Si todo está en orden, continuamos con el consumo del tótem
        EntityResurrectEvent event = new EntityResurrectEvent(player);
        // The event goes through the plugin manager so listeners can cancel it, and only its
        // cancelled flag is read afterwards.
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // Actualizar el conteo de ítems y cooldown
            item.setAmount(item.getAmount() - 1);
            // The reduced stack is written back into the slot it came from, and a stack that
            // reaches 0 (for example one totem) is replaced with air.
            if(slot == EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(item.getAmount() <= 0 ? new ItemStack( Material.AIR) : item);
            } else if(slot == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item);
            }
            // The cooldown starts only after a successful use, so a missing totem or a cancelled
            // event leaves the earlier time in place.
            totemCooldownMap.put(playerId, System.currentTimeMillis());

            // Aplicar los efectos del tótem al jugador
            player.setHealth(1.0d);
            // Existing effects of these three types are removed first so the new ones replace
            // them, whatever their current level or duration.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.REGENERATION, PotionEffectType.ABSORPTION, PotionEffectType.FIRE_RESISTANCE}) {
                player.removePotionEffect(type);
            }
            // Durations are in ticks, so 900, 100 and 800 are 45, 5 and 40 seconds at 20 ticks per
            // second, and amplifier 1 gives level II.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 1));

            // Lanzar el efecto del tótem
            player.playEffect(EntityEffect.TOTEM_RESURRECT);
        }

        // Returns true exactly when the event was not cancelled, which is when a totem was used.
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
        // Returns true in every case; the inventory call gives no result to check.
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
        // Converts the wrapper attribute to Bukkit's by constant name and returns the base value,
        // which is the value before modifiers.
        return player.getAttribute(org.bukkit.attribute.Attribute.valueOf(attribute.name())).getBaseValue();
    }

    @Override
    public boolean spawnParticle(@NonNull Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData data) {
        // Returns false when the particle has no Bukkit counterpart on the running version.
        org.bukkit.Particle bukkitParticle = asBukkit(particle);
        if(bukkitParticle == null) return false;
        Object bukkitData = asBukkit(data);
        // Data that is missing or can't be converted is replaced with a default only when the
        // particle takes data, while Void-typed particles go on with null.
        if(bukkitData == null && !bukkitParticle.getDataType().equals(Void.class)) {
            bukkitData = createDefaultData(bukkitParticle);
            // Fails when no default exists; for example, a vibration with no destination converts
            // to null and has no default.
            if(bukkitData == null) return false;
        }
        return spawnBukkitParticle(bukkitParticle, x, y, z, count, offsetX, offsetY, offsetZ, extra, bukkitData);
    }

    private boolean spawnBukkitParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        if(data != null) {
            // A note particle takes its color from offsetX, so the Integer note is scaled by 1/24
            // and sent with count 0 and extra 1, which ignores the caller's count and offsets;
            // note 12 gives 0.5.
            if (particle.equals(org.bukkit.Particle.NOTE)) {
                if (!(data instanceof Integer)) throw new IllegalArgumentException("Data expected to be Integer");
                int note = (Integer) data;
                double value = note == 0 ? 0 : note / 24.0;
                player.spawnParticle(org.bukkit.Particle.NOTE, x, y, z, 0, value, 0, 0, 1);
                return true;
            }
            // Data whose type doesn't match the particle's data type makes the call return false
            // without spawning anything.
            if(!particle.getDataType().isInstance(data)) return false;
        }
        // Null data reaches this point only for particles whose data type is Void.
        player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        return true;
    }

    private org.bukkit.Particle asBukkit(Particle effect) {
        // The mapper gives the particle's name for the running Minecraft version, and "NONE" marks
        // the particle as unavailable, returning null before the cache is consulted.
        String effectName = effect.getFieldNameMapper().apply(ServerVersion.MINECRAFT_VERSION);
        if(effectName.equalsIgnoreCase("NONE")) return null;
        org.bukkit.Particle bukkit = LAZY_PARTICLE_MAPPER.get(effect);
        if(bukkit == null) {
            try {
                // The lookup tries the enum constant's own name first, then the version-specific
                // name. Only a success is cached, so a name that fails both is retried on every
                // call.
                bukkit = org.bukkit.Particle.valueOf(effect.name());
                LAZY_PARTICLE_MAPPER.put(effect, bukkit);
            } catch (Exception ignored) {
                try {
                    bukkit = org.bukkit.Particle.valueOf(effectName);
                    LAZY_PARTICLE_MAPPER.put(effect, bukkit);
                } catch (Exception ignored1) {
                    return null;
                }
            }
        }
        return bukkit;
    }

    /**
     * Returns the Bukkit data object for the particle data, or null for null input, a type not
     * handled here, or a vibration with no destination. Branches are tested in order and the first
     * instanceof match decides.
     */
    private Object asBukkit(ParticleData data) {
        if(data == null) return null;

        if(data instanceof VibrationData) {
            VibrationData vibration = (VibrationData) data;
            Destination destination;
            // A block destination is preferred when both are set.
            if (vibration.getBlockDestination() != null) {
                destination = new Destination.BlockDestination(vibration.getBlockDestination());
            } else if (vibration.getEntityDestination() != null) {
                destination = new Destination.EntityDestination(vibration.getEntityDestination());
            } else {
                return null;
            }
            return new Vibration(vibration.getStart(), destination, vibration.getTicks());
        } else if(data instanceof ShriekData) {
            // Shriek data becomes its delay and sculk charge data becomes its roll, which are the
            // bare values those particles take.
            return ((ShriekData) data).getDelay();
        } else if(data instanceof SculkChargeData) {
            return ((SculkChargeData) data).getRoll();
        } else if(data instanceof BlockTexture) {
            return Bukkit.createBlockData(((BlockTexture) data).getMaterial());
        } else if(data instanceof ItemTexture) {
            return ((ItemTexture) data).getItemStack();
        } else if(data instanceof DustColorTransitionData) {
            DustColorTransitionData transition = (DustColorTransitionData) data;
            return new DustTransition(
                    Color.fromRGB((int) transition.getRed(), (int) transition.getGreen(), (int) transition.getBlue()),
                    Color.fromRGB(transition.getFadeRed(), transition.getFadeGreen(), transition.getFadeBlue()),
                    transition.getSize()
            );
        } else if(data instanceof DustData) {
            DustData dust = (DustData) data;
            // Dust data aimed at the note particle becomes the Integer note that
            // NoteColor.calculateNote picks for its RGB color.
            if(data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(dust.getRed(), dust.getGreen(), dust.getBlue()));
            }
            Color color = Color.fromRGB((int) dust.getRed(), (int) dust.getGreen(), (int) dust.getBlue());
            org.bukkit.Particle bukkitEffect = asBukkit(data.getEffect());
            // With no Bukkit particle, DustOptions is assumed. Otherwise the particle's data type
            // chooses the form: a bare Color, a transition from the color to itself, null for
            // Void, or DustOptions of size 1.
            Class<?> type = bukkitEffect == null ? DustOptions.class : bukkitEffect.getDataType();
            if(Color.class.equals(type)) {
                return color;
            } else if(DustTransition.class.equals(type)) {
                return new DustTransition(color, color, 1);
            } else if(Void.class.equals(type)) {
                return null;
            }
            return new DustOptions(color, 1);
        }  else if(data instanceof NoteColor) {
            return ((NoteColor) data).getNote();
        } else if(data instanceof RegularColor) {
            RegularColor color = (RegularColor) data;
            // A regular color becomes a note value for note particles, a same-color transition for
            // dust color transitions, null for dust plume, and DustOptions of size 1 for anything
            // else.
            if(data.getEffect().equals(Particle.NOTE)) {
                return NoteColor.calculateNote(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue()));
            } else if(data.getEffect().equals(Particle.DUST_COLOR_TRANSITION)) {
                Color transition = Color.fromRGB((int) color.getRed(), (int) color.getGreen(), (int) color.getBlue());
                return new DustTransition(transition, transition, 1);
            } else if(data.getEffect().equals(Particle.DUST_PLUME)) {
                return null;
            }
            return new DustOptions(Color.fromRGB((int) color.getRed(), (int) color.getGreen(), (int) color.getBlue()), 1);
        }
        return null;
    }

    /**
     * Builds placeholder data for the particle's data type: red dust, a barrier item or block, a
     * white-to-black transition, or 0 for numbers. ENTITY_EFFECT also receives red DustOptions.
     * Null is returned for Void, Vibration and any other type, and spawnParticle treats that as
     * failure when data was needed.
     */
    private Object createDefaultData(org.bukkit.Particle particle) {
        Class<?> dataType = particle.getDataType();
        if(dataType.equals(DustOptions.class) || particle.equals(org.bukkit.Particle.ENTITY_EFFECT)) {
            return new DustOptions(Color.RED, 1);
        } else if(dataType.equals(ItemStack.class)) {
            return new ItemStack(Material.BARRIER);
        } else if(dataType.equals(BlockData.class)) {
            return Bukkit.createBlockData(Material.BARRIER);
        } else if(dataType.equals(DustTransition.class)) {
            return new DustTransition(Color.WHITE, Color.BLACK, 1);
        } else if(dataType.equals(Float.class)) {
            return 0.0F;
        } else if(dataType.equals(Integer.class)) {
            return 0;
        } else if(dataType.equals(MaterialData.class)) {
            return new MaterialData(Material.BARRIER);
        } else if(dataType == null || dataType.equals(Void.class) || dataType.equals(Vibration.class)) {
            return null;
        }
        return null;
    }

    @Override
    public void setCollidable(boolean collidable) {
        // This method and those below forward straight to the Bukkit player with no conversion.
        player.setCollidable(collidable);
    }

    @Override
    public void setArrowsInBody(int count) {
        player.setArrowsInBody(count);
    }

    @Override
    public void stopSound(Sound sound) {
        // getBukkit() returns the same player field, so this acts on the wrapped player like the
        // other methods.
        getBukkit().stopSound(sound);
    }

    @Override
    public void openBook(ItemStack item) {
        player.openBook(item);
    }

}
