/*
 * Adapts a server-side text display entity to FakeTextDisplayEntity by reading and writing text,
 * alignment, background, opacity, shadow and the shared display properties through the Bukkit
 * TextDisplay view of the wrapped NMS entity. Values cross between the plugin's types and
 * Bukkit's: alignment and billboard are remapped by switch, background colors convert between
 * java.awt.Color and org.bukkit.Color, and brightness is rebuilt from block and sky light. Each
 * setter writes through to the Bukkit view before raising the inherited metadataChanged flag.
 * setScale replaces the whole transformation rather than only its scale.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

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
     * nmsEntity must be a Display.TextDisplay, since the getters cast it back to that type and to
     * TextDisplay.
     */
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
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
    public FakeTextDisplayEntity.TextAlignment getAlignment() {
        // Only LEFT and RIGHT map across by name; every other Bukkit alignment, CENTER included,
        // reads as CENTER.
        return switch (getBukkitEntity().getAlignment()) {
            case LEFT -> FakeTextDisplayEntity.TextAlignment.LEFT;
            case RIGHT -> FakeTextDisplayEntity.TextAlignment.RIGHT;
            default -> FakeTextDisplayEntity.TextAlignment.CENTER;
        };
    }

    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color bukkit = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkit == null) {
            return Color.WHITE;
        }
        // Each channel is copied separately, so the alpha of a Bukkit color such as ARGB
        // 0x80FF0000 survives as alpha 128 on the returned color.
        return new Color(bukkit.getRed(), bukkit.getGreen(), bukkit.getBlue(), bukkit.getAlpha());
    }

    @Override
    public int getLineWidth() {
        return getBukkitEntity().getLineWidth();
    }

    @Override
    public String getText() {
        // Text is a plain String here, with no conversion in either direction.
        return getBukkitEntity().getText();
    }

    @Override
    public byte getTextOpacity() {
        // The opacity is a signed Java byte, so stored values above 127 come back negative; 200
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
    public FakeTextDisplayEntity setAlignment(FakeTextDisplayEntity.TextAlignment alignment) {
        // The same mapping in reverse: LEFT and RIGHT pass through, and anything else, CENTER
        // included, is stored as CENTER; a null alignment makes the switch throw before anything
        // is written.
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
        // getRGB packs alpha into the top byte, so fromARGB keeps transparency; new Color(255, 0,
        // 0, 128) becomes ARGB 0x80FF0000. The color must not be null, because getRGB is called on
        // it.
        org.bukkit.Color bukkit = org.bukkit.Color.fromARGB(color.getRGB());
        getBukkitEntity().setBackgroundColor(bukkit);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean isDefaultBackground) {
        getBukkitEntity().setDefaultBackground(isDefaultBackground);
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
    public FakeTextDisplayEntity setSeeThrough(boolean isSeeThrough) {
        getBukkitEntity().setSeeThrough(isSeeThrough);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean isShadowed) {
        getBukkitEntity().setShadowed(isShadowed);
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
        // Passed through as is; see getTextOpacity for how bytes above 127 read back.
        getBukkitEntity().setTextOpacity(opacity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Builds a fresh transformation with zero translation, identity rotations from the empty
        // AxisAngle4f and the same factor on all three axes, so any earlier translation or
        // rotation is dropped; scale 2 gives (2, 2, 2).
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
        // As in the other display setters here, durations, ranges and sizes are passed through
        // with no range check of their own.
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
        // A missing billboard reads as FIXED, and the default arm sends any other Bukkit constant
        // to FIXED too.
        if (billboard == null) {
            return FakeDisplayEntity.Billboard.FIXED;
        }
        return switch (billboard) {
            case FIXED -> FakeDisplayEntity.Billboard.FIXED;
            case VERTICAL -> FakeDisplayEntity.Billboard.VERTICAL;
            case HORIZONTAL -> FakeDisplayEntity.Billboard.HORIZONTAL;
            case CENTER -> FakeDisplayEntity.Billboard.CENTER;
            default -> FakeDisplayEntity.Billboard.FIXED;
        };
    }

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        // A null billboard makes the switch throw NullPointerException before the entity is
        // touched; plugin constants outside the four listed fall back to FIXED.
        org.bukkit.entity.Display.Billboard bukkitBillboard = switch (billboard) {
            case FIXED -> org.bukkit.entity.Display.Billboard.FIXED;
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
        // A missing brightness is reported as null rather than as a default, so callers must check
        // for null before reading block or sky light.
        if (brightness == null) {
            return null;
        }
        return new FakeDisplayEntity.Brightness(brightness.getBlockLight(), brightness.getSkyLight());
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Null is handed to Bukkit unchanged; otherwise block and sky light are copied into a new
        // Bukkit Brightness, and the flag is raised in both cases.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(brightness.getBlockLight(), brightness.getSkyLight()));
        }
        metadataChanged = true;
    }
}
