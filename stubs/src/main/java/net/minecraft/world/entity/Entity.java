// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.Entity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;

/**
 * The server's entity, with its Spigot-mapped members. Position, rotation, motion and passengers
 * are its own fields; what viewers see (flags, custom name, silence, gravity, pose) is synced
 * data. The Bukkit view is the CraftEntity it was made for (none for an entity made on this side
 * alone).
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DataWatcherObject<Byte> FLAGS = new DataWatcherObject<>(0, DataWatcherRegistry.a);
    private static final DataWatcherObject<IChatBaseComponent> CUSTOM_NAME = new DataWatcherObject<>(2, DataWatcherRegistry.COMPONENT);
    private static final DataWatcherObject<Boolean> CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3, DataWatcherRegistry.BOOLEAN);
    private static final DataWatcherObject<Boolean> SILENT = new DataWatcherObject<>(4, DataWatcherRegistry.BOOLEAN);
    private static final DataWatcherObject<Boolean> NO_GRAVITY = new DataWatcherObject<>(5, DataWatcherRegistry.BOOLEAN);
    private static final DataWatcherObject<EntityPose> POSE = new DataWatcherObject<>(6, DataWatcherRegistry.POSE);
    private static final int INVISIBLE_FLAG = 0x20;
    private static final int GLOWING_FLAG = 0x40;

    /** The passengers, first one the controlling rider. */
    public ImmutableList<Entity> aS = ImmutableList.of();

    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final EntityTypes<?> type;
    private final World level;
    private final DataWatcher entityData = new DataWatcher();
    private CraftEntity bukkitEntity;
    private double x, y, z;
    private float yRot, xRot;
    protected float yHeadRot;
    private Vec3D deltaMovement = Vec3D.ZERO;
    private boolean onGround;

    public Entity(EntityTypes<?> type, World level) {
        this.type = type;
        this.level = level;
        entityData.define(FLAGS, (byte) 0);
        entityData.define(CUSTOM_NAME, null);
        entityData.define(CUSTOM_NAME_VISIBLE, false);
        entityData.define(SILENT, false);
        entityData.define(NO_GRAVITY, false);
        entityData.define(POSE, EntityPose.STANDING);
    }

    public CraftEntity getBukkitEntity() {
        return bukkitEntity;
    }

    /**
     * Links the Bukkit view, whose id and UUID this entity takes, so both sides are one entity;
     * the stand-in's CraftEntity calls this when it makes its server side.
     */
    public void setBukkitEntity(CraftEntity bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
        this.id = bukkitEntity.getEntityId();
        this.uuid = bukkitEntity.getUniqueId();
    }

    /** Id. */
    public int aA() {
        return id;
    }

    /** UUID. */
    public UUID cY() {
        return uuid;
    }

    /** Type. */
    public EntityTypes<?> ay() {
        return type;
    }

    /** Synced data. */
    public DataWatcher aD() {
        return entityData;
    }

    /** Sets the position. */
    public void a_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** X. */
    public double dP() {
        return x;
    }

    /** Y. */
    public double dR() {
        return y;
    }

    /** Z. */
    public double dV() {
        return z;
    }

    /** Sets the yaw. */
    public void v(float yRot) {
        this.yRot = yRot;
    }

    /** Yaw. */
    public float ec() {
        return yRot;
    }

    /** Sets the pitch. */
    public void w(float xRot) {
        this.xRot = xRot;
    }

    /** Pitch. */
    public float ee() {
        return xRot;
    }

    /** Head yaw. */
    public float cS() {
        return yHeadRot;
    }

    /** Sets the motion. */
    public void m(double x, double y, double z) {
        this.deltaMovement = new Vec3D(x, y, z);
    }

    /** Motion. */
    public Vec3D dN() {
        return deltaMovement;
    }

    /** Sets whether it stands on the ground. */
    public void e(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isOnGround() {
        return onGround;
    }

    /** Whether it carries passengers. */
    public boolean cr() {
        return !aS.isEmpty();
    }

    /** Sets invisibility. */
    public void l(boolean invisible) {
        setFlag(INVISIBLE_FLAG, invisible);
    }

    /** Sets the glowing outline. */
    public void k(boolean glowing) {
        setFlag(GLOWING_FLAG, glowing);
    }

    /** Sets the custom name; null removes it. */
    public void b(IChatBaseComponent name) {
        entityData.a(CUSTOM_NAME, name);
    }

    /** Sets whether the custom name shows. */
    public void p(boolean visible) {
        entityData.a(CUSTOM_NAME_VISIBLE, visible);
    }

    /** Sets silence. */
    public void f(boolean silent) {
        entityData.a(SILENT, silent);
    }

    /** Sets whether gravity is off. */
    public void g(boolean noGravity) {
        entityData.a(NO_GRAVITY, noGravity);
    }

    /** Whether gravity is off. */
    public boolean br() {
        return entityData.a(NO_GRAVITY);
    }

    /** Sets the pose. */
    public void c(EntityPose pose) {
        entityData.a(POSE, pose);
    }

    private void setFlag(int flag, boolean set) {
        byte flags = entityData.a(FLAGS);
        entityData.a(FLAGS, (byte) (set ? flags | flag : flags & ~flag));
    }
}
