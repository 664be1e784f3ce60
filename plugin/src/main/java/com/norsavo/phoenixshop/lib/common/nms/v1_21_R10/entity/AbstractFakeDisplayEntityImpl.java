/*
 * Wraps a real server-side Display entity so fake display entities can be read and edited through
 * the plugin's own interface types. Every getter reads from the Bukkit view of that stored entity.
 * Every setter writes through the same view and then raises the inherited metadataChanged flag, so
 * the wrapped entity alone holds the state. Billboard, Brightness and DisplayTransformation values
 * are copied field by field between the plugin's types and Bukkit's, which keeps Bukkit classes
 * out of callers' hands.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    /**
     * Subclasses pass the concrete NMS display subtype and their FakeEntityType, and the parent
     * stores the entity in nmsEntity.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * Narrows the inherited entity to Display, which the constructor requires, so the cast holds
     * unless nmsEntity is replaced elsewhere.
     */
    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    /**
     * The Bukkit view is fetched from the NMS entity on each call, and all accessors below route
     * through it instead of touching NMS fields directly.
     */
    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    /**
     * The packet wrapper is handed this whole entity, so it is built from the entity's current
     * state.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        return new WrappedEntityTeleportPacket(this);
    }

    // Bukkit mappings
    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // Each setter follows the same two steps: write the value into the entity, then mark
        // metadata as changed so the new value is known to differ.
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
        // A null Bukkit billboard is reported as FIXED rather than null, so callers always get a
        // usable value.
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        if (billboard == null) {
            return Billboard.FIXED;
        }
        switch (billboard) {
            case VERTICAL: {
                return Billboard.VERTICAL;
            }
            case HORIZONTAL: {
                return Billboard.HORIZONTAL;
            }
            case CENTER: {
                return Billboard.CENTER;
            }
            // Bukkit's FIXED and any constant without its own case both land here. For example,
            // Bukkit VERTICAL maps to VERTICAL, while FIXED maps to FIXED.
            default: {
                return Billboard.FIXED;
            }
        }
    }

    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // The argument must be non-null, because switching on a null enum throws
        // NullPointerException before anything is written. Any constant without a case falls back
        // to FIXED.
        switch (billboard) {
            case VERTICAL: {
                bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL;
                break;
            }
            case HORIZONTAL: {
                bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL;
                break;
            }
            case CENTER: {
                bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER;
                break;
            }
            default: {
                bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;
                break;
            }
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
        // A null Bukkit brightness means no override is set, and it is passed on as null.
        // Otherwise Bukkit's (blockLight 15, skyLight 0) becomes Brightness(15, 0).
        if (brightness == null) return null;
        return new Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        // Passing null clears the brightness override instead of building a Bukkit Brightness from
        // missing values.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Copies the four parts into a new DisplayTransformation, so changing the returned object
        // does not change the entity until setTransformation is called.
        org.bukkit.util.Transformation transformation = getBukkitEntity().getTransformation();
        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        Quaternionf left = transformation.getLeftRotation();
        Quaternionf right = transformation.getRightRotation();

        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(left.x(), left.y(), left.z(), left.w())
                .setRightRotation(right.x(), right.y(), right.z(), right.w())
                ;
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale, then right
        // rotation, which differs from the order the getter uses. Swapping the arguments here
        // would silently mix up scale and rotation.
        getBukkitEntity().setTransformation(new org.bukkit.util.Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
