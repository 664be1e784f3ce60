// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.syncher.DataWatcherSerializer), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.syncher;

/**
 * The server's entity data serializer (Spigot name
 * DataWatcherSerializer; Mojang EntityDataSerializer): the type of a synced value, by name.
 */
public final class DataWatcherSerializer<T> {
    private final String name;

    DataWatcherSerializer(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
