/*
 * Wraps an NMS text display entity so the plugin can read and change its text, alignment,
 * background, opacity, scale and display settings through FakeTextDisplayEntity. Each accessor
 * goes through the Bukkit TextDisplay view of the NMS entity. It converts between the plugin's
 * enums and value objects and Bukkit's, and between java.awt.Color and Bukkit Color for the
 * background. Each setter sets the inherited metadataChanged flag after writing, and no getter
 * changes it. The glow colour still uses Bukkit's Color type, unlike the background.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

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

    /**
     * The type passed to the base is always TEXT_DISPLAY, matching the only NMS class this
     * constructor accepts.
     */
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        // This cast relies on the constructor, which only takes a Display.TextDisplay.
        return (Display.TextDisplay) this.nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        // Takes the Bukkit view straight from the NMS entity. All accessors below act on the
        // entity through this view.
        return (TextDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment alignment = this.getBukkitEntity().getAlignment();
        // LEFT and RIGHT map directly. CENTER and any other Bukkit constant become CENTER, so the
        // result is never null.
        switch (alignment) {
            case LEFT:
                return TextAlignment.LEFT;
            case RIGHT:
                return TextAlignment.RIGHT;
            case CENTER:
            default:
                return TextAlignment.CENTER;
        }
    }

    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color bukkit = this.getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkit == null) {
            return Color.WHITE;
        }
        // The four-argument AWT constructor keeps the alpha channel. For example, Bukkit (255, 0,
        // 0, 128) becomes a half-transparent red AWT colour.
        return new Color(bukkit.getRed(), bukkit.getGreen(), bukkit.getBlue(), bukkit.getAlpha());
    }

    @Override
    public int getLineWidth() {
        return this.getBukkitEntity().getLineWidth();
    }

    @Override
    public String getText() {
        return this.getBukkitEntity().getText();
    }

    @Override
    public byte getTextOpacity() {
        // The opacity is passed through as a signed byte, exactly as Bukkit gives it.
        return this.getBukkitEntity().getTextOpacity();
    }

    @Override
    public boolean isDefaultBackground() {
        return this.getBukkitEntity().isDefaultBackground();
    }

    @Override
    public boolean isSeeThrough() {
        return this.getBukkitEntity().isSeeThrough();
    }

    @Override
    public boolean isShadowed() {
        return this.getBukkitEntity().isShadowed();
    }

    @Override
    public FakeTextDisplayEntity setAlignment(TextAlignment alignment) {
        // A null alignment throws NullPointerException at the switch, and nothing is written.
        // CENTER and any unlisted constant both set CENTER.
        switch (alignment) {
            case LEFT:
                this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
                break;
            case RIGHT:
                this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
                break;
            case CENTER:
            default:
                this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
                break;
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, and fromARGB reads the same layout. For example,
        // AWT (255, 0, 0, 128) packs to 0x80FF0000 and becomes Bukkit alpha 128, red 255. A null
        // colour throws NullPointerException.
        org.bukkit.Color bukkit = org.bukkit.Color.fromARGB(color.getRGB());
        this.getBukkitEntity().setBackgroundColor(bukkit);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        // Sets Bukkit's default-background flag on its own; the stored background colour is not
        // changed here.
        this.getBukkitEntity().setDefaultBackground(defaultBackground);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        this.getBukkitEntity().setLineWidth(width);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        this.getBukkitEntity().setSeeThrough(seeThrough);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        this.getBukkitEntity().setShadowed(shadow);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        this.getBukkitEntity().setText(text);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        this.getBukkitEntity().setTextOpacity(opacity);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation, not just its scale. Translation is reset to zero and
        // both rotations to the identity (a default AxisAngle4f has zero angle). For example,
        // scale 2 gives (2, 2, 2) with no offset or turn, and any earlier translation or rotation
        // is lost.
        this.getBukkitEntity().setTransformation(new Transformation(new Vector3f(0.0F, 0.0F, 0.0F), new AxisAngle4f(), new Vector3f(scale, scale, scale), new AxisAngle4f()));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public int getInterpolationDuration() {
        return this.getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        this.getBukkitEntity().setInterpolationDuration(duration);
        this.metadataChanged = true;
    }

    @Override
    public int getTeleportDuration() {
        return this.getBukkitEntity().getTeleportDuration();
    }

    @Override
    public void setTeleportDuration(int duration) {
        this.getBukkitEntity().setTeleportDuration(duration);
        this.metadataChanged = true;
    }

    @Override
    public float getViewRange() {
        return this.getBukkitEntity().getViewRange();
    }

    @Override
    public void setViewRange(float range) {
        this.getBukkitEntity().setViewRange(range);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return this.getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float radius) {
        this.getBukkitEntity().setShadowRadius(radius);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return this.getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float strength) {
        this.getBukkitEntity().setShadowStrength(strength);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return this.getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float width) {
        this.getBukkitEntity().setDisplayWidth(width);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return this.getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float height) {
        this.getBukkitEntity().setDisplayHeight(height);
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return this.getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int delay) {
        this.getBukkitEntity().setInterpolationDelay(delay);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        // A null billboard from Bukkit reads as FIXED. Unlisted constants also fall to FIXED, so
        // the result is never null.
        org.bukkit.entity.Display.Billboard bukkitBillboard = this.getBukkitEntity().getBillboard();
        if (bukkitBillboard == null)
            return FakeDisplayEntity.Billboard.FIXED;
        switch (bukkitBillboard) {
            case VERTICAL:
                return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL:
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER:
                return FakeDisplayEntity.Billboard.CENTER;
            case FIXED:
            default:
                return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // A null argument throws NullPointerException at the switch before anything is written.
        // FIXED and any unlisted constant both become Bukkit FIXED.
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

    @Override
    public org.bukkit.Color getGlowColorOverride() {
        // Unlike the background, the glow colour is passed through as Bukkit Color without
        // conversion.
        return this.getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        this.getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        // Null means no brightness override. It is returned as null rather than as a default
        // level.
        org.bukkit.entity.Display.Brightness bukkitBrightness = this.getBukkitEntity().getBrightness();
        if (bukkitBrightness == null)
            return null;
        return new FakeDisplayEntity.Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the override. Otherwise the block and sky light values are copied into a new
        // Bukkit Brightness.
        if (brightness == null) {
            this.getBukkitEntity().setBrightness(null);
        } else {
            this.getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

}
