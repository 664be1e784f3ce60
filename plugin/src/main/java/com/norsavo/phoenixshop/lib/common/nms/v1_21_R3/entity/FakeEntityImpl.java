/*
 * Wraps a server-side entity so it can be shown to chosen players through packets. Setters change
 * the wrapped entity directly and raise one of four change flags: position, metadata, passenger or
 * velocity. Callers read these flags through the has*Changed methods to decide which
 * prepare*Packet result to send. The audience list holds the players currently shown the entity.
 * setAudience compares it with a new list and, only while beingWatched is true, sends the bundle
 * packet to players who joined and the destroy packet to players who left. Living, equipable and
 * frog subclasses build on this state.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.entity.EntityPose;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The class-level Lombok setter generates setters for every non-final field that has no
 * hand-written one. That is how callers can clear the change flags and set beingWatched,
 * renderDistance and dead.
 */
@Setter
public class FakeEntityImpl implements FakeEntity {

    protected final @Getter JavaPlugin plugin;
    protected final @Getter FakeEntityType type;
    protected final @Getter net.minecraft.world.entity.Entity nmsEntity;
    /**
     * A synchronized list that also serves as the monitor in setAudience and getAudience, so two
     * audience swaps cannot interleave.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    protected @Getter boolean beingWatched;
    /**
     * Raised by the setters below. Nothing in this class lowers them, so they stay true until
     * reset through the generated setters.
     */
    protected boolean positionChanged, metadataChanged, passengerChanged, velocityChanged;
    /**
     * Defaults to 20; this class only stores it and exposes it.
     */
    protected @Getter double renderDistance = 20;
    protected @Getter boolean dead;

    /**
     * Only stores the wrapped entity; putting it into a world is the separate addToWorld step.
     */
    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return this.nmsEntity.cG();
    }

    @Override
    public int getId() {
        return this.nmsEntity.ar();
    }

    @Override
    public int getNetworkId() {
        return this.type.getNetworkId();
    }

    /**
     * Casts to CraftWorld, so a World from another implementation throws ClassCastException. The
     * spawn reason is passed straight to the server's add call.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld)world).getHandle().addFreshEntity(this.nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The location's yaw goes to setBodyYaw and its pitch to setHeadPitch. Each of the three
        // calls raises positionChanged on its own.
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
        this.nmsEntity.v(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        this.nmsEntity.w(pitch);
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
        this.nmsEntity.p(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        this.nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Existing entries are dropped first and passengerChanged is raised. So a null argument
        // just clears the list, and a non-null one replaces the entries rather than appending to
        // them.
        if (this.getNmsEntity().q.size() > 0) {
            this.getNmsEntity().q = ImmutableList.of();
            this.passengerChanged = true;
        }
        if (other == null) return this;
        // Validate throws IllegalArgumentException for any other FakeEntity implementation,
        // because the wrapped entity is read through FakeEntityImpl.getNmsEntity.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = ((FakeEntityImpl)other);
        this.getNmsEntity().q = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        this.nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name, so a Pose whose name has no EntityPose counterpart makes valueOf
        // throw IllegalArgumentException.
        this.getNmsEntity().b(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is passed negated, matching hasGravity, which also negates what it reads.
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
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both flags, so callers checking either the metadata or the position flag will
        // pick up this one change.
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
        return this.nmsEntity.ca();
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

    public net.minecraft.network.syncher.DataWatcher getDataWatcher() {
        return this.nmsEntity.au();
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
        // Teleport and head-rotation packets go in one bundle so a viewer receives both together.
        // The head packet is an anonymous wrapper whose getPacket reads the current value each
        // time it is called, not when the bundle is built.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public net.minecraft.network.protocol.Packet<?> getPacket() {
                        // Scales by 256/360 and casts to byte. For example, 90 gives 64 and 180
                        // gives 128. 270 gives 192, which the cast wraps to -64, and 360 gives
                        // 256, which wraps to 0.
                        byte xRot = (byte) (FakeEntityImpl.this.getNmsEntity().cA() * 256.0F / 360.0F);
                        return new net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation(FakeEntityImpl.this.getNmsEntity(), xRot);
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
     * The base class tracks no equipment, so this always reports false and the setter below
     * ignores its value. FakeEquipableEntityImpl overrides both.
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
        return !getNmsEntity().bc();
    }

    @Override
    public boolean hasMetadataChanged() {
        return this.metadataChanged;
    }

    @Override
    public boolean hasPositionChanged() {
        return positionChanged;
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
        synchronized (audience) {
            // Packets go out only while beingWatched is true. Otherwise the list is simply
            // replaced and no player is told.
            if (this.isBeingWatched()) {
                // Each packet is built on the first player that needs it and reused for the rest,
                // so nothing is built when no one joins or leaves. Example: old [A, B] and new [B,
                // C] send the bundle to C and a destroy to A, leaving [B, C].
                FakePacket cachedPacket = null;
                // Just seen by newAudience
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = this.prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
                // No longer seen
                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = this.prepareDestroyPacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // Only the elements are copied in, so later changes to the caller's list do not alter
            // this one.
            audience.clear();
            audience.addAll(newAudience);
        }

    }

    @Override
    public List<Player> getAudience() {
        // Returns the shared list itself, not a copy, and the lock is released on return. Code
        // that iterates the result must synchronize on it, as Collections.synchronizedList
        // requires.
        synchronized (this.audience) {
            return this.audience;
        }
    }

}
