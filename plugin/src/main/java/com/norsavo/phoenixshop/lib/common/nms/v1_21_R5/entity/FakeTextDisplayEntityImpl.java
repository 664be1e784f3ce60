/*
 * Adapts a server-internal text display entity to FakeTextDisplayEntity, routing every text,
 * background and display property through the Bukkit TextDisplay view of the wrapped entity. Enums
 * and colours are translated between the interface's types, Bukkit's types and java.awt.Color,
 * with null or unmatched values falling back to defaults such as CENTER, FIXED or white. Each
 * setter raises the inherited metadataChanged flag after writing. The text setters return this for
 * chaining, while the shared display setters return void. setScale rewrites the whole
 * transformation and discards any earlier translation or rotation.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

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
     * Takes the TextDisplay subtype so that the casts in getNmsEntity and getBukkitEntity hold for
     * instances built through this constructor.
     */
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay entity) {
        super(plugin, FakeEntityType.TEXT_DISPLAY, entity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        // Fetches the Bukkit view from the wrapped entity on every call, so nothing is cached.
        return (TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakeTextDisplayEntity.TextAlignment getAlignment() {
        TextDisplay.TextAlignment textAlignment = getBukkitEntity().getAlignment();
        // Only LEFT and RIGHT are matched; CENTER and any other Bukkit constant come back as
        // CENTER.
        return switch (textAlignment) {
            case LEFT -> FakeTextDisplayEntity.TextAlignment.LEFT;
            case RIGHT -> FakeTextDisplayEntity.TextAlignment.RIGHT;
            default -> FakeTextDisplayEntity.TextAlignment.CENTER;
        };
    }

    @Override
    public Color getBackgroundColor() {
        // Converts Bukkit's colour to java.awt.Color keeping alpha.
        org.bukkit.Color bukkitColor = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkitColor == null) {
            return Color.WHITE;
        }
        // Alpha is passed as the fourth argument, e.g. a Bukkit colour with alpha 128 and red 255
        // becomes new Color(255, 0, 0, 128).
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
        // The value is a signed byte, so opacities above 127 read back as negative numbers, e.g.
        // 200 appears as -56.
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
    public FakeTextDisplayEntity setAlignment(FakeTextDisplayEntity.TextAlignment alignment) {
        // LEFT and RIGHT map directly and every other value becomes CENTER; a null argument throws
        // NullPointerException before the flag is set.
        switch (alignment) {
            case LEFT -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
            case RIGHT -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
            default -> getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, which fromARGB reads back, so translucency
        // survives, e.g. new Color(255, 0, 0, 128) packs to 0x80FF0000 and yields alpha 128 and
        // red 255.
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        getBukkitEntity().setBackgroundColor(bukkitColor);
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
        // Replaces the whole transformation, resetting translation to zero and both rotations to
        // identity, so any earlier offset or rotation is lost; a scale of 2 gives (2, 2, 2).
        getBukkitEntity().setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new AxisAngle4f(),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f()
        ));
        this.metadataChanged = true;
        return this;
    }

    /**
     * The display properties from here down match the item display wrapper and return void rather
     * than this.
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
        org.bukkit.entity.Display.Billboard bukkitBillboard = getBukkitEntity().getBillboard();
        // A null billboard reads as FIXED, the same as the default branch gives for unmatched
        // constants.
        if (bukkitBillboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }

        return switch (bukkitBillboard) {
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // A null argument throws NullPointerException from this switch, so the entity is not
        // changed and the flag is not raised.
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
        // Returns Bukkit's Color directly, unlike the background getter, which converts to
        // java.awt.Color.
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
        // A missing brightness comes back as null rather than a default, unlike the billboard and
        // background getters.
        if (bukkitBrightness == null) {
            return null;
        }
        return new FakeDisplayEntity.Brightness(bukkitBrightness.getBlockLight(), bukkitBrightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null clears the brightness on the entity, and the flag is raised in both branches.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        this.metadataChanged = true;
    }
}
