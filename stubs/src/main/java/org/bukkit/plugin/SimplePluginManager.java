// Stand-in for the Bukkit API (org.bukkit.plugin.SimplePluginManager): loads, enables and disables plug-ins and calls their listeners; PhoenixShop reaches commandMap by reflection.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final CommandMap commandMap;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();

    public SimplePluginManager(Server server, SimpleCommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
    }

    /** Loads every jar of the folder that has a plugin.yml, dependencies before the plug-ins that need them. */
    @Override
    public Plugin[] loadPlugins(File directory) {
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new HashMap<>();
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return new Plugin[0];
        }
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description = PluginClassLoader.readDescription(jar);
                files.put(description.getName(), jar);
                descriptions.put(description.getName(), description);
            } catch (InvalidDescriptionException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + directory.getPath() + "'", e);
            }
        }
        List<Plugin> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (String name : files.keySet()) {
            loadInOrder(name, files, descriptions, done, new LinkedHashSet<>(), result);
        }
        return result.toArray(new Plugin[0]);
    }

    private void loadInOrder(String name, Map<String, File> files, Map<String, PluginDescriptionFile> descriptions,
            Set<String> done, Set<String> visiting, List<Plugin> result) {
        if (done.contains(name) || !visiting.add(name)) {
            return;
        }
        PluginDescriptionFile description = descriptions.get(name);
        List<String> before = new ArrayList<>(description.getDepend());
        before.addAll(description.getSoftDepend());
        for (Map.Entry<String, PluginDescriptionFile> other : descriptions.entrySet()) {
            if (other.getValue().getLoadBefore().contains(name)) {
                before.add(other.getKey());
            }
        }
        for (String dependency : before) {
            if (files.containsKey(dependency)) {
                loadInOrder(dependency, files, descriptions, done, visiting, result);
            }
        }
        done.add(name);
        for (String dependency : description.getDepend()) {
            if (!done.contains(dependency) || getPlugin(dependency) == null) {
                server.getLogger().severe("Could not load '" + files.get(name).getPath() + "': Unknown/missing dependency plugins: ["
                        + dependency + "]");
                return;
            }
        }
        try {
            result.add(loadPlugin(files.get(name)));
        } catch (InvalidPluginException | InvalidDescriptionException e) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + files.get(name).getPath() + "'", e);
        }
    }

    /** Loads one plug-in jar: its own class loader, its main class built, onLoad called. */
    @Override
    public synchronized Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description = PluginClassLoader.readDescription(file);
        if (lookupNames.containsKey(description.getName().toLowerCase(java.util.Locale.ROOT))) {
            throw new InvalidPluginException("Ambiguous plugin name '" + description.getName() + "'");
        }
        File dataFolder = new File(file.getParentFile(), description.getName());
        PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(this, getClass().getClassLoader(), description, dataFolder, file);
        } catch (java.io.IOException e) {
            throw new InvalidPluginException(e);
        }
        loaders.add(loader);
        return addPlugin(loader.getPlugin());
    }

    /** Builds a plug-in whose main class is already on the class path (for tests), with the given description. */
    public synchronized <T extends JavaPlugin> T loadPlugin(Class<T> mainClass, PluginDescriptionFile description, File dataFolder)
            throws InvalidPluginException {
        T plugin = PluginClassLoader.create(mainClass, description, dataFolder, null);
        addPlugin(plugin);
        return plugin;
    }

    private Plugin addPlugin(Plugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getName().toLowerCase(java.util.Locale.ROOT), plugin);
        server.getLogger().info("[" + plugin.getName() + "] Loading " + plugin.getDescription().getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** A class of a loaded plug-in jar, for the class loader of another plug-in; null if none has it. */
    public Class<?> findPluginClass(String name, PluginClassLoader asking) {
        for (PluginClassLoader loader : new ArrayList<>(loaders)) {
            if (loader != asking) {
                Class<?> found = loader.findOwnClass(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_').toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            PluginClassLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            PluginClassLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        callEvent(new PluginDisableEvent(plugin));
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    @Override
    public synchronized void clearPlugins() {
        disablePlugins();
        plugins.clear();
        lookupNames.clear();
        HandlerList.unregisterAll();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (java.io.IOException ignored) {
                // the jar is left open; nothing else to do
            }
        }
        loaders.clear();
    }

    /**
     * Calls every listener of the event by priority. A synchronous event may only be called on the main thread and an
     * asynchronous one only off it, as on the server.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
            }
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }

    /** Registers every public @EventHandler method of the listener (its class and superclasses) for its event type. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            getEventListeners(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        getEventListeners(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList of the event class, from its static getHandlerList() or that of the nearest superclass with one. */
    private HandlerList getEventListeners(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (clazz != null && Event.class.isAssignableFrom(clazz)) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public Server getServer() {
        return server;
    }
}
