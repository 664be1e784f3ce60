/*
 * Adapts a server display entity to the plugin's FakeDisplayEntity interface by reading and
 * writing each display property through the Bukkit view of the wrapped server entity. Every setter
 * writes the value first and then raises the inherited metadataChanged flag, so a change counts as
 * pending metadata only when it goes through these setters. Plugin value types for billboard,
 * brightness and transformation are converted to and from their Bukkit counterparts field by
 * field.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Abstract so that each concrete display kind can narrow the entity types further; the constructor
 * accepts only a server Display, which is what lets the casts below hold.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        // The cast cannot fail for objects built through the constructor, since it requires a
        // Display.
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        // Fetches the Bukkit wrapper of the server entity on every call, and all the getters and
        // setters below work through this display view.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // A new packet object is built on each call; nothing is cached here.
        return new WrappedEntityTeleportPacket(this);
    }


    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Raising the flag after the write is what marks the entity's metadata as changed; without
        // it the new value would be stored but not flagged.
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
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A missing Bukkit billboard is reported as FIXED, so this getter never returns null.
        if (bukkitBillboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }

        return switch (bukkitBillboard) {
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            // FIXED, and any Bukkit constant not listed above, both map to FIXED.
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // Switching on a null billboard throws NullPointerException, so unlike setBrightness this
        // setter does not accept null.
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
    public void setGlowColorOverride(Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        if (brightness == null) {
            // Null is passed through so callers can tell an unset brightness apart from explicit
            // light levels.
            return null;
        }

        // Block light comes first, then sky light, in both directions of the conversion.
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        if (brightness == null) {
            // Null clears the brightness override, and the flag is still raised so that clearing
            // counts as a change.
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Each component is copied out as a plain float, so the returned DisplayTransformation
        // holds no JOML objects from the entity.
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
    public void setTransformation(DisplayTransformation displayTransformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the order the getter reads them; each
        // quaternion is passed as x, y, z, w.
        getBukkitEntity().setTransformation(new Transformation(
        new Vector3f(displayTransformation.getTranslationX(), displayTransformation.getTranslationY(), displayTransformation.getTranslationZ()),
        new Quaternionf(displayTransformation.getLeftRotationX(), displayTransformation.getLeftRotationY(), displayTransformation.getLeftRotationZ(), displayTransformation.getLeftRotationW()),
        new Vector3f(displayTransformation.getScaleX(), displayTransformation.getScaleY(), displayTransformation.getScaleZ()),
        new Quaternionf(displayTransformation.getRightRotationX(), displayTransformation.getRightRotationY(), displayTransformation.getRightRotationZ(), displayTransformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
