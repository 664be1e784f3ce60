/*
 * Adapts an NMS Display entity to the plugin's FakeDisplayEntity interface by reading and writing
 * each display property through the entity's Bukkit view. Getters read straight from that view,
 * and this class holds no fields of its own. Each setter writes through the view and then raises
 * the inherited metadataChanged flag, so the change is recorded as pending metadata. The
 * interface's Billboard, Brightness and DisplayTransformation values are converted to and from
 * their Bukkit counterparts field by field. Subclasses narrow the NMS and Bukkit return types by
 * overriding the two accessors.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedEntityTeleportPacket;

import org.bukkit.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public net.minecraft.world.entity.Display getNmsEntity() {
        // The cast holds because the constructor only accepts an NMS Display, provided the
        // inherited field is not reassigned.
        return (net.minecraft.world.entity.Display) nmsEntity;
    }

    @Override
    public Display getBukkitEntity() {
        // The Bukkit view is fetched from the NMS entity on each call instead of being cached, so
        // every accessor below sees the same underlying entity.
        return (Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int interpolationDuration) {
        getBukkitEntity().setInterpolationDuration(interpolationDuration);
        // Every setter in this class ends this way: writing through the Bukkit view changes the
        // entity's state, and the flag separately marks that its metadata changed.
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int teleportDuration) {
        getBukkitEntity().setTeleportDuration(teleportDuration);
        this.metadataChanged = true;
    }

    @Override
    public float getViewRange() {
        return getBukkitEntity().getViewRange();
    }

    @Override
    public void setViewRange(float viewRange) {
        getBukkitEntity().setViewRange(viewRange);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float shadowRadius) {
        getBukkitEntity().setShadowRadius(shadowRadius);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float shadowStrength) {
        getBukkitEntity().setShadowStrength(shadowStrength);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float displayWidth) {
        getBukkitEntity().setDisplayWidth(displayWidth);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float displayHeight) {
        getBukkitEntity().setDisplayHeight(displayHeight);
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int interpolationDelay) {
        getBukkitEntity().setInterpolationDelay(interpolationDelay);
        this.metadataChanged = true;
    }

    @Override
    public Billboard getBillboard() {
        Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A missing Bukkit billboard is reported as FIXED rather than null, so callers always get
        // a value.
        if(billboard == null) return Billboard.FIXED;

        switch (billboard) {
            case FIXED: return Billboard.FIXED;
            case VERTICAL: return Billboard.VERTICAL;
            case HORIZONTAL: return Billboard.HORIZONTAL;
            case CENTER: return Billboard.CENTER;
            // Any Bukkit constant not listed above also falls back to FIXED.
            default: return Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(Billboard billboard) {
        Display.Billboard bukkitBillboard;

        // The argument must not be null, because a switch on a null enum throws
        // NullPointerException before anything is written or flagged.
        switch (billboard) {
            case FIXED: bukkitBillboard = Display.Billboard.FIXED; break;
            case VERTICAL: bukkitBillboard = Display.Billboard.VERTICAL; break;
            case HORIZONTAL: bukkitBillboard = Display.Billboard.HORIZONTAL; break;
            case CENTER: bukkitBillboard = Display.Billboard.CENTER; break;
            default: bukkitBillboard = Display.Billboard.FIXED; break;
        }

        getBukkitEntity().setBillboard(bukkitBillboard);
        this.metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color glowColorOverride) {
        getBukkitEntity().setGlowColorOverride(glowColorOverride);
        this.metadataChanged = true;
    }

    @Override
    public Brightness getBrightness() {
        Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Null means the entity has no brightness override, and it is passed on as null instead of
        // being mapped to a default.
        if(brightness == null) return null;
        // Block light comes first and sky light second, in both directions of the conversion.
        return new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        if(brightness == null) {
            // Passing null clears the override, and the flag is still raised so that the clearing
            // counts as a change.
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Components are copied out as plain floats into a fresh DisplayTransformation, so later
        // edits to the returned object do not reach the entity.
        Transformation transformation = getBukkitEntity().getTransformation();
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
        // The Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the order of the getter's builder chain.
        // Quaternions are passed as x, y, z, w, so an identity rotation is (0, 0, 0, 1). The
        // argument must not be null.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }
}
