// Stand-in for Cumulus' FormImage (org.geysermc.cumulus.util.FormImage): a button or form icon.
package org.geysermc.cumulus.util;

public record FormImage(Type type, String data) {
    public enum Type {
        PATH, URL
    }

    public static FormImage of(Type type, String data) {
        return new FormImage(type, data);
    }
}
