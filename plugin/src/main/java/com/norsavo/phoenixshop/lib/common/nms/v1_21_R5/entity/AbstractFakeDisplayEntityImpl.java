/*
 * Exposes the settings shared by all display entities, on top of a wrapped server-side Display
 * entity, by reading and writing them through its Bukkit view. No state is kept here beyond what
 * the entity itself stores, so each getter reads back the current value. Each setter writes the
 * value and then raises the inherited metadataChanged flag, so a change made this way can later be
 * told apart from an untouched entity. Billboard, brightness and transformation are copied between
 * the plugin's own types and Bukkit's types in both directions.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Base for the concrete display wrappers. Subclasses narrow getNmsEntity and getBukkitEntity to
 * their own entity type, and inherit every shared display setting below.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * The Display parameter type is what lets getNmsEntity and getBukkitEntity cast down to
     * Display without checking.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        // This cast cannot fail, because the constructor only accepts a Display.
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    /**
     * Builds a new teleport packet from this wrapper on each call; nothing is cached between
     * calls.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    /**
     * Every setter below follows this pattern: write through the Bukkit view first, then set
     * metadataChanged, so the flag is only raised after the entity holds the new value.
     */
    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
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

    /**
     * Converts Bukkit's billboard to the plugin's enum. Both a null value and any constant not
     * listed fall back to FIXED, so this never returns null.
     */
    @Override
    public Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        if (billboard == null)
            return Billboard.FIXED;

        switch (billboard) {
            case VERTICAL:
                return Billboard.VERTICAL;
            case HORIZONTAL:
                return Billboard.HORIZONTAL;
            case CENTER:
                return Billboard.CENTER;
            default:
                return Billboard.FIXED;
        }
    }

    /**
     * Reverse of getBillboard: VERTICAL, HORIZONTAL and CENTER map by name, and any other constant
     * becomes FIXED.
     */
    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // A null argument makes this switch throw NullPointerException before the entity is
        // touched or the flag is set.
        switch (billboard) {
            case VERTICAL:
                bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL;
                break;
            case HORIZONTAL:
                bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL;
                break;
            case CENTER:
                bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER;
                break;
            default:
                bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;
                break;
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

    /**
     * Null means no brightness override, and it is passed through as null rather than as a
     * zero-light value. Otherwise a new object carries the same block and sky light levels.
     */
    @Override
    public Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        return brightness == null ? null : new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        // Passing null clears the override. The flag is raised in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    /**
     * Copies each component into a new DisplayTransformation. Changing the result does not change
     * the entity until it is passed back to setTransformation.
     */
    @Override
    public DisplayTransformation getTransformation() {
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
        // Bukkit's constructor order is translation, left rotation, scale, right rotation, unlike
        // the scale-before-rotation order of the builder in getTransformation; keep each argument
        // in its own slot. Quaternion components go in x, y, z, w order.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
