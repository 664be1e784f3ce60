/*
 * Adapts a server-side text display entity to the plugin's FakeTextDisplayEntity interface,
 * reading and writing every property through the Bukkit TextDisplay view of the wrapped NMS
 * entity. Setters convert plugin values such as alignment, AWT colours, billboard and brightness
 * into Bukkit ones, apply them, and then set the inherited metadataChanged flag; getters convert
 * back. The text-specific setters return this for chaining, while the shared display setters
 * return void. setScale writes a whole new transformation, so it discards any translation or
 * rotation already on the entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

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
 * Implementation of FakeDisplayEntity for text displays.
 */
public class FakeTextDisplayEntityImpl extends FakeEntityImpl implements FakeTextDisplayEntity {

    /**
     * Tags the wrapper as TEXT_DISPLAY, and the casts in getNmsEntity and getBukkitEntity rely on
     * the entity passed here being a text display.
     */
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public net.minecraft.world.entity.Display.TextDisplay getNmsEntity() {
        return (net.minecraft.world.entity.Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        return (TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment align = getBukkitEntity().getAlignment();
        // LEFT and RIGHT map directly, while CENTER and any other constant read as CENTER.
        switch (align) {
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
        // Converts a Bukkit color to an AWT color channel by channel, keeping alpha.
        org.bukkit.Color bukkitColor = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkitColor == null) {
            return Color.WHITE;
        }
        // AWT's four-int constructor takes red, green, blue and alpha, each from 0 to 255, which
        // matches the ranges of Bukkit's channel getters.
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

    /**
     * Opacity is a signed byte, so a stored 200 reads back as -56.
     */
    @Override
    public byte getTextOpacity() {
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
        // LEFT and RIGHT map directly, and every other value, including CENTER, sets Bukkit
        // CENTER.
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
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(java.awt.Color color) {
        // Convert AWT Color to Bukkit Color
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        // getRGB packs alpha into the top byte and fromARGB reads it from there, so transparency
        // survives the conversion: AWT (255, 0, 0, 128) becomes Bukkit red 255 with alpha 128.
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
    public FakeTextDisplayEntity setLineWidth(int lineWidth) {
        getBukkitEntity().setLineWidth(lineWidth);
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
    public FakeTextDisplayEntity setShadowed(boolean shadowed) {
        getBukkitEntity().setShadowed(shadowed);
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
        // The byte is passed through unchanged, so an opacity of 200 must be given as (byte) 200,
        // which is -56.
        getBukkitEntity().setTextOpacity(opacity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation: translation is reset to zero, both rotations become
        // AxisAngle4f() with angle 0, and the same factor is applied to all three axes. For
        // example, setScale(2) gives scale (2, 2, 2) and drops any earlier offset or rotation.
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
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
        // This setter and every shared display setter below return void rather than this, so they
        // cannot be chained with the text setters.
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
        org.bukkit.entity.Display.Billboard billboard = getBukkitEntity().getBillboard();
        // An unset billboard reads as FIXED, and FIXED and any unlisted constant also fall through
        // to FIXED.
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

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        
        // Reverse of getBillboard; FIXED and any other plugin constant set Bukkit FIXED.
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
        metadataChanged = true;
    }

    @Override
    public org.bukkit.Color getGlowColorOverride() {
        return getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        // The glow colour uses Bukkit Color, unlike the background colour, which uses AWT Color.
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }
    
    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // An unset brightness is returned as null, not replaced by a default value.
        if (bukkitBrightness == null) return null;
        
        return new FakeDisplayEntity.Brightness(
                bukkitBrightness.getBlockLight(),
                bukkitBrightness.getSkyLight()
        );
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // A null argument clears the Bukkit brightness. Otherwise block and sky light are copied
        // into a new Bukkit Brightness, so (15, 0) gives full block light and no sky light.
        // metadataChanged is set either way.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(
                    new org.bukkit.entity.Display.Brightness(
                            brightness.getBlockLight(),
                            brightness.getSkyLight()
                    )
            );
        }
        metadataChanged = true;
    }

}
