/*
 * Wraps a server-side entity so it can be shown to players through packets built from its state,
 * or optionally added to a real world. Setters change the wrapped entity and raise one of four
 * change flags. The has... methods expose those flags so callers can pick which update packets to
 * send. Nothing in this class resets the flags; that is done through the Lombok-generated setters.
 * The prepare... methods turn the current state into packet wrappers. setAudience compares the old
 * and new viewer lists, sending the packet from prepareBundlePacket to new viewers and a destroy
 * packet to viewers who left.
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
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityLinkPacket;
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

@Setter
public class FakeEntityImpl implements FakeEntity {
    @Getter
    protected final JavaPlugin plugin;
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final net.minecraft.world.entity.Entity nmsEntity;

    /**
     * Also serves as the lock in setAudience and getAudience. It is refilled in place and never
     * reassigned, so the lock object stays the same.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * While false, setAudience only records the new viewers and sends no packets.
     */
    @Getter
    protected boolean beingWatched;
    protected boolean positionChanged;
    protected boolean metadataChanged;
    protected boolean passengerChanged;
    protected boolean velocityChanged;
    @Getter
    protected double renderDistance = 20;
    @Getter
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

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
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

    @Override
    public FakeEntityImpl setPassenger(FakeEntity entity) {
        if (getNmsEntity().passengers.size() > 0) {
            getNmsEntity().passengers = ImmutableList.of();
            passengerChanged = true;
        }
        if (entity == null) return this;

        Validate.isTrue(entity instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) entity;
        getNmsEntity().passengers = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(org.bukkit.util.Vector vector) {
        nmsEntity.setDeltaMovement(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The server stores the opposite flag, so passing true for gravity writes noGravity false.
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
        // Both flags are raised, so either a metadata or a position update picks up the change.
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
        // Returns null when nothing is dirty, so callers must check before sending.
        if (!this.getDataWatcher().isDirty()) return null;
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return this.getDataWatcher().isDirty();
    }

    @Override
    public void clearDirtyMetadata() {
        SynchedEntityData dataWatcher = getDataWatcher();
        // packDirty collects the changed values and resets their dirty marks. The returned values
        // are discarded here, so the next isDirty check starts from a clean state.
        if (dataWatcher.isDirty()) dataWatcher.packDirty();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Passes 0 as the holder id, which the link packet treats as no holder, releasing the
        // leash.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Converts degrees to the protocol's 1/256-turn angle: 90 degrees gives 90 * 256 /
                // 360 = 64, and 270 gives 192, which the byte cast stores as -64. It is computed
                // inside getPacket, so it uses the head yaw at the moment the packet is built.
                byte xRot = (byte) ((int) (getNmsEntity().getYHeadRot() * 256 / 360.f));
                return new ClientboundRotateHeadPacket(getNmsEntity(), xRot);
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
        // This base type never reports equipment changes and ignores setEquipmentChanged.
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
            if (isBeingWatched()) { // Only send packets if the entity is currently being watched
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareBundlePacket(); // lazy load the packet if needed
                        cachedPacket.sendPacket(player);
                    }
                }

                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareDestroyPacket(); // lazy load the packet if needed
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the live synchronized list, not a copy; callers that iterate it should
        // synchronize on it.
        synchronized (audience) {
            return audience;
        }
    }
}
