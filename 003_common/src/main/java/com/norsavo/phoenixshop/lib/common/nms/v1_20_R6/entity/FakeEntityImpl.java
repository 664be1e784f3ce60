/*
 * Wraps a server-side NMS entity as a fake entity whose state players see only through packets.
 * Setters write to the wrapped entity and raise dirty flags (position, metadata, passenger,
 * velocity), which the has methods report. The prepare methods turn the current state into packet
 * objects ready for sending. setAudience keeps the viewer list and, while the entity is marked as
 * watched, sends spawn packets to new viewers and destroy packets to viewers who left.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class FakeEntityImpl implements FakeEntity {

    @Getter
    protected final JavaPlugin plugin;
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final Entity nmsEntity;

    /**
     * Viewers of the entity: a synchronized list, and setAudience also locks on it so the
     * compare-and-replace runs as one step.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    @Getter
    @Setter
    protected boolean beingWatched;

    /**
     * Dirty flags are only ever set to true inside this class, so callers clear them through these
     * Lombok setters once they have sent the matching update.
     */
    @Setter
    protected boolean positionChanged;

    @Setter
    protected boolean metadataChanged;

    @Setter
    protected boolean passengerChanged;

    @Setter
    protected boolean velocityChanged;

    @Getter
    @Setter
    protected double renderDistance = 20;

    @Setter
    @Getter
    protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return this.nmsEntity.cz();
    }

    @Override
    public int getId() {
        return this.nmsEntity.al();
    }

    @Override
    public int getNetworkId() {
        return this.type.getNetworkId();
    }

    /**
     * The cast means world must be a CraftWorld; the wrapped entity is handed to its handle with
     * the given spawn reason.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(this.nmsEntity, reason);
    }

    /**
     * Body yaw comes from the location yaw and head pitch from its pitch; each of the three calls
     * raises positionChanged.
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        this.setPosition(location.getX(), location.getY(), location.getZ());
        this.setBodyYaw(location.getYaw());
        this.setHeadPitch(location.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        this.nmsEntity.e(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        this.nmsEntity.r(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        this.nmsEntity.s(pitch);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        this.nmsEntity.k(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        this.nmsEntity.o(flag);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Converts the plain string to a chat component before storing it, and marks metadata for
     * resend.
     */
    @Override
    public FakeEntityImpl setCustomName(String name) {
        this.nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Keeps at most one passenger. Existing passengers are dropped first, and passengerChanged is
     * raised only if there were some. Otherwise other must be a FakeEntityImpl, or Validate.isTrue
     * throws IllegalArgumentException, and its NMS entity becomes the only passenger.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if (this.getNmsEntity().p.size() > 0) {
            this.getNmsEntity().p = ImmutableList.of();
            this.passengerChanged = true;
        }

        // Null means dismount only: with one old passenger, setPassenger(null) empties the list
        // and leaves passengerChanged true; with none, nothing changes.
        if (other == null) return this;

        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) other;
        this.getNmsEntity().p = ImmutableList.of(casted.getNmsEntity());

        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        this.nmsEntity.o(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    /**
     * Maps by enum constant name, so each Pose constant needs an EntityPose constant of the same
     * name, or valueOf throws IllegalArgumentException.
     */
    @Override
    public FakeEntity setPose(Pose pose) {
        this.getNmsEntity().b(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    /**
     * The flag is inverted before it reaches the entity, matching hasGravity, which negates aX();
     * setGravity(true) passes false.
     */
    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        this.getNmsEntity().f(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().e(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().j(glowing);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Raises both metadataChanged and positionChanged, so either kind of update picks it up.
     */
    @Override
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().d(onGround);
        this.metadataChanged = true;
        this.positionChanged = true;
        return this;
    }

    @Override
    public Location getLocation() {
        return this.nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return this.nmsEntity.bS();
    }

    /**
     * Throws IllegalArgumentException when this instance is not a FakeArmorStandEntityImpl.
     */
    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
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
        return this.nmsEntity.getBukkitEntity();
    }

    /**
     * The metadata methods below all work on this object.
     */
    public DataWatcher getDataWatcher() {
        return nmsEntity.ap();
    }

    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    /**
     * Built with true here and false in prepareDirtyMetadataPacket.
     */
    @Override
    public FakePacket prepareMetadataPacket() {
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Returns null rather than a packet when a() is false, so callers must null-check;
     * hasDirtyMetadata reports the same a() result.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        if (!this.getDataWatcher().a())
            return null;

        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return this.getDataWatcher().a();
    }

    /**
     * Calls b() only when a() holds, so calling this with nothing pending changes nothing.
     */
    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = this.getDataWatcher();
        if (data.a())
            data.b();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    /**
     * Holder id 0 is what this class sends to detach, using the same link packet as leashing.
     */
    @Override
    public FakePacket prepareUnleashPacket() {
        return new WrappedEntityLinkPacket(this, 0);
    }

    /**
     * Bundles the teleport packet with a head rotation packet. The anonymous getPacket reads the
     * angle from the entity each time it is called, not when the bundle is prepared.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Scales the value from 360 units to 256 and narrows it to a byte: 90 gives 64,
                // and 270 gives 192, which wraps to -64 as a byte.
                byte xRot = (byte) (FakeEntityImpl.this.getNmsEntity().cs() * 256F / 360F);
                return new PacketPlayOutEntityHeadRotation(FakeEntityImpl.this.getNmsEntity(), xRot);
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
     * At this level equipment is never reported as changed, and setEquipmentChanged ignores its
     * argument.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {

    }

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().aX();
    }

    @Override
    public boolean hasMetadataChanged() {
        return this.metadataChanged;
    }

    @Override
    public boolean hasPositionChanged() {
        return this.positionChanged;
    }

    @Override
    public boolean hasPassengerChanged() {
        return this.passengerChanged;
    }

    @Override
    public boolean hasVelocityChanged() {
        return this.velocityChanged;
    }

    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (this.audience) {
            // Spawn the entity for new viewers and destroy it for viewers who left
            if (this.isBeingWatched()) {
                // One spawn bundle is built for the first newcomer and reused for the others; none
                // is built if nobody joined.
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    // A player listed twice in newAudience and absent from the old list receives
                    // the bundle twice.
                    if (!this.audience.contains(player)) { // They newly joined
                        if (cachedPacket == null)
                            cachedPacket = this.prepareBundlePacket();

                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the departure loop builds its own destroy packet instead of resending
                // the spawn bundle.
                cachedPacket = null;

                for (Player player : this.audience) {
                    if (!newAudience.contains(player)) { // They left
                        if (cachedPacket == null)
                            cachedPacket = this.prepareDestroyPacket();

                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // Replaced in place even when not watched, so the list instance returned by
            // getAudience stays the same object.
            this.audience.clear();
            this.audience.addAll(newAudience);
        }
    }

    /**
     * Returns the live synchronized list itself, not a copy. The lock is held only for the return,
     * so callers iterating it must synchronize on it themselves.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (this.audience) {
            return this.audience;
        }
    }
}
