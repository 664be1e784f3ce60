/*
 * Captures a Bukkit plugin's plugin.yml description in the SDK's PluginDescription form: the
 * constructor reads each value once from the PluginDescriptionFile, and Lombok's @Getter generates
 * a getter for every field.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.components;

import com.norsavo.phoenixshop.sdk.api.plugin.PluginDescription;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.List;

import lombok.Getter;

import org.bukkit.plugin.PluginDescriptionFile;

@Getter
public class ServerPluginDescription implements PluginDescription {

    private final String name, version, description, website;

    private final String mainClass;

    private final List<String> depend, softDepend, loadBefore, authors;

    public ServerPluginDescription(ServerPlugin plugin) {
        // Values are read only here, so the getters return what the description held when this
        // object was built; the four lists are the references the description returns.
        PluginDescriptionFile pluginDescriptionFile = plugin.getOriginal().getDescription();
        this.name = pluginDescriptionFile.getName();
        this.mainClass = pluginDescriptionFile.getMain();
        this.depend = pluginDescriptionFile.getDepend();
        this.softDepend = pluginDescriptionFile.getSoftDepend();
        this.loadBefore = pluginDescriptionFile.getLoadBefore();
        this.version = pluginDescriptionFile.getVersion();
        this.description = pluginDescriptionFile.getDescription();
        this.authors = pluginDescriptionFile.getAuthors();
        this.website = pluginDescriptionFile.getWebsite();
    }
}
