package com.norsavo.phoenixshop.sdk.api.text;

import java.util.List;
import java.util.stream.Collectors;

public interface Text {

    static Text concat(String text, Text component) {
        return new CompositeText(Text.plain(text), component);
    }

    static Text empty() {
        return new PlainText("");
    }

    /**
     * A null argument throws NullPointerException from toString.
     */
    static Text plain(Object text) {
        return new PlainText(text.toString());
    }

    /**
     * Each element's toString becomes a separate plain part, and they are joined with no separator
     * when rendered.
     */
    static TextCompound plain(List<?> text) {
        return new TextCompound(text.stream().map(Object::toString).map(Text::plain).collect(Collectors.toList()));
    }

    static Text join(String delimiter, Text... components) {
        // A null or empty array gives an empty plain text. With one element, that element is
        // returned unchanged.
        if (components == null || components.length == 0)
            return Text.plain("");
        Text result = components[0];
        for (int i = 1; i < components.length; i++) {
            // The delimiter goes only between elements, so join(", ", a, b, c) renders as "a, b,
            // c".
            result = result.append(Text.plain(delimiter)).append(components[i]);
        }
        return result;
    }

    default Text append(Text component) {
        return new CompositeText(this, component);
    }

    default Text append(Text other, boolean space) {
        if (space) {
            // A single space goes between the two parts only when space is true.
            return this.append(Text.plain(" ")).append(other);
        }
        return this.append(other);
    }

    /**
     * Returns a new Text object that replaces any instances of the given pattern
     * (specified as a regular expression) with the given replacement. The string
     * source text is converted to plain text and each non-overlapping substring
     * that matches the provided pattern is replaced with the plain text
     * representation of the replacement text.
     *
     * @param regex The regular expression to match for replacement
     * @param replacement The text to replace matches with
     * @return A new Text object with the replacements made
     */
    default Text replaceText(String regex, Text replacement) {
        return new ReplacementText(this, regex, replacement);
    }

    default Text replaceText(String regex, Object replacement) {
        // The replacement's toString is taken once, now, not when the text is rendered.
        return new ReplacementText(this, regex, Text.plain(replacement.toString()));
    }

    String toPlainText();
}
