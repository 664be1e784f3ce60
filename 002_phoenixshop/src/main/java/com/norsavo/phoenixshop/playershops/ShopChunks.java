package com.norsavo.phoenixshop.playershops;

import java.util.HashSet;
import java.util.Set;

// The set of chunks that may hold a shop sign, so a scan can skip the rest of the world. A block on a
// chunk edge also marks the neighbouring chunk.
final class ShopChunks {
    private final Set<Long> chunks = new HashSet<>();

    static ShopChunks empty() {
        return new ShopChunks();
    }

    void add(String world, int blockX, int blockZ) {
        // Shifting by 4 floors toward negative infinity, so block -1 lands in chunk -1, not 0.
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        chunks.add(key(world, chunkX, chunkZ));
        // A block on an edge can reach the next chunk over, so that one is recorded too.
        if ((blockX & 15) == 0)
            chunks.add(key(world, chunkX - 1, chunkZ));
        else if ((blockX & 15) == 15)
            chunks.add(key(world, chunkX + 1, chunkZ));
        if ((blockZ & 15) == 0)
            chunks.add(key(world, chunkX, chunkZ - 1));
        else if ((blockZ & 15) == 15)
            chunks.add(key(world, chunkX, chunkZ + 1));
    }

    boolean mayHold(String world, int blockX, int blockZ) {
        return chunks.contains(key(world, blockX >> 4, blockZ >> 4));
    }

    int size() {
        return chunks.size();
    }

    // Packs the chunk coordinates into one long, mixed with the world name's hash.
    private static long key(String world, int chunkX, int chunkZ) {
        // Different worlds or coordinates can collide into one key, which only makes mayHold
        // report true for an extra chunk.
        return (((long) chunkX << 32) ^ ((long) chunkZ & 0xffffffffL)) * 31L + world.hashCode();
    }
}
