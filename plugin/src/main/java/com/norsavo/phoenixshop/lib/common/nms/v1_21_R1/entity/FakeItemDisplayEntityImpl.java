/*
 * Adapts an NMS item display entity to the plugin's FakeItemDisplayEntity interface by routing
 * every property read and write through the CraftBukkit ItemDisplay view that getBukkitEntity
 * obtains from the wrapped NMS object. Getters return the platform's current value, converting
 * enums, vectors and quaternions into the plugin's own types. Setters write the platform value and
 * then raise the inherited metadataChanged flag. The display transform is converted by constant
 * name, billboards by explicit switches, and transformation and brightness are rebuilt component
 * by component in each direction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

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
     * The entity type is fixed to ITEM_DISPLAY here, so callers supply only the plugin and the NMS
     * display object that backs all state.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    /**
     * Narrows the inherited nmsEntity field; the constructor only accepts a Display.ItemDisplay,
     * so the cast matches what was stored.
     */
    @Override
    public Display.ItemDisplay getNmsEntity() {
        return (Display.ItemDisplay) super.nmsEntity;
    }

    /**
     * Every accessor below goes through this CraftBukkit wrapper rather than the NMS object, so
     * values are exchanged in platform types such as ItemStack, Transformation and Color.
     */
    @Override
    public ItemDisplay getBukkitEntity() {
        return (ItemDisplay) getNmsEntity().getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        // Each setter in this class raises this inherited flag after its write; the write alone
        // leaves the flag as it was.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        ItemDisplay.ItemDisplayTransform bukkitValue = getBukkitEntity().getItemDisplayTransform();
        // A null transform from the platform is reported as NONE rather than passed on.
        if (bukkitValue == null) {
            return ItemDisplayTransform.NONE;
        }
        // Constants are matched by name, so a platform value named HEAD is looked up as HEAD in
        // ItemDisplayTransform; a name with no counterpart makes valueOf throw
        // IllegalArgumentException.
        return ItemDisplayTransform.valueOf(bukkitValue.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform itemDisplayTransform) {
        // The same name-based mapping in reverse: a null argument fails on name() with
        // NullPointerException, and a constant the platform enum lacks makes valueOf throw before
        // anything is written or flagged.
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(itemDisplayTransform.name()));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Copies each float of the platform's current Transformation into a new DisplayTransformation:
     * translation and scale as x, y, z and both rotations as quaternion x, y, z, w. Editing the
     * returned object does not affect the entity until it is passed to setTransformation.
     */
    @Override
    public DisplayTransformation getTransformation() {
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
        // rotation in that order, which differs from the copy order in getTransformation.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    /**
     * The timing, view range, shadow and display size properties here and below go straight to the
     * platform with no range checks in this class.
     */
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

    /**
     * Null, FIXED and any platform constant not listed are all reported as FIXED.
     */
    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard bukkit = getBukkitEntity().getBillboard();
        if (bukkit == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }
        switch (bukkit) {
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

    /**
     * FIXED and any unlisted constant fall to the default branch and become the platform's FIXED;
     * a null argument makes the switch throw NullPointerException before anything is written.
     */
    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkit;
        switch (billboard) {
            case VERTICAL:
                bukkit = org.bukkit.entity.Display.Billboard.VERTICAL;
                break;
            case HORIZONTAL:
                bukkit = org.bukkit.entity.Display.Billboard.HORIZONTAL;
                break;
            case CENTER:
                bukkit = org.bukkit.entity.Display.Billboard.CENTER;
                break;
            default:
                bukkit = org.bukkit.entity.Display.Billboard.FIXED;
                break;
        }
        getBukkitEntity().setBillboard(bukkit);
        this.metadataChanged = true;
    }

    /**
     * The glow color is passed through as org.bukkit.Color in both directions, with no conversion.
     */
    @Override
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    /**
     * Unlike the billboard, a missing brightness stays null here, so callers must handle null;
     * otherwise block light and sky light are copied in that order.
     */
    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkit = getBukkitEntity().getBrightness();
        if (bukkit == null) {
            return null;
        }
        return new FakeDisplayEntity.Brightness(bukkit.getBlockLight(), bukkit.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the brightness on the platform entity, and the flag is raised in both
        // branches, so clearing also counts as a metadata change.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

}
