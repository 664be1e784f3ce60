/*
 * Backs a fake display entity with a server-side Display object and exposes its visual settings
 * through the plugin's own display interface. Each getter reads straight from the Bukkit view of
 * the wrapped entity. Each setter writes through that view and then sets the inherited
 * metadataChanged flag. Plugin types such as Billboard, Brightness and DisplayTransformation are
 * converted to and from their Bukkit counterparts on every call, with nothing cached here.
 * Teleports are sent as a wrapped packet built from this entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedEntityTeleportPacket;

import net.minecraft.world.entity.Display;

import org.bukkit.Color;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class AbstractFakeDisplayEntityImpl extends FakeEntityImpl implements FakeDisplayEntity {
    /**
     * Taking a Display rather than any entity is what the downcasts in getNmsEntity and
     * getBukkitEntity rely on.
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
        // The Bukkit view of a server Display entity is a Bukkit Display, so this cast holds for
        // the entity handed to the constructor.
        return (org.bukkit.entity.Display) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakePacket prepareTeleportPacket() {
        // A new packet object is built on each call, with this entity passed in as its source.
        return new WrappedEntityTeleportPacket(this);
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        getBukkitEntity().setInterpolationDuration(duration);
        // No range check happens at this level, so any limits on the value are those Bukkit
        // applies. The flag is raised only after the write has succeeded.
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
        // A missing Bukkit billboard is reported as FIXED rather than null, so callers always get
        // a usable value.
        if (billboard == null)
            return FakeDisplayEntity.Billboard.FIXED;
        switch (billboard) {
            case VERTICAL: return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL: return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER: return FakeDisplayEntity.Billboard.CENTER;
            // FIXED, and any Bukkit constant not listed above, falls through to FIXED.
            default: return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // The argument must not be null, because switching on a null enum throws
        // NullPointerException before the entity is touched.
        switch (billboard) {
            case VERTICAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.VERTICAL;break;
            case HORIZONTAL: bukkitBillboard = org.bukkit.entity.Display.Billboard.HORIZONTAL;break;
            case CENTER: bukkitBillboard = org.bukkit.entity.Display.Billboard.CENTER;break;
            // Any plugin constant other than the three listed becomes FIXED, which mirrors the
            // mapping in getBillboard.
            default: bukkitBillboard = org.bukkit.entity.Display.Billboard.FIXED;break;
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
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = getBukkitEntity().getBrightness();
        // Here a missing Bukkit brightness is passed on as null, unlike getBillboard, which
        // substitutes a default.
        if (brightness == null)
            return null;
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Passing null clears the brightness on the Bukkit entity. Otherwise the block-light and
        // sky-light levels are copied across unchanged.
        if (brightness == null)
            getBukkitEntity().setBrightness(null);
        else
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        // The flag is raised in both branches, so clearing the brightness also counts as a
        // metadata change.
        this.metadataChanged = true;
    }

    @Override
    public DisplayTransformation getTransformation() {
        // The components are copied out as plain floats, so the returned DisplayTransformation
        // shares no JOML vector or quaternion with the entity.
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
    public void setTransformation(DisplayTransformation transformation) {
        // The Bukkit constructor takes translation, left rotation, scale, right rotation in that
        // order, which differs from the order of the getter chain. Quaternions are passed as x, y,
        // z, w without normalising, so the identity rotation is (0, 0, 0, 1).
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(transformation.getTranslationX(), transformation.getTranslationY(), transformation.getTranslationZ()),
                new Quaternionf(transformation.getLeftRotationX(), transformation.getLeftRotationY(), transformation.getLeftRotationZ(), transformation.getLeftRotationW()),
                new Vector3f(transformation.getScaleX(), transformation.getScaleY(), transformation.getScaleZ()),
                new Quaternionf(transformation.getRightRotationX(), transformation.getRightRotationY(), transformation.getRightRotationZ(), transformation.getRightRotationW())
        ));
        this.metadataChanged = true;
    }
}
