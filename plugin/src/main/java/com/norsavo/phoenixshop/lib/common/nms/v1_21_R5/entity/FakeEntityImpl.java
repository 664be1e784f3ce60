/*
 * Wraps a server entity object and tracks which parts of its state have changed since they were
 * last sent. Setters write straight to the wrapped entity and raise one of several change flags.
 * Callers read those flags through the has...Changed methods to choose which prepare...Packet
 * method to send. The prepare methods return packet wrappers built from this object. setAudience
 * sends a bundle packet to players entering the audience and a destroy packet to players leaving
 * it. The as... methods check the runtime type, so callers can reach subclass features through the
 * shared interface.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftChatMessage;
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
     * Players this entity's packets go to. The synchronized list is also the lock used by
     * setAudience and getAudience, so its contents are replaced in place and the field itself is
     * never reassigned.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    /**
     * Indicates whether this entity is being watched (or not).
     */
    @Getter
    protected boolean beingWatched;

    /**
     * Indicates whether this entity position changed (location, rotation, etc..)
     */
    protected boolean positionChanged;

    /**
     * Indicates whether this entity metadata changed (sneaking, sprinting, invisible, etc..)
     */
    protected boolean metadataChanged;

    /**
     * Indicates whether this entity passenger changed
     */
    protected boolean passengerChanged;

    /**
     * Indicates whether this entity velocity changed
     */
    protected boolean velocityChanged;

    /**
     * The maximum render distance this entity can be seen at.
     */
    @Getter
    @Setter
    protected double renderDistance = 20.0;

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
        return this.nmsEntity.cG();
    }

    @Override
    public int getId() {
        return this.nmsEntity.ao();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The cast means only CraftWorld instances work; any other World implementation throws
     * ClassCastException. The spawn reason is passed through unchanged.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(this.nmsEntity, reason);
    }

    /**
     * Yaw goes to the body and pitch to the head. Each of the three setters raises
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
        this.nmsEntity.a_(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        this.nmsEntity.w(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        this.nmsEntity.x(pitch);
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
        this.nmsEntity.o(flag);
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
        // Any existing passenger is dropped first, so at most one passenger is kept and passing
        // null just clears it. The flag is raised only when something is actually removed or
        // added.
        if (getNmsEntity().u.size() > 0) {
            getNmsEntity().u = ImmutableList.of();
            passengerChanged = true;
        }

        if (other == null) {
            return this;
        }

        // Anything other than this implementation throws IllegalArgumentException. By that point a
        // previous passenger has already been removed and the flag stays set.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) other;

        getNmsEntity().u = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // The pose is mapped by constant name. A Pose constant with no same-named EntityPose
        // constant makes valueOf throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is inverted here and inverted back in hasGravity, so the two methods must
        // change together.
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
    public FakeEntity setOnGround(boolean onGround) {
        // Ground state counts as both metadata and position, so both kinds of packet become due.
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
        return nmsEntity.bZ();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        // Validate throws IllegalArgumentException when the runtime type does not match, instead
        // of a ClassCastException from the cast.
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
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Bundles the teleport packet with a head rotation packet so both go out together. The head
     * packet is built inside getPacket, so the angle is read when getPacket is called, not when
     * the bundle is prepared.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Head rotation is sent as a byte angle (256 steps per full turn)
                byte xRot = (byte) (getNmsEntity().cA() * 256.0F / 360.0F);
                // For an angle of 90 the expression gives 64. For 180 it gives 128, which the byte
                // cast wraps to -128.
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
     * Base entities keep no equipment, so this always reports false and the setter ignores its
     * value. FakeEquipableEntityImpl overrides both methods.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        // nothing
    }

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().bb();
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
     * Diffs the new list against the current one. For example, with current {A, B} and new {B, C}:
     * C gets the bundle packet, A gets the destroy packet, B gets nothing, and the audience
     * becomes {B, C}. Packets go out only while beingWatched is true; otherwise only the list is
     * replaced.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (audience) {
            if (isBeingWatched()) {
                var cachedPacket = (FakePacket) null;
                // contains checks the old list, which is not updated inside this loop. A player
                // listed twice in newAudience and absent from the old list therefore receives the
                // bundle twice and is stored twice.
                for (var player : newAudience) {
                    if (!audience.contains(player)) {
                        // Each packet is built at most once per call, and only if some player
                        // needs it, then reused for every recipient.
                        if (cachedPacket == null)
                            cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is built on its own rather than reusing the bundle.
                cachedPacket = null;
                for (var player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }

            // Cleared and refilled rather than reassigned, so the object used as the lock stays
            // the same.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the backing list itself, not a copy. The lock is held only while the reference
        // is returned, so callers that iterate it must synchronize on it themselves, as
        // Collections.synchronizedList requires.
        synchronized (audience) {
            return audience;
        }
    }
}
