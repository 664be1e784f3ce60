// Stand-in for Mojang authlib, which the server bundles (com.mojang.authlib.properties.PropertyMap).
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

/**
 * Mojang authlib's PropertyMap, which the server bundles: the properties of a profile
 * by name, kept as given.
 */
public class PropertyMap {
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
