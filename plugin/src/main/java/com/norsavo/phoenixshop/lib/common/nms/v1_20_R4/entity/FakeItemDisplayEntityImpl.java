/*
 * Adapts a server-side item display entity to the plugin's FakeItemDisplayEntity interface by
 * routing its item and display properties through the Bukkit ItemDisplay view of the wrapped NMS
 * entity. Reads return the platform's current value, converted into the plugin's own enums and its
 * Brightness and DisplayTransformation types where needed. Each setter writes through to the
 * Bukkit view first and then raises the inherited metadataChanged flag, so the flag only flips
 * after the entity has taken the new value. The constructor fixes the type as ITEM_DISPLAY and
 * hands the entity to FakeEntityImpl, which holds it in nmsEntity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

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
     * The caller must pass a Display.ItemDisplay, since getNmsEntity and getBukkitEntity cast
     * nmsEntity back to the item display types.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        return (Display.ItemDisplay) nmsEntity;
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        // The cast relies on the Bukkit view of the Display.ItemDisplay given to the constructor
        // being an ItemDisplay.
        return (ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeItemDisplayEntity.ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null transform from the platform reads as NONE; otherwise the constant is matched by
        // name, so the plugin enum needs a constant for every Bukkit name or valueOf throws
        // IllegalArgumentException.
        return transform == null ? FakeItemDisplayEntity.ItemDisplayTransform.NONE : FakeItemDisplayEntity.ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(FakeItemDisplayEntity.ItemDisplayTransform displayTransform) {
        // Converts by name in the other direction; a null argument fails on name() before the
        // entity is touched, and the flag stays as it was.
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(displayTransform.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Unpacks each JOML vector and quaternion into scalar floats, with rotations given as x,
        // y, z, w, because DisplayTransformation is filled through component setters.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the translation, scale, left, right chain in
        // the getter; keep this argument order when editing.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // Interpolation, teleport, view range, shadow and size values are passed through
        // unchanged, with no range check of their own here.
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
        // An absent billboard reads as FIXED, and the default arm maps any other Bukkit constant
        // to FIXED as well, so callers always get a plugin value.
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }
        return switch (billboard) {
            case FIXED -> FakeDisplayEntity.Billboard.FIXED;
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // The switch throws NullPointerException on a null billboard before the entity is changed;
        // plugin constants outside the four listed fall back to FIXED.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch (billboard) {
            case FIXED -> org.bukkit.entity.Display.Billboard.FIXED;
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
        // Unlike the billboard getter, a missing brightness is reported as null rather than a
        // default, matching setBrightness, where null is passed straight through.
        if (brightness == null) {
            return null;
        }
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            // Block light and sky light are copied field by field into a new Bukkit Brightness;
            // the null branch above still raises the flag below.
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(
                    brightness.getBlockLight(),
                    brightness.getSkyLight()
            ));
        }
        metadataChanged = true;
    }
}
