/*
 * Renders a source Text with ordered regex substitutions. Keys are regular expressions and values
 * are Texts whose plain text replaces every match. replaceText is overridden so chained calls add
 * to one map in a new instance instead of wrapping ReplacementText around ReplacementText.
 */
package com.norsavo.phoenixshop.sdk.api.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.Getter;

@Getter
public class ReplacementText implements Text {
    private final Text source;
    private final Map<String, Text> replacements;

    public ReplacementText(Text source, String regex, Text replacement) {
        this.source = source;
        this.replacements = new LinkedHashMap<>();
        replacements.put(regex, replacement);
    }

    private ReplacementText(Text source, Map<String, Text> replacements) {
        this.source = source;
        this.replacements = new LinkedHashMap<>(replacements);
    }

    @Override
    public Text replaceText(String target, Text replacement) {
        // LinkedHashMap keeps insertion order. Putting an existing regex again swaps its
        // replacement but keeps its original position.
        Map<String, Text> newReplacements = new LinkedHashMap<>(replacements);
        newReplacements.put(target, replacement);
        return new ReplacementText(source, newReplacements);
    }

    @Override
    public String toPlainText() {
        String result = source.toPlainText();
        for (Map.Entry<String, Text> r : replacements.entrySet()) {
            // Each pass runs on the previous pass's output: with "a"→"b" then "b"→"c", the input
            // "a" renders "c". quoteReplacement makes "$" and "\" literal, so a replacement "$5"
            // is inserted as "$5" rather than read as a group reference.
            result = result.replaceAll(r.getKey(), Matcher.quoteReplacement(r.getValue().toPlainText()));
        }
        return result;
    }
}
