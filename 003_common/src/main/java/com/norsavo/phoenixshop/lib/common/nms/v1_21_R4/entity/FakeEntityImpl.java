/*
 * Wraps an NMS entity so callers can change its state through fluent setters and then send
 * matching packets to chosen players. Each mutator writes to the entity and raises one or more of
 * four change flags (position, metadata, passenger, velocity). Callers read those flags through
 * the has…Changed methods and reset them through the Lombok setters to decide which prepare…Packet
 * result to send. The audience list holds the players who see the entity. setAudience spawns the
 * entity for newcomers and destroys it for dropped players, but only while beingWatched is true.
 * Metadata goes out either in full or through the dirty variant, which is built only when
 * getDataWatcher().a() is true, the same test hasDirtyMetadata exposes.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityLinkPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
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
     * Wrapped with Collections.synchronizedList and also used as the lock in setAudience and
     * getAudience, so the diff-and-replace in setAudience runs as one step against other holders
     * of that lock.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    @Getter
    @Setter
    protected boolean beingWatched;
    /**
     * Set to true by the mutators below and never set back to false in this class; clearing is
     * left to these generated setters, so a flag stays pending until a caller resets it.
     */
    @Setter
    protected boolean positionChanged, metadataChanged;
    @Setter
    protected boolean passengerChanged, velocityChanged;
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
        return nmsEntity.cG();
    }

    @Override
    public int getId() {
        return nmsEntity.ar();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * The World must be a CraftWorld or the cast throws ClassCastException; unlike the prepare…
     * methods, this inserts the entity into the server world instead of only building packets.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * Sets the three coordinates, then yaw from the location's yaw and pitch from its pitch; each
     * step raises positionChanged, so one call flags the whole move.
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
        this.nmsEntity.e(x, y, z);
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
        this.nmsEntity.k(flag);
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
        nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Existing passengers are dropped first, and passengerChanged is raised only if there were
     * any, so a null argument just dismounts. A non-null argument must be a FakeEntityImpl, else
     * Validate.isTrue throws IllegalArgumentException; it then becomes the sole passenger in an
     * immutable one-element list.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if (this.getNmsEntity().q.size() > 0) {
            this.getNmsEntity().q = ImmutableList.of();
            this.passengerChanged = true;
        }

        if (other == null) return this;

        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) other;
        this.getNmsEntity().q = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        this.nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    /**
     * EntityPose.valueOf looks up the NMS constant by the library Pose constant's name, so both
     * enums must keep matching names or valueOf throws IllegalArgumentException.
     */
    @Override
    public FakeEntity setPose(Pose pose) {
        this.getNmsEntity().b(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    /**
     * The flag is negated on the way in and hasGravity negates its read back, so setGravity(true)
     * followed by hasGravity() gives true; change both together.
     */
    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        this.getNmsEntity().f(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().e(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().j(glowing);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Raises both metadataChanged and positionChanged, so either kind of update pass picks the
     * change up.
     */
    @Override
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().d(onGround);
        this.metadataChanged = true;
        this.positionChanged = true;
        return this;
    }

    @Override
    public Location getLocation() {
        return nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return nmsEntity.ca();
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

    @Override
    public FakePacket prepareSpawnPacket() {
        return new WrappedSpawnEntityPacket(this);
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        return new WrappedEntityMetadataPacket(this, true);
    }

    /**
     * Returns null rather than a packet when getDataWatcher().a() is false, so callers must
     * null-check; it passes false to the packet, where prepareMetadataPacket passes true for the
     * full set.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        if (!getDataWatcher().a()) {
            return null;
        }
        return new WrappedEntityMetadataPacket(this, false);
    }

    @Override
    public boolean hasDirtyMetadata() {
        return getDataWatcher().a();
    }

    /**
     * Calls b() only when a() is true, the same test used by hasDirtyMetadata and
     * prepareDirtyMetadataPacket.
     */
    @Override
    public void clearDirtyMetadata() {
        DataWatcher data = getDataWatcher();
        if (data.a()) {
            data.b();
        }
    }


    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    /**
     * Reuses the link packet with holder id 0 in place of a real holder's id.
     */
    @Override
    public FakePacket prepareUnleashPacket() {
        return new WrappedEntityLinkPacket(this, 0);
    }

    /**
     * Bundles the teleport with a head-rotation packet so both are sent together as one
     * FakePacket.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Scales the float from cA() from a 360 range to 256 steps: 90 becomes 64, while
                // 270 becomes 192, which the byte cast wraps to -64.
                byte xRot = (byte) (int) (getNmsEntity().cA() * 256.0F / 360.0F);
                return new PacketPlayOutEntityHeadRotation(getNmsEntity(), xRot);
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
    public FakePacket prepareEventPacket(byte eventByte) {
        return new WrappedEntityEventPacket(this, eventByte);
    }

    /**
     * The base entity reports no equipment change at all and ignores the setter, so no equipment
     * update is ever flagged for it.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean equipmentChanged) {

        // DO NOTHING
    }

    @Override
    public boolean hasGravity() {
        return !getNmsEntity().bc();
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
     * While watched, a player in the new list but not the old one gets the bundle packet, built at
     * most once and reused; a player in the old list but not the new one gets the destroy packet,
     * also built once. A player listed twice in the new list and absent from the old is sent the
     * bundle twice. When not watched, only the stored list is replaced and no packets go out.
     * Elements are copied in, so later changes to the caller's list are not seen.
     */
    @Override
    public void setAudience(List<Player> audience) {
        synchronized (this.audience) {
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;

                // First, send spawn packet to new players
                for (Player player : audience) {
                    if (!this.audience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is built on its own instead of reusing the spawn
                // bundle.
                cachedPacket = null;
                // Then, send destroy packet to players that are no longer in the audience
                for (Player player : this.audience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            this.audience.clear();
            this.audience.addAll(audience);
        }
    }

    /**
     * Returns the backing list itself, not a copy; the lock covers only returning the reference,
     * so code iterating the result must synchronize on it as synchronizedList requires.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (this.audience) {
            return this.audience;
        }
    }
}
