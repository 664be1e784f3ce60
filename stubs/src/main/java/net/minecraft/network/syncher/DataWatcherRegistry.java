// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.syncher.DataWatcherRegistry), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.syncher;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * The server's entity data serializers (Spigot name
 * DataWatcherRegistry; Mojang EntityDataSerializers). {@code a} is BYTE, as the adapter calls it;
 * the others are the stand-in's own, for the values its entities sync.
 */
public final class DataWatcherRegistry {
    /** BYTE. */
    public static final DataWatcherSerializer<Byte> a = new DataWatcherSerializer<>("byte");
    public static final DataWatcherSerializer<Boolean> BOOLEAN = new DataWatcherSerializer<>("boolean");
    public static final DataWatcherSerializer<IChatBaseComponent> COMPONENT = new DataWatcherSerializer<>("component");
    public static final DataWatcherSerializer<EntityPose> POSE = new DataWatcherSerializer<>("pose");
    public static final DataWatcherSerializer<ResolvableProfile> PROFILE = new DataWatcherSerializer<>("profile");

    private DataWatcherRegistry() {
    }
}
