/*
 * Base for client-side fake display entities. Each property is read from and written to the Bukkit
 * view of the wrapped NMS Display. Every setter here writes through that view and then raises the
 * inherited metadataChanged flag, while the getters only read. Library enums and value types
 * (billboard, brightness, transformation) are converted to and from their Bukkit forms on every
 * call. Subclasses narrow the NMS and Bukkit types by overriding the two accessors.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * The Display given here is stored in the inherited nmsEntity field, so the casts in the two
     * accessors below hold.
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
        // Subclasses override this with a narrower Bukkit type, and every property method here
        // goes through this call.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Each call builds a new packet from this entity.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Raised after the write so the new value is already on the entity when the flag is seen.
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
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A null billboard and Bukkit's FIXED both map to FIXED through this check and the default
        // branch.
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;
        return switch (billboard) {
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // The argument must not be null, because a switch on a null enum throws
        // NullPointerException; FIXED is reached through the default branch.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch (billboard) {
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
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // No brightness override is returned as null rather than a default value.
        if (brightness == null) return null;
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Passing null removes the brightness override instead of setting any light levels.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Each component is copied into a new DisplayTransformation, so editing the result does
        // not touch the entity until setTransformation is called.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale, right
        // rotation in that order, not the order the getter chain uses. Each quaternion is built as
        // x, y, z, w.
        getBukkitEntity().setTransformation(new Transformation(
                new org.joml.Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new org.joml.Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
