/*
 * Wraps a server-side entity object that is only ever shown to chosen players through packets, and
 * tracks what has changed since the last sync. Each setter writes straight to the wrapped entity
 * and raises one of four dirty flags (position, metadata, passenger, velocity), which the
 * has*Changed methods report so the caller knows which prepare*Packet result to send. setAudience
 * compares the old viewer list with the new one: players who are new get a full bundle, and
 * players who were dropped get a destroy packet. The as* methods give checked downcasts to the
 * richer subclasses.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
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
     * A synchronized list, which setAudience and getAudience also lock on directly so that the
     * compare-and-replace in setAudience runs as one step.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only when this is true does setAudience send spawn or destroy packets. Otherwise it just
     * records the new list.
     */
    @Getter
    protected boolean beingWatched;

    /**
     * Dirty flags. A setter raises the flag for the kind of packet its change needs, and nothing
     * in this class lowers them.
     */
    protected boolean positionChanged;
    protected boolean metadataChanged;
    protected boolean passengerChanged;
    protected boolean velocityChanged;

    @Getter
    protected double renderDistance = 20;

    @Getter
    protected boolean dead;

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

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld)world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Yaw goes to the body yaw and pitch to the head pitch, so one Location call raises only
        // positionChanged.
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());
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
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Any existing passenger is dropped first. The flag is raised only if there actually was
        // one, so clearing an empty list marks nothing.
        if(getNmsEntity().p.size() > 0) {
            getNmsEntity().p = ImmutableList.of();
            passengerChanged = true;
        }
        // A null argument just dismounts.
        if(other == null) {
            return this;
        }
        // Validate.isTrue throws IllegalArgumentException for any other FakeEntity implementation,
        // because only this class exposes the underlying entity.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl)other;
        // Only one passenger is supported. The list is replaced, not added to.
        getNmsEntity().p = ImmutableList.of(casted.getNmsEntity());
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
        // Maps the constant by name, so a Pose with no matching EntityPose name makes valueOf
        // throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is inverted before it is passed in, and hasGravity inverts aY() back. So
        // setGravity(true) is later read back as true.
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
        // Raises both flags, because the ground state goes out in the position packet as well as
        // in metadata.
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
        // Validate.isTrue throws IllegalArgumentException when the runtime type does not match,
        // instead of letting the cast throw ClassCastException.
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
    public FakePacket prepareTeleportPacket() {
        // Teleport alone does not update head rotation, so a second packet carrying ct() is
        // bundled with it.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {

                    @Override
                    public Packet<?> getPacket() {
                        // The angle is scaled from a 360 range onto 256 byte steps. For example,
                        // 90 becomes 90*256/360 = 64, and 270 becomes 192, which the cast wraps to
                        // -64.
                        byte xRot = (byte) (FakeEntityImpl.this.getNmsEntity().ct() * 256.0F / 360.0F);
                        return new PacketPlayOutEntityHeadRotation(FakeEntityImpl.this.getNmsEntity(), xRot);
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
        // A plain entity has no equipment, so this always reports false and the setter below does
        // nothing. FakeEquipableEntityImpl overrides both.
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
            if (isBeingWatched()) {
                // The bundle is built lazily, at most once, and the same object is sent to every
                // newcomer. Players who were already in the audience get nothing.
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (audience.contains(player)) {
                        continue;
                    }

                    if (cachedPacket == null) {
                        cachedPacket = prepareBundlePacket();
                    }

                    cachedPacket.sendPacket(player);
                }

                // The variable is reused for the destroy packet, which goes only to old viewers
                // missing from newAudience.
                cachedPacket = null;
                for (Player player : audience) {
                    if (newAudience.contains(player)) {
                        continue;
                    }

                    if (cachedPacket == null) {
                        cachedPacket = prepareDestroyPacket();
                    }

                    cachedPacket.sendPacket(player);
                }
            }


            // The contents are copied into the existing list rather than replacing the field, so
            // the object that is locked and returned stays the same.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // Returns the live list, not a snapshot. A caller that iterates it should hold the
            // same lock.
            return audience;
        }
    }
}
