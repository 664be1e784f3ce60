/*
 * A fake text display whose state lives on a backing server-side TextDisplay, read and written
 * through that entity's Bukkit view. Getters translate Bukkit values into the plugin's own
 * alignment enum and java.awt.Color. Each setter writes through to the entity, then sets the
 * inherited metadataChanged flag and returns this for chaining. Scale is not stored on its own; it
 * is applied as a whole transformation through the inherited setTransformation.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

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
        // The cast holds because the constructor only accepts a Display.TextDisplay.
        return (Display.TextDisplay) nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        // The Bukkit view is fetched from the NMS entity on every call rather than cached in a
        // field.
        return (TextDisplay) nmsEntity.getBukkitEntity();
    }

    @Override
    public FakeTextDisplayEntity.TextAlignment getAlignment() {
        TextDisplay.TextAlignment bukkitAlignment = getBukkitEntity().getAlignment();
        // Any alignment other than LEFT or RIGHT, including CENTER itself, reads back as CENTER.
        switch (bukkitAlignment) {
            case LEFT:
                return FakeTextDisplayEntity.TextAlignment.LEFT;
            case RIGHT:
                return FakeTextDisplayEntity.TextAlignment.RIGHT;
            default:
                return FakeTextDisplayEntity.TextAlignment.CENTER;
        }
    }

    @Override
    public java.awt.Color getBackgroundColor() {
        final org.bukkit.Color bukkit = getBukkitEntity().getBackgroundColor();
        // A missing background colour is reported as opaque white rather than null.
        if (bukkit == null) {
            return java.awt.Color.WHITE;
        }

        // Channels are copied one to one, so a Bukkit colour with alpha 128 gives an awt Color
        // with alpha 128.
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
        // Mirrors getAlignment: anything that is not LEFT or RIGHT is written as CENTER.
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
    public FakeTextDisplayEntity setBackgroundColor(java.awt.Color color) {
        // getRGB packs alpha into the top byte, so fromARGB keeps transparency. For example, new
        // Color(255, 0, 0, 128) becomes ARGB 0x80FF0000.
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
        // Opacity is a signed Java byte, so values above 127 arrive negative. For example, (byte)
        // 200 is passed as -56.
        getBukkitEntity().setTextOpacity(opacity);

        this.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // Builds a transformation with DisplayTransformation.ofScale and hands it to
        // setTransformation instead of editing the current one. This method sets no
        // metadataChanged itself, so flagging depends on setTransformation.
        this.setTransformation(DisplayTransformation.ofScale(scale));

        return this;
    }
}
