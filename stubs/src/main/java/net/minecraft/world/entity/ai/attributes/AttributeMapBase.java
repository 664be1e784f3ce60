// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.ai.attributes.AttributeMapBase), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The server's attributes of an entity (Spigot name
 * AttributeMapBase; Mojang AttributeMap); {@code c()} gives those sent to viewers, here all of
 * them.
 */
public class AttributeMapBase {
    private final List<AttributeModifiable> attributes = new ArrayList<>();

    public void add(AttributeModifiable attribute) {
        attributes.add(attribute);
    }

    public Collection<AttributeModifiable> c() {
        return attributes;
    }
}
