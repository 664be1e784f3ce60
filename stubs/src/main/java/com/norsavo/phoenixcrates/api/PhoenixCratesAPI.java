// Stand-in for PhoenixCrates' API entry point (com.norsavo.phoenixcrates.api.PhoenixCratesAPI).
package com.norsavo.phoenixcrates.api;

import com.norsavo.phoenixcrates.api.crate.CratesManager;
import com.norsavo.phoenixcrates.api.key.KeysManager;

public final class PhoenixCratesAPI {
    private static KeysManager keys;
    private static CratesManager crates;

    private PhoenixCratesAPI() {
    }

    public static KeysManager getKeysManager() {
        if (keys == null) throw new IllegalStateException("PhoenixCrates is not enabled");
        return keys;
    }

    public static CratesManager getCratesManager() {
        if (crates == null) throw new IllegalStateException("PhoenixCrates is not enabled");
        return crates;
    }

    /** Set by the plug-in when it is enabled, cleared when it is disabled. */
    public static void set(KeysManager keysManager, CratesManager cratesManager) {
        keys = keysManager;
        crates = cratesManager;
    }
}
