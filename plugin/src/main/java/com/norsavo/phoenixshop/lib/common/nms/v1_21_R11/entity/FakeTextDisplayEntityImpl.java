/*
 * Wraps a server-side text display entity, passing each read and write to the platform's
 * TextDisplay view of the same entity. Getters convert platform values into the plugin's alignment
 * enum and java.awt colours, and setters convert back. Setters also raise the inherited
 * metadataChanged flag and return this for chaining. setScale instead delegates to the inherited
 * setTransformation.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.DisplayTransformation;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;

import java.awt.Color;

import net.minecraft.world.entity.Display;

import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeTextDisplayEntityImpl
        extends AbstractFakeDisplayEntityImpl
        implements FakeTextDisplayEntity {
    public FakeTextDisplayEntityImpl(JavaPlugin plugin, Display.TextDisplay nmsEntity) {
        super(plugin, FakeEntityType.TEXT_DISPLAY, nmsEntity);
    }

    @Override
    public Display.TextDisplay getNmsEntity() {
        return (Display.TextDisplay) this.nmsEntity;
    }

    @Override
    public TextDisplay getBukkitEntity() {
        return (TextDisplay) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public TextAlignment getAlignment() {
        TextDisplay.TextAlignment alignment = this.getBukkitEntity().getAlignment();
        // LEFT and RIGHT map across directly, and CENTER or any other platform value becomes
        // CENTER. A null alignment throws NullPointerException from the switch.
        switch (alignment) {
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
        // The platform reports an opaque white background as null.
        if (color == null) {
            return Color.WHITE;
        }
        // Channels are copied one by one, alpha included, so a half-transparent background keeps
        // alpha 128 in the returned colour.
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
        // Opacity stays a signed byte, so an opacity of 200 is held and returned as -56.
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
        // Anything other than LEFT or RIGHT, including CENTER, sets CENTER. A null alignment
        // throws NullPointerException from the switch.
        switch (alignment) {
            case LEFT -> this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.LEFT);
            case RIGHT -> this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.RIGHT);
            default -> this.getBukkitEntity().setAlignment(TextDisplay.TextAlignment.CENTER);
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setBackgroundColor(Color color) {
        // getRGB packs alpha into the top byte, so fromARGB keeps transparency. For example, new
        // Color(0, 0, 0, 64) gives 0x40000000, a black background with alpha 64.
        org.bukkit.Color bukkitColor = org.bukkit.Color.fromARGB(color.getRGB());
        this.getBukkitEntity().setBackgroundColor(bukkitColor);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setDefaultBackground(boolean defaultBackground) {
        this.getBukkitEntity().setDefaultBackground(defaultBackground);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setLineWidth(int width) {
        this.getBukkitEntity().setLineWidth(width);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setSeeThrough(boolean seeThrough) {
        this.getBukkitEntity().setSeeThrough(seeThrough);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setShadowed(boolean shadow) {
        this.getBukkitEntity().setShadowed(shadow);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setText(String text) {
        this.getBukkitEntity().setText(text);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setTextOpacity(byte opacity) {
        this.getBukkitEntity().setTextOpacity(opacity);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeTextDisplayEntity setScale(float scale) {
        // No change flag is raised here. The transformation from DisplayTransformation.ofScale
        // goes through setTransformation, and any flagging is left to that method.
        this.setTransformation(DisplayTransformation.ofScale(scale));
        return this;
    }
}
