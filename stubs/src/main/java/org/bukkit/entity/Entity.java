// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members PhoenixShop calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    Location getLocation(Location loc);

    BoundingBox getBoundingBox();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setRotation(float yaw, float pitch);

    BlockFace getFacing();

    boolean teleport(Location location);

    boolean teleport(Location location, TeleportCause cause);

    boolean teleport(Entity destination);

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    Entity getVehicle();

    void remove();

    boolean isDead();

    boolean isValid();

    int getTicksLived();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);

    boolean isGlowing();

    void setGlowing(boolean flag);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    boolean hasGravity();

    void setGravity(boolean gravity);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    void playEffect(EntityEffect type);

    @Override
    Spigot spigot();

    /** The Spigot side of an entity. */
    class Spigot extends CommandSender.Spigot {
    }
}
