// Stand-in for the server's entities (CraftBukkit's CraftEntity): id, location, passengers, tags, flags and data of an entity in a world.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Slime;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class CraftEntity implements Entity {

    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(1);

    private final int entityId = ENTITY_IDS.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    protected CraftWorld world;
    protected Location location;
    private final long spawnTick;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new LinkedHashSet<>();
    private final CraftPersistentDataContainer persistentData = new CraftPersistentDataContainer();
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new HashMap<>();
    private final PermissibleBase perm = new PermissibleBase(this);
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean persistent = true;
    protected boolean dead;
    private net.minecraft.world.entity.Entity handle;

    protected CraftEntity(CraftWorld world, Location location, EntityType type, UUID uniqueId) {
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
        this.type = type;
        this.uniqueId = uniqueId == null ? UUID.randomUUID() : uniqueId;
        this.spawnTick = world.getServer().getCurrentTick();
    }

    /** Builds an entity of the API type (not yet in the world). */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T create(CraftWorld world, Class<T> type, Location location) {
        Entity entity;
        if (TextDisplay.class.isAssignableFrom(type)) {
            entity = new CraftDisplay.Text(world, location);
        } else if (ItemDisplay.class.isAssignableFrom(type)) {
            entity = new CraftDisplay.ItemShown(world, location);
        } else if (BlockDisplay.class.isAssignableFrom(type)) {
            entity = new CraftDisplay.BlockShown(world, location);
        } else if (Interaction.class.isAssignableFrom(type)) {
            entity = new CraftInteraction(world, location);
        } else if (ArmorStand.class.isAssignableFrom(type)) {
            entity = new CraftArmorStand(world, location);
        } else if (Slime.class.isAssignableFrom(type)) {
            entity = new CraftSlime(world, location);
        } else if (Frog.class.isAssignableFrom(type)) {
            entity = new CraftFrog(world, location);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        return (T) entity;
    }

    /**
     * The server-side entity behind this one (NMS), made on first use at this entity's place, of
     * the server's class for its kind.
     */
    public synchronized net.minecraft.world.entity.Entity getHandle() {
        if (handle == null) {
            handle = newHandle(new EntityTypes<>(type.getKey().getKey()), world.getHandle());
            handle.a_(location.getX(), location.getY(), location.getZ());
            handle.v(location.getYaw());
            handle.w(location.getPitch());
            handle.setBukkitEntity(this);
        }
        return handle;
    }

    protected net.minecraft.world.entity.Entity newHandle(EntityTypes<?> type, net.minecraft.world.level.World level) {
        if (this instanceof TextDisplay) {
            return new Display.TextDisplay(type, level);
        }
        if (this instanceof ItemDisplay) {
            return new Display.ItemDisplay(type, level);
        }
        if (this instanceof BlockDisplay) {
            return new Display.BlockDisplay(type, level);
        }
        if (this instanceof Interaction) {
            return new net.minecraft.world.entity.Interaction(type, level);
        }
        if (this instanceof ArmorStand) {
            return new EntityArmorStand(type, level);
        }
        if (this instanceof Frog) {
            return new net.minecraft.world.entity.animal.frog.Frog(type, level);
        }
        if (this instanceof Slime) {
            return new EntityInsentient(type, level);
        }
        return this instanceof LivingEntity ? new EntityLiving(type, level) : new net.minecraft.world.entity.Entity(type, level);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Server getServer() {
        return world.getServer();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.setX(location.getX());
            loc.setY(location.getY());
            loc.setZ(location.getZ());
            loc.setYaw(location.getYaw());
            loc.setPitch(location.getPitch());
        }
        return loc;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3, location.getX() + 0.3,
                location.getY() + 1.8, location.getZ() + 0.3);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public BlockFace getFacing() {
        float yaw = (location.getYaw() % 360 + 360) % 360;
        if (yaw >= 315 || yaw < 45) {
            return BlockFace.SOUTH;
        }
        if (yaw < 135) {
            return BlockFace.WEST;
        }
        return yaw < 225 ? BlockFace.NORTH : BlockFace.EAST;
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    /** Moves the entity (to another world too); an entity with passengers or a vehicle stays put, as on the server. */
    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        if (dead || !passengers.isEmpty() || vehicle != null) {
            return false;
        }
        moveTo(location);
        return true;
    }

    protected void moveTo(Location target) {
        CraftWorld targetWorld = target.getWorld() == null ? world : (CraftWorld) target.getWorld();
        if (targetWorld != world && !(this instanceof CraftPlayer)) {
            world.removeEntity(this);
            targetWorld.addEntity(this);
        }
        world = targetWorld;
        location = target.clone();
        location.setWorld(targetWorld);
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> result = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        result.remove(this);
        return result;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) {
            return false;
        }
        passenger.leaveVehicle();
        passengers.add(passenger);
        ((CraftEntity) passenger).vehicle = this;
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (passengers.remove(passenger)) {
            ((CraftEntity) passenger).vehicle = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) {
            return false;
        }
        for (Entity passenger : new ArrayList<>(passengers)) {
            removePassenger(passenger);
        }
        return true;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public void remove() {
        dead = true;
        eject();
        leaveVehicle();
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && world.getEntities().contains(this);
    }

    @Override
    public int getTicksLived() {
        return (int) Math.max(1, world.getServer().getCurrentTick() - spawnTick);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void playEffect(EntityEffect type) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public synchronized void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.computeIfAbsent(metadataKey, key -> new HashMap<>()).put(newMetadataValue.getOwningPlugin(), newMetadataValue);
    }

    @Override
    public synchronized List<MetadataValue> getMetadata(String metadataKey) {
        return new ArrayList<>(metadata.getOrDefault(metadataKey, Map.of()).values());
    }

    @Override
    public synchronized boolean hasMetadata(String metadataKey) {
        return !metadata.getOrDefault(metadataKey, Map.of()).isEmpty();
    }

    @Override
    public synchronized void removeMetadata(String metadataKey, Plugin owningPlugin) {
        Map<Plugin, MetadataValue> values = metadata.get(metadataKey);
        if (values != null) {
            values.remove(owningPlugin);
        }
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(UUID sender, String message) {
        sendMessage(message);
    }

    @Override
    public String getName() {
        return customName != null ? customName : type.getName();
    }

    @Override
    public Entity.Spigot spigot() {
        return new Entity.Spigot();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return perm.addAttachment(plugin, name, value);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        perm.recalculatePermissions();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perm.getEffectivePermissions();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CraftEntity && ((CraftEntity) obj).entityId == entityId;
    }

    @Override
    public int hashCode() {
        return entityId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + '}';
    }
}
