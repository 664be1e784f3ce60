/*
 * Wraps a Minecraft server entity so it can be shown to players through packets. The state setters
 * change the wrapped entity and mark what changed by raising one of four dirty flags (position,
 * metadata, passenger, velocity). The prepare methods then build packet objects from the entity's
 * current state. The flags are read through the has...Changed methods and lowered only through
 * their Lombok setters, so whatever sends updates is expected to check and reset them. setAudience
 * keeps a synchronized list of viewers and, while the entity is marked as watched, sends the spawn
 * bundle to players who join it and the destroy packet to players who leave it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class FakeEntityImpl implements FakeEntity {
    @Getter
    protected final JavaPlugin plugin;
    /**
     * The type of the fake entity.
     */
    @Getter
    protected final FakeEntityType type;
    /**
     * The NMS entity.
     */
    @Getter
    protected final Entity nmsEntity;
    /**
     * The audience of this fake entity.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    /**
     * Whether the fake entity is being watched.
     */
    @Getter
    @Setter
    protected boolean beingWatched;
    /**
     * Dirty flags raised by the setters below. They have no Lombok getter and are read through
     * hasPositionChanged and its siblings; nothing in this class lowers them except these setters.
     */
    @Setter
    protected boolean positionChanged, metadataChanged, passengerChanged, velocityChanged;

    /**
     * The render distance of the fake entity.
     */
    @Getter
    @Setter
    protected double renderDistance = 20;
    /**
     * Whether the fake entity is dead.
     */
    @Getter
    @Setter
    protected boolean dead;

    /**
     * Stores the references as given, with no checks; UUID and entity id come from nmsEntity,
     * while the network id comes from type.
     */
    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.getUUID();
    }

    @Override
    public int getId() {
        return nmsEntity.getId();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The World must be a CraftWorld or the cast throws ClassCastException; the entity is then
     * added to the server level with the given spawn reason.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The location's yaw goes to the body and its pitch to the head; head yaw is left
        // unchanged. Each of the three calls raises positionChanged.
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());

        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.setPos(x, y, z);
        positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.setYRot(yaw);

        positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.setXRot(pitch);

        positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        getNmsEntity().setInvisible(flag);
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        getNmsEntity().setCustomNameVisible(flag);
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        // fromStringOrNull turns a null name into a null component, so passing null sets no custom
        // name.
        getNmsEntity().setCustomName(CraftChatMessage.fromStringOrNull(name));
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Existing passengers are cleared first, and the flag is raised only if there were any, so
        // setPassenger(null) on an entity without passengers marks nothing. A non-null other must
        // be a FakeEntityImpl or Validate throws IllegalArgumentException; afterwards exactly one
        // passenger is held.
        if(getNmsEntity().passengers.size() > 0) {
            getNmsEntity().passengers = ImmutableList.of();
            passengerChanged = true;
        }

        if(other == null)
            return this;

        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        getNmsEntity().passengers = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.setDeltaMovement(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;

        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps between the two Pose enums by constant name; a name with no match makes valueOf
        // throw IllegalArgumentException.
        getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The entity stores the inverse (no-gravity), so true here means gravity on; hasGravity
        // inverts it back.
        getNmsEntity().setNoGravity(!flag);
        metadataChanged = true;


        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().setSilent(silent);
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        getNmsEntity().setGlowingTag(glowing);
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both flags, so both the metadata and the position update are regenerated.
        getNmsEntity().setOnGround(onGround);
        metadataChanged = true;
        positionChanged = true;

        return this;
    }

    @Override
    public Location getLocation() {
        return nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return nmsEntity.isVehicle();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        // asArmorStand and asLivingEntity check the runtime class first, so a mismatch throws
        // IllegalArgumentException with a message instead of a ClassCastException.
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl) this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeLivingEntityImpl) this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeEquipableEntityImpl) this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }

    /**
     * Returns the wrapped entity's SynchedEntityData, where values such as invisibility, custom
     * name and pose are kept.
     */
    public SynchedEntityData getDataWatcher() {
        return nmsEntity.getEntityData();
    }

    /**
     * Each prepare method builds a new wrapper around this entity and sends nothing itself; the
     * caller sends the result with sendPacket.
     */
    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        return new WrappedEntityMetadataPacket(this, true);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles a teleport with a head-rotation packet. The head packet is an anonymous wrapper
        // whose getPacket reads the head yaw each time it runs, so it reflects the yaw at that
        // moment, not when the bundle was built.
        FakePacketsBundle bundle = new FakePacketsBundle();

        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Converts degrees to a 256-step angle byte: 90 becomes 64, and 180 becomes 128,
                // which the byte cast stores as -128. The int cast drops the fraction first.
                byte xRot = (byte) (int) (FakeEntityImpl.this.getNmsEntity().getYHeadRot() * 256.0F / 360.0F);
                return new ClientboundRotateHeadPacket(FakeEntityImpl.this.getNmsEntity(), xRot);
            }
        });

        return bundle;
    }

    @Override
    public FakePacket prepareDestroyPacket() {
        return new WrappedEntityDestroyPacket(this);
    }

    @Override
    public FakePacket prepareSetPassengersPacket() {
        return new WrappedEntitySetPassengersPacket(this);
    }

    @Override
    public FakePacket prepareVelocityPacket() {
        return new WrappedEntityVelocityPacket(this);
    }

    @Override
    public FakePacket prepareEventPacket(byte event) {
        return new WrappedEntityEventPacket(this, event);
    }

    /**
     * The base class has no equipment, so it reports no change and ignores the setter;
     * FakeEquipableEntityImpl overrides both.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {}

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().isNoGravity();
    }

    @Override
    public boolean hasMetadataChanged() {
        return metadataChanged;
    }

    @Override
    public boolean hasPositionChanged() {
        return positionChanged;
    }

    @Override
    public boolean hasPassengerChanged() {
        return passengerChanged;
    }

    @Override
    public boolean hasVelocityChanged() {
        return velocityChanged;
    }

    /**
     * Set the audience of this fake entity.
     * @param newAudience The new audience of this fake entity.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        // Holding the list's lock for the whole method keeps other threads from reading or
        // changing the audience midway through the diff.
        synchronized (audience) {
            // Packets go out only while watched; otherwise the list is replaced silently and no
            // player gets a spawn or destroy packet.
            if(isBeingWatched()) {
                // If there is any new player, we send the spawn bundle to them
                FakePacket cachedPacket = null;
                // Example: with old audience [A, B] and new [B, C], C gets the spawn bundle, A
                // gets the destroy packet and B gets nothing.
                for (Player player : newAudience) {
                    if(!audience.contains(player)) {
                        // The packet is built lazily and reused for every newcomer, so nothing is
                        // built when nobody joined.
                        if (cachedPacket == null)
                            cachedPacket = prepareBundlePacket();

                        cachedPacket.sendPacket(player);
                    }
                }

                // If someone is not anymore, we send the destroy bundle to them
                cachedPacket = null;
                for (Player player : audience) {
                    if(!newAudience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();

                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // The contents are replaced only after both loops, because the loops compare against
            // the old audience.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the live synchronized list, not a copy. The lock here ends at return, so callers
        // iterating it must hold its lock themselves, and edits made through it send no packets.
        synchronized (audience) {
            return audience;
        }
    }
}
