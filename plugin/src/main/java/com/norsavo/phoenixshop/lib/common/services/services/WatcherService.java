/*
 * Keeps a registry of fake entities, grouped by the plugin that owns them, and pushes their
 * pending changes to viewers from a task on the plugin scheduler's async side. startWatching marks
 * an entity watched, can compute its audience, sends a first bundle packet and stores a
 * WatcherEntry. tick then walks every entry, flushing changed state through updateEntity, and
 * drops dead entities once the walk ends. stopWatching and unload send destroy packets. Each
 * access to the multimap synchronizes on it because tick runs off the main thread. A respawn
 * listener resends bundle packets to players found in the static lookup map, and a plugin-disable
 * listener stops that plugin's entities.
 */
package com.norsavo.phoenixshop.lib.common.services.services;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.services.factory.ServicesFactory;
import com.norsavo.phoenixshop.lib.common.services.services.watcher.WatcherEntry;
import com.norsavo.phoenixshop.lib.common.utils.objects.SetMap;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class WatcherService implements ServicesFactory.ServiceLifecycle, Listener {

    /**
     * Static map from a player's UUID to fake entities; within this class only onPlayerRespawn
     * reads it.
     */
    public static final SetMap<UUID, FakeEntity> PLAYERS_LOOKUP_MAP = new SetMap<>();
    private final ServerPlugin plugin;
    /**
     * Keyed by owning plugin so one plugin's entries can be taken out in one call when it is
     * disabled; several entries may share a key.
     */
    private final Multimap<JavaPlugin, WatcherEntry> watchers = ArrayListMultimap.create();

    // Tick counter; audiences are refreshed every 20 ticks
    private int delta;

    public WatcherService(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void load() {
        this.plugin.getEventBus().registerListener(this);
        // tick runs on the async side of the scheduler, which is why every touch of watchers is
        // synchronized.
        this.plugin.getScheduler().scheduleAsync(this::tick, 0L, 0L);
    }

    private void tick() {
        // Dead entities are only collected here and removed after the loop, because removing from
        // the multimap while iterating values() would break the iteration.
        List<FakeEntity> toRemove = Lists.newArrayList();
        delta++;

        synchronized (this.watchers) {
            for (WatcherEntry entry : this.watchers.values()) {
                FakeEntity entity = entry.getEntity();
                if (entity.isDead()) {
                    toRemove.add(entity);
                    continue;
                }

                // Only entries created with auto update get their audience recomputed, and only on
                // each twentieth call.
                if (entry.isAutoUpdateAudience() && delta % 20 == 0) {
                    entry.refreshAudience(entity.getRenderDistance());
                }

                this.updateEntity(entity);
            }
        }

        // getEntryByEntity locks the same monitor again, which Java's reentrant monitors allow;
        // removal matches the entry by plugin and entity equality.
        synchronized (this.watchers) {
            for (FakeEntity entity : toRemove) {
                entity.setBeingWatched(false);
                entity.prepareDestroyPacket().sendPacket(entity.getAudience());
                this.watchers.remove(entity.getPlugin(), this.getEntryByEntity(entity));
            }
        }
    }

    @Override
    public void unload() {
        synchronized (this.watchers) {
            // Every remaining entity gets a destroy packet before the map is cleared; the listener
            // is unregistered last.
            for (WatcherEntry entry : this.watchers.values()) {
                FakeEntity entity = entry.getEntity();
                entity.setBeingWatched(false);
                entity.prepareDestroyPacket().sendPacket(entity.getAudience());
            }

            this.watchers.clear();
        }
        this.plugin.getEventBus().unregisterListener(this);
    }

    public void startWatching(FakeEntity entity, boolean autoUpdateAudience) {
        // A null or already watched entity is ignored, so a second call never adds a duplicate
        // entry.
        if (entity == null || entity.isBeingWatched()) {
            return;
        }

        entity.setBeingWatched(true);
        WatcherEntry entry = new WatcherEntry(entity, autoUpdateAudience);
        // Without auto update the audience is whatever the entity already holds; AnimationSession,
        // for one, sets its viewers before calling with false.
        if (autoUpdateAudience) {
            entry.refreshAudience(entity.getRenderDistance());
        }
        // The first bundle goes out only if someone is watching; clearing these four change flags
        // keeps the next tick from sending separate packets for them.
        if (entity.getAudience().size() > 0) {
            entity.prepareBundlePacket().sendPacket(entity.getAudience());
            entity.setMetadataChanged(false);
            entity.setEquipmentChanged(false);
            entity.setPositionChanged(false);
            entity.setPassengerChanged(false);

        }
        synchronized (this.watchers) {
            this.watchers.put(entity.getPlugin(), entry);
        }
    }

    public void stopWatching(FakeEntity entity) {
        if (entity == null) {
            return;
        }
        // The entry is looked up first and may be null; in that case the remove call finds nothing
        // to remove.
        WatcherEntry entry = this.getEntryByEntity(entity);
        if (entity.isBeingWatched()) {
            entity.setBeingWatched(false);
            entity.prepareDestroyPacket().sendPacket(entity.getAudience());
            synchronized (this.watchers) {
                this.watchers.remove(entity.getPlugin(), entry);
            }
        }
    }

    /**
     * Linear scan over one plugin's entries, compared with equals; returns null when none matches.
     */
    private WatcherEntry getEntryByEntity(FakeEntity entity) {
        synchronized (this.watchers) {
            for (Iterator<WatcherEntry> iterator = this.watchers.get(entity.getPlugin()).iterator(); iterator
                    .hasNext(); ) {
                WatcherEntry entry = iterator.next();

                if (entry.getEntity().equals(entity)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Each changed aspect gets its own packet and then its flag is cleared; the equipment flag
     * stays set on entities that are not FakeEquipableEntity.
     */
    private void updateEntity(FakeEntity entity) {
        if (entity.hasMetadataChanged()) {
            entity.prepareMetadataPacket().sendPacket(entity.getAudience());
            entity.setMetadataChanged(false);
        }
        if (entity.hasEquipmentChanged() && entity instanceof FakeEquipableEntity) {
            ((FakeEquipableEntity) entity).prepareEquipmentPacket().sendPacket(entity.getAudience());
            entity.setEquipmentChanged(false);
        }
        if (entity.hasPositionChanged()) {
            entity.prepareTeleportPacket().sendPacket(entity.getAudience());
            entity.setPositionChanged(false);
        }
        if (entity.hasVelocityChanged()) {
            entity.prepareVelocityPacket().sendPacket(entity.getAudience());
            entity.setVelocityChanged(false);
        }
        if (entity.hasPassengerChanged()) {
            entity.prepareSetPassengersPacket().sendPacket(entity.getAudience());
            entity.setPassengerChanged(false);
        }
    }

    @EventHandler
    protected void onPluginDisable(PluginDisableEvent event) {
        // Keys are JavaPlugin instances, so any other plugin type can own no entries.
        if (!(event.getPlugin() instanceof JavaPlugin))
            return;
        JavaPlugin plugin = (JavaPlugin) event.getPlugin();

        synchronized (this.watchers) {
            // removeAll takes the plugin's entries out first; stopWatching then sends the destroy
            // packets, and its own remove finds nothing left for that plugin.
            for (WatcherEntry entry : this.watchers.removeAll(plugin)) {
                this.stopWatching(entry.getEntity());
            }
        }
    }

    @EventHandler
    protected void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Runs on the player's scheduler 20 ticks after respawn, and resends bundles only for
        // entities whose audience still contains the player.
        this.plugin.getScheduler().runSync(player, () -> {
            Set<FakeEntity> entities = PLAYERS_LOOKUP_MAP.get(player.getUniqueId());

            for (FakeEntity entity : entities) {
                if (entity.getAudience().contains(event.getPlayer())) {
                    entity.prepareBundlePacket().sendPacket(player);
                }
            }
        }, 20L);
    }

}
