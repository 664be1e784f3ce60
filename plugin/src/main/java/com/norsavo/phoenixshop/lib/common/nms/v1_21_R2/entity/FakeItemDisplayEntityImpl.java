package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Implementation of {@link FakeItemDisplayEntity}.
 * Provides methods to manipulate the item displayed, transformations, and
 * other properties of the item display entity.
 */
public class FakeItemDisplayEntityImpl extends FakeEntityImpl implements FakeItemDisplayEntity {

    /**
     * Constructs a new {@link FakeItemDisplayEntityImpl}.
     *
     * @param plugin    The plugin that owns this entity
     * @param nmsEntity The NMS item display entity
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay nmsEntity) {
        // The type is fixed to ITEM_DISPLAY here, so callers cannot create this wrapper with a
        // different type tag.
        super(plugin, FakeEntityType.ITEM_DISPLAY, nmsEntity);
    }

    /**
     * Retrieves the NMS (net.minecraft.server) representation of the item display entity.
     *
     * @return The NMS item display entity
     */
    @Override
    public Display.ItemDisplay getNmsEntity() {
        // The cast holds because the only constructor takes a Display.ItemDisplay.
        return (Display.ItemDisplay) this.nmsEntity;
    }

    /**
     * Retrieves the Bukkit {@link ItemDisplay} representation of the entity.
     *
     * @return The Bukkit item display entity
     */
    @Override
    public ItemDisplay getBukkitEntity() {
        // The cast holds because the wrapped NMS entity is always an item display. Every property
        // accessor below goes through this Bukkit view.
        return (ItemDisplay) this.nmsEntity.getBukkitEntity();
    }

    /**
     * Retrieves the item displayed by the entity.
     *
     * @return The {@link ItemStack} being displayed
     */
    @Override
    public ItemStack getItemStack() {
        return this.getBukkitEntity().getItemStack();
    }

    /**
     * Sets the item displayed by the entity.
     *
     * @param itemStack The {@link ItemStack} to set
     * @return The current instance of {@link FakeItemDisplayEntity}
     */
    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        // Every setter in this class writes through the Bukkit view and then sets metadataChanged.
        // A new setter that skips the flag leaves its change unmarked.
        this.getBukkitEntity().setItemStack(itemStack);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Retrieves the transformation applied to the item display.
     *
     * @return The {@link ItemDisplayTransform} of the entity
     */
    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        // A null transform from Bukkit is reported as NONE rather than passed on, so callers never
        // get null here.
        ItemDisplay.ItemDisplayTransform itemDisplayTransform = this.getBukkitEntity().getItemDisplayTransform();
        // The mapping is by constant name, so both enums must declare the same names. A Bukkit
        // constant with no match here makes valueOf throw IllegalArgumentException.
        return itemDisplayTransform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(itemDisplayTransform.name());
    }

    /**
     * Sets the transformation applied to the item display.
     *
     * @param transform The {@link ItemDisplayTransform} to set
     * @return The current instance of {@link FakeItemDisplayEntity}
     */
    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // This also maps by name and throws IllegalArgumentException for a name Bukkit lacks. A
        // null transform throws NullPointerException at name().
        this.getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }

    /**
     * Retrieves the display transformation of the entity.
     *
     * @return The {@link DisplayTransformation} applied to the entity
     */
    @Override
    public DisplayTransformation getTransformation() {
        // Each component is copied into a new DisplayTransformation. Editing the result does not
        // change the entity until it is passed back to setTransformation.
        Transformation transformation = this.getBukkitEntity().getTransformation();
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

    /**
     * Sets the display transformation for the entity.
     *
     * @param transformation The {@link DisplayTransformation} to set
     */
    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // The Transformation constructor order is translation, left rotation, scale, right
        // rotation. This differs from the builder order in getTransformation, so keep the argument
        // order as written.
        this.getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(
                        transformation.getLeftRotationX(),
                        transformation.getLeftRotationY(),
                        transformation.getLeftRotationZ(),
                        transformation.getLeftRotationW()
                ),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(
                        transformation.getRightRotationX(),
                        transformation.getRightRotationY(),
                        transformation.getRightRotationZ(),
                        transformation.getRightRotationW()
                )
        ));
        // Rotations are passed as raw x, y, z, w quaternion parts, with no normalisation in this
        // method.
        this.metadataChanged = true;
    }

    /**
     * Retrieves the interpolation duration for smooth transitions.
     *
     * @return The duration in ticks
     */
    @Override
    public int getInterpolationDuration() {
        return this.getBukkitEntity().getInterpolationDuration();
    }

    /**
     * Sets the interpolation duration for smooth transitions.
     *
     * @param duration The duration in ticks
     */
    @Override
    public void setInterpolationDuration(int duration) {
        // Setting the Bukkit value alone is not enough; the flag below also has to be set.
        this.getBukkitEntity().setInterpolationDuration(duration);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the teleport duration for smooth teleportation.
     *
     * @return The duration in ticks
     */
    @Override
    public int getTeleportDuration() {
        return this.getBukkitEntity().getTeleportDuration();
    }

    /**
     * Sets the teleport duration for smooth teleportation.
     *
     * @param duration The duration in ticks
     */
    @Override
    public void setTeleportDuration(int duration) {
        this.getBukkitEntity().setTeleportDuration(duration);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the view range of the entity.
     *
     * @return The view range in blocks
     */
    @Override
    public float getViewRange() {
        return this.getBukkitEntity().getViewRange();
    }

    /**
     * Sets the view range of the entity.
     *
     * @param range The view range in blocks
     */
    @Override
    public void setViewRange(float range) {
        this.getBukkitEntity().setViewRange(range);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the shadow radius of the entity.
     *
     * @return The shadow radius
     */
    @Override
    public float getShadowRadius() {
        return this.getBukkitEntity().getShadowRadius();
    }

    /**
     * Sets the shadow radius of the entity.
     *
     * @param radius The shadow radius
     */
    @Override
    public void setShadowRadius(float radius) {
        this.getBukkitEntity().setShadowRadius(radius);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the shadow strength of the entity.
     *
     * @return The shadow strength
     */
    @Override
    public float getShadowStrength() {
        return this.getBukkitEntity().getShadowStrength();
    }

    /**
     * Sets the shadow strength of the entity.
     *
     * @param strength The shadow strength
     */
    @Override
    public void setShadowStrength(float strength) {
        this.getBukkitEntity().setShadowStrength(strength);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the display width of the entity.
     *
     * @return The display width
     */
    @Override
    public float getDisplayWidth() {
        return this.getBukkitEntity().getDisplayWidth();
    }

    /**
     * Sets the display width of the entity.
     *
     * @param width The display width
     */
    @Override
    public void setDisplayWidth(float width) {
        this.getBukkitEntity().setDisplayWidth(width);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the display height of the entity.
     *
     * @return The display height
     */
    @Override
    public float getDisplayHeight() {
        return this.getBukkitEntity().getDisplayHeight();
    }

    /**
     * Sets the display height of the entity.
     *
     * @param height The display height
     */
    @Override
    public void setDisplayHeight(float height) {
        this.getBukkitEntity().setDisplayHeight(height);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the interpolation delay for smooth transitions.
     *
     * @return The delay in ticks
     */
    @Override
    public int getInterpolationDelay() {
        return this.getBukkitEntity().getInterpolationDelay();
    }

    /**
     * Sets the interpolation delay for smooth transitions.
     *
     * @param delay The delay in ticks
     */
    @Override
    public void setInterpolationDelay(int delay) {
        this.getBukkitEntity().setInterpolationDelay(delay);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the billboard mode of the entity.
     *
     * @return The billboard mode of the entity
     */
    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        // A null billboard is reported as FIXED, the same as the default branch.
        org.bukkit.entity.Display.Billboard billboard = this.getBukkitEntity().getBillboard();
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;
        switch (billboard) {
            case VERTICAL:
                return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL:
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER:
                return FakeDisplayEntity.Billboard.CENTER;
            // FIXED shares the default branch, so any Bukkit constant not listed also reads as
            // FIXED.
            case FIXED:
            default:
                return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    /**
     * Sets the billboard mode of the entity.
     *
     * @param billboard The billboard mode to set
     */
    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // A null argument throws NullPointerException in this switch. Any constant not listed is
        // written as FIXED.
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

    /**
     * Retrieves the glow color override of the entity.
     *
     * @return The glow color override
     */
    @Override
    public org.bukkit.Color getGlowColorOverride() {
        return this.getBukkitEntity().getGlowColorOverride();
    }

    /**
     * Sets the glow color override of the entity.
     *
     * @param color The glow color override
     */
    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        // The color is passed through unchanged, including null.
        this.getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    /**
     * Retrieves the brightness of the entity.
     *
     * @return The brightness of the entity or null if not set
     */
    @Override
    public Brightness getBrightness() {
        // Null means no brightness override; it is passed on as null instead of a default level.
        org.bukkit.entity.Display.Brightness bukkitBrightness = this.getBukkitEntity().getBrightness();
        // Block light and sky light are copied in that order. Swapping them would invert the two
        // light levels.
        return bukkitBrightness == null ? null : new Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    /**
     * Sets the brightness of the entity.
     *
     * @param brightness The brightness to set
     */
    @Override
    public void setBrightness(Brightness brightness) {
        // Null is forwarded so the override can be cleared, and the metadata is still marked as
        // changed.
        if (brightness == null) {
            this.getBukkitEntity().setBrightness(null);
        } else {
            this.getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
