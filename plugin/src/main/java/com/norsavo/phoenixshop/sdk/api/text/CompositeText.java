/*
 * Package-private Text that renders an ordered list of parts by concatenating their plain text.
 * append never mutates: it copies the list, adds the new part and returns a fresh CompositeText.
 * Because of the copy, earlier references keep rendering the old sequence. Lombok's getter exposes
 * the list itself, not a copy.
 */
package com.norsavo.phoenixshop.sdk.api.text;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
class CompositeText implements Text {
    private final List<Text> components;

    public CompositeText(Text first, Text second) {
        this.components = new ArrayList<>();
        components.add(first);
        components.add(second);
    }

    private CompositeText(List<? extends Text> components) {
        this.components = new ArrayList<>(components);
    }

    @Override
    public Text append(Text other) {
        List<Text> newComponents = new ArrayList<>(components);
        // Flattens one level. Appending [c, d] to [a, b] gives [a, b, c, d] rather than nesting
        // the second composite as one part. Other Text kinds are added as a single part.
        if (other instanceof CompositeText) {
            newComponents.addAll(((CompositeText) other).components);
        } else {
            newComponents.add(other);
        }
        return new CompositeText(newComponents);
    }

    @Override
    public String toPlainText() {
        StringBuilder builder = new StringBuilder();
        for (Text c : components) {
            builder.append(c.toPlainText());
        }
        return builder.toString();
    }
}
