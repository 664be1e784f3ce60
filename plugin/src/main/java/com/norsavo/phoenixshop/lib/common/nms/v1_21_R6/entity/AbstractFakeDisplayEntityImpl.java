/*
 * Adapts a server-side display entity to the plugin's FakeDisplayEntity interface. Every display
 * property is read and written through the Bukkit view returned by nmsEntity.getBukkitEntity(), so
 * the values are kept on the wrapped entity and not in fields of this class. Each setter stores
 * its value first and then raises the inherited metadataChanged flag, while getters never touch
 * it. Billboard, brightness and transformation values are converted between the plugin's own types
 * and Bukkit's. Subclasses narrow the entity types that getNmsEntity and getBukkitEntity return.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {

    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * The constructor only accepts a Display, so this cast holds as long as nmsEntity still refers
     * to the object passed there.
     */
    @Override
    public Display getNmsEntity() {
        return (Display) this.nmsEntity;
    }
    
    /**
     * Every getter and setter below goes through this wrapper of the same entity, so a value set
     * here becomes the entity's own state.
     */
    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        return (org.bukkit.entity.Display) this.nmsEntity.getBukkitEntity();
    }
    
    /**
     * Hands this whole object to the packet wrapper, and a new packet is created on each call.
     */
    @Override
    public FakePacket prepareTeleportPacket() {
        return new WrappedEntityTeleportPacket(this);
    }
    
    // Display attributes wrapping
    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // All setters follow this order: write to the entity, then raise metadataChanged. Leaving
        // out the flag would leave the new value written but unmarked.
        getBukkitEntity().setInterpolationDuration(duration);
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int duration) {
        getBukkitEntity().setTeleportDuration(duration);
        this.metadataChanged = true;
    }

    @Override
    public float getViewRange() {
        return getBukkitEntity().getViewRange();
    }

    @Override
    public void setViewRange(float range) {
        getBukkitEntity().setViewRange(range);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float radius) {
        getBukkitEntity().setShadowRadius(radius);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float strength) {
        getBukkitEntity().setShadowStrength(strength);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float width) {
        getBukkitEntity().setDisplayWidth(width);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float height) {
        getBukkitEntity().setDisplayHeight(height);
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int delay) {
        getBukkitEntity().setInterpolationDelay(delay);
        this.metadataChanged = true;
    }

    @Override
    public Billboard getBillboard() {
        // A null value is read as FIXED, and the default branch maps FIXED and any unlisted
        // constant to FIXED, so the result is never null.
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();

        if (billboard == null) {
            return Billboard.FIXED;
        }

        return switch (billboard) {
            case VERTICAL -> Billboard.VERTICAL;
            case HORIZONTAL -> Billboard.HORIZONTAL;
            case CENTER -> Billboard.CENTER;
            default -> Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(Billboard billboard) {
        // A null argument throws NullPointerException at this switch, before the entity is written
        // or the flag is raised. Any constant not listed maps to FIXED.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch (billboard) {
            case VERTICAL -> org.bukkit.entity.Display.Billboard.VERTICAL;
            case HORIZONTAL -> org.bukkit.entity.Display.Billboard.HORIZONTAL;
            case CENTER -> org.bukkit.entity.Display.Billboard.CENTER;
            default -> org.bukkit.entity.Display.Billboard.FIXED;
        };

        getBukkitEntity().setBillboard(bukkitBillboard);
        this.metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // Null passes through in both directions and means that no brightness override is set.
        if (bukkitBrightness == null) {
            return null;
        }
        
        return new Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(Brightness brightness) {
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            // Arguments go block light first, then sky light. For example, Brightness(15, 0)
            // becomes block light 15 and sky light 0.
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        Transformation bukkitTransformation = getBukkitEntity().getTransformation();

        Vector3f translation = bukkitTransformation.getTranslation();
        Vector3f scale = bukkitTransformation.getScale();
        Quaternionf leftRotation = bukkitTransformation.getLeftRotation();
        Quaternionf rightRotation = bukkitTransformation.getRightRotation();

        // The result is built from copied float components, so editing it does not change the
        // entity until it is passed to setTransformation.
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(leftRotation.x(), leftRotation.y(), leftRotation.z(), leftRotation.w())
                .setRightRotation(rightRotation.x(), rightRotation.y(), rightRotation.z(), rightRotation.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // The Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which is not the order the getter uses. Translation and scale
        // are both Vector3f, and the two rotations are both Quaternionf, so swapping either pair
        // still compiles but misplaces the values. A null argument fails at the first getter,
        // before anything is written.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(
                        transformation.getTranslationX(),
                        transformation.getTranslationY(),
                        transformation.getTranslationZ()),
                new Quaternionf(
                        transformation.getLeftRotationX(),
                        transformation.getLeftRotationY(),
                        transformation.getLeftRotationZ(),
                        transformation.getLeftRotationW()),
                new Vector3f(
                        transformation.getScaleX(),
                        transformation.getScaleY(),
                        transformation.getScaleZ()),
                new Quaternionf(
                        transformation.getRightRotationX(),
                        transformation.getRightRotationY(),
                        transformation.getRightRotationZ(),
                        transformation.getRightRotationW())));
        this.metadataChanged = true;
    }
}
