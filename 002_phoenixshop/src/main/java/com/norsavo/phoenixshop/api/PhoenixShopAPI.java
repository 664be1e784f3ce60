package com.norsavo.phoenixshop.api;

import com.norsavo.phoenixshop.api.managers.ShopsManager;

import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;

/**
 * Static access point for the shop plugin.
 */
public final class PhoenixShopAPI {

    /**
     * Stays null until the plugin sets itself through unsafe().
     */
    private static ShopPlugin plugin;

    private PhoenixShopAPI() {}

    public static ShopPlugin getPlugin() {
        // Fails fast with a message when called before the plugin has loaded; check isAvailable()
        // first to avoid it.
        return Objects.requireNonNull(plugin, "PhoenixShop has not loaded yet");
    }

    public static ShopsManager getShopsManager() {
        return getPlugin().getShopsManager();
    }

    public static boolean isAvailable() {
        return plugin != null;
    }

    /**
     * Only one instance exists, and its private constructor keeps others from creating their own.
     */
    private static final Unsafe UNSAFE = new Unsafe();

    /** Internal hook for the plugin itself. Not for external plugins. */
    @ApiStatus.Internal
    public static Unsafe unsafe() {
        return UNSAFE;
    }

    /** Internal operations reached through {@link #unsafe()}. */
    @ApiStatus.Internal
    public static final class Unsafe {
        private Unsafe() {}

        /** Sets the plugin instance returned by {@link PhoenixShopAPI#getPlugin()}. */
        public void setPlugin(ShopPlugin instance) {
            // Passing null makes getPlugin() throw and isAvailable() return false again.
            PhoenixShopAPI.plugin = instance;
        }
    }
}
