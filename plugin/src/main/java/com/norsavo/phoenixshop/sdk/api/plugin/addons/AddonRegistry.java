/*
 * Registry that initializes addons from files, loads, unloads and unregisters them, and looks them
 * up by class or name.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.addons;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.File;
import java.io.IOException;

public interface AddonRegistry {
    Plugin getPlugin();

    boolean initAddon(File file);
    void loadAddon(Addon addon);
    void unloadAddon(Addon addon);
    void unregisterAddon(Addon addon) throws IOException;

    <T extends Addon> T getAddon(Class<T> addonClass);
    Addon getAddon(String name);
    boolean isAddonEnabled(String name);

    /**
     * The gate's check can throw AddonRefusedException to stop an addon from being loaded.
     */
    void setGate(AddonGate gate);
}
