/*
 * Wraps a server-side entity and tracks which parts of its state changed, so a caller can send
 * only the matching packets to clients. Setters write through to the wrapped entity, raise the
 * positionChanged, metadataChanged, passengerChanged or velocityChanged flag, and return this for
 * chaining. The prepare methods each build one packet wrapper, or a bundle, from the entity's
 * current state. The audience list holds the players that see the entity. While beingWatched is
 * true, setAudience sends the packet from prepareBundlePacket to players who join and a destroy
 * packet to players who leave.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedSpawnEntityPacket;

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

public class FakeEntityImpl implements FakeEntity {
    @Getter
    protected final JavaPlugin plugin;
    @Getter
    protected final FakeEntityType type;
    @Getter
    protected final Entity nmsEntity;
    @Getter @Setter protected boolean beingWatched;
    /**
     * Dirty flags raised by the setters below. This class never clears them except through these
     * generated setters, so whoever sends the packets has to reset them.
     */
    @Setter protected boolean positionChanged;
    @Setter protected boolean metadataChanged;
    @Setter protected boolean passengerChanged;
    @Setter protected boolean velocityChanged;
    /**
     * Defaults to 20.0; this class only stores the value and never reads it.
     */
    @Getter @Setter protected double renderDistance = 20.0D;
    @Getter @Setter protected boolean dead;

    /**
     * Shared between setAudience and getAudience. Both lock on the list itself, which is the same
     * monitor Collections.synchronizedList uses, so the clear-and-refill in setAudience is atomic
     * to other users that lock the list.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, Entity nmsEntity)
    {
        this.plugin = plugin;
        this.type = type;
        this.nmsEntity = nmsEntity;
    }

    @Override
    public UUID getUniqueId() {
        return nmsEntity.cT();
    }

    @Override
    public int getId() {
        return nmsEntity.az();
    }

    public int getNetworkId() {
        return this.type.getNetworkId();
    }

    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason spawnReason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, spawnReason);
    }

    /**
     * Yaw goes to setBodyYaw and pitch to setHeadPitch. Each of the three calls raises
     * positionChanged.
     */
    @Override
    public FakeEntityImpl setPositionAndRotation(Location bukkitLocation)
    {
        this.setPosition(bukkitLocation.getX(), bukkitLocation.getY(), bukkitLocation.getZ());
        this.setBodyYaw(bukkitLocation.getYaw());
        this.setHeadPitch(bukkitLocation.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z)
    {
        this.nmsEntity.a_(x, y, z);
        this.positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw)
    {
        this.nmsEntity.v(yaw);
        this.positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch)
    {
        this.nmsEntity.w(pitch);
        this.positionChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag)
    {
        this.nmsEntity.l(flag);
        this.metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag)
    {
        this.nmsEntity.p(flag);
        this.metadataChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name)
    {
        this.nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;

        return this;
    }

    /**
     * Keeps at most one passenger. Any existing aS entries are dropped first, and a null argument
     * stops there, leaving the entity with none.
     */
    @Override
    public FakeEntityImpl setPassenger(FakeEntity fakeEntity)
    {
        // passengerChanged is raised here only if something was actually removed, so passing null
        // to an entity without passengers flags nothing.
        if (getNmsEntity().aS.size() > 0) {
            getNmsEntity().aS = ImmutableList.of();
            this.passengerChanged = true;
        }

        if (fakeEntity == null)
            return this; // Set passenger to null to remove it.

        // Only another FakeEntityImpl can be stored, because its wrapped entity is what goes into
        // aS. Any other FakeEntity makes Validate throw IllegalArgumentException after the old
        // passenger has already been cleared.
        Validate.isTrue(fakeEntity instanceof FakeEntityImpl,
                "Fake Entity wrong instance, expected FakeEntityImpl");

        FakeEntityImpl casted = (FakeEntityImpl) fakeEntity;
        this.getNmsEntity().aS = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;

        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector)
    {
        this.nmsEntity.m(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;

        return this;
    }

    /**
     * Relies on Pose and EntityPose having constants with the same names. A name missing from
     * EntityPose makes valueOf throw IllegalArgumentException.
     */
    public FakeEntity setPose(Pose pose) {
        this.getNmsEntity().c(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;

        return this;
    }

    /**
     * The flag is passed on inverted, and hasGravity likewise returns the negation of bn().
     */
    @Override
    public FakeEntityImpl setGravity(boolean flag)
    {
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

    /**
     * Raises both flags, so position and metadata updates are both marked as pending.
     */
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().e(onGround);
        this.metadataChanged = true;
        this.positionChanged = true;

        return this;
    }

    public Location getLocation()
    {
        return this.nmsEntity.getBukkitEntity().getLocation();
    }

    @Override
    public boolean isVehicle() {
        return this.nmsEntity.cm();
    }

    /**
     * Each as... method checks the runtime class with Validate. A mismatch throws
     * IllegalArgumentException with a readable message instead of a ClassCastException.
     */
    @Override
    public FakeArmorStandEntityImpl asArmorStand()
    {
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");

        return (FakeArmorStandEntityImpl) this;
    }

    @Override
    public FakeLivingEntityImpl asLivingEntity()
    {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");

        return (FakeLivingEntityImpl) this;
    }

    @Override
    public FakeEquipableEntityImpl asEquipableEntity()
    {
        Validate.isTrue(this instanceof FakeEquipableEntityImpl, "This entity is not an equipable entity");

        return (FakeEquipableEntityImpl) this;
    }

    @Override
    public org.bukkit.entity.Entity getBukkitEntity()
    {
        return this.nmsEntity.getBukkitEntity();
    }

    public DataWatcher getDataWatcher() {
        return this.nmsEntity.aC();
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
     * Returns a bundle of two wrappers: the teleport, and a head-rotation packet. The
     * head-rotation angle is read from the entity each time getPacket runs, not when the bundle is
     * made.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // Scales the value from cN() to 256 steps per full turn. For example, 90
                        // gives 64, and 270 gives 192, which the byte cast stores as -64 with the
                        // same bits.
                        byte xRot = (byte) (int) (FakeEntityImpl.this.getNmsEntity().cN() * 256.0F / 360.0F);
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

    public FakePacket prepareEventPacket(byte event) {
        return new WrappedEntityEventPacket(this, event);
    }

    /**
     * Base entities have no equipment, so this always reports false and the setter below ignores
     * its value. FakeEquipableEntityImpl overrides both.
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
        return !this.getNmsEntity().bn();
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
     * Players in newAudience but not in the old list share one packet from prepareBundlePacket,
     * built on first need. Players only in the old list share one destroy packet. For example, old
     * [A, B] and new [B, C] sends the bundle to C and the destroy packet to A.
     */
    @Override
    public void setAudience(List<Player> newAudience) {
        synchronized (this.audience) {
            // When the entity is not being watched, no packets go out, but the list is still
            // replaced, so a later watch starts from the new audience.
            if (this.isBeingWatched()) {
                FakePacket fakePacket = null;
                for (Player player : newAudience) {
                    if (!this.audience.contains(player)) {
                        if (fakePacket == null)
                            fakePacket = this.prepareBundlePacket();

                        fakePacket.sendPacket(player);
                    }
                }

                // Reset so the destroy packet is built separately from the bundle above.
                fakePacket = null;
                for (Player player : this.audience) {
                    if (!newAudience.contains(player)) {
                        if (fakePacket == null)
                            fakePacket = this.prepareDestroyPacket();

                        fakePacket.sendPacket(player);
                    }
                }
            }

            // Copies the players in rather than keeping newAudience, so later changes to the
            // caller's list do not affect this one.
            this.audience.clear();
            this.audience.addAll(newAudience);
        }
    }

    /**
     * Returns the live list, not a copy. The lock covers only the return, so callers iterating the
     * list must synchronize on it themselves, as Collections.synchronizedList requires.
     */
    @Override
    public List<Player> getAudience() {
        synchronized (this.audience) {
            return audience;
        }
    }
}
