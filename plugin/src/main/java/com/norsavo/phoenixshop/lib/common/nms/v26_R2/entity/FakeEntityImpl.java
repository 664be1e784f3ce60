/*
 * Wraps a server-side NMS entity so that it can be shown to chosen players through packets, rather
 * than only living in a world. The fluent setters write straight into the NMS entity and raise one
 * of four dirty flags: position, metadata, passenger or velocity. The has*Changed methods expose
 * these flags, and the Lombok setters let callers lower them again. The prepare*Packet methods
 * build packet wrappers from the entity's current state. setAudience uses those wrappers to spawn
 * the entity for players who join the audience and to destroy it for players who leave.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedSpawnEntityPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.util.CraftChatMessage;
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
     * Shared by setAudience and getAudience, which both lock on this list itself. The shown
     * methods replace its contents but never the reference, so the lock object stays the same.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<Player>());
    /**
     * When false, setAudience only records the new list and sends no spawn or destroy packets.
     */
    @Getter
    @Setter
    protected boolean beingWatched;
    /**
     * Raised by the position, rotation and on-ground setters. Nothing in this class lowers it, so
     * it stays true until reset through its setter.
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
     * Defaults to 20; this class only stores it.
     */
    @Getter
    @Setter
    protected double renderDistance = 20;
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
        return nmsEntity.getUUID();
    }

    @Override
    public int getId() {
        return nmsEntity.getId();
    }

    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }

    /**
     * Casts to CraftWorld, so a World from any other implementation fails with ClassCastException.
     * The spawn reason is passed through unchanged to addFreshEntity.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    /**
     * The Location's yaw becomes the body yaw and its pitch becomes the head pitch; each of the
     * three calls raises positionChanged.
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
        this.nmsEntity.setPos(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        this.nmsEntity.setYRot(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        this.nmsEntity.setXRot(pitch);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        this.nmsEntity.setInvisible(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        this.nmsEntity.setCustomNameVisible(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        this.nmsEntity.setCustomName(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Leaves at most one rider. Existing passengers are cleared first, so passing null just
     * dismounts everyone. passengerChanged is raised only if something was cleared or a rider was
     * set, so null on a riderless entity changes nothing.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        if (this.getNmsEntity().passengers.size() > 0) {
            this.getNmsEntity().passengers = ImmutableList.of();
            passengerChanged = true;
        }
        if (other == null)
            return this;

        // Only a FakeEntityImpl carries an NMS entity that can be mounted; any other
        // implementation fails with IllegalArgumentException.
        Validate.isTrue(other instanceof FakeEntityImpl,
                "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        this.getNmsEntity().passengers = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.setDeltaMovement(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Maps by constant name onto the NMS Pose enum, so a Pose with no same-named NMS constant
        // throws IllegalArgumentException.
        this.getNmsEntity().setPose(net.minecraft.world.entity.Pose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The NMS flag is inverted: setGravity(true) stores noGravity as false, and hasGravity
        // inverts it back.
        this.getNmsEntity().setNoGravity(!flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setSilent(boolean silent) {
        this.getNmsEntity().setSilent(silent);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntity setGlowing(boolean glowing) {
        this.getNmsEntity().setGlowingTag(glowing);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Unlike the other metadata setters, this raises both the metadata and the position flags.
     */
    @Override
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().setOnGround(onGround);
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
        return this.nmsEntity.isVehicle();
    }

    /**
     * The as* methods check the runtime class before casting, so the wrong kind fails with
     * IllegalArgumentException and the given message rather than with ClassCastException.
     */
    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl,
                "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl) this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl,
                "This entity is not a living entity");
        return (FakeLivingEntityImpl) this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeEquipableEntityImpl,
                "This entity is not an equipable entity");
        return (FakeEquipableEntityImpl) this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return this.nmsEntity.getBukkitEntity();
    }

    public SynchedEntityData getDataWatcher() {
        return this.nmsEntity.getEntityData();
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
     * Bundles a teleport packet with a head-rotation packet. The head packet is created only when
     * its getPacket is called, from the head yaw at that moment.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(new WrappedEntityTeleportPacket(this), new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                // Converts degrees to the protocol's 256 steps per turn. For example, 90° gives
                // 64, and 270° gives 192, which the byte cast wraps to -64, the same angle.
                byte xRot = (byte) (FakeEntityImpl.this.getNmsEntity().getYHeadRot() * 256f / 360f);
                return new ClientboundRotateHeadPacket(FakeEntityImpl.this.getNmsEntity(), xRot);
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
     * Plain entities track no equipment, so this always returns false and the setter below does
     * nothing; FakeEquipableEntityImpl overrides both.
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
        return !this.getNmsEntity().isNoGravity();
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

    /**
     * Diffs the new list against the current audience while holding the audience lock. Each
     * newcomer gets the spawn bundle from prepareBundlePacket, and each departed player gets a
     * destroy packet. Each packet is built at most once per call and reused for every recipient.
     * For example, going from old [A, B] to new [B, C] sends the bundle to C and a destroy packet
     * to A, and sends nothing to B.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (this.audience) {
            if (isBeingWatched()) {
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!this.audience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // Reset so that the destroy packet is built fresh instead of reusing the spawn
                // bundle.
                cachedPacket = null;
                for (Player player : this.audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The list is replaced even when the entity is not watched, so the next call diffs
            // against the latest audience.
            this.audience.clear();
            this.audience.addAll(newAudience);
        }
    }

    /**
     * Returns the live synchronized list itself, not a copy; the lock here covers only the return.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (this.audience) {
            return this.audience;
        }
    }
}
