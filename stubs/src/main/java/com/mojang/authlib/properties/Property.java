// Stand-in for Mojang authlib, which the server bundles (com.mojang.authlib.properties.Property).
package com.mojang.authlib.properties;

/**
 * Mojang authlib's Property, which the server bundles: a named profile property
 * (e.g. "textures") with its value and an optional signature.
 */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value + (signature == null ? "" : " (signed)");
    }
}
