// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.TextDialogInput): a text field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public final class TextDialogInput implements DialogInput {

    private final String key;
    private final int width;
    private final Component label;
    private final boolean labelVisible;
    private final String initial;
    private final int maxLength;
    private final MultilineOptions multiline;

    TextDialogInput(String key, int width, Component label, boolean labelVisible, String initial, int maxLength,
            MultilineOptions multiline) {
        this.key = key;
        this.width = width;
        this.label = label;
        this.labelVisible = labelVisible;
        this.initial = initial;
        this.maxLength = maxLength;
        this.multiline = multiline;
    }

    @Override
    public String key() {
        return key;
    }

    public int width() {
        return width;
    }

    public Component label() {
        return label;
    }

    public boolean labelVisible() {
        return labelVisible;
    }

    public String initial() {
        return initial;
    }

    public int maxLength() {
        return maxLength;
    }

    public MultilineOptions multiline() {
        return multiline;
    }

    /** How many lines a multi-line text field shows. */
    public static final class MultilineOptions {
        private final Integer maxLines;
        private final Integer height;

        private MultilineOptions(Integer maxLines, Integer height) {
            this.maxLines = maxLines;
            this.height = height;
        }

        public static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions(maxLines, height);
        }

        public Integer maxLines() {
            return maxLines;
        }

        public Integer height() {
            return height;
        }
    }
}
