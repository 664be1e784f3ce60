/*
 * Adapts a server-side display entity to the FakeDisplayEntity interface by reading and writing
 * its display properties through the Bukkit wrapper of the NMS entity held by the FakeEntityImpl
 * superclass. Each setter writes the value through that Bukkit view and then raises the inherited
 * metadataChanged flag, so the entity itself holds the state and the flag records that it changed.
 * Billboard, brightness and transformation values are converted between Bukkit types and this
 * library's own types in both directions. Subclasses such as the block display narrow the NMS and
 * Bukkit types for one display kind.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Abstract, so only a subclass tied to one display kind is created; the constructor accepts only a
 * Display, which is what lets the narrowing casts below succeed on the stored entity.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        // The Bukkit view is fetched from the NMS entity on every call; the cast holds because the
        // wrapped entity is a Display.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Builds a new teleport packet wrapping this entity on each call; nothing is sent here.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // Every setter below follows this order: write through Bukkit first, then set
        // metadataChanged, so the flag is raised only once the value was stored without an
        // exception.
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

    @Override
    public Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A null Bukkit billboard, or any constant not listed, maps to FIXED, so this getter never
        // returns null.
        if (bukkitBillboard == null) return Billboard.FIXED;
        switch (bukkitBillboard) {
            case VERTICAL: return Billboard.VERTICAL;
            case HORIZONTAL: return Billboard.HORIZONTAL;
            case CENTER: return Billboard.CENTER;
            case FIXED: default: return Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // Switching on a null billboard throws NullPointerException, so callers must pass a value;
        // unlisted constants fall back to FIXED.
        switch (billboard) {
            case VERTICAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL; break;
            case HORIZONTAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL; break;
            case CENTER: bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER; break;
            case FIXED: default: bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED; break;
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
        // Null means no brightness override and is returned as null rather than mapped to a
        // default level.
        if (brightness == null) return null;
        return new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        // Null clears the override on the entity; otherwise the block and sky light levels are
        // copied into a new Bukkit Brightness.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        var bukkitTransformation = getBukkitEntity().getTransformation();
        var translation = bukkitTransformation.getTranslation();
        var scale = bukkitTransformation.getScale();
        var leftRotation = bukkitTransformation.getLeftRotation();
        var rightRotation = bukkitTransformation.getRightRotation();

        // The result is a new DisplayTransformation holding the float components, so changing it
        // does not alter the entity until it is passed to setTransformation.
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(leftRotation.x(), leftRotation.y(), leftRotation.z(), leftRotation.w())
                .setRightRotation(rightRotation.x(), rightRotation.y(), rightRotation.z(), rightRotation.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation takes translation, left rotation, scale, right rotation in that
        // order; both quaternion arguments share a type, so swapping left and right would still
        // compile but rotate the display differently.
        var bukkitTransformation = new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW()));
        getBukkitEntity().setTransformation(bukkitTransformation);
        metadataChanged = true;
    }
}
