/*
 * Adapts a server-side item display entity to the plugin's FakeItemDisplayEntity interface by
 * routing every property through the Bukkit ItemDisplay view of the wrapped handle. Getters read
 * straight from that view; each setter writes to it and then sets the inherited metadataChanged
 * flag, while getters leave the flag untouched. Plugin enums and value types (display transform,
 * billboard, brightness, transformation) are translated to and from their Bukkit counterparts,
 * either by constant name or by an explicit switch.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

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
     * Fixes the entity type to ITEM_DISPLAY and requires a Display.ItemDisplay handle, which is
     * what the casts in getNmsEntity and getBukkitEntity rely on.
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
        // Resolves the Bukkit view on every call; this class keeps no reference to it, and all
        // property access below goes through here.
        return (ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        // Writes through the Bukkit view and returns this so calls can be chained, unlike the void
        // setters further down.
        getBukkitEntity().setItemStack(itemStack);
        metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // Maps by constant name, so FIXED becomes FIXED; a null transform from Bukkit becomes
        // NONE, and a Bukkit name with no same-named plugin constant makes valueOf throw
        // IllegalArgumentException.
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Same name-based mapping in the other direction; a null argument throws
        // NullPointerException at transform.name() before anything is written or flagged.
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        Transformation transformation = getBukkitEntity().getTransformation();
        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        Quaternionf left = transformation.getLeftRotation();
        Quaternionf right = transformation.getRightRotation();

        // Only float components are copied out, so editing the returned DisplayTransformation has
        // no effect on the entity until it is passed to setTransformation; quaternions are read in
        // x, y, z, w order.
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(left.x(), left.y(), left.z(), left.w())
                .setRightRotation(right.x(), right.y(), right.z(), right.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order. For no rotation pass (0, 0, 0, 1) as x, y, z, w; an all-zero
        // quaternion is not the identity.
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
        // Like every setter from here on, the value goes to Bukkit unchanged, with no range check
        // in this class, and then metadataChanged is set.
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
        // A null billboard from Bukkit is reported as FIXED instead of being passed through.
        if (billboard == null)
            return FakeDisplayEntity.Billboard.FIXED;

        return switch (billboard) {
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            // The default arm covers FIXED and any Bukkit constant not listed above.
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // Switching on a null billboard throws NullPointerException before Bukkit is touched;
        // FIXED and any unlisted plugin constant fall to the default and map to FIXED.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch (billboard) {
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
        // A null brightness is passed through as null rather than replaced by a default value.
        if (brightness == null)
            return null;

        // Only block light and sky light carry across, and a new plugin Brightness is built on
        // each call.
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the brightness on the Bukkit view; metadataChanged is set in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            // Bukkit's Brightness constructor checks that block and sky light each lie in 0 to 15,
            // so an out-of-range value throws here and the flag is not set.
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }
}
