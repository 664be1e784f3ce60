// Stand-in for the Bukkit API (org.bukkit.metadata.MetadataValue): a value a plug-in attaches to an object.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {

    Object value();

    int asInt();

    long asLong();

    double asDouble();

    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();

    void invalidate();
}
