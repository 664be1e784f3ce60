package com.norsavo.phoenixshop.api;

import com.norsavo.phoenixshop.api.managers.ShopsManager;
import com.norsavo.phoenixshop.api.sell.SellEverything;

import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;

/**
 * Public utility access to PhoenixShop.
 *
 * <p>Available after PhoenixShop has been loaded by the server. Normal API users
 * never need to depend on the plugin implementation.</p>
 */
public final class PhoenixShopAPI {

    /**
     * One instance serves every caller; its private constructor keeps other code from making
     * another handle to set the plugin.
     */
    private static final Unsafe UNSAFE = new Unsafe();
    /**
     * Null until set through the unsafe controller, and again null if it is set back to null.
     */
    private static ShopPlugin plugin;

    private PhoenixShopAPI() {}

    /**
     * @return the active shop plugin
     * @throws NullPointerException if PhoenixShop has not loaded yet
     */
    public static ShopPlugin getPlugin() {
        // Fails fast with a readable message rather than a bare null dereference further down.
        return Objects.requireNonNull(plugin, "PhoenixShop has not loaded yet");
    }

    /**
     * Returns the server-wide shop catalog.
     */
    public static ShopsManager getShopsManager() {
        return getPlugin().getShopsManager();
    }

    /**
     * Returns the global Sell Everything service.
     */
    public static SellEverything getSellEverything() {
        return getPlugin().getSellEverything();
    }

    /**
     * @return true if PhoenixShop is loaded and active
     */
    public static boolean isAvailable() {
        // Checks the same field getPlugin requires, so a true result means getPlugin will not
        // throw at that moment.
        return plugin != null;
    }

    /**
     * @return the unsafe controller owned by PhoenixShop
     */
    @ApiStatus.Internal
    public static Unsafe unsafe() {
        return UNSAFE;
    }

    @ApiStatus.Internal
    public static final class Unsafe {

        private Unsafe() {}

        /**
         * Replaces the plugin every accessor returns; passing null makes isAvailable false again.
         */
        public void setPlugin(ShopPlugin instance) {
            plugin = instance;
        }
    }
}
