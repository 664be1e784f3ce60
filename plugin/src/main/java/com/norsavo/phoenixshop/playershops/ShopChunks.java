package com.norsavo.phoenixshop.playershops;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of chunks, per world, that may hold a {@link PlayerShop}. Keys are
 * hashed, so a lookup may report a chunk that was never added, never the
 * other way round.
 */
final class ShopChunks {

    private final Set<Long> chunks = ConcurrentHashMap.newKeySet();

    /** A fresh, empty set covering no chunk. */
    static ShopChunks empty() {
        return new ShopChunks();
    }

    /**
     * Records the chunk holding a block, plus the neighbour across each chunk
     * edge the block stands on.
     *
     * @param world the shop world
     * @param x the shop x block
     * @param z the shop z block
     */
    void add(String world, int x, int z) {
        // An arithmetic shift floors for negative coordinates too, e.g. x = -1 gives chunk -1, not
        // 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        chunks.add(key(world, chunkX, chunkZ));
        // A block on a chunk's edge also marks the chunk across that edge: x = 32 (offset 0) adds
        // chunk 1, and x = 47 (offset 15) adds chunk 3. Corners add one neighbour on each axis,
        // not the diagonal.
        if ((x & 15) == 0) {
            chunks.add(key(world, chunkX - 1, chunkZ));
        } else if ((x & 15) == 15) {
            chunks.add(key(world, chunkX + 1, chunkZ));
        }
        if ((z & 15) == 0) {
            chunks.add(key(world, chunkX, chunkZ - 1));
        } else if ((z & 15) == 15) {
            chunks.add(key(world, chunkX, chunkZ + 1));
        }
    }

    /**
     * True when a block stands in a recorded chunk.
     *
     * @param world the block world
     * @param x the block x
     * @param z the block z
     * @return whether the block stands in a recorded chunk
     */
    boolean mayHold(String world, int x, int z) {
        return chunks.contains(key(world, x >> 4, z >> 4));
    }

    /**
     * The number of chunks recorded.
     *
     * @return the chunk count
     */
    int size() {
        return chunks.size();
    }

    /** Packs a world and chunk position into one key. */
    private static long key(String world, int x, int z) {
        // The z value is masked to 32 bits so a negative z does not fill the upper half that holds
        // x.
        long point = ((long) x << 32) ^ (z & 0xffffffffL);
        // Mixing in the world name's hash can make different worlds or chunks collide; that is why
        // a lookup may report a chunk that was never added.
        return point * 31L + world.hashCode();
    }
}
