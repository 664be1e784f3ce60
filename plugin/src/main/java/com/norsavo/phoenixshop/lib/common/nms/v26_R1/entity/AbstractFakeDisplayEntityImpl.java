/*
 * Base for fake display entities: every display property is read from and written to the Bukkit
 * view of the wrapped server entity, so no state is kept here apart from the inherited
 * metadataChanged flag. Each setter raises that flag after writing, which marks the entity's
 * metadata as changed. Billboard, brightness and transformation are translated between the
 * plugin's own types and Bukkit's, and teleports are sent through a wrapped teleport packet built
 * from this entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * Subclasses pass the concrete display kind and its type constant; the Display parameter is
     * what makes the casts in the getters below hold.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    /**
     * Each property call goes through this view, so changes land on the server entity itself.
     */
    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    /**
     * A new packet object is built on each call, wrapping this entity.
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
     * The remaining setters follow the same pattern: write through the Bukkit view, then set
     * metadataChanged so the change is marked.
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
     * Any Bukkit billboard that is null or not one of the three handled cases becomes FIXED.
     */
    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }
        switch (billboard) {
            case VERTICAL -> {
                return FakeDisplayEntity.Billboard.VERTICAL;
            }
            case HORIZONTAL -> {
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            }
            case CENTER -> {
                return FakeDisplayEntity.Billboard.CENTER;
            }
        }
        return FakeDisplayEntity.Billboard.FIXED;
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // The argument must not be null, because a Java switch on a null enum throws
        // NullPointerException; every value other than the three named cases maps to FIXED.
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

    /**
     * Returns null when no brightness override is set, so callers must handle that case.
     */
    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        if (brightness == null) {
            return null;
        }
        // Block light and sky light are copied value by value into the plugin's own Brightness
        // type.
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Passing null clears the override on the entity, and the flag is still raised afterwards.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    /**
     * Each component is copied as plain floats into a new DisplayTransformation, so the result
     * holds no JOML objects.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which is why scale sits between the two rotations here.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
