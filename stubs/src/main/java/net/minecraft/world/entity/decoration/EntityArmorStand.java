// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.decoration.EntityArmorStand), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

/**
 * The server's armor stand (Spigot name EntityArmorStand; Mojang
 * ArmorStand), with its mapped members: the six part poses (set with {@code a}…{@code f}, read
 * with {@code s, v, w, x, z, A}) and its small, arms, base plate and marker settings. The poses
 * start as a new armor stand's.
 */
public class EntityArmorStand extends EntityLiving {
    private Vector3f headPose = new Vector3f(0, 0, 0);
    private Vector3f bodyPose = new Vector3f(0, 0, 0);
    private Vector3f leftArmPose = new Vector3f(-10, 0, -10);
    private Vector3f rightArmPose = new Vector3f(-15, 0, 10);
    private Vector3f leftLegPose = new Vector3f(-1, 0, -1);
    private Vector3f rightLegPose = new Vector3f(1, 0, 1);
    private boolean small, arms, noBasePlate, marker;

    public EntityArmorStand(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public void a(Vector3f pose) {
        headPose = pose;
    }

    public void b(Vector3f pose) {
        bodyPose = pose;
    }

    public void c(Vector3f pose) {
        leftArmPose = pose;
    }

    public void d(Vector3f pose) {
        rightArmPose = pose;
    }

    public void e(Vector3f pose) {
        leftLegPose = pose;
    }

    public void f(Vector3f pose) {
        rightLegPose = pose;
    }

    public Vector3f s() {
        return headPose;
    }

    public Vector3f v() {
        return bodyPose;
    }

    public Vector3f w() {
        return leftArmPose;
    }

    public Vector3f x() {
        return rightArmPose;
    }

    public Vector3f z() {
        return leftLegPose;
    }

    public Vector3f A() {
        return rightLegPose;
    }

    /** Sets small. */
    public void u(boolean small) {
        this.small = small;
    }

    /** Sets whether arms show. */
    public void a(boolean arms) {
        this.arms = arms;
    }

    /** Sets whether the base plate is hidden. */
    public void b(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    /** Sets marker. */
    public void v(boolean marker) {
        this.marker = marker;
    }

    public boolean m() {
        return small;
    }

    public boolean n() {
        return arms;
    }

    public boolean p() {
        return noBasePlate;
    }

    public boolean r() {
        return marker;
    }
}
