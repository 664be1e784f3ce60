/*
 * Wraps a server-side entity object as a scripted "fake" entity and turns its state into packets
 * sent to a chosen set of players. Setter methods change the wrapped entity and raise one of four
 * dirty flags (position, metadata, passenger, velocity). Code elsewhere can read and clear those
 * flags through the has/set accessors. The prepare methods build packet objects from the entity's
 * current state. setAudience diffs the old and new player lists so only newly added players get
 * spawn data and only removed players get a destroy packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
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
     * Gates setAudience: while false, audience changes only replace the stored list and send no
     * packets.
     */
    @Getter
    @Setter
    protected boolean beingWatched;

    /**
     * Dirty flags are raised by the mutators below and are only cleared through their Lombok
     * setters.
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
     * Defaults to 20; nothing in this class reads it.
     */
    @Getter
    @Setter
    protected double renderDistance = 20;

    @Getter
    @Setter
    protected boolean dead;

    /**
     * Synchronized list whose monitor setAudience and getAudience also lock on, so a diff and its
     * replacement happen as one step.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cK();
    }

    @Override
    public int getId() {
        return nmsEntity.ar();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason spawnReason) {
        ((CraftWorld)world).getHandle().addFreshEntity(nmsEntity, spawnReason);
    }

    @Override
    public Location getLocation() {
        return nmsEntity.getBukkitEntity().getLocation();
    }

    /**
     * Routes through the three setters, so positionChanged is raised even when the location equals
     * the current one.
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

    /**
     * This and the other metadata setters only raise metadataChanged; whatever sends the packets
     * decides when the metadata update goes out.
     */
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
    public boolean isVehicle() {
        return nmsEntity.cd();
    }

    /**
     * Replaces any current rider with at most one passenger; passing null just clears the riders.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity passenger) {
        // The clearing flags a passenger change only when aR was non-empty, so clearing an entity
        // with no riders leaves passengerChanged untouched.
        if (getNmsEntity().aR.size() > 0) {
            getNmsEntity().aR = ImmutableList.of();
            passengerChanged = true;
        }

        // Returns before the type check, so null is allowed and leaves aR empty.
        if (passenger == null)
            return this;

        // Any other FakeEntity implementation throws IllegalArgumentException, because the wrapped
        // entity object is needed for aR.
        Validate.isTrue(passenger instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) passenger;
        getNmsEntity().aR = ImmutableList.of(casted.getNmsEntity());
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
        // Maps by constant name, so a Pose whose name has no EntityPose counterpart makes valueOf
        // throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // Passes the negated flag, so setGravity(true) calls g(false); hasGravity negates bf() the
        // same way when reading it back.
        getNmsEntity().g(!flag);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        getNmsEntity().f(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setOnGround(boolean onGround) {
        // Raises both flags, so the next update sends position and metadata packets for this one
        // change.
        getNmsEntity().e(onGround);
        metadataChanged = true;
        positionChanged = true;
        return this;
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
        return nmsEntity.au();
    }

    /**
     * Players in the new list but not the old get the bundle packet, and players only in the old
     * list get a destroy packet. Example: old [A, B] and new [B, C] send the bundle to C and a
     * destroy to A, and B gets nothing.
     */
    @Override
    public void setAudience(List<Player> audience) {
        synchronized (this.audience) {
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;

                for (Player player : audience) {
                    if (!this.audience.contains(player)) {
                        // Built lazily and reused, so a call that adds no players builds no
                        // bundle, and several added players share one packet object.
                        if (cachedPacket == null)
                            cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is also built lazily and not confused with the
                // bundle built above.
                cachedPacket = null;
                for (Player player : this.audience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The stored list is replaced even when not watched, so a later watch starts from the
            // current audience.
            this.audience.clear();
            this.audience.addAll(audience);
        }
    }

    /**
     * Returns the live synchronized list, not a copy, so a later setAudience changes the list the
     * caller already holds.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            return audience;
        }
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
     * Bundles a teleport with a head rotation packet so both reach the client together.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // The value from cE() is scaled to 256 steps per turn: 90 gives 64, while 180
                // gives 256 × 180 / 360 = 128, which wraps to -128 in the byte cast. This runs
                // when getPacket is called, not when the bundle is prepared.
                byte xRot = (byte)(getNmsEntity().cE() * 256.0F / 360.f);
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
     * Plain entities carry no equipment, so this pair reports no change and ignores writes;
     * FakeEquipableEntityImpl overrides both.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean equipmentChanged) {
        // Do nothing
    }

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().bf();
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
}
