package com.norsavo.phoenixshop.lib.common.utils.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Base configuration type with optional in-code modules.
 *
 * <p>Modules are registered per configuration class under string keys and are
 * instantiated from their suppliers whenever {@link #reloadModules()} runs.</p>
 */
public abstract class Configuration {
    /**
     * Owner class to ordered key-to-supplier map; the LinkedHashMap keeps registration order,
     * which becomes module load order.
     */
    private static final Map<Class<? extends Configuration>, Map<String, Supplier<? extends Configuration>>> REGISTERED_MODULES = new LinkedHashMap<>();

    private final Map<String, Configuration> loadedModules = new LinkedHashMap<>();

    protected Configuration() {
        // Runs while a subclass constructor has not yet finished, so module suppliers cannot rely
        // on the subclass's own fields being set.
        reloadModules();
    }

    private static String normalizeModuleKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("module key cannot be null");
        }

        // Keys are trimmed and lower-cased, so " Shop" and "shop" name the same module.
        String normalized = key.trim().toLowerCase();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("module key cannot be empty");
        }

        return normalized;
    }

    /**
     * Walks the current stack and returns the first Configuration subclass found, so
     * registerModule must be called from code inside such a class, for example a static
     * initializer.
     */
    private static Class<? extends Configuration> resolveCallerConfigurationClass() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            try {
                Class<?> callerClass = Class.forName(element.getClassName());
                if (callerClass != Configuration.class && Configuration.class.isAssignableFrom(callerClass)) {
                    return (Class<? extends Configuration>) callerClass;
                }
            } catch (ClassNotFoundException ignored) {
                // Keep walking the current stack until we find the first configuration caller.
            }
        }

        throw new IllegalStateException("Unable to resolve caller configuration class");
    }

    /**
     * Registers a module for the caller configuration class.
     *
     * <p>The supplier must return a non-null module instance.</p>
     */
    public static synchronized <M extends Configuration> void registerModule(String key, Supplier<M> supplier) {
        registerModule(resolveCallerConfigurationClass(), key, supplier);
    }

    /** Alias for module registration. */
    public static synchronized <M extends Configuration> void registerExtension(String key, Supplier<M> supplier) {
        registerModule(resolveCallerConfigurationClass(), key, supplier);
    }

    /**
     * Registers a module under an explicit owner configuration class.
     *
     * <p>This is useful when you want to register a module from outside the owner class.</p>
     */
    public static synchronized <O extends Configuration, M extends Configuration> void registerModule(Class<O> ownerClass, String key, Supplier<M> supplier) {
        Objects.requireNonNull(ownerClass, "ownerClass cannot be null");
        Objects.requireNonNull(supplier, "supplier cannot be null");
        // Re-registering a key replaces the earlier supplier but keeps its original position.
        REGISTERED_MODULES.computeIfAbsent(ownerClass, ignored -> new LinkedHashMap<>())
                .put(normalizeModuleKey(key), supplier);
    }

    /** Removes a registered module supplier for the owner configuration class. */
    public static synchronized <O extends Configuration> boolean unregisterModule(Class<O> ownerClass, String key) {
        Objects.requireNonNull(ownerClass, "ownerClass cannot be null");
        Map<String, Supplier<? extends Configuration>> modules = REGISTERED_MODULES.get(ownerClass);
        if (modules == null) {
            return false;
        }

        return modules.remove(normalizeModuleKey(key)) != null;
    }

    /**
     * Rebuilds all module instances registered for this configuration type and its
     * configuration superclasses.
     */
    public synchronized void reloadModules() {
        // Every reload discards previous module instances and builds fresh ones from the
        // suppliers.
        loadedModules.clear();
        synchronized (Configuration.class) {
            Class<?> clazz = getClass();
            // Goes from this class up through its superclasses; a subclass module is put first, so
            // a superclass entry with the same key overwrites the instance but keeps the subclass
            // position.
            while (clazz != null && Configuration.class.isAssignableFrom(clazz)) {
                @SuppressWarnings("unchecked")
                Class<? extends Configuration> ownerClass = (Class<? extends Configuration>) clazz;
                Map<String, Supplier<? extends Configuration>> moduleSuppliers = REGISTERED_MODULES.get(ownerClass);
                if (moduleSuppliers != null) {
                    for (Map.Entry<String, Supplier<? extends Configuration>> entry : moduleSuppliers.entrySet()) {
                        // A null from a supplier aborts the reload partway, leaving only the
                        // modules built so far.
                        Configuration module = Objects.requireNonNull(
                                entry.getValue().get(),
                                "module supplier returned null for key \"" + entry.getKey() + "\""
                        );
                        loadedModules.put(entry.getKey(), module);
                    }
                }

                clazz = clazz.getSuperclass();
            }
        }
    }

    /** Returns all currently loaded module instances for this configuration object. */
    public synchronized List<Configuration> getRegisteredModules() {
        return new ArrayList<>(loadedModules.values());
    }

    /** Returns a loaded module by key, if registered. */
    public synchronized Optional<Configuration> getModule(String key) {
        return Optional.ofNullable(loadedModules.get(normalizeModuleKey(key)));
    }

    /** Returns a loaded module by key and expected type. */
    public synchronized <M extends Configuration> Optional<M> getModule(String key, Class<M> moduleClass) {
        Objects.requireNonNull(moduleClass, "moduleClass cannot be null");
        return getModule(key)
                .filter(moduleClass::isInstance)
                .map(moduleClass::cast);
    }

    /** Returns the first loaded module assignable to the requested type, or throws. */
    public synchronized <M extends Configuration> M getModule(Class<M> moduleClass) {
        Objects.requireNonNull(moduleClass, "moduleClass cannot be null");
        // Iteration follows load order, so with several matching modules the first loaded one
        // wins.
        for (Configuration module : loadedModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }

        throw new IllegalStateException("No module registered for class: " + moduleClass.getName());
    }

    /** Returns whether a module is currently loaded under the provided key. */
    public synchronized boolean hasModule(String key) {
        return loadedModules.containsKey(normalizeModuleKey(key));
    }

    /** Copies clones of this instance's loaded modules into the target for keys the target already has. */
    protected final synchronized void copyLoadedModulesTo(Configuration target) {
        Objects.requireNonNull(target, "target cannot be null");
        synchronized (target) {
            for (Map.Entry<String, Configuration> entry : loadedModules.entrySet()) {
                String key = entry.getKey();
                Configuration module = entry.getValue();
                // Only keys the target already loaded are replaced; modules the target lacks are
                // never added.
                if (module == null || !target.loadedModules.containsKey(key)) {
                    continue;
                }

                target.loadedModules.put(key, module.clone());
            }
        }
    }

    @Override
    public abstract Configuration clone();

    /** Hook for subclasses; does nothing by default. */
    public void onLoad() {
    }
}
