/*
 * Adapts a server-side text display entity to FakeTextDisplayEntity, routing every property
 * through the Bukkit TextDisplay view of the wrapped handle. Setters write the value and then set
 * the inherited metadataChanged flag; the text-specific setters return this for chaining, while
 * the shared display setters return nothing. Two color types meet here: the background uses
 * java.awt.Color and is converted through a packed ARGB int, while the glow color stays
 * org.bukkit.Color. This class has no full transformation setter, and setScale rebuilds the whole
 * transformation from a single factor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;

import java.awt.Color;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class FakeTextDisplayEntityImpl extends FakeEntityImpl implements FakeTextDisplayEntity {

    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        // The type is fixed to TEXT_DISPLAY and the handle must be a Display.TextDisplay, which is
        // what the casts in getNmsEntity and getBukkitEntity rely on.
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        return (TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment alignment = getBukkitEntity().getAlignment();
        // A null alignment from Bukkit throws NullPointerException at this switch; CENTER and any
        // unlisted constant map to CENTER.
        return switch (alignment) {
            case LEFT -> TextAlignment.LEFT;
            case RIGHT -> TextAlignment.RIGHT;
            default -> TextAlignment.CENTER;
        };
    }

    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color bukkitColor = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkitColor == null) {
            return Color.WHITE;
        }
        // Converts to java.awt.Color with alpha kept, so a background at alpha 64 stays at 64.
        return new Color(bukkitColor.getRed(), bukkitColor.getGreen(), bukkitColor.getBlue(), bukkitColor.getAlpha());
    }

    @Override
    public int getLineWidth() {
        return getBukkitEntity().getLineWidth();
    }

    @Override
    public String getText() {
        return getBukkitEntity().getText();
    }

    @Override
    public byte getTextOpacity() {
        // The byte is signed, so an opacity above 127 reads back negative; 255 comes back as -1.
        return getBukkitEntity().getTextOpacity();
    }

    @Override
    public boolean isDefaultBackground() {
        return getBukkitEntity().isDefaultBackground();
    }

    @Override
    public boolean isSeeThrough() {
        return getBukkitEntity().isSeeThrough();
    }

    @Override
    public boolean isShadowed() {
        return getBukkitEntity().isShadowed();
    }

    @Override
    public FakeTextDisplayEntity setAlignment(TextAlignment alignment) {
        // A null alignment throws NullPointerException here before anything is written or flagged.
        switch (alignment) {
            case LEFT -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
            case RIGHT -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
            default -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
        }
        metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, the layout fromARGB reads, so new Color(255, 0, 0,
        // 64) gives 0x40FF0000 and a Bukkit color with alpha 64 and red 255. A null color throws
        // NullPointerException before the flag is set.
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        getBukkitEntity().setBackgroundColor(bukkitColor);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        getBukkitEntity().setDefaultBackground(defaultBackground);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        getBukkitEntity().setLineWidth(width);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        getBukkitEntity().setSeeThrough(seeThrough);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        getBukkitEntity().setShadowed(shadow);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        getBukkitEntity().setText(text);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        // The signed byte is passed as given, so an opacity of 200 must be sent as (byte) 200,
        // which is -56 in Java.
        getBukkitEntity().setTextOpacity(opacity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation, not only its scale: translation goes to zero and both
        // rotations to a default AxisAngle4f, whose zero angle means no rotation. setScale(2)
        // gives scale (2, 2, 2) and drops any earlier offset or rotation.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new AxisAngle4f(),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f()
        ));
        metadataChanged = true;
        return this;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // This and the shared display setters below pass the value to Bukkit unchanged, with no
        // range check in this class, and then set metadataChanged.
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
        org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A null billboard from Bukkit is reported as FIXED instead of being passed through.
        if (bukkitBillboard == null)
            return FakeDisplayEntity.Billboard.FIXED;

        return switch (bukkitBillboard) {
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
        // FIXED and any unlisted constant map to FIXED.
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
    public org.bukkit.Color getGlowColorOverride() {
        // The glow color keeps the Bukkit type, unlike the java.awt background color, and a null
        // from Bukkit is returned as is.
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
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
