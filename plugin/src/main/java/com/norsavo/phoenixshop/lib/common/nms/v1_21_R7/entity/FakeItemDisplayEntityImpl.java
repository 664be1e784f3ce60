/*
 * Adapts a server-side item display entity to the plugin's FakeItemDisplayEntity interface by
 * routing every read and write through the Bukkit ItemDisplay view of the wrapped NMS entity.
 * Getters fetch Bukkit values and convert Bukkit enums, transformations and brightness into the
 * plugin's own types. Setters convert the other way, apply the value, and then set the inherited
 * metadataChanged flag. The class declares no fields of its own, so the Bukkit entity holds every
 * property and a getter reflects whatever was last written there. Where Bukkit reports null, a
 * getter returns a default if one exists.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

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

/**
 * Implementation of FakeDisplayEntity for item displays.
 */
public class FakeItemDisplayEntityImpl extends FakeEntityImpl implements FakeItemDisplayEntity {
    /**
     * Tags the wrapper as ITEM_DISPLAY for FakeEntityImpl, and every later cast in this class
     * relies on the entity passed here being an item display.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public net.minecraft.world.entity.Display.ItemDisplay getNmsEntity() {
        // The cast relies on nmsEntity still being the Display.ItemDisplay that was given to the
        // constructor.
        return (net.minecraft.world.entity.Display.ItemDisplay) nmsEntity;
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        // The Bukkit view is fetched from the NMS entity on each call rather than cached here, and
        // every accessor below goes through it.
        return (ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        // The flag is raised only after the Bukkit write returns, so a call that throws leaves
        // metadataChanged untouched.
        getBukkitEntity().setItemStack(itemStack);
        metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null transform from Bukkit reads as NONE; otherwise the constant is matched by name,
        // so Bukkit FIXED becomes ItemDisplayTransform.FIXED, and valueOf throws
        // IllegalArgumentException if the two enums differ in a name.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Converts by name in the opposite direction, so the plugin constant and the Bukkit
        // constant must share a name; a null argument fails on transform.name().
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Each float is copied into a fresh DisplayTransformation, so edits to the returned object
        // do not reach the entity until it is passed to setTransformation.
        final Transformation transformation = getBukkitEntity().getTransformation();
        final Vector3f translation = transformation.getTranslation();
        final Vector3f scale = transformation.getScale();
        final Quaternionf left = transformation.getLeftRotation();
        final Quaternionf right = transformation.getRightRotation();

        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(left.x(), left.y(), left.z(), left.w())
                .setRightRotation(right.x(), right.y(), right.z(), right.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the builder chain in getTransformation. Each
        // quaternion is built from x, y, z, w.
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
        // A missing billboard reads as FIXED, and the switch maps the other constants one to one,
        // with FIXED and any unlisted constant falling through to FIXED.
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;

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

        // Same mapping in reverse; FIXED shares the default branch, so any plugin constant not
        // listed also sets Bukkit FIXED.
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

        getBukkitEntity().setBillboard(bukkitBillboard);
        metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        // Both interfaces use the Bukkit Color type here, so the value is passed through without
        // conversion.
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // An unset brightness is passed up as null rather than replaced by a default, unlike the
        // billboard getter.
        if (bukkitBrightness == null) return null;

        return new FakeDisplayEntity.Brightness(
                bukkitBrightness.getBlockLight(),
                bukkitBrightness.getSkyLight()
        );
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // A null argument clears the Bukkit brightness. Otherwise block and sky light are copied
        // into a new Bukkit Brightness, so (15, 0) gives full block light and no sky light.
        // metadataChanged is set in both cases.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(
                    new org.bukkit.entity.Display.Brightness(
                            brightness.getBlockLight(),
                            brightness.getSkyLight()
                    )
            );
        }
        metadataChanged = true;
    }

}
