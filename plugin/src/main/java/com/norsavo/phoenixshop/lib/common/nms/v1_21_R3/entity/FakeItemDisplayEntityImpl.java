/*
 * Wraps an NMS item display entity so the plugin can read and change its item, item transform
 * mode, transformation and display settings through its own FakeItemDisplayEntity types. Each
 * accessor goes through the Bukkit ItemDisplay view of the NMS entity and converts between the
 * plugin's enums and value objects and Bukkit's on every call, so the class keeps no state beyond
 * the inherited fields. Each setter sets the inherited metadataChanged flag after writing, and no
 * getter touches it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class FakeItemDisplayEntityImpl extends FakeEntityImpl implements FakeItemDisplayEntity {


    /**
     * The type passed to the base is always ITEM_DISPLAY, matching the only NMS class this
     * constructor accepts.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        // This cast relies on the constructor, which only takes a Display.ItemDisplay.
        return (Display.ItemDisplay) this.nmsEntity;
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        // Takes the Bukkit view straight from the NMS entity. Every accessor below reads and
        // writes through this view, so all of them act on the same underlying entity.
        return (ItemDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return this.getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        // The stack is handed to the Bukkit view, and metadataChanged is set only afterwards.
        // Returns this so calls can be chained.
        this.getBukkitEntity().setItemStack(itemStack);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        // Bukkit may report no transform mode. That case maps to NONE rather than returning null.
        ItemDisplay.ItemDisplayTransform transform = this.getBukkitEntity().getItemDisplayTransform();
        if (transform == null)
            return ItemDisplayTransform.NONE;
        // Maps by constant name, so both enums must use the same names. A Bukkit name with no
        // plugin constant makes valueOf throw IllegalArgumentException. For example, Bukkit FIXED
        // becomes the plugin's FIXED.
        return ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Same name-based mapping in the other direction. A null argument throws
        // NullPointerException at transform.name() before anything is written.
        this.getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Copies each component into a new DisplayTransformation instead of handing out Bukkit's
        // object. For example, a scale of (1, 2, 1) becomes setScale(1, 2, 1), and quaternions are
        // copied in x, y, z, w order.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order. Swapping the arguments would put the scale into a rotation slot.
        // Fresh JOML objects are built from the plain floats that DisplayTransformation holds.
        this.getBukkitEntity().setTransformation(new Transformation(
            new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
            new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
            new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
            new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDuration() {
        return this.getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        this.getBukkitEntity().setInterpolationDuration(duration);
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return this.getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int duration) {
        this.getBukkitEntity().setTeleportDuration(duration);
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
    public void setShadowRadius(float radius) {
        this.getBukkitEntity().setShadowRadius(radius);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return this.getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float strength) {
        this.getBukkitEntity().setShadowStrength(strength);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return this.getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float width) {
        this.getBukkitEntity().setDisplayWidth(width);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return this.getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float height) {
        this.getBukkitEntity().setDisplayHeight(height);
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
        // A null billboard from Bukkit reads as FIXED.
        org.bukkit.entity.Display.Billboard billboard = this.getBukkitEntity().getBillboard();
        if (billboard == null)
            return FakeDisplayEntity.Billboard.FIXED;
        // Any constant not listed here also falls through to FIXED, so the method never returns
        // null.
        switch (billboard) {
            case VERTICAL:
                return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL:
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER:
                return FakeDisplayEntity.Billboard.CENTER;
            case FIXED:
            default:
                return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // Switching on a null argument throws NullPointerException before the entity is touched.
        // FIXED and any unlisted constant both become Bukkit FIXED.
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
            case FIXED:
            default:
                bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;
                break;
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
        // Null means the entity has no brightness override. It is passed on as null rather than
        // turned into a default level.
        org.bukkit.entity.Display.Brightness brightness = this.getBukkitEntity().getBrightness();
        if (brightness == null)
            return null;
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the override. Otherwise the block and sky light values are copied into a new
        // Bukkit Brightness.
        if (brightness == null) {
            this.getBukkitEntity().setBrightness(null);
        } else {
            this.getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

}
