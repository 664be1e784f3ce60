/*
 * Wraps a server-side entity object so it can be configured through the FakeEntity interface and
 * shown to chosen players with packets. Each setter writes straight to the wrapped entity and
 * raises one of the dirty flags (position, metadata, passenger, velocity). Those flags are read
 * back through the has...Changed methods and stay set until cleared through their Lombok setters.
 * The prepare... methods build packet wrappers from the entity's current state, and setAudience
 * uses them to spawn the entity for players who join the audience and destroy it for those who
 * leave.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.google.common.collect.ImmutableList;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityDestroyPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityEventPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityMetadataPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntitySetPassengersPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityTeleportPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityVelocityPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedPacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedSpawnEntityPacket;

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
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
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
    protected final net.minecraft.world.entity.Entity nmsEntity;
    /**
     * Players currently sent this entity. The list is a synchronized wrapper, and setAudience and
     * getAudience also lock on it so the compare-and-replace in setAudience runs as one step.
     */
    private List<Player> audience = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * When false, setAudience only records the new player list and sends nothing.
     */
    @Getter @Setter
    protected boolean beingWatched;
    /**
     * Dirty flags: setters below raise them, and nothing in this class sets them back to false, so
     * clearing goes through these generated setters.
     */
    @Setter
    protected boolean positionChanged;
    @Setter
    protected boolean metadataChanged;
    @Setter
    protected boolean passengerChanged;
    @Setter
    protected boolean velocityChanged;
    
    @Getter @Setter
    protected double renderDistance = 20;
    @Getter @Setter
    protected boolean dead;
    
    public FakeEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.Entity nmsEntity) {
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
        return nmsEntity.al();
    }
    
    @Override
    public int getNetworkId() {
        return type.getNetworkId();
    }
    
    /**
     * The Bukkit world must be a CraftWorld or the cast throws ClassCastException; the spawn
     * reason is passed along with the entity to the world handle.
     */
    @Override
    public void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason) {
        ((CraftWorld) world).getHandle().addFreshEntity(nmsEntity, reason);
    }
    
    @Override
    public FakeEntityImpl setPositionAndRotation(Location location) {
        // Yaw goes to setBodyYaw and pitch to setHeadPitch; each of the three calls raises
        // positionChanged.
        this.setPosition(location.getX(), location.getY(), location.getZ());
        this.setBodyYaw(location.getYaw());
        this.setHeadPitch(location.getPitch());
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
        nmsEntity.r(yaw);
        positionChanged = true;
        return this;
    }

    @Override
    public FakeEntityImpl setHeadPitch(float pitch) {
        nmsEntity.s(pitch);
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
    
    @Override
    public FakeEntityImpl setPassenger(FakeEntity entity) {
        // Any existing content of the list in p is dropped first, and the flag only rises if there
        // was something to drop, so passing null to an entity whose list is empty changes nothing.
        if(getNmsEntity().p.size() > 0) {
            getNmsEntity().p = ImmutableList.of();
            passengerChanged = true;
        }
        
        // Null means clear only, and the list stays empty.
        if(entity == null) return this;
        // Only another FakeEntityImpl is accepted, since its wrapped entity is what goes into the
        // list. Any other FakeEntity makes Validate throw IllegalArgumentException after the old
        // list has already been cleared.
        Validate.isTrue(entity instanceof FakeEntityImpl, "Fake Entity wrong instance, expected FakeEntityImpl");
        
        FakeEntityImpl casted = (FakeEntityImpl) entity;
        
        // The list is replaced with exactly one element, so setting an entity here always removes
        // the previous one.
        getNmsEntity().p = ImmutableList.of(casted.getNmsEntity());
        passengerChanged = true;
        return this;
    }
    
    @Override
    public FakeEntityImpl setVelocity(Vector velocity) {
        nmsEntity.o(velocity.getX(), velocity.getY(), velocity.getZ());
        velocityChanged = true;
        return this;
    }

    @Override
    public FakeEntity setPose(Pose pose) {
        // Relies on Pose constant names matching EntityPose names; a name with no match makes
        // valueOf throw IllegalArgumentException.
        getNmsEntity().b(EntityPose.valueOf(pose.name()));
        metadataChanged = true;
        return this;
    }
    
    @Override
    public FakeEntityImpl setGravity(boolean gravity) {
        // The flag is inverted before being passed on, and hasGravity likewise inverts the value
        // it reads, so both methods speak of gravity being on.
        getNmsEntity().f(!gravity);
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
        // Raises both the metadata and the position flag.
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
        return nmsEntity.bS();
    }
    
    @Override
    public FakeArmorStandEntityImpl asArmorStand() {
        // Each as... method checks the runtime class first, so a mismatch makes Validate throw
        // IllegalArgumentException instead of a ClassCastException.
        Validate.isTrue(this instanceof FakeArmorStandEntityImpl, "This entity is not an armorstand");
        return (FakeArmorStandEntityImpl)this;
    }
    
    @Override
    public FakeLivingEntityImpl asLivingEntity() {
        Validate.isTrue(this instanceof FakeLivingEntityImpl, "This entity is not a living entity");
        return (FakeLivingEntityImpl)this;
    }
    
    @Override
    public FakeEquipableEntityImpl asEquipableEntity() {
        Validate.isTrue(this instanceof FakeEquipableEntityImpl, "This entity is not an equipable entity");
        return (FakeEquipableEntityImpl)this;
    }
    
    @Override
    public org.bukkit.entity.Entity getBukkitEntity() {
        return nmsEntity.getBukkitEntity();
    }
    
    public DataWatcher getDataWatcher() {
        return this.nmsEntity.ap();
    }
    
    // -- Packet creation --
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
        // Bundles a teleport packet with a head-rotation packet so both go out as one bundle.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPackets(
            new WrappedEntityTeleportPacket(this), 
            new WrappedPacket() {
                @Override
                public Packet<?> getPacket() {
                    // Computed each time getPacket is called, not when the bundle is prepared. The
                    // float is scaled from a 360 range to 256 and narrowed to a byte: 90 gives 64,
                    // and 270 gives 192, which wraps to -64.
                    byte xRot = (byte)(FakeEntityImpl.this.getNmsEntity().cs() * 256.0F / 360.0F);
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
    public FakePacket prepareEventPacket(byte data) {
        return new WrappedEntityEventPacket(this, data);
    }

    @Override
    public boolean hasEquipmentChanged() {
        // This class tracks no equipment, so the answer is always false and the setter below does
        // nothing; FakeEquipableEntityImpl overrides both.
        return false;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
    }
    
    @Override
    public boolean hasGravity() {
        return !getNmsEntity().aX();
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
    public void setAudience(List<Player> players) {
        synchronized (audience) {
            // Packets go out only when watched; either way the stored list is replaced at the end.
            if(isBeingWatched()) {
                FakePacket cachedPacket = null;
                // Players new to the audience get the bundle packet, which is built once on first
                // need and reused. For example, with audience [A, B] and players [B, C], only C is
                // sent the bundle.
                for(Player player : players) {
                    if(!audience.contains(player)) {
                        if(cachedPacket == null) {
                            cachedPacket = prepareBundlePacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
                
                cachedPacket = null;
                // Players dropped from the audience get a destroy packet, also built once; in the
                // same example A gets it and B gets nothing.
                for(Player player : audience) {
                    if(!players.contains(player)) {
                        if(cachedPacket == null) {
                            cachedPacket = prepareDestroyPacket();
                        }
                        cachedPacket.sendPacket(player);
                    }
                }
            }
            
            // The given players are copied into the existing list rather than keeping the caller's
            // list, so later changes to that list do not touch the audience.
            audience.clear();
            audience.addAll(players);
        }
    }
    
    @Override
    public List<Player> getAudience() {
        synchronized (audience) {
            // Returns the live synchronized list itself, so callers see later changes made by
            // setAudience; the lock only covers the return.
            return audience;
        }
    }
}
