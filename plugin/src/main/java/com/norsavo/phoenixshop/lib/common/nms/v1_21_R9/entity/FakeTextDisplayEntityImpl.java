/*
 * Adapts a server-side text display entity to the FakeTextDisplayEntity interface by passing each
 * property through to its Bukkit view. Getters read straight from that view; setters write to it
 * and then set metadataChanged, so the next metadata update carries the change. The plugin's
 * alignment, billboard and brightness types are converted to and from the platform's types, and
 * java.awt colors are converted to Bukkit colors. Setters from the text-display interface return
 * this for chaining, while the display-entity setters return void.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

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
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        // The cast relies on nmsEntity being the Display.TextDisplay passed to the constructor,
        // whose Bukkit view is a TextDisplay.
        return (TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment alignment = getBukkitEntity().getAlignment();

        // Any alignment other than LEFT or RIGHT maps to CENTER; a null value would make the
        // switch throw.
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
        org.bukkit.Color bukkit = getBukkitEntity().getBackgroundColor();
        // The platform reports an opaque white background as null.
        if (bukkit == null) {
            return Color.WHITE;
        }
        // Alpha is carried over, so a translucent background stays translucent in the java.awt
        // color.
        return new Color(bukkit.getRed(), bukkit.getGreen(), bukkit.getBlue(), bukkit.getAlpha());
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
        // alignment must not be null, because a switch on a null enum throws before any state is
        // changed.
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

        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // java.awt Color.getRGB packs alpha into the top byte, so fromARGB keeps transparency. For
        // example, new Color(255, 0, 0, 128) gives 0x80FF0000, which becomes red 255 with alpha
        // 128.
        org.bukkit.Color bukkit = org.bukkit.Color.fromARGB(color.getRGB());
        getBukkitEntity().setBackgroundColor(bukkit);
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
        getBukkitEntity().setTextOpacity(opacity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces the whole transformation: the translation is zeroed, both rotations are reset
        // to an identity AxisAngle4f, and the scale is uniform. Any translation or rotation set
        // earlier is lost.
        getBukkitEntity().setTransformation(
                new Transformation(new Vector3f(0, 0, 0), new AxisAngle4f(),
                        new Vector3f(scale, scale, scale), new AxisAngle4f()));
        metadataChanged = true;
        return this;
    }

    @Override
    public int getInterpolationDuration() {
        return getBukkitEntity().getInterpolationDuration();
    }

    @Override
    public void setInterpolationDuration(int duration) {
        // Like the other void setters below, this still marks metadata as changed even though it
        // returns nothing.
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
        // A missing billboard is reported as FIXED, the same result as the default branch.
        if (bukkitBillboard == null) return FakeDisplayEntity.Billboard.FIXED;

        switch (bukkitBillboard) {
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

    @Override
    public void setBillboard(FakeDisplayEntity.Billboard billboard) {
        org.bukkit.entity.Display.Billboard bukkitBillboard;
        // billboard must not be null, because a switch on a null enum throws; values other than
        // VERTICAL, HORIZONTAL or CENTER store FIXED.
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
        // The Bukkit color is passed through as given, with no conversion, unlike
        // setBackgroundColor.
        getBukkitEntity().setGlowColorOverride(color);
        metadataChanged = true;
    }

    @Override
    public FakeDisplayEntity.Brightness getBrightness() {
        org.bukkit.entity.Display.Brightness bukkitBrightness = getBukkitEntity().getBrightness();
        // Null means no brightness override is set, and it is returned as null instead of being
        // converted.
        if (bukkitBrightness == null) return null;

        return new FakeDisplayEntity.Brightness(
                bukkitBrightness.getBlockLight(),
                bukkitBrightness.getSkyLight()
        );
    }

    @Override
    public void setBrightness(FakeDisplayEntity.Brightness brightness) {
        // Passing null clears the brightness override on the entity rather than being converted.
        if (brightness == null) {
            getBukkitEntity().setBrightness(null);
        } else {
            getBukkitEntity().setBrightness(new org.bukkit.entity.Display.Brightness(
                    brightness.getBlockLight(),
                    brightness.getSkyLight()
            ));
        }
        metadataChanged = true;
    }
}
