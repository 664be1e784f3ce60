/*
 * A mutable ArrayList of Text that is itself a Text. Rendering joins the elements in order with no
 * separator; an empty compound renders "". replaceText does not wrap the compound: it applies
 * replaceText to each element and collects the results into a new compound, leaving this list
 * unchanged. append is inherited from Text, so appending makes a CompositeText with this compound
 * as one part.
 */
package com.norsavo.phoenixshop.sdk.api.text;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class TextCompound extends ArrayList<Text> implements Text {

    public static TextCompound of(Text... text) {
        return new TextCompound(Lists.newArrayList(text));
    }

    public TextCompound(Collection<? extends Text> c) {
        super(c);
    }

    /**
     * Wraps the string through Text.plain, which calls toString on it, so a null argument throws
     * NullPointerException instead of adding null.
     */
    public boolean add(String text) {
        return super.add(Text.plain(text));
    }

    /**
     * For an empty compound, the result is a new empty compound.
     */
    public TextCompound replaceText(String regex, Text replacement) {
        return new TextCompound(this.stream().map(t -> t.replaceText(regex, replacement)).collect(Collectors.toList()));
    }

    public TextCompound replaceText(String regex, Object replacement) {
        return this.replaceText(regex, Text.plain(replacement.toString()));
    }

    @Override
    public String toPlainText() {
        StringBuilder builder = new StringBuilder();
        for (Text t : this) {
            builder.append(t.toPlainText());
        }
        return builder.toString();
    }
}
