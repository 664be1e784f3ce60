/*
 * Lets the plugin change a wrapped NMS entity and show it to players through packets. The fluent
 * setters write into that entity and raise one of four dirty flags (position, metadata, passenger,
 * velocity). The prepare methods build wrapped packets from the entity's current state at call
 * time. Outside callers read the flags through the has...Changed methods and reset them through
 * the Lombok setters, so a setter's effect reaches viewers only when such a caller later sends the
 * matching packet. The audience list is state shared between threads, and setAudience diffs it
 * against a new list to spawn or destroy the entity for each player who joins or leaves.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The asArmorStand and asLivingEntity casts check the runtime class with Validate and throw
 * IllegalArgumentException when it does not match.
 */
public class FakeEntityImpl implements FakeEntity {

    @Getter protected final JavaPlugin plugin;
    @Getter protected final FakeEntityType type;
    @Getter protected final Entity nmsEntity;
    /**
     * A synchronized list, and setAudience also holds its lock for the whole diff-and-replace, so
     * other code that locks the list never sees it half updated.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    @Getter @Setter protected boolean beingWatched;
    /**
     * Setters in this class only ever set these flags to true; nothing here resets them, so
     * resetting is left to the caller after it sends packets.
     */
    @Setter protected boolean positionChanged;
    @Setter protected boolean metadataChanged;
    @Setter protected boolean passengerChanged;
    @Setter protected boolean velocityChanged;
    /**
     * Defaults to 20 and is only stored by this class.
     */
    @Getter @Setter protected double renderDistance = 20D;
    @Getter @Setter protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cT();
    }

    @Override
    public int getId() {
        return nmsEntity.az();
    }

    @Override
    public int getNetworkId() {
        // The network id comes from the FakeEntityType, not from the wrapped NMS entity.
        return type.getNetworkId();
    }

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // The location's yaw becomes the body yaw and its pitch the head pitch, and each of the
        // three calls raises positionChanged again.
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

    @Override
    public FakeEntityImpl setPassenger(final FakeEntity other) {
        // aS is the NMS passenger list
        if (getNmsEntity().aS.size() > 0) {
            // passengerChanged is raised only when there was something to clear, so calling
            // setPassenger(null) on an entity without passengers changes no flag.
            getNmsEntity().aS = ImmutableList.of();
            passengerChanged = true;
        }
        // Null means dismount only: the clear above is the whole effect.
        if (other == null) return this;
        // Other FakeEntity implementations fail here with IllegalArgumentException because the
        // other side's NMS entity is needed for the list.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        // The list is replaced with a single element, so the entity holds at most one passenger at
        // a time.
        getNmsEntity().aS = ImmutableList.of(casted.getNmsEntity());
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
        // Maps by constant name, so valueOf throws IllegalArgumentException if the NMS enum has no
        // constant with the same name.
        getNmsEntity().c(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The value passed is the inverse of the gravity flag; hasGravity negates its read as
        // well, so setGravity(true) followed by hasGravity() gives true.
        getNmsEntity().g(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().f(silent);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        getNmsEntity().k(glowing);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both the metadata and the position flag, so a caller checking either one will
        // resend.
        getNmsEntity().e(onGround);
        metadataChanged = true;
        positionChanged = true;
        return this;
    }

    @Override
    public Location getLocation() {
        // Read through the Bukkit view of the NMS entity, so it reflects the values the setters
        // wrote.
        return nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return nmsEntity.cm();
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
        return nmsEntity.aC();
    }

    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // Differs from prepareDirtyMetadataPacket only in the boolean argument and in skipping the
        // dirty check.
        return new WrappedEntityMetadataPacket(this, true);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when the data watcher reports nothing dirty (the same a() test
        // hasDirtyMetadata uses), so callers must null-check the result.
        if (!getDataWatcher().a()) return null;
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().a();
    }

    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = getDataWatcher();
        // b() is called only when a() reports dirty values.
        if (data.a()) {
            data.b();
        }
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Reuses the link packet with holder id 0.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles the teleport and head-rotation packets so one FakePacket carries both to a
        // viewer. The anonymous packet reads the angle when getPacket is called, not when the
        // bundle is built.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Degrees to the protocol's 1/256 turn angle
                byte xRot = (byte) (int) (getNmsEntity().cN() * 256F / 360F);
                // A value of 90 gives 90*256/360 = 64. A value of 270 gives 192, which the byte
                // cast wraps to -64.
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
     * The base entity reports no equipment changes, and its setter ignores the value.
     */
    @Override
    public boolean hasEquipmentChanged() { return false; }

    @Override
    public void setEquipmentChanged(boolean value) {}

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().bn();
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
    public boolean hasPassengerChanged() { return passengerChanged; }

    @Override
    public boolean hasVelocityChanged() { return velocityChanged; }

    @Override
    public void setAudience(List<Player> newAudience) {
        // The whole diff runs under the list's own lock.
        synchronized (audience) {
            // When the entity is not watched, no packets are sent and only the stored list is
            // replaced.
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        // The bundle is built lazily on the first newcomer and reused for the
                        // rest, so an unchanged audience builds no packet.
                        if (cachedPacket == null) {
                            cachedPacket = prepareBundlePacket();
                        }

                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so the leave loop builds a destroy packet instead of reusing the spawn
                // bundle.
                cachedPacket = null;
                // Example: with audience [A, B] and new list [B, C], C gets the bundle, A gets the
                // destroy packet and B gets nothing.
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareDestroyPacket();
                        }

                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // Copies the entries rather than keeping newAudience, so later changes to the caller's
            // list do not alter this one.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // Returns the live synchronized list itself, and the lock covers only the return.
            // Callers that iterate it must hold its lock, as Collections.synchronizedList
            // requires.
            return audience;
        }
    }
}
