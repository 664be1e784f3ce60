// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.decoration.Mannequin), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.World;

/**
 * The server's mannequin, with its mapped members: the synced
 * profile (key {@code a}, default {@code c}), the description (default {@code j}) and whether it
 * is hidden (field {@code cj}), and whether it can be moved.
 */
public class Mannequin extends Avatar {
    /** Profile whose skin it wears. */
    public static final DataWatcherObject<ResolvableProfile> a = new DataWatcherObject<>(17, DataWatcherRegistry.PROFILE);
    /** Default profile. */
    public static final ResolvableProfile c = ResolvableProfile.EMPTY;
    /** Default description. */
    public static final IChatBaseComponent j = IChatBaseComponent.i();

    /** Whether the description is hidden. */
    public boolean cj;
    private IChatBaseComponent description = j;
    private boolean immovable;

    public Mannequin(World level) {
        super(new EntityTypes<>("mannequin"), level);
        aD().define(a, c);
    }

    public void a(ResolvableProfile profile) {
        aD().a(a, profile);
    }

    public void a(IChatBaseComponent description) {
        this.description = description;
    }

    public void b(boolean hideDescription) {
        this.cj = hideDescription;
    }

    public void a(boolean immovable) {
        this.immovable = immovable;
    }
}
