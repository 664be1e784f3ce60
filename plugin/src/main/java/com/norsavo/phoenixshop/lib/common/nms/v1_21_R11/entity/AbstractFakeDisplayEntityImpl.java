/*
 * Adapts a server-side Display entity to the library's fake display interface for subclasses such
 * as block displays. Every getter reads through the Bukkit view of the wrapped entity, and every
 * setter writes through that view and then sets the inherited metadataChanged flag, so the change
 * is recorded as changed metadata. Billboard, brightness and transformation values are converted
 * between the Bukkit types and the library's own types. Teleports are sent as a packet built from
 * this wrapper.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    /**
     * Requiring a Display here is what lets the casts in getNmsEntity and getBukkitEntity assume a
     * display entity.
     */
    protected AbstractFakeDisplayEntityImpl(JavaPlugin plugin, FakeEntityType type, Display nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public Display getNmsEntity() {
        return (Display) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Display getBukkitEntity() {
        // The server entity's Bukkit view is cast to Bukkit's Display so the display-specific
        // getters and setters below can be used.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // The packet is built from this wrapper, so it reflects whatever position and state the
        // wrapper holds when it is prepared.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // Setting the flag after the write is what marks the entity as changed; a setter that
        // skipped it would update the entity without that mark. Every setter below follows this
        // pattern.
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

        // A null billboard is reported as FIXED, so callers never receive null.
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }

        // Constants with the same name map across; FIXED and any constant not listed fall to the
        // default and become FIXED.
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
        // A null argument throws NullPointerException at this switch, whereas the getter above
        // tolerates null.
        switch (billboard) {
            case VERTICAL: {bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL; break;}
            case HORIZONTAL: {bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL; break;}
            case CENTER: {bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER; break;}
            default: {bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED; break;}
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
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // A null brightness means there is no override, and it stays null instead of being given a
        // default light level.
        if (brightness == null) {
            return null;
        }

        // Block and sky light are copied as they are; for example, Bukkit Brightness(15, 0)
        // becomes the library Brightness(15, 0).
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        if (brightness == null) {
            // Passing null clears the override, and metadata is still flagged as changed.
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        Transformation transformation = getBukkitEntity().getTransformation();

        Vector3f translation = transformation.getTranslation();
        Vector3f scale = transformation.getScale();
        Quaternionf left = transformation.getLeftRotation();
        Quaternionf right = transformation.getRightRotation();

        // The vectors and quaternions are flattened into plain components, with quaternions in x,
        // y, z, w order.
        return new DisplayTransformation()
                .setTranslation(translation.x(), translation.y(), translation.z())
                .setScale(scale.x(), scale.y(), scale.z())
                .setLeftRotation(left.x(), left.y(), left.z(), left.w())
                .setRightRotation(right.x(), right.y(), right.z(), right.w());
    }

    @Override
    public void setTransformation(DisplayTransformation transformation) {
        // Bukkit's Transformation constructor takes translation, left rotation, scale and right
        // rotation in that order, which differs from the builder order in the getter above.
        // Swapping two arguments would still compile, because each type appears twice.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        metadataChanged = true;
    }
}
