package com.norsavo.phoenixshop.lib.common.services;

import com.norsavo.phoenixshop.lib.common.services.factory.ServicesFactory;
import com.norsavo.phoenixshop.lib.common.services.services.WatcherService;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseService;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Static access to the shared services: enable builds and loads them, disable unloads them.
 */
public class Services {
    /** The loaded services in load order; disable empties it, so a second call does nothing. */
    private static final List<ServicesFactory.ServiceLifecycle> LOADED = new ArrayList<>();

    @Getter
    private static WatcherService watcherService;
    /** Holds no state, so it is there before enable and after disable. */
    @Getter
    private static final DatabaseService databaseService = new DatabaseService();

    public static void enable(ServerPlugin plugin) {
        watcherService = new WatcherService(plugin);
        watcherService.load();
        LOADED.add(watcherService);
    }

    public static void disable() {
        for (int i = LOADED.size() - 1; i >= 0; i--)
            LOADED.remove(i).unload();
    }
}
