// Stand-in for the Bukkit API (org.bukkit.plugin.SimpleServicesManager): services kept in memory, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(registered);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(registration -> registration.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) {
            registered.removeIf(registration -> registration.getProvider() == provider);
            if (registered.isEmpty()) {
                providers.remove(service);
            }
        }
    }

    @Override
    public synchronized void unregister(Object provider) {
        providers.values().forEach(list -> list.removeIf(registration -> registration.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @Override
    public synchronized List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> result = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> registered : providers.values()) {
            for (RegisteredServiceProvider<?> registration : registered) {
                if (registration.getPlugin() == plugin) {
                    result.add(registration);
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : providers.getOrDefault(service, List.of())) {
            result.add((RegisteredServiceProvider<T>) registration);
        }
        return result;
    }

    @Override
    public synchronized boolean isProvidedFor(Class<?> service) {
        return getRegistration(service) != null;
    }
}
