/*
 * Exposes an NMS text display entity as a TEXT_DISPLAY fake entity. Every getter and setter goes
 * through the Bukkit TextDisplay view of that entity, translating the plugin's alignment enum and
 * AWT colours to and from Bukkit types. Each setter except setScale sets metadataChanged and
 * returns this for chaining. setScale replaces the whole display transformation through the shared
 * setTransformation.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;

import java.awt.Color;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeTextDisplayEntityImpl extends AbstractFakeDisplayEntityImpl implements FakeTextDisplayEntity {
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public org.bukkit.entity.TextDisplay getBukkitEntity() {
        return (org.bukkit.entity.TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakeTextDisplayEntity.TextAlignment getAlignment() {
        org.bukkit.entity.TextDisplay.TextAlignment alignment = getBukkitEntity().getAlignment();
        // Only LEFT and RIGHT are mapped explicitly; every other Bukkit alignment is reported as
        // CENTER, and a null alignment would throw a NullPointerException in the switch.
        switch (alignment) {
            case LEFT: return FakeTextDisplayEntity.TextAlignment.LEFT;
            case RIGHT: return FakeTextDisplayEntity.TextAlignment.RIGHT;
            default: return FakeTextDisplayEntity.TextAlignment.CENTER;
        }
    }

    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color bukkit = getBukkitEntity().getBackgroundColor();
        // The platform reports fully opaque white as no colour, so a null Bukkit colour is
        // returned as opaque white.
        if (bukkit == null) {
            return Color.WHITE;
        }
        // All four channels, alpha included, are copied into the AWT colour.
        return new Color(bukkit.getRed(), bukkit.getGreen(), bukkit.getBlue(), bukkit.getAlpha());
    }

    @Override
    public int getLineWidth() {
        // Delegates to the Bukkit view, which reads the same NMS entity the setters write to.
        return getBukkitEntity().getLineWidth();
    }

    @Override
    public String getText() {
        return getBukkitEntity().getText();
    }

    @Override
    public byte getTextOpacity() {
        // Opacity is a byte, so values above 127 appear negative here.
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
        // A null alignment throws a NullPointerException at the switch, and CENTER shares the
        // default branch.
        switch (alignment) {
            case LEFT:
                getBukkitEntity().setAlignment(org.bukkit.entity.TextDisplay.TextAlignment.LEFT);
                break;
            case RIGHT:
                getBukkitEntity().setAlignment(org.bukkit.entity.TextDisplay.TextAlignment.RIGHT);
                break;
            case CENTER:
            default:
                getBukkitEntity().setAlignment(org.bukkit.entity.TextDisplay.TextAlignment.CENTER);
                break;
        }
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // Color.getRGB packs alpha into the top byte, so new Color(255, 0, 0, 128) becomes
        // 0x80FF0000 and fromARGB keeps alpha 128 with red 255.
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
        // The byte is passed through unchanged, so the caller decides how values above 127, which
        // are negative as a byte, are used.
        getBukkitEntity().setTextOpacity(opacity);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Replaces any existing transformation with one built by DisplayTransformation.ofScale.
        // This method does not set metadataChanged itself and leaves that to setTransformation.
        setTransformation(DisplayTransformation.ofScale(scale));
        return this;
    }
}
