/*
 * Wraps a server entity and drives it through Bukkit-style setters. Each setter writes the value
 * to the wrapped entity and raises one of four change flags: position, metadata, passenger or
 * velocity. Callers read these flags back through the has* methods to decide which update packets
 * to send. The prepare* methods build packet wrappers from the entity's current state. The
 * audience list tracks which players are shown the entity, and setAudience sends packets only to
 * players who enter or leave it.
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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityLinkPacket;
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

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.Entity;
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
 * Base implementation of {@link FakeEntity}.
 */
public class FakeEntityImpl implements FakeEntity {

    @Getter protected final JavaPlugin plugin;
    @Getter protected final FakeEntityType type;
    @Getter protected final Entity nmsEntity;
    /**
     * Players currently shown this entity; setAudience swaps its contents while holding the list's
     * own lock, so code iterating it should synchronize on the list as well.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, setAudience only records the new player list and sends no packets.
     */
    @Getter @Setter protected boolean beingWatched;
    /**
     * These change flags are raised by the setters below; nothing in this class lowers them except
     * the generated setters.
     */
    @Setter protected boolean positionChanged;
    @Setter protected boolean metadataChanged;
    @Setter protected boolean passengerChanged;
    @Setter protected boolean velocityChanged;
    @Getter @Setter protected double renderDistance = 20.0;
    @Getter @Setter protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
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

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        // The cast requires a CraftBukkit world; unlike the packet methods, this adds the wrapped
        // entity to the live server world with the given spawn reason.
        CraftWorld craftWorld = ((CraftWorld) world);
        craftWorld.getHandle().addFreshEntity(this.nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Goes through the three single-value setters, so the location's yaw becomes body yaw, its
        // pitch becomes head pitch, and the position flag is raised.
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
        // Any existing passengers are dropped first, and the flag is raised only if there were
        // some, so clearing an empty list reports no change.
        if(getNmsEntity().q.size() > 0) {
            getNmsEntity().q = ImmutableList.of();
            passengerChanged = true;
        }

        // A null argument therefore just removes the current passenger.
        if(other == null) return this;

        // Validate.isTrue throws IllegalArgumentException for other FakeEntity implementations,
        // because the wrapped entity is needed below.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        // Replaces q with a one-element immutable list, so at most one passenger is held at a
        // time.
        getNmsEntity().q = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;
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
        // Maps by constant name; Enum.valueOf throws IllegalArgumentException if the target enum
        // has no constant with the same name.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The wrapped call receives the inverted flag, so passing true sends false; hasGravity
        // inverts its read the same way.
        getNmsEntity().f(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().e(silent);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        getNmsEntity().j(glowing);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both the metadata and position flags, so either update path picks up the change.
        getNmsEntity().d(onGround);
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
        return this.nmsEntity.ca();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return ((FakeArmorStandEntityImpl) this);
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return ((FakeLivingEntityImpl) this);
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return ((FakeEquipableEntityImpl) this);
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return this.nmsEntity.getBukkitEntity();
    }

    public DataWatcher getDataWatcher() {
        return nmsEntity.au();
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
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null instead of a packet when a() reports false; otherwise passes false to the
        // metadata packet, whereas prepareMetadataPacket passes true.
        if(!getDataWatcher().a()) {
            return null;
        }
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().a();
    }

    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = getDataWatcher();
        // b() is called only when a() reports true.
        if(data.a()) data.b();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Uses holder id 0 in the same link packet in place of a real holder.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles a teleport packet with a head-rotation packet whose getPacket builds a fresh
        // packet from the current value on each call.
        FakePacketsBundle bundle = new FakePacketsBundle();

        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override public Packet<?> getPacket() {
                        // Scales degrees to a 256-step byte: 90 gives 64, 180 gives 128, which the
                        // byte cast wraps to -128, and 360 gives 256, which wraps to 0.
                        byte xRot = (byte) ((getNmsEntity().cA()) * 256.0F / 360.0F);
                        return new PacketPlayOutEntityHeadRotation(getNmsEntity(), xRot);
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

    @Override
    public boolean hasEquipmentChanged() {
        // Always false here, and setEquipmentChanged ignores its argument.
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        // Unimplemented for the base entity type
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
        // Diffs the old and new lists: with old [A, B] and new [B, C], C gets the bundle packet, A
        // gets the destroy packet, and B gets nothing.
        synchronized(this.audience) {
            if(isBeingWatched()) {
                FakePacket cachedPacket = null;

                // The bundle packet is built on first need and reused for every joining player; if
                // no one joins, it is never built.
                for (Player player : newAudience) {
                    if(!this.audience.contains(player)) {
                        if(cachedPacket == null) cachedPacket = this.prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is built separately, and only if some player is
                // leaving.
                cachedPacket = null;

                for (Player player : this.audience) {
                    if(!newAudience.contains(player)) {
                        if(cachedPacket == null) cachedPacket = this.prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // The list is replaced even when the entity is not being watched, so a later diff
            // starts from this audience.
            this.audience.clear();
            this.audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the shared list itself, not a copy; the lock is released on return and does not
        // guard the caller's later use.
        synchronized(this.audience) {
            return this.audience;
        }
    }

}
