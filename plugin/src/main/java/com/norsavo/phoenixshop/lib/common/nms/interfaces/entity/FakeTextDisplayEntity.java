/*
 * Display entity showing text, with getters and fluent setters for alignment, background color,
 * line width, opacity, see-through, shadow and default-background flags, plus a scale setter.
 * Background color uses java.awt.Color, unlike the Bukkit Color of the glow override in
 * FakeDisplayEntity.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import java.awt.Color;

public interface FakeTextDisplayEntity extends FakeDisplayEntity {
    TextAlignment getAlignment();

    Color getBackgroundColor();

    int getLineWidth();

    String getText();

    byte getTextOpacity();

    boolean isDefaultBackground();

    boolean isSeeThrough();

    boolean isShadowed();

    FakeTextDisplayEntity setAlignment(TextAlignment alignment);

    FakeTextDisplayEntity setBackgroundColor(Color color);

    FakeTextDisplayEntity setDefaultBackground(boolean flag);

    FakeTextDisplayEntity setLineWidth(int width);

    FakeTextDisplayEntity setSeeThrough(boolean seeThrough);

    FakeTextDisplayEntity setShadowed(boolean shadowed);

    FakeTextDisplayEntity setText(String text);

    FakeTextDisplayEntity setTextOpacity(byte textOpacity);

    FakeTextDisplayEntity setScale(float scale);

    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
