// Stand-in for Citizens' NPC (net.citizensnpcs.api.npc.NPC).
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.EntityType;

@Getter
public class NPC {
    private final int id;
    private final EntityType type;
    private final String name;
    @Getter(lombok.AccessLevel.NONE)
    private final Map<Class<?>, Trait> traits = new LinkedHashMap<>();

    NPC(int id, EntityType type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    /** The NPC's trait of this class, added first when it has none. */
    public <T extends Trait> T getOrAddTrait(Class<T> type) {
        return type.cast(traits.computeIfAbsent(type, missing -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("cannot add trait " + type.getName(), failure);
            }
        }));
    }
}
