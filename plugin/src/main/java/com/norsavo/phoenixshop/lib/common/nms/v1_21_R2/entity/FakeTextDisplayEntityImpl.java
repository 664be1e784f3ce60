package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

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

/**
 * Implementation of {@link FakeTextDisplayEntity}, which represents
 * a fake text display entity. This entity can show formatted text with different alignments,
 * background colors, and effects like shadowing and transparency.
 */
public class FakeTextDisplayEntityImpl extends FakeEntityImpl implements FakeTextDisplayEntity {

    /**
     * Constructs a new {@link FakeTextDisplayEntityImpl}.
     *
     * @param plugin    The plugin that owns this entity
     * @param nmsEntity The NMS representation of the text display entity
     */
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        // The type is fixed to TEXT_DISPLAY for this wrapper.
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    /**
     * Gets the NMS representation of this text display entity.
     *
     * @return The NMS {@link Display.TextDisplay} entity
     */
    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) this.nmsEntity;
    }

    /**
     * Gets the Bukkit representation of this text display entity.
     *
     * @return The Bukkit {@link TextDisplay} entity
     */
    @Override
    public TextDisplay getBukkitEntity() {
        // The cast holds because the only constructor takes a Display.TextDisplay.
        return (TextDisplay) this.nmsEntity.getBukkitEntity();
    }

    /**
     * Gets the text alignment of this text display.
     *
     * @return The {@link TextAlignment} applied to the text
     */
    @Override
    public TextAlignment getAlignment() {
        // Unlike getBillboard, there is no null check here. A null alignment from Bukkit throws
        // NullPointerException in the switch.
        TextDisplay.TextAlignment alignment = this.getBukkitEntity().getAlignment();
        switch (alignment) {
            case LEFT:
                return TextAlignment.LEFT;
            case RIGHT:
                return TextAlignment.RIGHT;
            // CENTER shares the default branch, so any unlisted Bukkit alignment reads as CENTER.
            case CENTER:
            default:
                return TextAlignment.CENTER;
        }
    }

    /**
     * Gets the background color of the text display.
     *
     * @return The background {@link Color}
     */
    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color bukkitColor = this.getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkitColor == null) {
            return Color.WHITE;
        }
        // Alpha is carried into the AWT color, so a half-transparent background reads back with
        // alpha 128.
        return new Color(bukkitColor.getRed(), bukkitColor.getGreen(), bukkitColor.getBlue(), bukkitColor.getAlpha());
    }

    /**
     * Gets the maximum width of each line of text.
     *
     * @return The line width
     */
    @Override
    public int getLineWidth() {
        return this.getBukkitEntity().getLineWidth();
    }

    /**
     * Gets the text displayed by this entity.
     *
     * @return The displayed text
     */
    @Override
    public String getText() {
        return this.getBukkitEntity().getText();
    }

    /**
     * Gets the opacity of the text.
     *
     * @return The text opacity
     */
    @Override
    public byte getTextOpacity() {
        // The value is a signed Java byte, so stored values above 127 read back negative; for
        // example, 200 reads as -56.
        return this.getBukkitEntity().getTextOpacity();
    }

    /**
     * Gets whether the default background is used.
     *
     * @return {@code true} if the default background is used, {@code false} otherwise
     */
    @Override
    public boolean isDefaultBackground() {
        return this.getBukkitEntity().isDefaultBackground();
    }

    /**
     * Gets whether the text is visible through solid blocks.
     *
     * @return {@code true} if text is see-through, {@code false} otherwise
     */
    @Override
    public boolean isSeeThrough() {
        return this.getBukkitEntity().isSeeThrough();
    }

    /**
     * Gets whether the text has a shadow effect.
     *
     * @return {@code true} if the text is shadowed, {@code false} otherwise
     */
    @Override
    public boolean isShadowed() {
        return this.getBukkitEntity().isShadowed();
    }

    /**
     * Sets the text alignment for this display.
     *
     * @param alignment The {@link TextAlignment} to apply
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setAlignment(TextAlignment alignment) {
        // A null alignment throws NullPointerException in this switch. Any constant not listed is
        // written as CENTER.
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

    /**
     * Sets the background color for the text.
     *
     * @param color The {@link Color} to apply
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, so Color(255, 0, 0, 128) becomes 0x80FF0000 and
        // the alpha is kept. A null color throws NullPointerException here.
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        this.getBukkitEntity().setBackgroundColor(bukkitColor);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets whether the default background should be displayed.
     *
     * @param defaultBackground {@code true} to show the default background, {@code false} otherwise
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        this.getBukkitEntity().setDefaultBackground(defaultBackground);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets the maximum width for each line of text.
     *
     * @param width The line width
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        this.getBukkitEntity().setLineWidth(width);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets whether the text is visible through solid blocks.
     *
     * @param seeThrough {@code true} to make text see-through, {@code false} otherwise
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        this.getBukkitEntity().setSeeThrough(seeThrough);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets whether the text should have a shadow effect.
     *
     * @param shadow {@code true} to enable shadow, {@code false} otherwise
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        this.getBukkitEntity().setShadowed(shadow);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets the text to display.
     *
     * @param text The text to display
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setText(String text) {
        this.getBukkitEntity().setText(text);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Sets the opacity of the text.
     *
     * @param opacity The opacity level
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        // The opacity is passed as a signed byte. Callers wanting 200 must pass (byte) 200, which
        // is -56.
        this.getBukkitEntity().setTextOpacity(opacity);
        this.metadataChanged = true;
        return this;
    }

    /**
     * Applies a uniform scale, replacing any translation and rotation.
     *
     * @param scale The scale factor for all axes
     * @return The current instance of {@link FakeTextDisplayEntity}
     */
    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Translation is reset to zero and both rotations to identity. Any earlier offset or
        // rotation is lost, and scale 2 gives (2, 2, 2).
        this.getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f()));
        this.metadataChanged = true;
        return this;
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
        org.bukkit.entity.Display.Billboard billboard = this.getBukkitEntity().getBillboard();
        // A null billboard is reported as FIXED, matching the default branch.
        if (billboard == null) return FakeDisplayEntity.Billboard.FIXED;
        switch (billboard) {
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
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = this.getBukkitEntity().getBrightness();
        // Null means no brightness override and is passed on as null.
        if (bukkitBrightness == null) return null;
        return new FakeDisplayEntity.Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    /**
     * Sets the brightness of the entity.
     *
     * @param brightness The brightness to set
     */
    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is forwarded to clear the override, and the metadata is still marked as changed.
        if (brightness == null) {
            this.getBukkitEntity().setBrightness(null);
        } else {
            // Block light and sky light keep the same order as in getBrightness, so values
            // round-trip unchanged.
            this.getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
