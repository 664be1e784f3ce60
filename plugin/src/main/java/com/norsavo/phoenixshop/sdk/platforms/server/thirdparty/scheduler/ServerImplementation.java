package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * The server's schedulers, one facet for each kind of thread a task may need. On Folia these
 * are the global region, the region owning a place, the thread owning an entity and the async
 * pool; elsewhere every facet but the async one is the main thread. Delays and periods are in
 * server ticks.
 */
public interface ServerImplementation {

    /** The global region: work that belongs to no place in particular. */
    RegionScheduler global();

    /** The pool for work off the server threads. */
    AsyncScheduler async();

    /** The thread owning the entity, which follows it across regions. */
    EntityScheduler entity(Entity entity);

    /** The region owning the location. */
    RegionScheduler region(Location location);

    /** The region owning the chunk. */
    RegionScheduler region(Chunk chunk);

    /** The region owning the block. */
    RegionScheduler region(Block block);
}
