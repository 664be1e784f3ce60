/*
 * Wraps an NMS entity so it can be shown to chosen players through packets. Setters change the
 * wrapped entity and raise change flags for position, metadata, passengers or velocity, and the
 * prepare* methods build packets from the entity's state. The has*Changed getters expose those
 * flags, and the class-level Lombok setters let them be cleared. Metadata dirtiness is tracked
 * separately by the entity's DataWatcher. The audience list records which players the entity is
 * sent to, and setAudience sends a bundle packet to players joining it and a destroy packet to
 * players leaving it, but only while beingWatched is true.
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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityLinkPacket;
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

@Setter
public class FakeEntityImpl implements FakeEntity {

    @Getter
    protected final JavaPlugin plugin;

    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final Entity nmsEntity;
    /**
     * Players the entity is sent to; setAudience and getAudience both lock on this same list
     * object.
     */
    private List<Player> audience;

    /**
     * When false, setAudience only replaces the list and sends no packets.
     */
    @Getter
    protected boolean beingWatched;
    /**
     * The setters in this class only ever raise these flags to true; resetting them goes through
     * the generated setters.
     */
    protected boolean positionChanged;
    protected boolean metadataChanged;
    protected boolean passengerChanged;
    protected boolean velocityChanged;
    @Getter
    protected double renderDistance;
    @Getter
    protected boolean dead;

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity) {
        // A synchronized wrapper covers single calls, but the compound diff in setAudience still
        // locks it explicitly.
        this.audience = Collections.synchronizedList(new ArrayList<>());
        this.renderDistance = 20;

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
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld)world).getHandle().addFreshEntity(this.nmsEntity, reason);
    }


    /**
     * Yaw goes to body yaw and pitch to head pitch; the location's world is not used, and each of
     * the three calls raises positionChanged.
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
     * Leaves at most one passenger: existing passengers are dropped first, and a null argument
     * stops there with none. Any other FakeEntity type makes Validate.isTrue throw
     * IllegalArgumentException, but only after the old passengers are already cleared.
     * passengerChanged is raised only if something was cleared or set.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if (getNmsEntity().aR.size() > 0) {
            getNmsEntity().aR = ImmutableList.of();
            passengerChanged = true;
        }
        if (other == null) return this;

        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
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

    /**
     * Translated by constant name, so EntityPose.valueOf throws IllegalArgumentException if a Pose
     * name has no EntityPose match.
     */
    @Override
    public FakeEntity setPose(Pose pose) {
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is passed negated, matching hasGravity, which negates what it reads back.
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
        // Raises both the metadata and position flags, so either resend path picks the change up.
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
        return nmsEntity.cd();
    }

    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        // Validate.isTrue throws IllegalArgumentException when the runtime type does not match.
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return ((FakeArmorStandEntityImpl) this);
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return ((FakeLivingEntityImpl) this);
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return ((FakeEquipableEntityImpl) this);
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
        // Passes true, whereas the dirty variant below passes false.
        return new WrappedEntityMetadataPacket(this, true);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when the watcher's a() check is false, so callers must test the result
        // before sending it.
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
        // b() is only reached when a() reports true, so calling this on a clean watcher does
        // nothing.
        if (data.a()) data.b();
    }

    @Override
    public FakePacket prepareLeashPacket(int holderEntityId) {
        return new WrappedEntityLinkPacket(this, holderEntityId);
    }

    @Override
    public FakePacket prepareUnleashPacket() {
        // Unleashing reuses the link packet with holder id 0.
        return new WrappedEntityLinkPacket(this, 0);
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Bundles the teleport packet with a head-rotation packet. The rotation packet is built
        // inside getPacket, so it reads the entity at that call rather than here.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Scales the float from cE() by 256/360 into one byte. For example, 90.0 gives 64,
                // and 180.0 gives 128, which the byte cast wraps to -128.
                byte xRot = (byte) ((int) (FakeEntityImpl.this.getNmsEntity().cE() * 256.0f / 360.0f));
                return new PacketPlayOutEntityHeadRotation(FakeEntityImpl.this.getNmsEntity(), xRot);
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

    @Override
    public boolean hasEquipmentChanged() {
        // Base entities carry no equipment, so this is always false and the setter below ignores
        // its argument.
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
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

    @Override
    public void setAudience(List<Player> newAudience) {
        // Under the list lock, this diffs the old and new audiences. Each player only in the new
        // list gets one shared bundle packet, built on first need, and each player only in the old
        // list gets one shared destroy packet. Players in both lists get nothing.
        synchronized (audience) {
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so the destroy packet is built on its own rather than reusing the bundle.
                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null) cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // Copies the elements in, so later changes to newAudience do not reach this list.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        // Returns the live list, not a copy; the lock ends on return, so a caller iterating it
        // must lock the list again.
        synchronized (audience) {
            return audience;
        }
    }
}
