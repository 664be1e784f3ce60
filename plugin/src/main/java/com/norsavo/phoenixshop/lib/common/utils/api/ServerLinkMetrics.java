/*
 * Collects connection domains from player virtual hosts and posts server statistics through
 * ServerLinkClient on a single daemon scheduler thread. start() registers a join listener,
 * captures domains of players already online, then queues an immediate startup send and a
 * fixed-rate periodic send. stop() unregisters the listener, shuts the scheduler down and posts a
 * final shutdown snapshot from a separate daemon thread. The domain set is shared between event
 * threads and the scheduler, while the started and stopped flags are guarded by lock, so start
 * after stop does nothing. Warnings are throttled until a send succeeds.
 */
package com.norsavo.phoenixshop.lib.common.utils.api;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Sends periodic server statistics for the linked product.
 * <p>
 * Each payload carries the server version, such as {@code 1.21.1-R0.1-SNAPSHOT}, the server
 * software, such as {@code Paper}, the online player count and up to 16 connection domains seen
 * during the current runtime. Domains are read with best-effort reflection from the player virtual
 * host. A payload is sent at startup, then every five minutes, and a final one during shutdown.
 */
public final class ServerLinkMetrics {

    public static final long SEND_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Upper bound on distinct domains kept for the lifetime of this instance; once reached,
     * captureDomain returns before any reflection.
     */
    private static final int MAX_DOMAINS = 16;
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
    /**
     * Requires at least one dotted label plus an alphabetic top-level label of 2 to 63 letters, at
     * most 253 characters in total; play.example.net passes while myserver fails for lack of a
     * dot.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "^(?=.{1,253}$)(?!-)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$",
            Pattern.CASE_INSENSITIVE
    );

    private final Plugin plugin;
    private final ServerLinkManager links;
    private final Set<String> domains = ConcurrentHashMap.newKeySet();
    private final Object lock = new Object();
    /**
     * MONITOR priority runs after the other handlers, and the listener only reads the joining
     * player.
     */
    private final Listener joinListener = new Listener() {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            captureDomain(event.getPlayer());
        }
    };

    private ScheduledExecutorService executor;
    /**
     * started and stopped are only read or written under lock.
     */
    private boolean started;
    private boolean stopped;
    /**
     * Volatile because the scheduler thread and the calling thread both read and write it.
     */
    private volatile boolean failureLogged;

    public ServerLinkMetrics(@NonNull Plugin plugin, @NonNull ServerLinkManager links) {
        this.plugin = plugin;
        this.links = links;
    }

    public void start() {
        synchronized (lock) {
            if (started || stopped) {
                return;
            }

            started = true;
            // A daemon thread does not keep the JVM alive if stop is never called.
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, links.getProduct() + "-server-metrics");
                thread.setDaemon(true);
                return thread;
            });
        }

        try {
            // Runs outside the lock; a failure here is warned about but scheduling still proceeds.
            Bukkit.getPluginManager().registerEvents(joinListener, plugin);
            for (Player player : Bukkit.getOnlinePlayers()) {
                captureDomain(player);
            }
        } catch (RuntimeException exception) {
            warnOnce("Could not watch joins for the server statistics of " + links.getProduct()
                    + ": " + describe(exception));
        }

        try {
            // The startup send runs at once and the first periodic send after five minutes; the
            // single thread keeps sends from overlapping.
            executor.execute(() -> send("startup"));
            executor.scheduleAtFixedRate(
                    () -> send("periodic"),
                    SEND_INTERVAL_MILLIS,
                    SEND_INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS
            );
        } catch (RejectedExecutionException exception) {
            warnOnce("Could not schedule the server statistics of " + links.getProduct()
                    + ": " + describe(exception));
        }
    }

    public void stop() {
        ScheduledExecutorService service;
        synchronized (lock) {
            if (stopped) {
                return;
            }

            stopped = true;
            service = executor;
            executor = null;
        }

        // Unregistering is harmless even when start never registered the listener.
        HandlerList.unregisterAll(joinListener);

        // Null when start was never called, so no shutdown payload is sent.
        if (service == null) {
            return;
        }

        // shutdownNow interrupts any send in progress; the final post then runs on its own thread,
        // so stop returns without waiting on the network.
        service.shutdownNow();

        Snapshot snapshot = snapshot("shutdown");
        if (snapshot == null) {
            return;
        }

        // Any failure of the final post is swallowed without logging.
        Thread shutdown = new Thread(() -> {
            try {
                post(snapshot);
            } catch (Throwable ignored) {
            }
        }, links.getProduct() + "-server-metrics-shutdown");
        shutdown.setDaemon(true);
        shutdown.start();
    }

    private void send(String reason) {
        try {
            Snapshot snapshot = snapshot(reason);
            if (snapshot == null) {
                warnOnce("Could not send the server statistics of " + links.getProduct()
                        + ": the server id is not available");
                return;
            }

            // Resetting failureLogged after a completed post lets the next failure warn again, and
            // the returned link status is passed to the manager.
            boolean linked = post(snapshot);
            failureLogged = false;
            links.reportLinked(linked);
        } catch (Throwable throwable) {
            warnOnce("Could not send the server statistics of " + links.getProduct()
                    + ": " + describe(throwable));
        }
    }

    private Snapshot snapshot(String reason) {
        // Without a server id no snapshot exists: send warns about it, while stop skips the
        // shutdown post silently.
        String serverId = links.getServerId();
        if (serverId == null) {
            return null;
        }

        int players;
        try {
            // A failure reading online players is reported as zero rather than aborting the
            // snapshot.
            players = Bukkit.getOnlinePlayers().size();
        } catch (RuntimeException exception) {
            players = 0;
        }

        // The domain set is copied so captures made after this point do not change the payload.
        return new Snapshot(
                serverId,
                Bukkit.getBukkitVersion(),
                Bukkit.getName(),
                new ArrayList<>(domains),
                players,
                reason
        );
    }

    private boolean post(Snapshot snapshot) throws Exception {
        return ServerLinkClient.sendMetrics(
                links.getProduct(),
                snapshot.serverId,
                snapshot.version,
                snapshot.software,
                snapshot.domains,
                snapshot.players,
                snapshot.reason
        );
    }

    private void captureDomain(Player player) {
        if (domains.size() >= MAX_DOMAINS) {
            return;
        }

        String host = null;
        try {
            // getVirtualHost is looked up reflectively on the runtime player class; any lookup or
            // invoke failure leaves host null.
            Method method = player.getClass().getMethod("getVirtualHost");
            Object virtualHost = method.invoke(player);
            if (virtualHost instanceof InetSocketAddress) {
                host = ((InetSocketAddress) virtualHost).getHostString();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Some platforms do not expose player virtual hosts. Missing domains are allowed.
        }

        if (host == null || host.trim().isEmpty()) {
            return;
        }

        // Example: Play.Example.NET. becomes play.example.net, and mc.example.org:25565 becomes
        // mc.example.org; port > 0 leaves a leading colon in place, which the domain pattern then
        // rejects.
        String domain = host.trim().toLowerCase(Locale.ROOT);
        int port = domain.indexOf(':');
        if (port > 0) {
            domain = domain.substring(0, port);
        }
        if (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }

        if ("localhost".equals(domain)
                || IPV4_PATTERN.matcher(domain).matches()
                || !DOMAIN_PATTERN.matcher(domain).matches()) {
            return;
        }

        // The concurrent set ignores duplicates, so repeated joins from one domain count once
        // toward the cap.
        domains.add(domain);
    }

    /**
     * Logs only the first warning until a successful send clears the flag.
     */
    private void warnOnce(String message) {
        if (failureLogged) {
            return;
        }

        failureLogged = true;
        plugin.getLogger().warning(message);
    }

    /**
     * Falls back to the simple class name when the exception has no message.
     */
    private static String describe(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /**
     * Immutable values captured at one moment, so a post sees a consistent view even after later
     * joins.
     */
    private static final class Snapshot {

        private final String serverId;
        private final String version;
        private final String software;
        private final List<String> domains;
        private final int players;
        private final String reason;

        private Snapshot(String serverId, String version, String software,
                         List<String> domains, int players, String reason) {
            this.serverId = serverId;
            this.version = version;
            this.software = software;
            this.domains = domains;
            this.players = players;
            this.reason = reason;
        }
    }
}
