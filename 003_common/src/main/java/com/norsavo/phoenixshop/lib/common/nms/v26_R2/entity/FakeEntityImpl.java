/*
 * Wraps a server-side entity so it can be shown to players only through packets. Each setter
 * changes the wrapped entity and raises one or more change flags (position, metadata, passenger,
 * velocity), and the prepare methods build packets from the entity's current state. Callers read
 * the has-changed methods to decide which packets to send, then reset the flags through the
 * generated setters. setAudience compares a new player list with the stored one under the list's
 * lock, sending spawn data to newcomers and destroy packets to leavers when the entity is being
 * watched.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedSpawnEntityPacket;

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
    protected final Entity nmsEntity;

    /**
     * Players currently treated as viewers. Besides being a synchronized list, setAudience and
     * getAudience lock on it so the compare-and-replace in setAudience runs as one step for any
     * caller that locks on the same list.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, setAudience only records the new list and sends no packets.
     */
    @Getter
    @Setter
    protected boolean beingWatched;
    /**
     * Set by the position, rotation and on-ground setters; only cleared through this setter, by
     * whoever sends the matching packet.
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
    protected double renderDistance = 20.0D;
    @Getter
    @Setter
    protected boolean dead;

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
     * The world must be a CraftBukkit world or the cast throws ClassCastException; the entity is
     * then added to the server world with the given spawn reason.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        CraftWorld craftWorld = (CraftWorld) world;
        craftWorld.getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * Location yaw becomes body yaw and pitch becomes head pitch; each of the three calls raises
     * positionChanged.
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
        nmsEntity.setInvisible(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.setCustomNameVisible(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        nmsEntity.setCustomName(CraftChatMessage.fromStringOrNull(name));
        metadataChanged = true;
        return this;
    }

    /**
     * Keeps at most one passenger. Passing null only clears, and passengerChanged is raised only
     * if there was something to clear; setting a passenger always raises it, even when it is the
     * same one.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Remove current passengers
        if (getNmsEntity().passengers.size() > 0) {
            getNmsEntity().passengers = ImmutableList.of();
            this.passengerChanged = true;
        }

        if (other == null)
            return this;

        // The other entity's wrapped server entity is needed, so any other FakeEntity
        // implementation fails with IllegalArgumentException.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;

        getNmsEntity().passengers = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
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
        // Maps by enum constant name, so a constant with no same-named vanilla pose makes valueOf
        // throw IllegalArgumentException.
        this.getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The vanilla flag is inverted: setGravity(true) stores noGravity as false.
        this.getNmsEntity().setNoGravity(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().setSilent(silent);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().setGlowingTag(glowing);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // On-ground state affects both metadata and movement packets, so both flags are raised.
        this.getNmsEntity().setOnGround(onGround);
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
        // Throws IllegalArgumentException instead of ClassCastException when the entity is not an
        // armor stand.
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl)this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeLivingEntityImpl)this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeEquipableEntityImpl)this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }

    /**
     * The synched data keeps its own dirty markers per value, separate from the metadataChanged
     * flag in this class.
     */
    public SynchedEntityData getDataWatcher() {
        return nmsEntity.getEntityData();
    }

    /**
     * ===== Preparators for every packet ====
     */

    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Returns null when no synched value is dirty, so callers must check for null before sending.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        if (!getDataWatcher().isDirty())
            return null;

        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().isDirty();
    }

    /**
     * packDirty is called only for its side effect of clearing the dirty markers; the values it
     * returns are discarded.
     */
    @Override
    public void clearDirtyMetadata() {
        SynchedEntityData data = getDataWatcher();

        if (data.isDirty())
            data.packDirty();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    /**
     * Holder id 0 is used as the no-holder id to detach the leash.
     */
    @Override
    public FakePacket prepareUnleashPacket() {
        return new WrappedEntityLinkPacket(this, 0);
    }

    /**
     * Head rotation goes in a separate packet in the same bundle as the teleport.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    // Built when getPacket is called, so it reads the head yaw at send time, not
                    // at prepare time.
                    @Override
                    public Packet<?> getPacket() {
                        // Converts degrees to a byte of 1/256 turns: 90° gives 90*256/360 = 64;
                        // 270° gives 192, which wraps to -64 as a byte and still encodes the same
                        // angle.
                        byte xRot = (byte)((int)(FakeEntityImpl.this.getNmsEntity().getYHeadRot() * 256.0F / 360.0F));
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
     * === State booleans stuff ===
     */

    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {}

    /**
     * Inverse of the stored vanilla no-gravity flag, matching setGravity.
     */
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
     * Runs in three steps: players in the new list but not the old one get the bundle packet,
     * players in the old list but not the new one get a destroy packet, then the stored list is
     * replaced. Each packet is built lazily on first need and reused for every player in its loop.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (audience) {

            // If fake entity is being watched, see audience changes and populate that info
            if (isBeingWatched()) {

                // Send include packets to new players
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {

                    // List contains is a linear scan, so each comparison loop costs old size times
                    // new size.
                    if (audience.contains(player))
                        continue;

                    if (cachedPacket == null)
                        cachedPacket = prepareBundlePacket();

                    cachedPacket.sendPacket(player);
                }

                // Send removal packets to old unused players
                cachedPacket = null;
                // Safe to iterate here because the lock on audience is held and the list is only
                // modified after both loops.
                for (Player player : audience) {

                    if (newAudience.contains(player))
                        continue;

                    if (cachedPacket == null)
                        cachedPacket = prepareDestroyPacket();

                    cachedPacket.sendPacket(player);
                }
            }

            // Clear old audience and add the new one
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    /**
     * Returns the live synchronized list itself, not a copy; the lock covers only the return, so
     * callers that iterate it must synchronize on the list themselves.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            return audience;
        }
    }
}
