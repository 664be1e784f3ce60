/*
 * Adapts a server-side display entity to the library's FakeDisplayEntity interface by reading and
 * writing every display property through the entity's Bukkit view. The wrapped NMS entity
 * therefore holds all state. Getters return its current values, and setters write through and then
 * set metadataChanged. Billboard, brightness and transformation values are converted between the
 * library's own types and the Bukkit ones, so callers never handle Bukkit display types directly.
 * Subclasses narrow the entity type and add their own display-specific properties.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Abstract because concrete display kinds override getNmsEntity and getBukkitEntity with narrower
 * return types.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        // The cast holds because the only constructor accepts a Display.
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Builds a new teleport packet from this entity on every call rather than caching one.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Every setter in this class writes through the Bukkit view first and then sets
        // metadataChanged, so the change is marked on the shared base state.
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
        // A null billboard from Bukkit is reported as FIXED, so this getter never returns null.
        if (billboard == null) {
            return Billboard.FIXED;
        }
        // Maps constant by constant, and any Bukkit constant not listed falls through to FIXED.
        switch (billboard) {
            case VERTICAL: return Billboard.VERTICAL;
            case HORIZONTAL: return Billboard.HORIZONTAL;
            case CENTER: return Billboard.CENTER;
            case FIXED:
            default: return Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // Switching on a null enum throws NullPointerException, so unlike the getter this setter
        // requires a non-null billboard.
        switch (billboard) {
            case VERTICAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL; break;
            case HORIZONTAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL; break;
            case CENTER: bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER; break;
            case FIXED:
            default: bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED; break;
        }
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
        // A null Bukkit brightness means no override is set, and it is passed on as null rather
        // than replaced by a default.
        if (brightness == null) {
            return null;
        }
        // Copies the two light levels into the library type; for example block light 15 and sky
        // light 0 become Brightness(15, 0).
        return new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        if (brightness == null) {
            // Passing null clears the brightness override on the entity.
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(
                    brightness.getBlockLight(),
                    brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Components are copied as plain floats into a fresh DisplayTransformation, so editing the
        // returned object does not affect the entity until it is passed back to setTransformation.
        Transformation transformation = getBukkitEntity().getTransformation();
        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        Quaternionf left = transformation.getLeftRotation();
        Quaternionf right = transformation.getRightRotation();
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(left.x(), left.y(), left.z(), left.w())
                .setRightRotation(right.x(), right.y(), right.z(), right.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation takes translation, left rotation, scale, right rotation in that
        // order, which differs from the builder order used in the getter; for example a scale of
        // 2,2,2 must be the third argument.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }

}
