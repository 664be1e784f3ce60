/*
 * Wraps a server-side entity object that is shown to players only through packets, not through
 * normal world tracking. Each setter changes the wrapped entity and raises one or more change
 * flags (position, metadata, passenger, velocity), which callers read through the has…Changed
 * methods and reset through the Lombok-generated setters. The prepare… methods build packet
 * wrappers from the entity's current state. setAudience compares the old and new viewer lists,
 * sending a spawn bundle to players who joined and a destroy packet to players who left, but only
 * while the entity is being watched.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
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
    protected final Entity nmsEntity;

    /**
     * Guarded by its own monitor: setAudience and getAudience both synchronize on this list, so a
     * replacement in progress cannot interleave with another one.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    @Getter
    protected boolean beingWatched;

    /**
     * The change flags are only ever set to true inside this class; nothing here resets them.
     */
    protected boolean positionChanged;
    protected boolean metadataChanged;
    protected boolean passengerChanged;
    protected boolean velocityChanged;
    @Getter
    protected double renderDistance = 20;
    @Getter @Setter protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cz();
    }

    @Override
    public int getId() {
        return nmsEntity.an();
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
        WorldServer craftWorld = ((CraftWorld) world).getHandle();
        craftWorld.addFreshEntity(nmsEntity, reason);
    }

    /**
     * Yaw goes to the body and pitch to the head; each of the three calls sets positionChanged.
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
        nmsEntity.e(x, y, z);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.t(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.u(pitch);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.k(flag);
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

    @Override
    public FakeEntityImpl setPassenger(FakeEntity entity) {
        // Existing passengers are dropped first, so the entity carries at most one passenger;
        // passengerChanged is raised here only if there was something to remove.
        if(getNmsEntity().p.size() > 0) {
            getNmsEntity().p = ImmutableList.of();
            passengerChanged = true;
        }
        // A null argument therefore just clears the passengers.
        if (entity == null) return this;
        // Any FakeEntity that is not a FakeEntityImpl makes Validate throw
        // IllegalArgumentException, and the passengers stay cleared.
        Validate.isTrue(entity instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) entity;
        getNmsEntity().p = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        this.nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by enum constant name, so a Pose constant with no EntityPose constant of the same
        // name makes valueOf throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The value is stored inverted, and hasGravity inverts it back: setGravity(true) passes
        // false, and hasGravity returns !false.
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

    /**
     * Raises both flags, so a caller that checks either one will resend.
     */
    @Override
    public FakeEntity setOnGround(boolean onGround) {
        getNmsEntity().d(onGround);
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
        return nmsEntity.bT();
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

    public DataWatcher getDataWatcher() {
        return nmsEntity.ar();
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
        // Returns null when the data watcher reports nothing pending, so callers must null-check
        // before sending.
        if (!getDataWatcher().a()) {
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
        // b() is only called when a() reports pending data; when nothing is pending this does
        // nothing.
        if (data.a())
            data.b();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Uses 0 as the holder id, the same constructor prepareLeashPacket uses with a real
        // holder.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles the teleport packet with a head-rotation packet so both go out together.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                // Scales the degree value to 256 steps per turn: 90.0 gives 64, and 270.0 gives
                // 192, which the byte cast wraps to -64. The packet is rebuilt on every getPacket
                // call, so it reflects the entity at that moment.
                byte xRot = (byte) ((int) (getNmsEntity().ct() * 256.0f / 360.0f));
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

    /**
     * This class keeps no equipment state: it always reports no change, and the matching setter
     * discards its argument.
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
        return !getNmsEntity().aY();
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
            // When nobody is watching, only the stored list is replaced and no packets are sent.
            if(isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if(!audience.contains(player)) {
                        // The spawn bundle is built at most once per call and only if some player
                        // is new; the same instance is sent to every newcomer.
                        if (cachedPacket == null)
                            cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // The cache is reset so the leaver loop builds its own destroy packet rather than
                // reusing the spawn bundle.
                cachedPacket = null;
                for (Player player : audience) {
                    // Membership uses contains, so each loop costs old size times new size; a
                    // player in both lists gets nothing.
                    if(!newAudience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // The list is replaced whatever isBeingWatched returned, so later diffs compare
            // against newAudience.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the live synchronized list rather than a copy. The lock only covers returning
        // the reference, so callers that iterate it must synchronize on the list themselves.
        synchronized (audience) {
            return audience;
        }
    }

}
