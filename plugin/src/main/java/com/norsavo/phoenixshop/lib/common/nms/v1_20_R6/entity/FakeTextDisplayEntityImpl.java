/*
 * Wraps a server-side text display entity and exposes its text, layout, background and general
 * display properties through the plugin's interface. Getters read from the Bukkit view of the
 * wrapped entity; setters write through that view and raise the inherited metadataChanged flag.
 * Enum values are translated by explicit switches, with CENTER and FIXED as fallbacks, and colours
 * are converted between java.awt and Bukkit types. Text-specific setters return this for chaining,
 * while the shared display setters return nothing.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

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
        // The type tag passed to the base class is fixed to TEXT_DISPLAY, matching the
        // Display.TextDisplay parameter.
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        // Narrowing cast of the inherited entity field; it holds while that field keeps the entity
        // given to the constructor.
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        // The Bukkit view is cast from the wrapped entity on each call rather than cached.
        return (TextDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        final TextDisplay.TextAlignment bukkitAlignment = getBukkitEntity().getAlignment();
        // Any Bukkit alignment other than LEFT or RIGHT is reported as CENTER.
        switch (bukkitAlignment) {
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
    public java.awt.Color getBackgroundColor() {
        final org.bukkit.Color bukkit = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkit == null) {
            return java.awt.Color.WHITE;
        }
        // Each ARGB channel is copied one by one.
        return new java.awt.Color(bukkit.getRed(), bukkit.getGreen(), bukkit.getBlue(), bukkit.getAlpha());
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
        // The opacity is a signed Java byte, so values above 127 appear negative: 200 cast to byte
        // reads as -56.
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
        // Any plugin alignment other than LEFT or RIGHT, CENTER included, is written as CENTER,
        // and the flag is raised after whichever branch ran.
        switch (alignment) {
            case LEFT:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
                break;
            case RIGHT:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
                break;
            case CENTER:
            default:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
                break;
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, which fromARGB reads back: new Color(255, 0, 0,
        // 128) gives 0x80FF0000, a half-transparent red. A null color throws NullPointerException
        // before the entity or the flag changes.
        final org.bukkit.Color bukkit = org.bukkit.Color.fromARGB(color.getRGB());
        getBukkitEntity().setBackgroundColor(bukkit);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        getBukkitEntity().setDefaultBackground(defaultBackground);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        // No range check is made here; the width reaches the platform as given.
        getBukkitEntity().setLineWidth(width);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        getBukkitEntity().setSeeThrough(seeThrough);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        getBukkitEntity().setShadowed(shadow);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        getBukkitEntity().setText(text);
        this.metadataChanged = true;
        return this;
    }


    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        getBukkitEntity().setTextOpacity(opacity);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation: translation is reset to zero and both rotations to
        // zero-angle AxisAngle4f values, so any earlier offset or rotation is lost. setScale(2)
        // gives a uniform scale of (2, 2, 2).
        getBukkitEntity().setTransformation(
                new Transformation(
                        new Vector3f(0, 0, 0),
                        new AxisAngle4f(),
                        new Vector3f(scale, scale, scale),
                        new AxisAngle4f()
                )
        );
        this.metadataChanged = true;
        return this;
    }

    /**
     * The display accessors from here on match those of the item display wrapper: each is a direct
     * pass-through, and each setter raises the flag.
     */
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
    public FakeDisplayEntity.Billboard getBillboard() {
        final org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A null billboard, FIXED, or any unlisted constant all return FIXED, so the result is
        // never null.
        if (bukkitBillboard == null) return FakeDisplayEntity.Billboard.FIXED;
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
        final org.bukkit.entity.Display.Billboard bukkitBillboard;
        // FIXED and any unlisted plugin value share the default branch, so every input yields a
        // Bukkit billboard.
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
        getBukkitEntity().setBillboard(bukkitBillboard);
        this.metadataChanged = true;
    }

    @Override
    public org.bukkit.Color getGlowColorOverride() {
        // Written fully qualified because Color in this file refers to java.awt.Color; the glow
        // colour, unlike the background, is passed through without conversion.
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        final org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // A missing brightness is returned as null rather than a default; block light and then sky
        // light are copied in that order.
        if (bukkitBrightness == null) return null;
        return new FakeDisplayEntity.Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is forwarded so the override can be cleared; the flag is raised in either branch.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
