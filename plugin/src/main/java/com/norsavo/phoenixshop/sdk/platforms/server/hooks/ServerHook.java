/*
 * Base hook that holds its registry, provider and enabled flag. Its Unsafe object groups the
 * setters used during setup, and initialize stores the registry before running init.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.hooks;

import com.norsavo.phoenixshop.sdk.api.plugin.hooks.Hook;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import lombok.Getter;
import lombok.Setter;

public abstract class ServerHook implements Hook {

    private final Unsafe unsafe = new Unsafe();

    private @Getter @Setter ServerHookRegistry hookRegistry;
    private @Getter @Setter AbstractHookProvider provider;
    private @Getter @Setter boolean enabled;

    public Unsafe unsafe() {
        return unsafe;
    }

    public class Unsafe {
        public void initialize(ServerHookRegistry hookRegistry) throws Exception {
            // The registry is assigned before init runs, so init can already reach it through
            // getHookRegistry. Any exception thrown by init propagates to the caller.
            ServerHook.this.hookRegistry = hookRegistry;
            ServerHook.this.init();
        }

        public void setEnabled(boolean state) {
            ServerHook.this.enabled = state;
        }

        public void setProvider(AbstractHookProvider provider) {
            ServerHook.this.provider = provider;
        }
    }
}
