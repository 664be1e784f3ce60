/*
 * Adapts a server Display entity to the FakeDisplayEntity interface, reading and writing every
 * display property through the entity's Bukkit view instead of NMS fields. Each setter writes the
 * value to the Bukkit entity first and then sets the inherited metadataChanged flag, so every
 * change made through these methods is recorded on that shared flag. Interface types such as
 * billboard, brightness and transformation are translated field by field to and from their Bukkit
 * counterparts. Concrete subclasses pass in a specific Display subtype and narrow the entity
 * accessors to match.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Left abstract: subclasses supply the entity type constant and the concrete Display subtype
 * through the constructor.
 */
public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    /**
     * Taking a Display here is what makes the narrowing casts in getNmsEntity and getBukkitEntity
     * hold.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return ((Display) this.nmsEntity);
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        // The Bukkit view of an NMS Display is a Bukkit Display, so this cast follows from the
        // constructor's argument type.
        return (org.bukkit.entity.Display) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // Builds a new packet wrapping this entity on each call; nothing is cached here.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return this.getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        this.getBukkitEntity().setInterpolationDuration(ticks);
        // The same order is kept by every setter below: write, then flag. There is no equality
        // check, so setting a value it already holds still raises the flag.
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return this.getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int ticks) {
        this.getBukkitEntity().setTeleportDuration(ticks);
        this.metadataChanged = true;
    }

    @Override
    public float getViewRange() {
        return this.getBukkitEntity().getViewRange();
    }

    @Override
    public void setViewRange(float range) {
        this.getBukkitEntity().setViewRange(range);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return this.getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float f) {
        this.getBukkitEntity().setShadowRadius(f);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return this.getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float f) {
        this.getBukkitEntity().setShadowStrength(f);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return this.getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float f) {
        this.getBukkitEntity().setDisplayWidth(f);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return this.getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float f) {
        this.getBukkitEntity().setDisplayHeight(f);
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return this.getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int delay) {
        this.getBukkitEntity().setInterpolationDelay(delay);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        // Bukkit's billboard is mapped by name to the interface enum, since the two enums are
        // separate types.
        org.bukkit.entity.Display.Billboard billboard = this.getBukkitEntity().getBillboard();

        // A null Bukkit billboard is reported as FIXED, so this getter never returns null.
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
            // Reached for Bukkit FIXED and for any Bukkit constant not listed above; all of these
            // become FIXED.
            default -> {
                return FakeDisplayEntity.Billboard.FIXED;
            }
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        switch (billboard) {
            case VERTICAL -> bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL;
            case HORIZONTAL -> bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL;
            case CENTER -> bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER;
            // Interface FIXED lands here, as does any unlisted constant; for example CENTER maps
            // straight to Bukkit CENTER, while FIXED falls through to this branch.
            default -> bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;
        }
        this.getBukkitEntity().setBillboard(bukkitBillboard);
        this.metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return this.getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        this.getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = this.getBukkitEntity().getBrightness();
        // Unlike the billboard, a missing brightness is not given a default: null is returned and
        // means no brightness override is set.
        if (brightness == null) {
            return null;
        }
        // Copies both light levels into a new interface object; a Bukkit brightness of block 15
        // and sky 0 becomes Brightness(15, 0).
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is handed through to Bukkit to clear the override, and the metadata flag is still
        // raised.
        if (brightness == null) {
            this.getBukkitEntity().setBrightness(null);
        } else {
            this.getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Every vector and quaternion component is copied as a float into a new
        // DisplayTransformation, so editing the returned object does not change the entity until
        // it is passed to setTransformation.
        Transformation transformation = this.getBukkitEntity().getTransformation();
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
        // Bukkit's Transformation takes translation, left rotation, scale and right rotation in
        // that order. Quaternions are built x, y, z, w, the same order getTransformation reads
        // them, so a get followed by a set leaves the transformation unchanged.
        this.getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(
                        transformation.getTranslationX(),
                        transformation.getTranslationY(),
                        transformation.getTranslationZ()
                ),
                new Quaternionf(
                        transformation.getLeftRotationX(),
                        transformation.getLeftRotationY(),
                        transformation.getLeftRotationZ(),
                        transformation.getLeftRotationW()
                ),
                new Vector3f(
                        transformation.getScaleX(),
                        transformation.getScaleY(),
                        transformation.getScaleZ()
                ),
                new Quaternionf(
                        transformation.getRightRotationX(),
                        transformation.getRightRotationY(),
                        transformation.getRightRotationZ(),
                        transformation.getRightRotationW()
                )));
        this.metadataChanged = true;
    }

}
