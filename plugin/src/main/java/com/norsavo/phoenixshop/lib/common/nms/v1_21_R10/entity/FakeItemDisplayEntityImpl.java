/*
 * Adapts a server-side item display entity to the plugin's FakeItemDisplayEntity interface by
 * routing every property through the entity's CraftBukkit ItemDisplay wrapper. Getters read from
 * that wrapper and convert Bukkit enums and value types into the plugin's own
 * ItemDisplayTransform, Billboard, Brightness and DisplayTransformation. Setters convert back the
 * other way. Every setter writes through the wrapper first and then raises the metadataChanged
 * flag inherited from FakeEntityImpl, so the flag records that at least one display property was
 * changed.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.joml.Quaternionf;

public class FakeItemDisplayEntityImpl extends FakeEntityImpl implements FakeItemDisplayEntity {

    /**
     * Tags the entity as ITEM_DISPLAY for the base class, and only accepts a Display.ItemDisplay,
     * which is the type the narrowing cast in getNmsEntity relies on.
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
        // Every accessor below goes through this wrapper, so values written by a setter and values
        // read back by a getter come from the same object.
        return (ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack itemStack) {
        getBukkitEntity().setItemStack(itemStack);
        // Raises the inherited change flag only after the write, and each setter in this class
        // follows the same order.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public ItemDisplayTransform getItemDisplayTransform() {
        // A null transform from Bukkit reads as NONE. Otherwise the constant is matched by name,
        // so Enum.valueOf throws IllegalArgumentException if the plugin enum has no constant with
        // the same name.
        org.bukkit.entity.ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        return transform == null ? ItemDisplayTransform.NONE : ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(ItemDisplayTransform transform) {
        // Maps by name as well. A null argument fails with NullPointerException on
        // transform.name() before anything is written or flagged.
        getBukkitEntity().setItemDisplayTransform(org.bukkit.entity.ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Copies each component into a fresh DisplayTransformation of plain floats, so editing the
        // returned object changes nothing on the entity until it is passed back to
        // setTransformation.
        org.bukkit.util.Transformation bukkitTransformation = getBukkitEntity().getTransformation();
        org.joml.Vector3f translation = bukkitTransformation.getTranslation();
        org.joml.Vector3f scale = bukkitTransformation.getScale();
        Quaternionf leftRotation = bukkitTransformation.getLeftRotation();
        Quaternionf rightRotation = bukkitTransformation.getRightRotation();

        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(leftRotation.x(), leftRotation.y(), leftRotation.z(), leftRotation.w())
                .setRightRotation(rightRotation.x(), rightRotation.y(), rightRotation.z(), rightRotation.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the builder order in getTransformation.
        // Quaternion components go in as x, y, z, w.
        getBukkitEntity().setTransformation(new org.bukkit.util.Transformation(
                new org.joml.Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new org.joml.Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }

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
    public Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A null billboard from Bukkit falls back to FIXED. The default branch also catches
        // Bukkit's own FIXED constant, so any value without an explicit case reads as FIXED.
        if (bukkitBillboard == null) {
            return Billboard.FIXED;
        }
        return switch (bukkitBillboard) {
            case VERTICAL -> Billboard.VERTICAL;
            case HORIZONTAL -> Billboard.HORIZONTAL;
            case CENTER -> Billboard.CENTER;
            default -> Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(Billboard billboard) {
        // Maps by explicit case rather than by name, and FIXED or any other value goes to Bukkit's
        // FIXED. A null argument throws NullPointerException at the switch, before the wrapper is
        // touched.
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
    public org.bukkit.Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // No Bukkit brightness means no override, and it is reported as null rather than as a
        // default Brightness.
        if (bukkitBrightness == null)
            return null;
        return new Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is passed through as null, mirroring getBrightness. Otherwise block light and sky
        // light are copied into a new Bukkit Brightness.
        if (brightness == null)
            getBukkitEntity().setBrightness(null);
        else
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        this.metadataChanged = true;
    }
}
