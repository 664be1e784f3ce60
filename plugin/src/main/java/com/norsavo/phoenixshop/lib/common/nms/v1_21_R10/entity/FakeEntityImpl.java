/*
 * Drives a wrapped server entity that is shown to players through packets. The chained setters
 * write to the wrapped entity and raise a dirty flag for position, metadata, passenger or velocity
 * changes. The prepare methods build packets from the entity's state at the time they are called.
 * The flags are only raised here: callers read them through the has methods and clear them through
 * the Lombok setters. setAudience sends spawn or destroy packets to players who join or leave the
 * list, but only while the entity is being watched.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedSpawnEntityPacket;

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
 * asArmorStand and asLivingEntity downcast to subclasses and throw IllegalArgumentException when
 * the runtime class does not match.
 */
public class FakeEntityImpl implements FakeEntity {
    @Getter
    protected final JavaPlugin plugin;
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final Entity nmsEntity;

    /**
     * The list object is also the lock taken by setAudience and getAudience.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    /**
     * When false, setAudience only replaces the list and sends no packets.
     */
    @Getter @Setter
    protected boolean beingWatched;
    /**
     * The dirty flags are raised by the setters below and are reset only through these generated
     * setters, never inside this class.
     */
    @Setter
    protected boolean positionChanged;
    @Setter
    protected boolean metadataChanged;
    @Setter
    protected boolean passengerChanged;
    @Setter
    protected boolean velocityChanged;
    @Getter @Setter
    protected double renderDistance = 20;
    @Getter @Setter
    protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    /**
     * Identity values come straight from the wrapped entity, so two wrappers around the same
     * entity report the same values.
     */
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
        return type.getNetworkId();
    }

    /**
     * Unlike the setters, this adds the wrapped entity to the server world. It raises no dirty
     * flag, and the cast throws ClassCastException for any World that is not a CraftWorld.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * Location yaw goes to the body and pitch goes to the head; each of the three calls raises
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

    /**
     * Holds at most one passenger. Existing passengers are dropped first, raising passengerChanged
     * only if there were any, and a null argument then leaves the entity empty. Example: with one
     * rider and null, the list empties and the flag is set; with no rider and null, nothing
     * changes.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if(getNmsEntity().aS.size() > 0) {
            getNmsEntity().aS = ImmutableList.of();
            passengerChanged = true;
        }

        if(other == null)
            return this;

        // Validate.isTrue throws IllegalArgumentException for any other FakeEntity implementation,
        // because the passenger must supply its own wrapped entity.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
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

    /**
     * The pose is mapped by constant name, so a Pose with no identically named EntityPose makes
     * valueOf throw IllegalArgumentException.
     */
    @Override
    public FakeEntity setPose(Pose pose) {
        getNmsEntity().c(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    /**
     * The argument is passed negated, and hasGravity negates bn() in turn, so this API speaks of
     * gravity being on.
     */
    @Override
    public FakeEntityImpl setGravity(boolean flag) {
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

    /**
     * Raises both flags, so a caller acting on either kind of change picks this up.
     */
    @Override
    public FakeEntity setOnGround(boolean onGround) {
        getNmsEntity().e(onGround);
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
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Bundles the teleport packet with a head rotation packet so both go out together. The head
     * packet is computed each time getPacket is called, not when the bundle is prepared.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                // The float is scaled so that 360 becomes 256 steps and is then narrowed to a
                // signed byte. For example, 90 gives 64, and 270 gives 192, which wraps to -64.
                byte xRot = (byte) (getNmsEntity().cN() * 256.0F / 360.0F);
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
     * The base entity tracks no equipment: it never reports a change and ignores the setter.
     * FakeEquipableEntityImpl overrides both.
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
    public boolean hasPassengerChanged() {
        return passengerChanged;
    }

    @Override
    public boolean hasVelocityChanged() {
        return velocityChanged;
    }

    /**
     * Compares the old and new audiences while holding the list lock. Players only in the new list
     * get the bundle packet, players only in the old list get a destroy packet, and players in
     * both get nothing. Each packet is built at most once per call and reused for every recipient.
     * Example: old [A, B] and new [B, C] send the bundle to C and a destroy packet to A.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (audience) {
            if(isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if(!audience.contains(player)) {
                        if(cachedPacket == null) cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so that the destroy packet is built on its own instead of reusing the
                // bundle from the loop above.
                cachedPacket = null;
                for (Player player : audience) {
                    if(!newAudience.contains(player)) {
                        if(cachedPacket == null) cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The contents are replaced whether or not packets went out, so an unwatched entity
            // still records its viewers.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            return audience;
        }
    }
}
