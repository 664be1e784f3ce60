/*
 * Wraps a server-side entity as a fake entity and ties it to a plugin and to a type that supplies
 * its network id. Setters change the wrapped entity and raise one of four change flags: position,
 * metadata, passenger or velocity. The flags stay raised until reset through their generated
 * setters, so a caller can poll the has...Changed methods and send the matching prepare...Packet
 * results. The prepare methods build packets from the entity's current state. setAudience keeps
 * the synchronized audience list in step with who should see the entity, and while the entity is
 * watched it spawns it for new viewers and destroys it for departed ones.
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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityLinkPacket;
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

public class FakeEntityImpl implements FakeEntity {

    @Getter protected final JavaPlugin plugin;
    /**
     * Supplies the value returned by getNetworkId.
     */
    @Getter protected final FakeEntityType type;
    @Getter protected final Entity nmsEntity;
    /**
     * Only while this is true does setAudience send spawn and destroy packets; the audience list
     * is replaced either way.
     */
    @Getter @Setter protected boolean beingWatched;
    /**
     * These change flags are raised by the setters below and never cleared in this class; whoever
     * sends the update packets resets them through the generated setters.
     */
    @Setter protected boolean positionChanged;
    @Setter protected boolean metadataChanged;
    @Setter protected boolean passengerChanged;
    @Setter protected boolean velocityChanged;
    /**
     * Defaults to 20 and is not read anywhere in this class.
     */
    @Setter @Getter protected double renderDistance = 20;
    @Setter @Getter protected boolean dead;
    /**
     * The list is wrapped by Collections.synchronizedList and is also the lock in setAudience and
     * getAudience, so the diff and replace in setAudience run as one step against other code
     * locking on it.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {

        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cG();
    }

    @Override
    public int getId() {
        return nmsEntity.ao();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The world must be a CraftBukkit world because its handle is reached by casting to
     * CraftWorld; any other World implementation throws ClassCastException.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld)world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * Copies the location's yaw to the body and its pitch to the head and ignores its world; each
     * of the three calls raises positionChanged.
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());
        return this;
    }

    /**
     * Every position setter raises positionChanged without comparing against the old value, so
     * setting the same coordinates still triggers an update.
     */
    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.a_(x, y, z);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.w(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.x(pitch);
        positionChanged = true;
        return this;
    }

    /**
     * Like the other metadata setters, this raises metadataChanged even when the flag was already
     * set to the same value.
     */
    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.k(flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.o(flag);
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
     * Leaves at most one passenger. A non-empty list is emptied and flagged first, so passing null
     * only dismounts. A non-null passenger must be a FakeEntityImpl, because its wrapped entity is
     * what gets stored; any other FakeEntity makes Validate throw IllegalArgumentException.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity fakeEntity) {
        if (getNmsEntity().u.size() > 0) {
            getNmsEntity().u = ImmutableList.of();
            this.passengerChanged = true;
        }
        if (fakeEntity == null) return this;

        Validate.isTrue(fakeEntity instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) fakeEntity;

        getNmsEntity().u = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        velocityChanged = true;
        return this;
    }

    /**
     * Maps by constant name through valueOf, so every Pose constant needs an EntityPose constant
     * of the same name, or this throws IllegalArgumentException.
     */
    @Override
    public FakeEntity setPose(Pose pose) {
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    /**
     * Stores the negation of flag, and hasGravity negates the stored value again, so
     * setGravity(true) followed by hasGravity() returns true.
     */
    @Override
    public FakeEntityImpl setGravity(boolean flag) {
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
     * Raises both the metadata and the position flag, so the change goes out with either kind of
     * update.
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
        return nmsEntity.bZ();
    }

    /**
     * Validate throws IllegalArgumentException before the cast when the runtime class does not
     * match.
     */
    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl)this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeLivingEntityImpl)this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity(){
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeEquipableEntityImpl)this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }

    /**
     * Public so that the dirty-metadata methods below, and code outside this class, share one
     * access point to the entity's data.
     */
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

    /**
     * Returns null when the check used by hasDirtyMetadata is false, so callers must test for
     * null. Otherwise it passes false where prepareMetadataPacket passes true.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket(){
        if(!getDataWatcher().a()) return null;

        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata(){
        return getDataWatcher().a();
    }

    /**
     * Runs the clearing call only when that same check reports pending changes.
     */
    @Override
    public void clearDirtyMetadata(){
        DataWatcher data = getDataWatcher();
        if (data.a()){
            data.b();
        }
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    /**
     * Reuses the link packet with holder id 0 instead of a separate packet type.
     */
    @Override
    public FakePacket prepareUnleashPacket() {
        return new WrappedEntityLinkPacket(this, 0);
    }

    /**
     * Bundles the teleport packet with a head rotation packet so that a viewer receives both
     * together.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                // The angle is computed each time getPacket runs, not when the bundle is prepared.
                // It is scaled from 360 degrees to 256 steps per turn: 90 becomes 90 * 256 / 360 =
                // 64, and 270 becomes 192, which the byte cast wraps to -64.
                byte xRot = (byte) ((getNmsEntity().cA() * 256.0F) / 360.0F);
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
     * In this class equipment is never reported as changed, and the setter below ignores its
     * argument.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        //NOTHING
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
     * Diffs the new list against the stored one. Players only in the new list share one spawn
     * bundle, built by prepareBundlePacket on first need. Players only in the old list share one
     * destroy packet. Players in both lists get nothing, and no packet is built when nobody joins
     * or leaves.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (audience) {
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so the destroy packet is built on its own rather than reusing the spawn
                // bundle.
                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) {
                            cachedPacket = prepareDestroyPacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The stored list is replaced whether or not packets were sent.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    /**
     * Returns the same list instance that setAudience changes, not a copy, and the lock covers
     * only the return itself.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            return audience;
        }
    }
}
