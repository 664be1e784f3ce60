package com.norsavo.phoenixshop.sdk.hooks.placeholderapi;

import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.expansions.PlaceholderRequester;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * Support for more placeholders in the plugin.
 */
public class PlaceholderHookProvider extends PluginHookProvider {
    /**
     * Insertion order decides which requester answers first in the expansion.
     */
    @Getter
    private final Map<String, PlaceholderRequester> requesters = new LinkedHashMap<>();

    /**
     * Constructor requesters get keys "generic1", "generic2" and so on, in argument order, so they
     * are asked before any registered later.
     */
    public PlaceholderHookProvider(PlaceholderRequester... requesters) {
        super("PlaceholderAPI");

        for (int i = 0; i < requesters.length; i++)
            registerRequester("generic" + (i + 1), requesters[i]);

        setDescription("If you want to support more placeholders in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/placeholderapi.6245/");
    }

    /**
     * Register a new placeholder requester.
     * @param key A unique identifier. Notice that keys like "generic1" are used for requesters passed to the constructor.
     * @param requester The requester.
     */
    public void registerRequester(String key, PlaceholderRequester requester) {
        // Keys are trimmed, so " a " and "a" name the same entry; registering an existing key
        // replaces its requester but keeps its original position.
        key = Objects.requireNonNull(key, "key").trim();
        if (key.isEmpty())
            throw new IllegalArgumentException("key cannot be blank");

        requesters.put(key, Objects.requireNonNull(requester, "requester"));
    }

    /**
     * Unregister a placeholder requester.
     * @param key The unique identifier of the requester.
     * @return The requester that was unregistered, or null if no requester was unregistered.
     */
    public PlaceholderRequester unregisterRequester(String key) {
        // A blank key can never be registered, so it returns null without touching the map.
        key = Objects.requireNonNull(key, "key").trim();
        if (key.isEmpty())
            return null;

        return requesters.remove(key);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        // The provider is set before returning so getProvider on the hook can cast to this type.
        var hook = new PlaceholderHook();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
