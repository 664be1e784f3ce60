// Stand-in for CraftEngine's resource key (net.momirealms.craftengine.core.util.Key): "namespace:value".
package net.momirealms.craftengine.core.util;

/** An id without a namespace is in "minecraft". */
public record Key(String namespace, String value) {
    public static Key of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Key("minecraft", id) : new Key(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + value;
    }
}
