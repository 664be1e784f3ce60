/*
 * Backs a fake text display entity with a server-side Display.TextDisplay and reads and writes its
 * text properties through the matching Bukkit view. Getters read straight from that Bukkit entity,
 * so they return whatever the last setter stored. Each setter writes the value, raises the
 * inherited metadataChanged flag and returns this for chaining. Alignment is translated between
 * the two enums, with anything that is not LEFT or RIGHT treated as CENTER.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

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
        return (Display.TextDisplay) this.nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        return (TextDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment bukkitAlignment = this.getBukkitEntity().getAlignment();
        // Only LEFT and RIGHT are matched; CENTER and any other value fall through to CENTER.
        switch (bukkitAlignment) {
            case LEFT -> {
                return TextAlignment.LEFT;
            }
            case RIGHT -> {
                return TextAlignment.RIGHT;
            }
            default -> {
                return TextAlignment.CENTER;
            }
        }
    }

    @Override
    public Color getBackgroundColor() {
        org.bukkit.Color color = this.getBukkitEntity().getBackgroundColor();
        // The platform reports a fully opaque white background as null.
        if (color == null) {
            // Components 255, 255, 255, 255 give white at full alpha.
            return new Color(255, 255, 255, 255);
        }

        // Alpha is copied along with the colour channels, so a translucent background stays
        // translucent.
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

    @Override
    public FakeTextDisplayEntity setAlignment(TextAlignment alignment) {
        TextDisplay.TextAlignment bukkitAlignment;

        switch (alignment) {
            case LEFT -> bukkitAlignment = TextDisplay.TextAlignment.LEFT;
            case RIGHT -> bukkitAlignment = TextDisplay.TextAlignment.RIGHT;
            default -> bukkitAlignment = TextDisplay.TextAlignment.CENTER;
        }

        this.getBukkitEntity().setAlignment(bukkitAlignment);
        // Every setter raises this inherited flag after writing, so each change to the entity is
        // marked.
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, which fromARGB reads back; for example new
        // Color(0, 0, 0, 128) gives 0x80000000, a half-transparent black.
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        this.getBukkitEntity().setBackgroundColor(bukkitColor);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        this.getBukkitEntity().setDefaultBackground(defaultBackground);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        this.getBukkitEntity().setLineWidth(width);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        this.getBukkitEntity().setSeeThrough(seeThrough);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        this.getBukkitEntity().setShadowed(shadow);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        this.getBukkitEntity().setText(text);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        this.getBukkitEntity().setTextOpacity(opacity);
        super.metadataChanged = true;

        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // This swaps the whole transformation for one built from the scale alone, and leaves any
        // flagging to setTransformation.
        this.setTransformation(DisplayTransformation.ofScale(scale));

        return this;
    }
}
