/*
 * Adapts an NMS text display entity to FakeTextDisplayEntity, reading and writing every property
 * through the CraftBukkit TextDisplay view returned by getBukkitEntity. Each setter writes the
 * platform value and then raises the inherited metadataChanged flag. The text-specific setters
 * return this for chaining, while the shared display setters return nothing. Background color is
 * exchanged as java.awt.Color and converted to and from org.bukkit.Color, whereas glow color
 * passes through as org.bukkit.Color. The billboard falls back to FIXED and brightness may be
 * null, as in the item display adapter.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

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
        // Fixes the entity type to TEXT_DISPLAY; all later state lives on the given NMS display
        // object.
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) super.nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        return (TextDisplay) getNmsEntity().getBukkitEntity();
    }

    /**
     * Any platform alignment other than LEFT and RIGHT, CENTER included, is reported as CENTER.
     */
    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment alignment = this.getBukkitEntity().getAlignment();
        switch (alignment) {
            case LEFT:
                return TextAlignment.LEFT;
            case RIGHT:
                return TextAlignment.RIGHT;
            default:
                return TextAlignment.CENTER;
        }
    }

    @Override
    public Color getBackgroundColor() {
        // The alpha channel is kept, so transparency survives the conversion.
        org.bukkit.Color color = this.getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (color == null) {
            return Color.WHITE;
        }
        // Each channel is an int from 0 to 255, so a half-transparent red reads back as (255, 0,
        // 0, 128).
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    @Override
    public int getLineWidth() {
        return this.getBukkitEntity().getLineWidth();
    }

    @Override
    public String getText() {
        return this.getBukkitEntity().getText();
    }

    /**
     * The byte is signed in Java, so an opacity meant as 200 is carried as -56.
     */
    @Override
    public byte getTextOpacity() {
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

    /**
     * Only LEFT and RIGHT get their own platform constant; CENTER and anything else become CENTER,
     * and a null argument throws NullPointerException at the switch.
     */
    @Override
    public FakeTextDisplayEntity setAlignment(TextAlignment alignment) {
        switch (alignment) {
            case LEFT:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
                break;
            case RIGHT:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
                break;
            default:
                getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
                break;
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color backgroundColor) {
        // java.awt.Color.getRGB packs alpha into the top byte, which fromARGB unpacks, so new
        // Color(255, 0, 0, 128) becomes red 255 with alpha 128; a null color throws
        // NullPointerException before the write.
        org.bukkit.Color color = org.bukkit.Color.fromARGB(backgroundColor.getRGB());
        getBukkitEntity().setBackgroundColor(color);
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
    public FakeTextDisplayEntity setLineWidth(int lineWidth) {
        getBukkitEntity().setLineWidth(lineWidth);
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
    public FakeTextDisplayEntity setShadowed(boolean shadowed) {
        getBukkitEntity().setShadowed(shadowed);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        // The string is handed to the platform as is; no length or format handling happens here.
        getBukkitEntity().setText(text);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setTextOpacity(byte textOpacity) {
        getBukkitEntity().setTextOpacity(textOpacity);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation: translation becomes zero, both rotations become the
        // identity AxisAngle4f, and scale is uniform, so setScale(2) gives (2, 2, 2) and discards
        // any earlier translation or rotation.
        getBukkitEntity().setTransformation(new Transformation(new Vector3f(0.0F, 0.0F, 0.0F), new AxisAngle4f(), new Vector3f(scale, scale, scale), new AxisAngle4f()));
        this.metadataChanged = true;
        return this;
    }

    /**
     * The shared display properties from here on go straight to the platform with no range checks
     * in this class, and their setters return nothing, unlike the text setters above.
     */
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
    public void setViewRange(float viewRange) {
        getBukkitEntity().setViewRange(viewRange);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowRadius() {
        return getBukkitEntity().getShadowRadius();
    }

    @Override
    public void setShadowRadius(float shadowRadius) {
        getBukkitEntity().setShadowRadius(shadowRadius);
        this.metadataChanged = true;
    }

    @Override
    public float getShadowStrength() {
        return getBukkitEntity().getShadowStrength();
    }

    @Override
    public void setShadowStrength(float shadowStrength) {
        getBukkitEntity().setShadowStrength(shadowStrength);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayWidth() {
        return getBukkitEntity().getDisplayWidth();
    }

    @Override
    public void setDisplayWidth(float displayWidth) {
        getBukkitEntity().setDisplayWidth(displayWidth);
        this.metadataChanged = true;
    }

    @Override
    public float getDisplayHeight() {
        return getBukkitEntity().getDisplayHeight();
    }

    @Override
    public void setDisplayHeight(float displayHeight) {
        getBukkitEntity().setDisplayHeight(displayHeight);
        this.metadataChanged = true;
    }

    @Override
    public int getInterpolationDelay() {
        return getBukkitEntity().getInterpolationDelay();
    }

    @Override
    public void setInterpolationDelay(int interpolationDelay) {
        getBukkitEntity().setInterpolationDelay(interpolationDelay);
        this.metadataChanged = true;
    }

    /**
     * Null and any unlisted platform value, FIXED included, are reported as FIXED.
     */
    @Override
    public FakeDisplayEntity.Billboard getBillboard() {
        org.bukkit.entity.Display.Billboard billboard = this.getBukkitEntity().getBillboard();
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }
        switch (billboard) {
            case VERTICAL:
                return FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL:
                return FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER:
                return FakeDisplayEntity.Billboard.CENTER;
            default:
                return FakeDisplayEntity.Billboard.FIXED;
        }
    }

    /**
     * FIXED and any unlisted value become the platform's FIXED; a null argument throws
     * NullPointerException at the switch.
     */
    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkit;
        switch (billboard) {
            case VERTICAL:
                bukkit = org.bukkit.entity.Display.Billboard.VERTICAL;
                break;
            case HORIZONTAL:
                bukkit = org.bukkit.entity.Display.Billboard.HORIZONTAL;
                break;
            case CENTER:
                bukkit = org.bukkit.entity.Display.Billboard.CENTER;
                break;
            default:
                bukkit = org.bukkit.entity.Display.Billboard.FIXED;
                break;
        }
        getBukkitEntity().setBillboard(bukkit);
        this.metadataChanged = true;
    }

    /**
     * Glow color stays an org.bukkit.Color, unlike the java.awt.Color used for the background.
     */
    @Override
    public org.bukkit.Color getGlowColorOverride() {
        return this.getBukkitEntity().getGlowColorOverride();
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color color) {
        getBukkitEntity().setGlowColorOverride(color);
        this.metadataChanged = true;
    }

    /**
     * A missing brightness is returned as null, not a default; otherwise block light and sky light
     * are copied in that order.
     */
    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness brightness = this.getBukkitEntity().getBrightness();
        if (brightness == null) {
            return null;
        }
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the platform brightness, and the flag is raised either way.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }

}
