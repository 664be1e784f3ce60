/*
 * Declares the registry contract for extensions: registering with a boolean result, loading,
 * unloading, and unregistering, which may throw IOException. It also covers lookup by class or
 * name and an enabled check by name.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.extensions;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.IOException;

public interface ExtensionRegistry {
    Plugin getPlugin();

    boolean registerExtension(Extension extension);

    void loadExtension(Extension extension);
    void unloadExtension(Extension extension);

    void unregisterExtension(Extension extension) throws IOException;

    <T extends Extension> T getExtension(Class<T> clazz);
    Extension getExtension(String name);

    boolean isExtensionEnabled(String name);
}
