/*
 * Adapts a server-side item display entity to the plugin's FakeItemDisplayEntity interface by
 * reading and writing the Bukkit view that getBukkitEntity builds over the NMS entity held by
 * FakeEntityImpl. Each setter writes through that view and then sets the inherited metadataChanged
 * flag. Getters translate Bukkit types such as Transformation, Billboard and Brightness into the
 * plugin's own value types. Setters for the item and the item transform return this for chaining,
 * while the other setters are void.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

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
     * The NMS item display goes to the superclass with the ITEM_DISPLAY type, and the casts in
     * getNmsEntity and getBukkitEntity depend on the stored entity being an item display.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        return ((Display.ItemDisplay) nmsEntity);
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        return ((ItemDisplay) nmsEntity.getBukkitEntity());
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        // Every setter in this class raises this inherited flag right after its write, so a new
        // setter should do the same to have its change seen by whatever consults the flag.
        metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // Bukkit and plugin transforms are matched by constant name, e.g. GROUND maps to
        // ItemDisplayTransform.GROUND. A null from Bukkit reads as NONE, and a Bukkit name missing
        // from the plugin enum makes valueOf throw IllegalArgumentException.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // The reverse mapping is also by name, and a null argument throws NullPointerException at
        // name().
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // The components are copied as plain floats into a fresh DisplayTransformation, so editing
        // the result does not touch the entity until it is passed back through setTransformation.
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
        // rotation in that order, which differs from the order getTransformation builds its result
        // in. Keeping this argument order is what stops scale and rotation from being swapped.
        // Each rotation is passed as its x, y, z and w quaternion parts.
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

    /**
     * The interpolation, teleport, view range, shadow and size accessors from here to
     * setInterpolationDelay pass values straight to the Bukkit entity with no range checks of
     * their own, and each setter then raises metadataChanged.
     */
    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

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

    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A null billboard, FIXED, and any Bukkit constant not listed below all read as FIXED.
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;
        switch (billboard) {
            case VERTICAL: return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL: return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER: return FakeDisplayEntity.Billboard.CENTER;
            default: return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // FIXED takes the default branch, and a null argument throws NullPointerException from the
        // switch.
        switch (billboard) {
            case VERTICAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL; break;
            case HORIZONTAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL; break;
            case CENTER: bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER; break;
            default: bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED; break;
        }
        getBukkitEntity().setBillboard(bukkitBillboard);
        metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        // The Bukkit Color is returned as is, with no conversion.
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
        // A null here means there is no brightness override, and it is reported to callers as null
        // rather than as a default light level.
        if (brightness == null) return null;
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Passing null clears the override, and the metadata flag is raised in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }
}
