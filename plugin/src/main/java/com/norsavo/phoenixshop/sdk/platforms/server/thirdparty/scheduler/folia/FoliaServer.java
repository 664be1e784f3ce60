package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.folia;

import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.AsyncScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.EntityScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.RegionScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.ServerImplementation;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.TaskImplementation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The schedulers of a Folia server: its global region, region, entity and async schedulers.
 * They are Paper API that only Folia-capable servers have, so they are reached by reflection.
 */
public class FoliaServer implements ServerImplementation {
    private static final String SCHEDULERS = "io.papermc.paper.threadedregions.scheduler.";
    private static final long MILLIS_PER_TICK = 50L;

    /** The scheduler methods, by interface, name and number of parameters, which tell every overload apart. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final Object globalScheduler;
    private final Object regionScheduler;
    private final Object asyncScheduler;

    public FoliaServer(Plugin plugin) throws ReflectiveOperationException {
        this.plugin = plugin;
        Server server = Bukkit.getServer();
        this.globalScheduler = Server.class.getMethod("getGlobalRegionScheduler").invoke(server);
        this.regionScheduler = Server.class.getMethod("getRegionScheduler").invoke(server);
        this.asyncScheduler = Server.class.getMethod("getAsyncScheduler").invoke(server);
    }

    @Override
    public RegionScheduler global() {
        return new Region(globalScheduler, "GlobalRegionScheduler");
    }

    @Override
    public AsyncScheduler async() {
        return new AsyncScheduler() {
            @Override
            public TaskImplementation<Void> runNow(Runnable task) {
                return schedule(asyncScheduler, "AsyncScheduler", "runNow", new Object[0], handle -> task.run());
            }

            @Override
            public TaskImplementation<Void> runDelayed(Runnable task, long delay) {
                return schedule(asyncScheduler, "AsyncScheduler", "runDelayed", new Object[0], handle -> task.run(),
                        delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
            }

            @Override
            public TaskImplementation<Void> runAtFixedRate(Runnable task, long delay, long period) {
                return schedule(asyncScheduler, "AsyncScheduler", "runAtFixedRate", new Object[0], handle -> task.run(),
                        delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
            }
        };
    }

    @Override
    public EntityScheduler entity(Entity entity) {
        Object scheduler = invoke(Entity.class, "getScheduler", entity);
        return new EntityScheduler() {
            @Override
            public TaskImplementation<Void> run(Runnable task, Runnable retired) {
                return schedule(scheduler, "EntityScheduler", "run", new Object[0], handle -> task.run(), retired);
            }

            @Override
            public TaskImplementation<Void> runDelayed(Runnable task, Runnable retired, long delay) {
                return schedule(scheduler, "EntityScheduler", "runDelayed", new Object[0], handle -> task.run(), retired, delay);
            }

            @Override
            public TaskImplementation<Void> runAtFixedRate(Runnable task, Runnable retired, long delay, long period) {
                return schedule(scheduler, "EntityScheduler", "runAtFixedRate", new Object[0], handle -> task.run(),
                        retired, delay, period);
            }
        };
    }

    @Override
    public RegionScheduler region(Location location) {
        return new Region(regionScheduler, "RegionScheduler", location);
    }

    @Override
    public RegionScheduler region(Chunk chunk) {
        return new Region(regionScheduler, "RegionScheduler", chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    @Override
    public RegionScheduler region(Block block) {
        return new Region(regionScheduler, "RegionScheduler", block.getLocation());
    }

    /**
     * The global region scheduler, or the region scheduler for one place: a location, or a
     * world with chunk coordinates.
     */
    private final class Region implements RegionScheduler {
        private final Object scheduler;
        private final String type;
        private final Object[] place;

        Region(Object scheduler, String type, Object... place) {
            this.scheduler = scheduler;
            this.type = type;
            this.place = place;
        }

        @Override
        public TaskImplementation<Void> run(Runnable task) {
            return schedule(scheduler, type, "run", place, handle -> task.run());
        }

        @Override
        public TaskImplementation<Void> runDelayed(Runnable task, long delay) {
            return schedule(scheduler, type, "runDelayed", place, handle -> task.run(), delay);
        }

        @Override
        public TaskImplementation<Void> runAtFixedRate(Consumer<TaskImplementation<Void>> task, long delay, long period) {
            return schedule(scheduler, type, "runAtFixedRate", place, task, delay, period);
        }
    }

    /**
     * Calls {@code scheduler.method(plugin, place..., task, timing...)}.
     *
     * @return the task's handle, or {@code null} when the scheduler refused it (an entity
     * already gone)
     */
    private TaskImplementation<Void> schedule(Object scheduler, String type, String method, Object[] place,
                                              Consumer<TaskImplementation<Void>> task, Object... timing) {
        FoliaTask handle = new FoliaTask();
        Consumer<Object> body = scheduled -> {
            handle.scheduled = scheduled;
            task.accept(handle);
        };
        Object[] arguments = new Object[2 + place.length + timing.length];
        arguments[0] = plugin;
        System.arraycopy(place, 0, arguments, 1, place.length);
        arguments[1 + place.length] = body;
        System.arraycopy(timing, 0, arguments, 2 + place.length, timing.length);

        Object scheduled = invoke(type, method, scheduler, arguments);
        if (scheduled == null) {
            return null;
        }
        handle.scheduled = scheduled;
        return handle;
    }

    /** A Paper {@code ScheduledTask}. */
    private static final class FoliaTask implements TaskImplementation<Void> {
        private volatile Object scheduled;

        @Override
        public void cancel() {
            invoke("ScheduledTask", "cancel", scheduled);
        }
    }

    private static Object invoke(String type, String name, Object target, Object... arguments) {
        Method method = METHODS.computeIfAbsent(type + '.' + name + '/' + arguments.length, key -> {
            try {
                for (Method candidate : Class.forName(SCHEDULERS + type).getMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == arguments.length) {
                        return candidate;
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No Folia scheduler " + type, e);
            }
            throw new IllegalStateException("No Folia scheduler method " + key);
        });
        return invoke(method, target, arguments);
    }

    private static Object invoke(Class<?> type, String name, Object target) {
        try {
            return invoke(type.getMethod(name), target);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No Folia method " + type.getSimpleName() + '.' + name, e);
        }
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
