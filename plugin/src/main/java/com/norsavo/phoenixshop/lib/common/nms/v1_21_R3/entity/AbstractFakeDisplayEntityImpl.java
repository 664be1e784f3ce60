/*
 * Adapts a server-side display entity, held in the inherited nmsEntity, to the library's
 * FakeDisplayEntity interface. Each getter reads through the entity's Bukkit wrapper. Each setter
 * writes through that wrapper and then raises the inherited metadataChanged flag, so every
 * property change leaves the flag set. The library's Billboard, Brightness and
 * DisplayTransformation values are not stored here; they are converted to and from their Bukkit
 * counterparts on every call. Subclasses supply the concrete display kind and narrow the accessor
 * return types.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * The constructor only accepts a Display, so the casts in the accessors below match the entity
     * passed in.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        // The Bukkit wrapper and nmsEntity refer to the same entity, so a value set through the
        // wrapper is also what getNmsEntity exposes.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // A new teleport packet is built around this entity on each call; nothing is cached here.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Every setter below follows this write-then-flag pattern. A setter that skipped the flag
        // would change the entity without marking it as changed.
        metadataChanged = true;

    }

    @Override
    public int getTeleportDuration() {
        return getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int duration) {
        getBukkitEntity().setTeleportDuration(duration);
        metadataChanged = true;
    }

    @Override
    public float getViewRange() {
        return getBukkitEntity().getViewRange();
    }

    @Override
    public void setViewRange(float range) {
        getBukkitEntity().setViewRange(range);
        metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float radius) {
        getBukkitEntity().setShadowRadius(radius);
        metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float strength) {
        getBukkitEntity().setShadowStrength(strength);
        metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float width) {
        getBukkitEntity().setDisplayWidth(width);
        metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float height) {
        getBukkitEntity().setDisplayHeight(height);
        metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int delay) {
        getBukkitEntity().setInterpolationDelay(delay);
        metadataChanged = true;
    }

    @Override
    public Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A null from the wrapper is reported as FIXED, so this getter never returns null.
        if(billboard == null)
            return Billboard.FIXED;
        return switch(billboard) {
            case VERTICAL -> Billboard.VERTICAL;
            case HORIZONTAL -> Billboard.HORIZONTAL;
            case CENTER -> Billboard.CENTER;
            // FIXED and any Bukkit constant not listed above both map to the library's FIXED.
            default -> Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(Billboard billboard) {
        // Unlike the getter, this does not accept null: switching on a null enum throws
        // NullPointerException before the entity is touched.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch(billboard) {
            case VERTICAL -> org.bukkit.entity.Display.Billboard.VERTICAL;
            case HORIZONTAL -> org.bukkit.entity.Display.Billboard.HORIZONTAL;
            case CENTER -> org.bukkit.entity.Display.Billboard.CENTER;
            default -> org.bukkit.entity.Display.Billboard.FIXED;
        };
        getBukkitEntity().setBillboard(bukkitBillboard);
        metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Null means there is no brightness override and is passed through as null in both
        // directions. Otherwise the block and sky light levels are copied into a new object of the
        // other type.
        return brightness == null ? null :
                new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        if(brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(
                    brightness.getBlockLight(),
                    brightness.getSkyLight()
            ));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        Transformation transformation = getBukkitEntity().getTransformation();
        // The vector and quaternion components are copied out as plain floats, so the returned
        // DisplayTransformation keeps no reference to the JOML objects.
        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        Quaternionf leftRotation = transformation.getLeftRotation();
        Quaternionf rightRotation = transformation.getRightRotation();
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(leftRotation.x(), leftRotation.y(), leftRotation.z(), leftRotation.w())
                .setRightRotation(rightRotation.x(), rightRotation.y(), rightRotation.z(), rightRotation.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale, right
        // rotation, in that order. This differs from the scale-before-rotation order used by the
        // builder in getTransformation. The types stop scale and a rotation from being swapped,
        // but both rotations are Quaternionf, so left and right must stay in their places.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
