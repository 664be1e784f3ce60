package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.Pose;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacketsBundle;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

// TODO: keep updating this interface, for new versions if required and possible (depends on each version support)
public interface FakeEntity {

    /**
     * Each entity exposes its UUID, a server id and a client network id, which may differ.
     */
    FakeEntityType getType();

    /**
     * Get entity unique id
     */
    UUID getUniqueId();

    /**
     * Get entity id, this id is for server, real id.
     */
    int getId();

    /**
     * Get entity networkId, this id is used for the client. This is the id that the client will use
     * on it's reference. How does the client call this entity id
     */
    int getNetworkId();

    /**
     * Make the entity appear for everyone in a world
     * @param world
     * @param reason
     */
    void addToWorld(World world, CreatureSpawnEvent.SpawnReason reason);

    FakeEntity setPositionAndRotation(Location location);

    FakeEntity setPosition(double x, double y, double z);

    FakeEntity setBodyYaw(float yaw);

    FakeEntity setHeadPitch(float pitch);

    FakeEntity setInvisible(boolean invisible);

    FakeEntity setCustomNameVisible(boolean visible);

    FakeEntity setCustomName(String name);

    FakeEntity setPassenger(FakeEntity primary);

    FakeEntity setVelocity(Vector velocity);

    FakeEntity setPose(Pose pose);

    FakeEntity setGravity(boolean gravity);

    /**
     * These optional capabilities throw NotImplementedException unless a version overrides them,
     * so callers must be ready for that.
     */
    default FakeEntity setSilent(boolean silent){
        throw new NotImplementedException("Still not implemented on this version");
    }

    default FakeEntity setGlowing(boolean glowing){
        throw new NotImplementedException("Still not implemented on this version");
    }

    default FakeEntity tick(){
        throw new NotImplementedException("Still not implemented on this version");
    }

    default FakeEntity setOnGround(boolean onGround){
        throw new NotImplementedException("Still not implemented on this version");
    }

    boolean hasGravity();

    Location getLocation();

    boolean isVehicle();

    /**
     * Checked casts fail with IllegalArgumentException from Validate when the entity is of another
     * kind, instead of a ClassCastException.
     */
    default FakeArmorStandEntity asArmorStand(){
        Validate.isTrue(this instanceof FakeArmorStandEntity, "This entity is not an armorstand");
        return (FakeArmorStandEntity) this;
    }

    default FakeFrogEntity asFrog(){
        Validate.isTrue(this instanceof FakeFrogEntity, "This entity is not a frog");
        return (FakeFrogEntity) this;
    }

    default FakeMannequinEntity asMannequin(){
        Validate.isTrue(this instanceof FakeMannequinEntity, "This entity is not a mannequin");
        return (FakeMannequinEntity) this;
    }

    default FakeLivingEntity asLivingEntity(){
        Validate.isTrue(this instanceof FakeLivingEntity, "This entity is not a living entity");
        return (FakeLivingEntity) this;
    }

    default FakeEquipableEntity asEquipableEntity(){
        Validate.isTrue(this instanceof FakeEquipableEntity, "This entity is not a equipable entity");
        return (FakeEquipableEntity) this;
    }

    /* Internal Methods */

    FakePacket prepareSpawnPacket();

    /**
     * The prepare methods only build packets; sending and choosing the audience happen elsewhere.
     */
    FakePacket prepareMetadataPacket();

    FakePacket prepareTeleportPacket();

    FakePacket prepareDestroyPacket();

    FakePacket prepareSetPassengersPacket();

    FakePacket prepareVelocityPacket();

    FakePacket prepareEventPacket(byte event);
    /**
     * Each fake entity has a list of the online players to prevent send packets updates if any
     * player can't see or are out of render distance.
     */
    List<Player> getAudience();

    void setAudience(List<Player> audience);

    /**
     * Dirty flags mark which kind of state needs resending on the next update.
     */
    void setMetadataChanged(boolean changed);

    void setEquipmentChanged(boolean changed);

    void setPositionChanged(boolean changed);

    void setPassengerChanged(boolean changed);

    void setVelocityChanged(boolean changed);

    boolean hasMetadataChanged();

    boolean hasEquipmentChanged();

    boolean hasPositionChanged();

    boolean hasPassengerChanged();

    boolean hasVelocityChanged();

    boolean isBeingWatched();

    /**
     * Marks whether the entity is being watched.
     * @param beingWatched
     */
    void setBeingWatched(boolean beingWatched);

    void setRenderDistance(double range);

    double getRenderDistance();

    boolean isDead();

    JavaPlugin getPlugin();

    Entity getBukkitEntity();

    /**
     * Relies on getBukkitEntity being non-null.
     */
    default World getWorld(){
        return getBukkitEntity().getWorld();
    }

    /**
     * Default packets to show this entity to a player, for example when a player joins.
     * Some packets may not be supported on every server version.
     */
    default FakePacketsBundle prepareBundlePacket(){
        // Spawn goes first so the client knows the entity before metadata, equipment, attributes,
        // passengers and velocity refer to it.
        FakePacketsBundle bundle = new FakePacketsBundle();
        bundle.addPacket(prepareSpawnPacket());
        bundle.addPacket(prepareMetadataPacket());
        if (this instanceof FakeEquipableEntity)
            bundle.addPacket(((FakeEquipableEntity) this).prepareEquipmentPacket());
        if (this instanceof FakeLivingEntity)
            bundle.addPacket(((FakeLivingEntity) this).prepareAttributesPacket());
        // Passengers are included only for vehicles, so entities without riders skip that packet.
        if (isVehicle())
            bundle.addPacket(prepareSetPassengersPacket());
        bundle.addPacket(prepareVelocityPacket());
        return bundle;
    }

    /**
     * Sets the audience to the given players
     * @param newAudience
     */
    default void setAudience(Player... newAudience) {
        // The varargs array is wrapped in a fixed-size list view, and an empty call sets an empty
        // audience.
        setAudience(Arrays.asList(newAudience));
    }
}
