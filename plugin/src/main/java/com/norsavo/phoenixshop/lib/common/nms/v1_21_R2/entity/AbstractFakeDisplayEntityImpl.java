/*
 * Implements the display-entity part of a fake entity for this server version by wrapping an NMS
 * Display and reading and writing every property through its Bukkit Display view. Getters read
 * straight back from that Bukkit wrapper, so the wrapped entity is where the values are held. Each
 * setter writes its value into the wrapper and then sets the inherited metadataChanged flag.
 * Billboard, brightness and transformation values are converted between the plugin's own types and
 * Bukkit's in both directions.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Base class for fake display entities.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * Requiring a Display here, rather than any entity, is what lets getNmsEntity and
     * getBukkitEntity downcast without a type check.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    /**
     * Narrows the inherited Bukkit view so the property accessors below can call Display methods
     * directly.
     */
    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // A new packet wrapper is created around this entity on every call; nothing is cached.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        // Read from the Bukkit wrapper rather than a local field, so it returns whatever
        // setInterpolationDuration last wrote.
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Every setter in this class follows the same two steps, writing through the Bukkit
        // wrapper and then raising metadataChanged; leaving out the flag would leave the change
        // unmarked.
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

        // A missing billboard is reported as FIXED, the same answer as the fallback below.
        if (billboard == null) {
            return Billboard.FIXED;
        }

        switch (billboard) {
            case VERTICAL -> {
                return Billboard.VERTICAL;
            }
            case HORIZONTAL -> {
                return Billboard.HORIZONTAL;
            }
            case CENTER -> {
                return Billboard.CENTER;
            }
        }

        // Reached for Bukkit's FIXED and any constant not listed above, so this method never
        // returns null.
        return Billboard.FIXED;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // billboard must not be null, since switching on a null enum throws NullPointerException;
        // any constant other than the three listed, FIXED included, maps to FIXED.
        switch (billboard) {
            case VERTICAL -> bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL;
            case HORIZONTAL -> bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL;
            case CENTER -> bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER;
            default -> bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;
        }
        getBukkitEntity().setBillboard(bukkitBillboard);
        metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color glowColorOverride) {
        getBukkitEntity().setGlowColorOverride(glowColorOverride);
        metadataChanged = true;
    }

    @Override
    public Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Without a brightness override the result is null rather than a zero Brightness, so
        // callers can tell the two cases apart.
        if (brightness == null) return null;
        return new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        // Null clears the override; otherwise block and sky light are copied into a new Bukkit
        // Brightness, so block 15 with sky 0 stays block 15, sky 0.
        if (brightness == null)
            getBukkitEntity().setBrightness(null);
        else
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));

        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // The components are copied out as plain floats into a new DisplayTransformation, so later
        // changes to the returned object do not reach the entity until it is passed to
        // setTransformation.
        Transformation transformation = getBukkitEntity().getTransformation();
        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        // Quaternion components are carried in x, y, z, w order both here and in
        // setTransformation.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the builder order in getTransformation, so
        // the arguments must follow the constructor's order.
        getBukkitEntity().setTransformation(
                new Transformation(
                        new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                        new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                        new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                        new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
                )
        );
        metadataChanged = true;
    }
}
