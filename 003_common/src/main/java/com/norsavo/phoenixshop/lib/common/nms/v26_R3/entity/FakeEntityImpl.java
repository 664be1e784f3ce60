/*
 * Wraps a server-side entity object so that it can be shown to players purely through packets.
 * Setters change the wrapped entity and raise the position, metadata, passenger or velocity flags,
 * which callers read through the has...Changed methods and reset through the setters. The
 * prepare... methods build packet wrappers from the entity's current state. Metadata dirtiness is
 * tracked separately by the entity's synced data. setAudience compares the new player list with
 * the old one, sends a spawn bundle to newcomers and a destroy packet to players who left, and
 * sends packets only while the entity is marked as watched.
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
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityLinkPacket;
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

    /**
     * Common fields
     */
    @Getter
    protected final JavaPlugin plugin;
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final Entity nmsEntity;

    /**
     * Used to track whether the entity is visible to any player
     */
    @Getter
    @Setter
    protected boolean beingWatched;

    /**
     * Used to track whether the position of the entity has changed
     */
    @Setter
    protected boolean positionChanged;

    /**
     * Used to track whether the entity metadata has changed
     */
    @Setter
    protected boolean metadataChanged;

    /**
     * Used to track whether the passengers of the entity has changed
     */
    @Setter
    protected boolean passengerChanged;

    /**
     * Used to track whether the velocity of the entity has changed
     */
    @Setter
    protected boolean velocityChanged;

    /**
     * Entity render distance
     */
    @Getter
    @Setter
    protected double renderDistance = 20;

    /**
     * Used to track whether the entity should be removed
     */
    @Getter
    @Setter
    protected boolean dead;

    /**
     * A synchronized list; setAudience and getAudience also lock on it, so the compare-and-replace
     * in setAudience runs as one step against any other code that locks on it.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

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

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Pitch goes to the X rotation and yaw to the body's Y rotation; head yaw, which
        // prepareTeleportPacket reads, is not touched here.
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

    // Base Metadata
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

    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Existing passengers are dropped first, so the entity carries at most one; with a null
        // argument the flag is raised only if there was a passenger to remove.
        if (getNmsEntity().passengers.size() > 0) {
            getNmsEntity().passengers = ImmutableList.of();
            passengerChanged = true;
        }
        if (other == null) return this;
        // The other entity's wrapped object is needed, so it must be this implementation;
        // otherwise Validate throws IllegalArgumentException.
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

    // Entity Custom
    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name, so a Pose constant with no server-side counterpart makes valueOf
        // throw IllegalArgumentException.
        getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The server stores the inverse, so setGravity(true) stores noGravity = false.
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
        getNmsEntity().setOnGround(onGround);
        metadataChanged = true;
        // Ground state counts as both a metadata change and a position change, so both flags are
        // raised.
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
        // Throws IllegalArgumentException instead of a ClassCastException when the runtime type
        // does not match.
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

    // Bukkit entity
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
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when nothing is dirty, so callers must handle a null packet.
        if (!getDataWatcher().isDirty()) return null; // No need to send a packet if there's no dirty metadata
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().isDirty();
    }

    @Override
    public void clearDirtyMetadata() {
        // packDirty consumes the pending changes and discards the packed values, so
        // prepareDirtyMetadataPacket returns null until something changes again.
        SynchedEntityData data = getDataWatcher();
        if (data.isDirty()) {
            data.packDirty();
        }
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // A holder id of 0 is passed to detach the leash.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // A teleport packet does not carry head yaw, so a head-rotation packet is bundled with it.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // Converts degrees to 256ths of a turn, for example 90 * 256 / 360 = 64. A
                        // value of 270 gives 192, which the byte cast turns into -64, the same
                        // angle in the protocol's wrapping byte form.
                        byte yaw = (byte) ((int) (getNmsEntity().getYHeadRot() * 256.0F / 360.0F));
                        return new ClientboundRotateHeadPacket(getNmsEntity(), yaw);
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
        synchronized (audience) {
            // When not watched, no packets are sent and only the stored list is replaced.
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        // The spawn bundle is built lazily, once, and reused for every newcomer;
                        // none is built if no one is new.
                        if (cachedPacket == null) cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so that the destroy packet is built separately and only if someone left.
                cachedPacket = null;
                // Players who were in the old list but are missing from the new one get the
                // destroy packet.
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The contents are replaced instead of the field, so the same synchronized list and
            // lock object stay in use.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // Returns the shared list itself, not a copy; a caller iterating it must synchronize
            // on it, since the lock here covers only the return.
            return audience;
        }
    }
}
