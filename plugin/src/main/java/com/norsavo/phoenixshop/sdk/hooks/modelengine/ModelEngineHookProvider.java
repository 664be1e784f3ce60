/*
 * Creates the ModelEngine hook when the ModelEngine plugin's version is at least 4.0.9; the hook
 * it creates gets this provider set as its own.
 */
package com.norsavo.phoenixshop.sdk.hooks.modelengine;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.norsavo.phoenixshop.lib.common.utils.api.ProductVersion;

/**
 * Provider that loads {@link ModelEngineHook} when the ModelEngine plugin is present.
 */
public class ModelEngineHookProvider extends PluginHookProvider {

    public ModelEngineHookProvider() {
        super("ModelEngine");
        this.setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        // The version string is cleaned first because plugin versions may carry letters or
        // suffixes that ProductVersion would have to parse.
        String megVersion = this.extractPluginVersion();
        ProductVersion pluginVersion = new ProductVersion(megVersion);
        ProductVersion version409 = new ProductVersion("4.0.9");
        return pluginVersion.compareTo(version409) >= 0;
    }

    @Override
    public ServerHook createHook() {
        ModelEngineHook hook = new ModelEngineHook();
        hook.unsafe().setProvider(this);
        return hook;
    }

    private String extractPluginVersion() {
        String version = this.getPlugin().getDescription().getVersion();
        // Keeps only digits and dots, e.g. "4.0.9-SNAPSHOT" becomes "4.0.9"; one leading dot left
        // behind, as from "v.4.1", is then removed.
        version = version.replaceAll("[^0-9.]", "");
        if (version.startsWith(".")) {
            version = version.substring(1);
        }
        return version;
    }
}
