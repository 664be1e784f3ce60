/*
 * Wraps an NMS entity and drives what players see of it through packets. Setters change the
 * wrapped entity and raise dirty flags, and the prepare methods build packets from its current
 * state. Callers read the flags through the has... methods. The flags are only raised here, and
 * lowering them is left to the Lombok-generated setters. The audience list holds the players who
 * should see the entity. While it is being watched, replacing the audience sends packets to the
 * players who joined and to those who left.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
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
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Lombok generates accessors for every non-final field. The dirty flags have their getters turned
 * off, so the hand-written has... methods are their only readers.
 */
@Getter
@Setter
public class FakeEntityImpl implements FakeEntity {

    protected final JavaPlugin plugin;
    protected final FakeEntityType type;
    protected final Entity nmsEntity;
    @Setter(AccessLevel.NONE)
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, setAudience updates the list without sending any packets.
     */
    protected boolean beingWatched;
    @Getter(AccessLevel.NONE)
    protected boolean positionChanged;
    @Getter(AccessLevel.NONE)
    protected boolean metadataChanged;
    @Getter(AccessLevel.NONE)
    protected boolean passengerChanged;
    @Getter(AccessLevel.NONE)
    protected boolean velocityChanged;
    protected double renderDistance = 20.0;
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
        return this.nmsEntity.an();
    }

    @Override
    public int getNetworkId() {
        return this.type.getNetworkId();
    }

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason spawnReason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, spawnReason);

    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        this.nmsEntity.e(x, y, z);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        this.nmsEntity.t(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        this.nmsEntity.u(pitch);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        this.nmsEntity.k(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        this.nmsEntity.p(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        this.nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        metadataChanged = true;
        return this;
    }

    /**
     * Supports at most one passenger and replaces any existing one. Passing null only removes the
     * current passenger.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity passenger) {
        // The flag is raised only if there was a passenger to remove. So setPassenger(null) on an
        // entity without passengers leaves passengerChanged untouched.
        if (this.getNmsEntity().p.size() > 0) {
            this.getNmsEntity().p = ImmutableList.of();
            passengerChanged = true;
        }

        if (passenger == null)
            return this;

        // Only this implementation exposes the NMS entity the passenger list needs. Any other
        // FakeEntity makes Validate throw IllegalArgumentException.
        Validate.isTrue(passenger instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) passenger;
        // A single-element immutable list, replaced wholesale rather than modified.
        this.getNmsEntity().p = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector velocity) {
        this.nmsEntity.n(velocity.getX(), velocity.getY(), velocity.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name. Enum.valueOf throws IllegalArgumentException if EntityPose has no
        // constant with the same name.
        this.getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean gravity) {
        // The argument is passed negated, and hasGravity negates aY() the same way when reading it
        // back.
        this.getNmsEntity().f(!gravity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().e(silent);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().j(glowing);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both flags, so a metadata update and a position update are both pending
        // afterwards.
        this.getNmsEntity().d(onGround);
        metadataChanged = true;
        positionChanged = true;
        return this;
    }

    @Override
    public Location getLocation() {
        return this.nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return this.nmsEntity.bT();
    }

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

    public DataWatcher getDataWatcher() {
        return this.nmsEntity.ar();
    }

    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // Passes true for the full metadata packet, while prepareDirtyMetadataPacket passes false.
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Returns null when the DataWatcher's a() reports nothing pending, so callers must check for
     * null before sending.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        if(!getDataWatcher().a()) {
            return null;
        }
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().a();
    }

    /**
     * Calls b() on the DataWatcher only when a() is true. Calling it on a clean watcher is a
     * no-op.
     */
    @Override
    public void clearDirtyMetadata() {
        DataWatcher dataWatcher = getDataWatcher();
        if(dataWatcher.a()) {
            dataWatcher.b();
        }
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // An unleash is the same link packet with holder id 0.
        return new WrappedEntityLinkPacket(this, 0);
    }

    /**
     * Bundles a teleport with a head rotation packet. The rotation is computed when getPacket is
     * called, not when the bundle is built, so it reflects the entity at send time.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();

        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // Scales degrees to 256 steps per turn. For example, 90.0 gives 64. 270.0
                        // gives 192, which the byte cast wraps to -64.
                        byte xRot = (byte) ((int) (FakeEntityImpl.this.getNmsEntity().ct() * 256.0F / 360.0F));
                        return new PacketPlayOutEntityHeadRotation(FakeEntityImpl.this.getNmsEntity(), xRot);
                    }
                }
        );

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
    public FakePacket prepareEventPacket(byte eventId) {
        return new WrappedEntityEventPacket(this, eventId);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean equipmentChanged) {
        //Nothing
    }

    @Override
    public boolean hasGravity() {
        return !this.getNmsEntity().aY();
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

    /**
     * Diffs the new audience against the current one. Newcomers get the bundle packet, and players
     * no longer listed get a destroy packet. Membership checks use List.contains, so the cost
     * grows with the product of both list sizes.
     */
    @Override
    public void setAudience(List<Player> audience) {
        synchronized (this.audience) {
            if (isBeingWatched()) {
                FakePacket newPacket = null;
                for (Player player : audience) {
                    if (!this.audience.contains(player)) { //new player
                        // Each packet is built lazily and at most once, then reused for every
                        // matching player. Nothing is built if no player joined or left.
                        if (newPacket == null) {
                            newPacket = prepareBundlePacket();
                        }
                        newPacket.sendPacket(player);
                    }
                }

                FakePacket oldPacket = null;
                for (Player player : this.audience) {
                    if (!audience.contains(player)) { //player who left
                        if (oldPacket == null) {
                            oldPacket = prepareDestroyPacket();
                        }
                        oldPacket.sendPacket(player);
                    }
                }
            }
            // Refills the existing list rather than assigning a new one, so the lock object and
            // the reference handed out by getAudience stay the same.
            this.audience.clear();
            this.audience.addAll(audience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the live list itself. The lock is held only for the return, so callers iterating
        // it must synchronize on the list themselves.
        synchronized (audience) {
            return audience;
        }
    }
}
