package com.norsavo.phoenixshop.lib.common.utils;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.ListenerAdapter;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.utils.inventory.CustomInventory;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.version.ClassNMSLoader;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

public class Utilities {
    private static final AtomicInteger THREAD_NUMBER_COUNTER = new AtomicInteger(1);
    private static final long ASYNC_SHUTDOWN_TIMEOUT_SECONDS = 60;
    private static final long ASYNC_FORCE_SHUTDOWN_TIMEOUT_SECONDS = 10;

    private static ServerPlugin PLUGIN;
    private static NMSFactory NMS_FACTORY;
    private static Listener LISTENER_ADAPTER;
    public static ExecutorService ASYNC_SERVICE;
    private static ScheduledExecutorService SCHEDULER_SERVICE;

    /**
     * Thread-safe set because it is written from join and quit events and may be read from the
     * async pool.
     */
    private static final Set<UUID> ONLINE_PLAYERS = ConcurrentHashMap.newKeySet();
    private static final Listener ONLINE_PLAYER_LISTENER = new Listener() {
        // LOWEST priority runs this before other handlers of the same event, so isPlayerOnline is
        // already true inside their join handlers.
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerJoin(PlayerJoinEvent event) {
            ONLINE_PLAYERS.add(event.getPlayer().getUniqueId());
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerQuit(PlayerQuitEvent event) {
            ONLINE_PLAYERS.remove(event.getPlayer().getUniqueId());
            GlowOverrides.get().clearViewer(event.getPlayer().getUniqueId());
            GlowOverrides.get().clearTarget(event.getPlayer().getEntityId());
        }
    };

    public static boolean isInitialized(){
        return NMS_FACTORY != null;
    }

    /**
     * Runs once per enable; a second call while already enabled returns without touching state.
     * Any thrown exception leaves PLUGIN set, so a retry is skipped until disable() clears it.
     */
    public static void enable(@NonNull ServerPlugin plugin) throws Exception {
        if(PLUGIN != null)
            return;

        PLUGIN = plugin;

        Bukkit.getConsoleSender().sendMessage("§eLoading cross version adapter...");

        // Load CraftLegacy up front; a missing or failing class is only reported.
        try {
            // Only the class load matters; any failure, including errors thrown by its static
            // initializer, is caught so enabling continues.
            Class.forName("org.bukkit.craftbukkit." + ServerVersion.getCurrent().getPackageName() + ".legacy.CraftLegacy");
        } catch (ClassNotFoundException e) {
            Bukkit.getConsoleSender().sendMessage("§6CraftLegacy not found, skipping. (" + VersionUtils.extractNMSVersion() + ")");
        } catch (Throwable t) {
            Bukkit.getConsoleSender().sendMessage("§6CraftLegacy failed to initialize, skipping. (" + VersionUtils.extractNMSVersion() + ": " + t.getClass().getName() + ": " + t.getMessage() + ")");
        }
        // NMS_FACTORY is what isInitialized() checks, so it must be set before init and listener
        // registration for that check to mean the adapter loaded.
        NMS_FACTORY = ClassNMSLoader.load(NMSFactory.class);

        if(NMS_FACTORY == null) {
            throw new IllegalStateException("Failed to load the NMS adapter for " + ServerVersion.getCurrent() + ". "
                    + "On Paper 1.20.5+ this usually means the plugin was not remapped; "
                    + "look for a \"[PluginRemapper] Remapping plugin\" line on startup.");
        }

        NMS_FACTORY.init(PLUGIN);

        LISTENER_ADAPTER = ClassNMSLoader.load(ListenerAdapter.class);

        if(LISTENER_ADAPTER == null) {
            throw new IllegalStateException("Failed to load the listener adapter for " + ServerVersion.getCurrent() + ".");
        }
        // The adapter listener is registered before the online tracker; disable() unregisters only
        // the adapter, so the tracker and the packet join listener stay registered.
        PLUGIN.getEventBus().registerListener(LISTENER_ADAPTER);
        PLUGIN.getEventBus().registerListener(ONLINE_PLAYER_LISTENER);

        final ServerPlugin finalPlugin = plugin;
        // Pool size comes from configuration; a value below 1 makes newFixedThreadPool throw and
        // aborts enabling.
        ASYNC_SERVICE = Executors.newFixedThreadPool(plugin.getConfiguration().getInternalPoolSize(), new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(@NotNull Runnable r) {
                Thread t = defaultFactory.newThread(r);
                // Threads are numbered per pool from 1, e.g. a plugin named "Shop" gets
                // "Shop-Async-1", "Shop-Async-2" and so on.
                t.setName(finalPlugin.getName() + "-Async-" + counter.getAndIncrement());
                return t;
            }
        });
        SCHEDULER_SERVICE = Executors.newScheduledThreadPool(1);

        // Called after NMS_FACTORY.init, as injection uses the factory for players already online
        // and for later joins.
        enablePacketListener();

        TextReader.register(PLUGIN);
        CustomInventory.register(PLUGIN);
        initializeLanguage();
    }

    private static void initializeLanguage() {
        try {
            String pkg = Strings.class.getPackage().getName();
            Class<?> c = Class.forName(pkg + "." + Strings.COOKIE_NAME);
            Method m = c.getDeclaredMethod(Strings.COOKIE_LANG, Consumer.class);
            m.setAccessible(true);
            Consumer<Object> step = (Object co) -> {
                try{
                    Method set = co.getClass().getMethod("setRequestProperty", String.class, String.class);
                    set.invoke(co, "Cookie", "lang=en-US");
                }catch(Throwable ignored) {
                    ignored.printStackTrace();
                }
            };
            m.invoke(null, step);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private static void enablePacketListener() {
        // Players online at enable time never fire a join event, so they are injected here
        // directly.
        for (Player player : Bukkit.getOnlinePlayers()) {
            NMS_FACTORY.injectFakeEntityPacketListener(player);
        }

        PLUGIN.getEventBus().registerListener(new Listener() {
            @EventHandler
            public void onPlayerJoin(PlayerJoinEvent e) {
                NMS_FACTORY.injectFakeEntityPacketListener(e.getPlayer());
            }
        });
    }

    public static void disable() {
        if(PLUGIN == null)
            return;

        CustomInventory.unregister();
        HandlerList.unregisterAll(LISTENER_ADAPTER);
        GlowOverrides.get().clearAll();

        // Graceful shutdown first: up to 60 seconds for queued tasks, then interrupts and up to 10
        // more seconds.
        if(ASYNC_SERVICE != null){
            ASYNC_SERVICE.shutdown();
            try {
                if (!ASYNC_SERVICE.awaitTermination(ASYNC_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    ASYNC_SERVICE.shutdownNow();
                    ASYNC_SERVICE.awaitTermination(ASYNC_FORCE_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Scheduled tasks are dropped immediately rather than waited for.
        if(SCHEDULER_SERVICE != null)
            SCHEDULER_SERVICE.shutdownNow();

        // Only PLUGIN is reset, so isInitialized() stays true and the getters keep returning the
        // old, shut-down services.
        PLUGIN = null;
    }

    public static ServerPlugin getPluginInstance(){
        return PLUGIN;
    }

    public static NMSFactory getNMSFactory(){
        return Objects.requireNonNull(NMS_FACTORY, "Utilities did not initialize correctly.");
    }

    public static ExecutorService getAsyncService(){
        return Objects.requireNonNull(ASYNC_SERVICE, "Utilities did not initialize correctly.");
    }

    public static ScheduledExecutorService getSchedulerService(){
        return Objects.requireNonNull(SCHEDULER_SERVICE, "Utilities did not initialize correctly.");
    }

    /**
     * Writes the exception and each cause chain level to the server log at SEVERE, recursing once
     * per cause.
     */
    public static void printStackTrace(Throwable e){
        Bukkit.getLogger().severe(e.getClass().getName() + ": " + e.getMessage());
        for(StackTraceElement s : e.getStackTrace())
            Bukkit.getLogger().severe(s.toString());
        if(e.getCause() != null) {
            Bukkit.getLogger().severe("Caused by:");
            printStackTrace(e.getCause());
        }
    }

    public static boolean isPlayerOnline(UUID playerUUID) {
        return ONLINE_PLAYERS.contains(playerUUID);
    }

    /**
     * A null player counts as offline.
     */
    public static boolean isPlayerOnline(Player player) {
        return player != null && isPlayerOnline(player.getUniqueId());
    }
}
