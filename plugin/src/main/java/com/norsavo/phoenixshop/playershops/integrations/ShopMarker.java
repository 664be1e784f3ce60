package com.norsavo.phoenixshop.playershops.integrations;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.World;

/**
 * One shop as the map plugins show it: an id, a spot in a world and a plain-text label.
 */
@Getter
@AllArgsConstructor
final class ShopMarker {

    private final String id;
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final String label;

    /**
     * The label for the web maps: HTML special characters escaped and line breaks as {@code <br>}.
     */
    String html() {
        StringBuilder html = new StringBuilder(label.length());
        for (char c : label.toCharArray()) {
            switch (c) {
                case '&' -> html.append("&amp;");
                case '<' -> html.append("&lt;");
                case '>' -> html.append("&gt;");
                case '"' -> html.append("&quot;");
                case '\'' -> html.append("&#39;");
                case '\n' -> html.append("<br>");
                default -> html.append(c);
            }
        }
        return html.toString();
    }
}
