package com.norsavo.phoenixshop.lib.common.services.factory;

/**
 * Holds the contract of the services that {@link com.norsavo.phoenixshop.lib.common.services.Services}
 * builds and starts.
 */
public interface ServicesFactory {

    /**
     * A service started on enable and stopped on disable, in reverse order.
     */
    interface ServiceLifecycle {
        void load();

        void unload();
    }
}
