/*
 * Wraps a server-side item display entity and exposes its state through the plugin's display
 * interface, converting between the plugin's enums and value types and the Bukkit ones. Every
 * getter reads directly from the Bukkit view of the wrapped entity. Every setter writes through
 * that same view and then raises the inherited metadataChanged flag, so one flag records an edit
 * to any display property. Where the platform returns null, two getters substitute a default
 * instead of failing: a missing transform becomes NONE and a missing billboard becomes FIXED.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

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
     * The type tag passed to the base class is fixed to ITEM_DISPLAY, and the parameter type
     * admits only an item display entity.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        // Narrowing cast of the inherited entity field; it holds while that field keeps the
        // Display.ItemDisplay given to the constructor.
        return (Display.ItemDisplay) nmsEntity;
    }

    @Override
    public ItemDisplay getBukkitEntity() {
        // The Bukkit view is fetched from the wrapped entity on every call rather than cached,
        // then cast to ItemDisplay for the typed accessors below.
        return (ItemDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        // The flag is raised unconditionally, even when the same stack is set again.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        final ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null transform is reported as NONE before valueOf is reached, so this getter never
        // returns null.
        if (transform == null) return ItemDisplayTransform.NONE;
        // Mapping is by constant name, so each Bukkit transform must have a plugin constant
        // spelled the same way; a name with no match makes valueOf throw IllegalArgumentException.
        return ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Reverse name mapping: a plugin constant with no same-named Bukkit counterpart throws
        // IllegalArgumentException, and a null argument throws NullPointerException at name(), in
        // both cases before the entity or the flag is touched.
        ItemDisplay.ItemDisplayTransform bukkitTransform = ItemDisplay.ItemDisplayTransform.valueOf(transform.name());
        ItemDisplay bukkitEntity = getBukkitEntity();
        bukkitEntity.setItemDisplayTransform(bukkitTransform);
        this.metadataChanged = true;
        return this;
    }


    @Override
    public DisplayTransformation getTransformation() {
        // Each vector and quaternion component is read out as a plain float and copied into a new
        // DisplayTransformation, with quaternions in x, y, z, w order.
        Transformation transformation = getBukkitEntity().getTransformation();
        // translation
        Vector3f translation = transformation.getTranslation();
        // scale
        Vector3f scale = transformation.getScale();
        // left rotation
        Quaternionf left = transformation.getLeftRotation();
        // right rotation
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
        // rotation in that order, so scale sits third here although it is second in the getter
        // chain; swapping translation and scale would still compile but would move and scale the
        // display wrongly. An identity rotation arrives as 0, 0, 0, 1 with w last.
        getBukkitEntity().setTransformation(
                new Transformation(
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
                        )
                )
        );
        this.metadataChanged = true;
    }

    /**
     * These duration, range, shadow, size and delay accessors are direct pass-throughs with no
     * range checks: values reach the platform exactly as given, and each setter raises the flag.
     */
    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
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
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A null billboard, or any Bukkit constant not listed below, yields FIXED, so this getter
        // never returns null.
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;
        switch (billboard) {
            case FIXED:
                return FakeDisplayEntity.Billboard.FIXED;
            case VERTICAL:
                return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL:
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER:
                return FakeDisplayEntity.Billboard.CENTER;
            default:
                return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // FIXED shares the default branch, so any plugin value not listed is also written as
        // FIXED.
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
        this.metadataChanged = true;
    }

    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        // Null is forwarded unchanged; no conversion is needed because the interface already uses
        // the Bukkit Color type.
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        final org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Unlike the billboard getter, a missing brightness is returned as null rather than
        // replaced by a default; otherwise block light and sky light are copied in that order.
        if (brightness == null) return null;
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is forwarded instead of a Brightness so the override can be cleared; the flag is
        // raised in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
