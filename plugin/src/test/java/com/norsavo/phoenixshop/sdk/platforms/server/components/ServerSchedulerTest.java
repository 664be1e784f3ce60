package com.norsavo.phoenixshop.sdk.platforms.server.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.sdk.api.Platform;
import com.norsavo.phoenixshop.sdk.api.config.PluginConfiguration;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduler as a plug-in gets it, on the stand-in server (not Folia: the Bukkit scheduler). */
class ServerSchedulerTest {

    @TempDir
    static File root;
    static CraftServer server;
    static ServerScheduler scheduler;

    public static class TestPlugin extends JavaPlugin {
    }

    @BeforeAll
    static void start() throws Exception {
        server = new CraftServer(root);
        JavaPlugin plugin = server.enablePlugin(TestPlugin.class, new PluginDescriptionFile("Test", "1.0", TestPlugin.class.getName()));
        scheduler = new ServerPlugin(plugin) {
            public void onInit() {
            }

            public void onLoad() {
            }

            public void onUnload() {
            }

            public void onReload() {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public Platform getPlatform() {
                return null;
            }

            public PluginConfiguration getConfiguration() {
                return null;
            }
        }.getScheduler();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    @Test
    void syncRunsOnTheMainThreadAndAsyncOffIt() throws Exception {
        CompletableFuture<Boolean> sync = new CompletableFuture<>();
        CompletableFuture<Boolean> async = new CompletableFuture<>();
        scheduler.runSync(() -> sync.complete(Bukkit.isPrimaryThread()));
        scheduler.runAsync(() -> async.complete(Bukkit.isPrimaryThread()));
        assertTrue(sync.get(5, TimeUnit.SECONDS));
        assertFalse(async.get(5, TimeUnit.SECONDS));
    }

    @Test
    void delayedRunsWaitTheirTicksAndNeverRunInTheCurrentOne() throws Exception {
        CompletableFuture<Long> noDelay = new CompletableFuture<>();
        CompletableFuture<Long> fiveTicks = new CompletableFuture<>();
        long start = server.callOnMain(() -> {
            scheduler.runSync(() -> noDelay.complete(server.getCurrentTick()), 0);
            scheduler.runSync(() -> fiveTicks.complete(server.getCurrentTick()), 5);
            return server.getCurrentTick();
        });
        assertTrue(noDelay.get(5, TimeUnit.SECONDS) > start);
        assertTrue(fiveTicks.get(5, TimeUnit.SECONDS) >= start + 5);
    }

    @Test
    void aRepeatingTaskRunsUntilCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Task task = scheduler.scheduleSync(runs::incrementAndGet, 1, 1);
        server.runTicks(3);
        server.runOnMain(task::cancel);
        int cancelledAt = runs.get();
        server.runTicks(3);
        assertTrue(cancelledAt >= 2);
        assertEquals(cancelledAt, runs.get());
    }

    @Test
    void entityTasksEndWithTheirEntity() {
        CraftPlayer player = server.join("Alex");
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger retired = new AtomicInteger();
        scheduler.scheduleSync(player, runs::incrementAndGet, retired::incrementAndGet, 1, 1);
        server.runTicks(3);
        server.quit(player);
        int leftAt = runs.get();
        // A task for an entity already gone is not run at all.
        scheduler.runSync(player, runs::incrementAndGet);
        server.runTicks(3);
        assertTrue(leftAt >= 2);
        assertEquals(leftAt, runs.get());
        assertEquals(1, retired.get());
    }
}
