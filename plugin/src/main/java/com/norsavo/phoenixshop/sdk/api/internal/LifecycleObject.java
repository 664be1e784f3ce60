package com.norsavo.phoenixshop.sdk.api.internal;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;

/**
 * Interface for lifecycle events runnable objects such as databases, loggers, threads etc.
 *
 */
public interface LifecycleObject {
    /**
     * Initializes all the passed objects at once.
     *
     * @param objects the objects to initialize
     *
     * @throws Exception When any exception occurs during the initialization.
     */
    static void massInit(LifecycleObject... objects) throws Exception {
        // Objects are handled in array order and the loop stops at the first exception, so later
        // objects are skipped.
        for (LifecycleObject object : objects) {
            // A Plugin is rejected before its own call runs, so objects ahead of it in the array
            // have already been handled.
            Validate.isFalse(object instanceof Plugin, "Plugin not allowed");
            object.init();
        }
    }

    /**
     * Loads all the passed objects at once.
     *
     * @param objects the objects to load
     *
     * @throws Exception When any exception occurs during the loading.
     */
    static void massLoad(LifecycleObject... objects) throws Exception {
        // Same order rule as massInit: array order, stopping at the first failure.
        for (LifecycleObject object : objects) {
            Validate.isFalse(object instanceof Plugin, "Plugin not allowed");
            object.load();
        }
    }

    /**
     * Unloads all the passed objects at once.
     *
     * @param objects the objects to unload
     *
     * @throws Exception When any exception occurs during the unloading.
     */
    static void massUnload(LifecycleObject... objects) throws Exception {
        // Unloading runs in the same order as given, not reversed; pass objects in reverse if
        // dependents must unload first.
        for (LifecycleObject object : objects) {
            Validate.isFalse(object instanceof Plugin, "Plugin not allowed");
            object.unload();
        }
    }

    /**
     * Reloads all the passed objects at once.
     *
     * @param objects the objects to reload
     *
     * @throws Exception When any exception occurs during the reloading.
     */
    static void massReload(LifecycleObject... objects) throws Exception {
        // Reload stops at the first failing object, leaving later objects unreloaded.
        for (LifecycleObject object : objects) {
            Validate.isFalse(object instanceof Plugin, "Plugin not allowed");
            object.reload();
        }
    }

    /**
     * Init the object's dependencies and the object.
     *
     * @throws Exception any kind of exception that may rise
     */
    void init() throws Exception;

    /**
     * Load the object's dependencies and the object.
     *
     * @throws Exception any kind of exception that may rise
     */
    void load() throws Exception;

    /**
     * Unload the object's dependencies and the object.
     *
     * @throws Exception any kind of exception that may rise
     */
    void unload() throws Exception;

    /**
     * Reload the object's dependencies and the object.
     *
     * @throws Exception any kind of exception that may rise
     */
    void reload() throws Exception;
}
