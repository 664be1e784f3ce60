// Stand-in for the server's worlds (CraftBukkit's CraftWorld): blocks, block entities, chunks and entities kept in memory, on a flat ground.
package org.bukkit.craftbukkit.v1_21_R7;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlockEntity;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftItem;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {

    public static final int GROUND_LEVEL = 63;

    private final CraftServer server;
    private final String name;
    private final UUID uid;
    private final File folder;
    private final Environment environment;
    private final Map<Long, CraftBlockData> blocks = new HashMap<>();
    private final Map<Long, CraftBlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private long time;
    private WorldServer handle;

    public CraftWorld(CraftServer server, String name, File folder, Environment environment) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.folder = folder;
        this.environment = environment;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                loadedChunks.add(chunkKey(x, z));
            }
        }
    }

    private static long blockKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public CraftServer getServer() {
        return server;
    }

    /** The block data at a position: what was set there, else the flat ground. */
    public synchronized CraftBlockData getData(int x, int y, int z) {
        CraftBlockData data = blocks.get(blockKey(x, y, z));
        return data != null ? data : CraftBlockData.newData(groundAt(y), null);
    }

    private Material groundAt(int y) {
        if (y == getMinHeight()) {
            return Material.BEDROCK;
        }
        if (y < GROUND_LEVEL - 3) {
            return y >= getMinHeight() ? Material.STONE : Material.VOID_AIR;
        }
        if (y < GROUND_LEVEL) {
            return Material.DIRT;
        }
        return y == GROUND_LEVEL ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** Sets the block data at a position; the block entity follows the material (kept, made or dropped). */
    public synchronized void setData(int x, int y, int z, CraftBlockData data) {
        long key = blockKey(x, y, z);
        blocks.put(key, data.clone());
        CraftBlockEntity entity = blockEntities.get(key);
        if (entity != null && entity.getMaterial() != data.getMaterial()) {
            blockEntities.remove(key);
            entity = null;
        }
        if (entity == null) {
            CraftBlockEntity created = CraftBlockEntity.create(getBlockAt(x, y, z), data.getMaterial());
            if (created != null) {
                blockEntities.put(key, created);
            }
        }
    }

    /** The block entity (inventory, sign lines...) at a position, or null if the block has none. */
    public synchronized CraftBlockEntity getBlockEntity(int x, int y, int z) {
        return blockEntities.get(blockKey(x, y, z));
    }

    public synchronized void setBlockEntity(int x, int y, int z, CraftBlockEntity entity) {
        if (entity == null) {
            blockEntities.remove(blockKey(x, y, z));
        } else {
            blockEntities.put(blockKey(x, y, z), entity);
        }
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND_LEVEL + 1, 0.5);
    }

    /** The server-side world (NMS), made on first use. */
    public synchronized WorldServer getHandle() {
        if (handle == null) {
            handle = new WorldServer(this);
        }
        return handle;
    }

    /** Builds the server-side entity (NMS) of an entity of the API type at the location, not yet in the world. */
    public net.minecraft.world.entity.Entity createEntity(Location location, Class<? extends Entity> type, boolean randomizeData) {
        return ((CraftEntity) CraftEntity.create(this, type, location)).getHandle();
    }

    /** Adds a server-side entity (NMS) to the world. */
    public void addEntityToWorld(net.minecraft.world.entity.Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        getHandle().addFreshEntity(entity, reason);
    }

    public void addEntity(CraftEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getData(x, y, z).getMaterial().isAir()) {
                return getBlockAt(x, y, z);
            }
        }
        return getBlockAt(x, getMinHeight(), z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new CraftChunk(this, x, z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public Chunk getChunkAt(Block block) {
        return getChunkAt(block.getX() >> 4, block.getZ() >> 4);
    }

    @Override
    public synchronized boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    @Override
    public boolean isChunkLoaded(Chunk chunk) {
        return isChunkLoaded(chunk.getX(), chunk.getZ());
    }

    @Override
    public synchronized Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        for (long key : loadedChunks) {
            chunks.add(getChunkAt((int) (key >> 32), (int) key));
        }
        return chunks.toArray(new Chunk[0]);
    }

    /** Loads the chunk, firing ChunkLoadEvent if it was not loaded. */
    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        boolean added;
        synchronized (this) {
            added = loadedChunks.add(chunkKey(x, z));
        }
        if (added) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z), false));
        }
        return true;
    }

    /** Unloads the chunk, firing ChunkUnloadEvent if it was loaded. */
    @Override
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) {
            return true;
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(getChunkAt(x, z)));
        synchronized (this) {
            loadedChunks.remove(chunkKey(x, z));
        }
        return true;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(entities);
        result.addAll(getPlayers());
        return result;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, null);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        CraftItem entity = new CraftItem(this, location, item.clone());
        addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location.clone().add(0.5, 0.5, 0.5), item);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    /** Builds the entity, lets the function set it up, then adds it to the world. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = CraftEntity.create(this, type, location);
        if (function != null) {
            function.accept(entity);
        }
        addEntity((CraftEntity) entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra, T data) {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CraftWorld && ((CraftWorld) obj).uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + '}';
    }
}
