/*
 * Base for a YAML-backed storage object that is its own Configuration, handing itself to an
 * AsyncConfigurationWorker as the data target. Subclasses call load() to open and validate the
 * file, save() to write it now or through the worker, and unload() to close it.
 */
package com.norsavo.phoenixshop.lib.common.services.services.storage;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncConfigurationWorker;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import lombok.Getter;

@Getter
public abstract class PluginStorageObject extends Configuration {

    protected final ServerPlugin plugin;
    protected final AsyncConfigurationWorker worker;

    public PluginStorageObject(ServerPlugin plugin) {
        // With no name, "cache.yml" is used as both the source and the target path.
        this(plugin, "cache.yml");
    }

    public PluginStorageObject(ServerPlugin plugin, String name) {
        this.plugin = plugin;
        this.worker = new AsyncConfigurationWorker(plugin, this, name, name);
    }

    public PluginStorageObject(ServerPlugin plugin, String sourcePath, String targetPath) {
        this.plugin = plugin;
        this.worker = new AsyncConfigurationWorker(plugin, this, sourcePath, targetPath);
    }

    public void load() throws Exception {
        // Silent mode is set before open() so the opening step runs with it already on.
        worker.setSilent(true);
        worker.open();

        worker.validate();
    }

    public void unload() {
        worker.close();
    }

    /**
     * true goes through worker.save(), false through saveNow().
     */
    public void save(boolean async) {
        if (async)
            worker.save();
        else
            worker.saveNow();
    }
}
