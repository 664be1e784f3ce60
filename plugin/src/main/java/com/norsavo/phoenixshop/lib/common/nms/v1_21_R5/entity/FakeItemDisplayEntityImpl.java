/*
 * Adapts a server-internal item display entity to the FakeItemDisplayEntity interface by reading
 * and writing every property through the Bukkit ItemDisplay view of the wrapped entity. Getters
 * convert Bukkit enums, colours and transformations into the interface's own types, and setters
 * convert them back. The wrapped entity therefore holds the only copy of the state. Each setter
 * ends by raising the inherited metadataChanged flag, so several edits can be made before that
 * flag is read. The constructor fixes the type as ITEM_DISPLAY and hands the entity to
 * FakeEntityImpl, which keeps it in nmsEntity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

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
     * Takes the concrete ItemDisplay subtype so that the casts in getNmsEntity and getBukkitEntity
     * hold for instances built through this constructor.
     */
    public FakeItemDisplayEntityImpl(JavaPlugin plugin, Display.ItemDisplay entity) {
        super(plugin, FakeEntityType.ITEM_DISPLAY, entity);
    }

    @Override
    public Display.ItemDisplay getNmsEntity() {
        return (Display.ItemDisplay) nmsEntity;
    }

    @Override
    public org.bukkit.entity.ItemDisplay getBukkitEntity() {
        // Asks the wrapped entity for its Bukkit view on every call instead of caching it, and
        // every getter and setter below goes through this method.
        return (org.bukkit.entity.ItemDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public ItemStack getItemStack() {
        return getBukkitEntity().getItemStack();
    }

    @Override
    public FakeItemDisplayEntity setItemStack(ItemStack item) {
        getBukkitEntity().setItemStack(item);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeItemDisplayEntity.ItemDisplayTransform getItemDisplayTransform() {
        org.bukkit.entity.ItemDisplay.ItemDisplayTransform transform = getBukkitEntity().getItemDisplayTransform();
        // A null transform from the platform is reported as NONE, so callers of this method never
        // receive null.
        if (transform == null) {
            return FakeItemDisplayEntity.ItemDisplayTransform.NONE;
        }

        // Maps by constant name, so both enums must spell their constants the same way, because
        // valueOf throws IllegalArgumentException for a name the interface enum lacks.
        return FakeItemDisplayEntity.ItemDisplayTransform.valueOf(transform.name());
    }

    @Override
    public FakeItemDisplayEntity setItemDisplayTransform(FakeItemDisplayEntity.ItemDisplayTransform transform) {
        // Converts by name in the other direction, and a null argument fails with
        // NullPointerException at transform.name() before anything is written or flagged.
        getBukkitEntity().setItemDisplayTransform(org.bukkit.entity.ItemDisplay.ItemDisplayTransform.valueOf(transform.name()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // Copies each float component into a new DisplayTransformation, so edits to the returned
        // object do not reach the entity until it is passed back to setTransformation.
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
    public void setTransformation(DisplayTransformation displayTransformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which is why scale comes third here; each quaternion is built as
        // x, y, z, w.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(displayTransformation.getTranslationX(), displayTransformation.getTranslationY(), displayTransformation.getTranslationZ()),
                new Quaternionf(displayTransformation.getLeftRotationX(), displayTransformation.getLeftRotationY(), displayTransformation.getLeftRotationZ(), displayTransformation.getLeftRotationW()),
                new Vector3f(displayTransformation.getScaleX(), displayTransformation.getScaleY(), displayTransformation.getScaleZ()),
                new Quaternionf(displayTransformation.getRightRotationX(), displayTransformation.getRightRotationY(), displayTransformation.getRightRotationZ(), displayTransformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int interpolationDuration) {
        getBukkitEntity().setInterpolationDuration(interpolationDuration);
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int teleportDuration) {
        getBukkitEntity().setTeleportDuration(teleportDuration);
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
        // A null billboard is treated as FIXED, the same value the default branch gives for any
        // constant not matched explicitly.
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }

        return switch (billboard) {
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // A null argument makes this switch throw NullPointerException, so nothing is written and
        // the flag is not raised.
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
    public Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // Unlike the billboard getter, a missing brightness is passed on as null rather than
        // replaced by a default, so callers must handle null.
        if (bukkitBrightness == null) {
            return null;
        }
        // Only block light and sky light are copied, in the same argument order, e.g. a Bukkit
        // brightness of (15, 7) becomes Brightness(15, 7).
        return new FakeDisplayEntity.Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // A null argument clears the brightness on the entity instead of failing, and the flag is
        // raised in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
