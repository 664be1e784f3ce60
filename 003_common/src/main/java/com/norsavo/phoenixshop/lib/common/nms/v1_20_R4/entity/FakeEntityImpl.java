/*
 * Wraps a server-side NMS entity as a packet-driven fake entity for Bukkit players. Setters write
 * into the NMS entity and raise one of four change flags (position, metadata, passenger,
 * velocity), which the has*Changed methods report and the Lombok setters can reset. The prepare*
 * methods build wrapped packets from the entity's current state. setAudience uses those packets to
 * spawn the entity for players who join the audience and destroy it for players who leave, but
 * only while beingWatched is true.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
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
     * Copy-on-write list of the players who have been shown this entity; setAudience replaces its
     * contents, and both setAudience and getAudience lock on it.
     */
    private List<Player> audience = Lists.newCopyOnWriteArrayList();
    @Getter @Setter
    protected boolean beingWatched;
    /**
     * The four change flags are only ever set to true in this class; they return to false only
     * through their generated setters.
     */
    @Setter
    protected boolean positionChanged;
    @Setter
    protected boolean metadataChanged;
    @Setter
    protected boolean passengerChanged;
    @Setter
    protected boolean velocityChanged;

    /**
     * Defaults to 20 blocks; no code here reads this value.
     */
    @Getter @Setter
    protected double renderDistance = 20d;
    @Setter @Getter
    protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cw();
    }

    @Override
    public int getId() {
        return nmsEntity.aj();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The world must be a CraftWorld, otherwise the cast throws ClassCastException.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        getNmsEntity().b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.e(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.r(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.s(pitch);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.j(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.n(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Adds or remove passenger
     * @param entity the entity. Use null to remove passenger
     * @return the same FakeEntity Object
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity entity) {
        // Any existing passengers are dropped first, so the entity never carries more than the one
        // passenger passed in.
        if(getNmsEntity().r.size() > 0) {
            getNmsEntity().r = ImmutableList.of();
            this.passengerChanged = true;
        }

        // A null argument ends here, leaving the passenger list empty; the flag is raised only if
        // there was something to clear.
        if(entity == null)
            return this;

        // Validate.isTrue throws IllegalArgumentException for any FakeEntity that is not built on
        // this NMS wrapper.
        Validate.isTrue(entity instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) entity;
        getNmsEntity().r = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.o(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Converts between the two enums by constant name, so a Pose with no NMS constant of the
        // same name makes valueOf throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // the NMS flag is "no gravity", so it is stored inverted
        getNmsEntity().e(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().d(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        getNmsEntity().i(glowing);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Ground state affects both the entity data and movement updates, so both flags are
        // raised.
        getNmsEntity().c(onGround);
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
        return nmsEntity.bP();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        Validate.isTrue((this instanceof FakeArmorStandEntityImpl), "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl) this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue((this instanceof FakeLivingEntityImpl), "This entity is not a living entity");
        return (FakeLivingEntityImpl) this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue((this instanceof FakeLivingEntityImpl), "This entity is not a living entity");
        return (FakeEquipableEntityImpl) this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }

    public DataWatcher getDataWatcher() {
        return nmsEntity.an();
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
        // Returns null when there is nothing pending, so callers must check the result before
        // sending it.
        if(!getDataWatcher().a())
            return null;
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().a();
    }

    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = getDataWatcher();
        // b() is called only after a() has confirmed there is something to clear.
        if(data.a())
            data.b();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Holder id 0 is passed to the same link packet, so one packet class covers both leashing
        // and unleashing.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles the teleport with a head-rotation packet so that both updates reach the client
        // together.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // The angle is scaled by 256/360 and narrowed to a byte. For example, 90.0
                        // becomes 64, while 180.0 becomes 128 and wraps to -128.
                        return new PacketPlayOutEntityHeadRotation(getNmsEntity(), (byte) (getNmsEntity().cp() * 256.0F / 360.0F));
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
        // A plain entity has no equipment, so this returns false and the setter below ignores its
        // argument.
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {

    }

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().aV();
    }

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
        // Locking the list keeps a concurrent getAudience or setAudience from seeing it
        // half-replaced.
        synchronized (audience) {
            // When the entity is not being watched, no packets are sent and only the stored list
            // is updated.
            if(isBeingWatched()) {
                FakePacket cachedPacket = null;
                for(Player player : newAudience) {
                    if(!audience.contains(player)) {
                        // The spawn bundle is built lazily, at most once, and only if at least one
                        // player is new; that same packet object is then sent to each newcomer.
                        if(cachedPacket == null)
                            cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // The cache is reset so that departing players receive a destroy packet rather
                // than the spawn bundle.
                cachedPacket = null;
                for(Player player : this.audience) {
                    if(!newAudience.contains(player)) {
                        if(cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // Both diffs are computed against the old list, so it must not be replaced until both
            // loops have finished.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // Returns the live list itself, not a copy, so callers see later changes made by
            // setAudience.
            return audience;
        }
    }

}
