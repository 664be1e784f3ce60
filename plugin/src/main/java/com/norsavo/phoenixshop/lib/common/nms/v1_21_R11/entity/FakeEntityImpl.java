/*
 * Wraps an NMS entity so callers can change it through chained setters and then push its state to
 * players as packet objects. Each setter writes to the NMS entity and raises one or more of four
 * dirty flags (position, metadata, passenger, velocity), which the matching has…Changed methods
 * report. Nothing in this class clears those flags; only the Lombok-generated setters can. The
 * prepare… methods build packets from the entity's current state at call time. setAudience keeps a
 * synchronized player list and, while beingWatched is true, sends spawn or destroy packets to
 * players who join or leave it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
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
     * Synchronized list of players who receive this entity's packets; setAudience and getAudience
     * also lock on it while using it.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    @Getter @Setter
    protected boolean beingWatched;
    /**
     * Dirty flags raised by the setters below and read through hasPositionChanged and the others;
     * they stay true until something calls these generated setters with false.
     */
    @Setter
    protected boolean positionChanged, metadataChanged, passengerChanged, velocityChanged;
    /**
     * Defaults to 20; it is not read anywhere in this class.
     */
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
        return nmsEntity.cY();
    }

    @Override
    public int getId() {
        return nmsEntity.aA();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The world must be a CraftWorld, otherwise the cast throws ClassCastException before anything
     * is added.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * Yaw goes to setBodyYaw and pitch to setHeadPitch, so positionChanged ends up true; the three
     * calls run in order on the same NMS entity.
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());

        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.a_(x, y, z);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.v(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.w(pitch);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.l(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.p(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        metadataChanged = true;
        return this;
    }

    /**
     * Always drops any existing passengers first; passengerChanged is raised by that step only
     * when there was at least one.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if (this.getNmsEntity().aS.size() > 0) {
            this.getNmsEntity().aS = ImmutableList.of();
            passengerChanged = true;
        }
        // A null other only clears, so setPassenger(null) is the way to unmount everything.
        if (other == null) {
            return this;
        }

        // Throws IllegalArgumentException for other FakeEntity implementations, after the earlier
        // clearing has already taken effect.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) other;
        // Replaces aS with a one-element immutable list holding the other entity's NMS entity, so
        // at most one passenger is ever set here.
        this.getNmsEntity().aS = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.m(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name; a Pose with no EntityPose constant of the same name makes valueOf
        // throw IllegalArgumentException.
        this.getNmsEntity().c(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is inverted before it is passed to g, and hasGravity inverts br() back, so the
        // two stay consistent.
        this.getNmsEntity().g(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().f(silent);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().k(glowing);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().e(onGround);
        metadataChanged = true;
        // Raises both flags, so both a metadata packet and a position update are pending
        // afterwards.
        positionChanged = true;
        return this;
    }

    @Override
    public Location getLocation() {
        return nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return nmsEntity.cr();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        // Checks the runtime type and throws IllegalArgumentException with a readable message
        // instead of a ClassCastException.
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
        Validate.isTrue(this instanceof FakeEquipableEntityImpl, "This entity is not an equipable entity");
        return (FakeEquipableEntityImpl) this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }

    public DataWatcher getDataWatcher() {
        return nmsEntity.aD();
    }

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
        // Bundles the teleport packet with a head-rotation packet so both go out through a single
        // FakePacket.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Head yaw in degrees scaled to the protocol's 1/256-turn byte
                byte xRot = (byte) (int) (FakeEntityImpl.this.getNmsEntity().cS() * 256.0F / 360.0F);
                // Example: yaw 90 gives 64; yaw 270 gives 192, which the byte cast wraps to -64,
                // the same fraction of a turn. The int cast first truncates any fraction toward
                // zero.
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
     * Always false here and setEquipmentChanged ignores its argument; FakeEquipableEntityImpl
     * overrides both with a real flag.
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
        return !this.getNmsEntity().br();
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

    @Override
    public void setAudience(List<Player> newAudience) {
        // Holds the audience lock for the whole diff-and-replace, so another setAudience or
        // getAudience call cannot interleave.
        synchronized (audience) {
            // While watched, spawn for players joining the audience and destroy for those leaving it
            if (isBeingWatched()) {
                // Built lazily and reused, so one spawn bundle serves every joining player and
                // none is built if nobody joins.
                FakePacket cachedPacket = null;
                // A player listed twice in newAudience who is not yet in the audience receives the
                // spawn bundle twice.
                for (Player player : newAudience) {
                    // contains is a linear scan, so the diff costs old size times new size.
                    // Example: old [A, B], new [B, C] sends the spawn bundle to C and a destroy to
                    // A.
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is built separately and only when someone actually
                // leaves.
                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareDestroyPacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // Runs whether or not the entity is watched; when it is not, the list is replaced
            // without sending anything, and duplicates in newAudience are kept.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            return audience;
        }
    }
}
