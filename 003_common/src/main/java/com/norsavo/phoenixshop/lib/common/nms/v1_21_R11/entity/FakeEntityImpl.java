/*
 * Wraps a server entity object so it can be shown to players through packets only. Setters change
 * the wrapped entity and raise position, metadata, passenger or velocity flags, which callers read
 * through the has methods and reset through the generated setters. The prepare methods build
 * packets from the entity's state at the time they are called. setAudience compares the new viewer
 * list with the stored one and sends spawn or destroy packets to the difference, but only while
 * beingWatched is set. Every access to the audience list goes through that list's own lock.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class FakeEntityImpl implements FakeEntity {
    @Getter protected final JavaPlugin plugin;
    @Getter protected final FakeEntityType type;
    @Getter protected final Entity nmsEntity;
    /**
     * Holds the current viewers; setAudience refills this same list object, so its monitor stays a
     * stable lock.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, setAudience swaps viewers silently, with no spawn or destroy packets.
     */
    @Setter @Getter protected boolean beingWatched;
    /**
     * The change flags are only ever set to true in this class, so whoever sends the updates must
     * reset them through these setters.
     */
    @Setter protected boolean positionChanged;
    @Setter protected boolean metadataChanged;
    @Setter protected boolean passengerChanged;
    @Setter protected boolean velocityChanged;
    @Setter
    @Getter protected double renderDistance = 20.0;
    @Setter @Getter protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }


    @Override public UUID getUniqueId() { return this.nmsEntity.cY(); }
    @Override public int getId() { return this.nmsEntity.aA(); }
    @Override public int getNetworkId() { return this.type.getNetworkId(); }

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(this.nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Location yaw becomes body yaw and pitch becomes head pitch; each of the three calls
        // raises positionChanged.
        this.setPosition(location.getX(), location.getY(), location.getZ());
        this.setBodyYaw(location.getYaw());
        this.setHeadPitch(location.getPitch());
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
        this.nmsEntity.l(flag);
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
        // Existing passengers are dropped first, so at most one passenger remains. With no
        // passengers and a null argument, nothing changes and no flag is raised.
        if(this.getNmsEntity().aS.size() > 0) {
            this.getNmsEntity().aS = ImmutableList.of();
            this.passengerChanged = true;
        }
        if(other == null) {
            return this;
        }
        // Only a FakeEntityImpl has a wrapped entity to attach, so any other FakeEntity makes
        // Validate throw IllegalArgumentException before the list is touched.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        this.getNmsEntity().aS = ImmutableList.<Entity>of(casted.getNmsEntity());

        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        this.nmsEntity.m(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Mapped by constant name, so a Pose with no EntityPose of the same name makes valueOf
        // throw IllegalArgumentException.
        this.getNmsEntity().c(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // the entity stores a "no gravity" flag, hence the negation
        this.getNmsEntity().g(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().f(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().k(glowing);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Ground state raises both the metadata flag and the position flag.
        this.getNmsEntity().e(onGround);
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
        return this.nmsEntity.cr();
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

    public DataWatcher getDataWatcher() {
        return this.nmsEntity.aD();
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
        DataWatcher data = this.getDataWatcher();
        // Returns null instead of a packet when nothing is dirty, so callers must check for null
        // before sending.
        if(!data.a()) {
            return null;
        }
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return this.getDataWatcher().a();
    }

    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = this.getDataWatcher();
        // The second watcher call runs only when the same check used by hasDirtyMetadata reports
        // true.
        if(data.a()) {
            data.b();
        }
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Holder id 0 takes the place of a real holder in the otherwise identical link packet.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Teleport and head rotation go out together in one bundle, so a viewer never sees the new
        // position with the old head angle.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this),
        new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // degrees to 1/256 turn steps as sent over the network
                byte xRot = (byte) (getNmsEntity().cS()*256.0f/360.0f);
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
     * Plain entities carry no equipment, so no change is ever reported and the setter does
     * nothing.
     */
    @Override public boolean hasEquipmentChanged() { return false; }
    @Override public void setEquipmentChanged(boolean value) {}
    /**
     * Negated to match setGravity, which stores the inverse of the flag it is given.
     */
    @Override public boolean hasGravity() { return !this.getNmsEntity().br(); }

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
        // Locking the list keeps the comparison and the replacement atomic with respect to
        // getAudience.
        synchronized (this.audience) {
            if(this.isBeingWatched()) {
                // The bundle is built at most once per call, and only when at least one newcomer
                // exists. Example: old [A,B] and new [B,C] means C gets the bundle, A gets a
                // destroy, and B gets nothing.
                FakePacket cachedPacket = null;
                for(Player player : newAudience) {
                    if(!audience.contains(player)) {
                        if(cachedPacket == null) {
                            cachedPacket = this.prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so the destroy packet is built separately from the spawn bundle, again
                // lazily and at most once.
                cachedPacket = null;
                for(Player player : this.audience) {
                    if(!newAudience.contains(player)) {
                        if(cachedPacket == null) {
                            cachedPacket = this.prepareDestroyPacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The list is refilled even when not watched, so the next comparison starts from the
            // latest viewers.
            this.audience.clear();
            this.audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // The lock covers only the return. The caller gets the live synchronized list, and
        // iterating it still needs a lock on that list.
        synchronized (this.audience) {
            return this.audience;
        }
    }
}
