/*
 * Wraps a server entity object and drives it for clients through packets: setters change the
 * wrapped entity's state and raise dirty flags, and the prepare methods build packet wrappers from
 * that state. The four change flags (position, metadata, passenger, velocity) are only raised in
 * this class and never lowered here, so whatever sends updates reads them through the has methods
 * and resets them with the generated setters. setAudience keeps a synchronized player list. While
 * the entity is watched, it sends the prepared bundle to players who join and destroy packets to
 * players who leave.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedSpawnEntityPacket;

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
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final net.minecraft.world.entity.Entity nmsEntity;
    /**
     * Players this entity's packets go to. The list is synchronized, and setAudience also locks on
     * it, so its comparison and replacement run as one step against other code holding the same
     * lock.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    /**
     * Gates packet sending in setAudience: while false, the audience list is replaced without
     * sending anything.
     */
    @Getter
    @Setter
    protected boolean beingWatched;

    /**
     * Dirty flags: each setter below raises the flag for the packet kind its change needs.
     * setOnGround raises both metadata and position.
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

    @Getter
    @Setter
    protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.Entity nmsEntity) {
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
     * Casts to CraftWorld, so the World must be a CraftBukkit world or a ClassCastException
     * follows. The wrapped entity is then added to the server world under the given spawn reason.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Location yaw goes to body yaw and pitch to head pitch. Head yaw is not touched here,
        // although the teleport bundle sends it.
        this.setPosition(location.getX(), location.getY(), location.getZ());
        this.setBodyYaw(location.getYaw());
        this.setHeadPitch(location.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.setPos(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.setYRot(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.setXRot(pitch);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.setInvisible(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.setCustomNameVisible(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        // Converts the string into a chat component through CraftChatMessage before storing it on
        // the entity.
        nmsEntity.setCustomName(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Current passengers are dropped first, and the flag is raised only if there were some, so
        // passing null to an entity with no passengers changes nothing. Afterwards the entity
        // carries at most one passenger.
        if (getNmsEntity().passengers.size() > 0) {
            getNmsEntity().passengers = ImmutableList.of();
            this.passengerChanged = true;
        }
        if (other == null) {
            return this;
        }
        // Only this implementation has a server entity that can ride. Anything else fails with
        // IllegalArgumentException after the old passengers were already cleared.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        getNmsEntity().passengers = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.setDeltaMovement(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name; a Pose with no same-named server constant makes valueOf throw
        // IllegalArgumentException.
        getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The server stores the opposite flag, so setGravity(true) stores noGravity false, and
        // hasGravity inverts it back.
        getNmsEntity().setNoGravity(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().setSilent(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        getNmsEntity().setGlowingTag(glowing);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // On-ground state counts as both movement and metadata, so both flags are raised.
        getNmsEntity().setOnGround(onGround);
        this.metadataChanged = true;
        this.positionChanged = true;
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
        // The as methods are checked casts: calling one on the wrong subclass throws
        // IllegalArgumentException rather than ClassCastException.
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

    public SynchedEntityData getDataWatcher() {
        return nmsEntity.getEntityData();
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
        // Bundles two packets: the teleport, then a head-rotation packet built inside getPacket,
        // so it reads the head yaw each time that method is called.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // Head yaw in degrees is scaled to 256 steps per full turn and narrowed to
                        // a byte. For example, 90 degrees gives 64, and 270 gives 192, which wraps
                        // to -64 as a byte. The int cast drops the fraction first.
                        byte xRot = (byte) (int) (FakeEntityImpl.this.getNmsEntity().getYHeadRot() * 256.0F / 360.0F);
                        return new ClientboundRotateHeadPacket(FakeEntityImpl.this.getNmsEntity(), xRot);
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
    public FakePacket prepareEventPacket(byte event) {
        return new WrappedEntityEventPacket(this, event);
    }

    /**
     * The base entity has no equipment: this returns a fixed false and the setter ignores its
     * value. FakeEquipableEntityImpl overrides both with a real flag.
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
        return !getNmsEntity().isNoGravity();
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
        return velocityChanged;
    }

    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (audience) {
            // Each packet kind is built at most once and reused for every recipient, and is not
            // built at all if nobody joins or leaves. Example: old [A,B], new [B,C] sends the
            // bundle to C and the destroy packet to A, and sends nothing to B.
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }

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
            // The list is replaced whether or not the entity is watched. Its elements are copied
            // in, so later changes to newAudience do not reach it.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the backing list itself, not a copy; the lock covers only the read of the field.
        synchronized (audience) {
            return audience;
        }
    }
}
