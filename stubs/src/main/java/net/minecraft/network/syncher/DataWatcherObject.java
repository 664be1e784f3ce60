// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.syncher.DataWatcherObject), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.syncher;

/**
 * The server's entity data key (Spigot name DataWatcherObject;
 * Mojang EntityDataAccessor): the slot id ({@code a()}) and type of one synced value.
 */
public record DataWatcherObject<T>(int a, DataWatcherSerializer<T> serializer) {
}
