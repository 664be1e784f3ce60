/*
 * Wraps a server entity that is shown to players through packets, keeping its state on the wrapped
 * entity and recording what changed. Each setter writes to the wrapped entity, sets one or more of
 * the position, metadata, passenger or velocity flags, and returns this so calls can be chained.
 * The flags are never cleared inside this class; only their generated setters reset them. The
 * prepare methods build packet objects from the current state. While the entity is watched,
 * setAudience uses those packets to spawn it for players who join the audience and destroy it for
 * players who leave. Subclasses add living, equipable and frog behaviour, and real equipment
 * tracking.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedSpawnEntityPacket;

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
     * Players the entity is currently shown to; setAudience and getAudience lock on this list
     * itself while using it.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());

    /**
     * Gates setAudience: packets are sent only while this is true, otherwise the audience list is
     * just replaced.
     */
    @Getter @Setter
    protected boolean beingWatched;
    /**
     * Dirty flag set by setPosition, setBodyYaw, setHeadPitch and setOnGround; the metadata,
     * passenger and velocity flags below work the same way for their own setters.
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
     * Starts at 20 and is only read or written through the generated accessors.
     */
    @Getter @Setter
    protected double renderDistance = 20;
    @Getter @Setter
    protected boolean dead;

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
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }

    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Going through the three setters marks positionChanged; the location's yaw feeds the body
        // yaw and its pitch feeds the head pitch.
        setPosition(location.getX(), location.getY(), location.getZ());
        setBodyYaw(location.getYaw());
        setHeadPitch(location.getPitch());
        return this;
    }

    @Override
    public FakeEntityImpl setPosition(double x, double y, double z) {
        nmsEntity.a_(x, y, z);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setBodyYaw(float yaw) {
        nmsEntity.v(yaw);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.w(pitch);
        this.positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setInvisible(boolean flag) {
        nmsEntity.l(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomNameVisible(boolean flag) {
        nmsEntity.p(flag);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setCustomName(String name) {
        // The plain string is turned into a chat component by CraftChatMessage before it is
        // stored.
        nmsEntity.b(CraftChatMessage.fromStringOrNull(name));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setPassenger(FakeEntity other) {
        // Existing passengers are dropped and flagged first, so passing null clears the riders; an
        // already empty list is left alone and nothing is flagged.
        if (this.getNmsEntity().aR.size() > 0) {
            this.getNmsEntity().aR = ImmutableList.of();
            this.passengerChanged = true;
        }
        if (other == null)
            return this;
        // Only another FakeEntityImpl has a wrapped entity to use, so any other implementation
        // makes Validate throw IllegalArgumentException.
        Validate.isTrue(other instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        FakeEntityImpl casted = (FakeEntityImpl) other;
        // The new list holds exactly one entity, so this replaces any rider rather than adding
        // one.
        this.getNmsEntity().aR = ImmutableList.of(casted.getNmsEntity());
        this.passengerChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setVelocity(Vector vector) {
        nmsEntity.n(vector.getX(), vector.getY(), vector.getZ());
        this.velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // The pose is matched by constant name, so each Pose constant needs a same-named
        // EntityPose constant or valueOf throws IllegalArgumentException.
        this.getNmsEntity().b(EntityPose.valueOf(pose.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setGravity(boolean flag) {
        // The flag is passed negated; hasGravity likewise negates what bf() returns.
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
    public FakeEntity setOnGround(boolean onGround) {
        this.getNmsEntity().e(onGround);
        this.metadataChanged = true;
        // Both flags are set, so the metadata and the position both count as changed.
        this.positionChanged = true;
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
        // Validate throws IllegalArgumentException when the runtime type is not the requested
        // subclass, so the cast below cannot fail; the two methods after this one follow the same
        // pattern.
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
        Validate.isTrue(this instanceof FakeEquipableEntityImpl, "This entity is not an equipable entity");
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

    @Override
    public FakePacket prepareTeleportPacket() {
        // The teleport and a head-rotation packet go into one bundle, so a single send delivers
        // both.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
                new WrappedEntityTeleportPacket(this),
                new WrappedPacket() {
                    @Override
                    public Packet<?> getPacket() {
                        // The value is scaled by 256/360 so a full turn fits the 256 steps of a
                        // byte. For example, 90 gives 64, and 270 gives 192, which the byte cast
                        // wraps to -64.
                        byte xRot = (byte) ((int) (getNmsEntity().cE() * 256.0F / 360.0F));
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

    @Override
    public boolean hasEquipmentChanged() {
        // A plain entity carries no equipment, so this always returns false and the setter below
        // ignores its value; FakeEquipableEntityImpl overrides both.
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
        // Holding the lock while comparing and replacing means another setAudience call cannot
        // interleave. For example, with an audience of [A, B] and a new list of [B, C], C gets the
        // spawn bundle, A gets a destroy packet, and the audience becomes [B, C].
        synchronized (audience) {
            if (isBeingWatched()){
                FakePacket cachedPacket = null;
                for (Player player : newAudience) {
                    if (!audience.contains(player)) {
                        // The bundle is built lazily, at most once, and only if at least one new
                        // player needs it; the same packet object is then sent to every newcomer.
                        if (cachedPacket == null)
                            cachedPacket = this.prepareBundlePacket();
                        cachedPacket.sendPacket(player);
                    }
                }
                // The cache is cleared so that a destroy packet, not the spawn bundle, is built
                // for the players who left.
                cachedPacket = null;
                for (Player player : audience) {
                    if (!newAudience.contains(player)) {
                        if (cachedPacket == null)
                            cachedPacket = this.prepareDestroyPacket();
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            // The list is replaced even when the entity is not watched, so viewers are recorded
            // without any packets being sent.
            audience.clear();
            audience.addAll(newAudience);
        }
    }

    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // This returns the live list rather than a copy, and the lock is released as soon as
            // the method returns.
            return audience;
        }
    }
}
