/*
 * Wraps a server-side item display entity as a FakeItemDisplayEntity, reading and writing every
 * property through its Bukkit ItemDisplay view and converting between the plugin's own enums and
 * value types and the Bukkit ones. Each setter writes to the Bukkit entity first and then raises
 * the inherited metadataChanged flag, so the wrapper records that display metadata now differs.
 * Getters keep no copies of their own; they read the live Bukkit entity on each call. Enums
 * convert either by constant name or by an explicit switch, and a null Bukkit value becomes a
 * default constant or null.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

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
     * The constructor accepts only a Display.ItemDisplay and registers the wrapper as
     * ITEM_DISPLAY; the casts in getNmsEntity and getBukkitEntity rely on that argument type.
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
        // The Bukkit entity is fetched from the NMS entity on every call rather than cached, so
        // all getters and setters act on the same live object.
        return (ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        // Unlike most setters here, this one returns this so calls can be chained.
        getBukkitEntity().setItemStack(itemStack);
        metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        // A null transform from Bukkit is reported as NONE rather than passed on as null.
        ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        if (transform == null) {
            return ItemDisplayTransform.NONE;
        }
        // Maps by constant name, e.g. Bukkit GROUND becomes ItemDisplayTransform.GROUND; a Bukkit
        // name missing from the plugin enum makes valueOf throw IllegalArgumentException.
        return ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Same name mapping in the other direction; a null argument throws NullPointerException at
        // name() before anything is written.
        getBukkitEntity().setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Each float of the translation, scale and both quaternions is copied into a new
        // DisplayTransformation, so the result holds plain values and no Bukkit vectors.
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
        // Bukkit's Transformation constructor takes translation, left rotation, scale, right
        // rotation in that order, which differs from the builder order in getTransformation;
        // quaternions are given as x, y, z, w in both methods.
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
        metadataChanged = true;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // Interpolation and teleport durations and the interpolation delay are passed through
        // unchanged as Bukkit tick counts, with no range check here.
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
        // View range, shadow and display size values are passed through as given, with no
        // clamping, and each write raises metadataChanged.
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
    public Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // A null Bukkit billboard is reported as FIXED.
        if (billboard == null)
            return Billboard.FIXED;
        switch (billboard) {
            case VERTICAL:
                return Billboard.VERTICAL;
            case HORIZONTAL:
                return Billboard.HORIZONTAL;
            case CENTER:
                return Billboard.CENTER;
            // FIXED, and any Bukkit constant not listed, also lands on FIXED.
            default:
                return Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // A null argument throws NullPointerException at this switch; FIXED and any plugin
        // constant not listed fall to the default branch and become FIXED.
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
        // A null color is passed straight to Bukkit, and metadataChanged is raised either way.
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Null here means no brightness override is set, kept apart from any block and sky light
        // pair.
        if (brightness == null)
            return null;
        // Block light is copied first and sky light second, matching the constructor order used in
        // setBrightness.
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // A null argument clears the override; metadataChanged is raised in both branches.
        if (brightness == null)
            getBukkitEntity().setBrightness(null);
        else
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        metadataChanged = true;
    }
}
