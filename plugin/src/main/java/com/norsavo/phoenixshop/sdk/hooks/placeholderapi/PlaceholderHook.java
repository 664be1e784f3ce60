/*
 * Registers one PlaceholderAPI expansion for each identifier derived from the owning plugin's
 * name, and answers each placeholder request by asking the provider's requesters in insertion
 * order. The first non-null answer is used. load keeps the expansions it registers so that unload
 * can unregister each one and clear the list, and reload runs those two steps in that order. Each
 * expansion reads the requesters from the provider when a request arrives, so a requester
 * registered after load is still consulted. setPlaceholders hands text directly to PlaceholderAPI.
 */
package com.norsavo.phoenixshop.sdk.hooks.placeholderapi;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.expansions.PlaceholderRequester;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.NonNull;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Hooks into PlaceholderAPI to support placeholders in the plugin.
 */
public class PlaceholderHook extends ServerHook {
    /**
     * Suffixes are checked in this order, and at most one is stripped from the identifier.
     */
    private static final String[] TIER_SUFFIXES = {"lite", "premium"};

    /**
     * Holds the expansions registered by load; unload unregisters only what is in this list.
     */
    private final List<PlaceholderExpansion> expansions = new ArrayList<>();

    protected PlaceholderHook() {

    }

    public void init() {}

    /**
     * Each identifier gets its own expansion with the same behaviour, so a placeholder works under
     * the full name and under the stripped name.
     */
    public void load() {
        var plugin = getHookRegistry().getPlugin();
        for (var identifier : getIdentifiers(plugin)) {
            var expansion = createExpansion(plugin, identifier);
            expansion.register();
            expansions.add(expansion);
        }
    }

    private Collection<String> getIdentifiers(Plugin plugin) {
        var identifiers = new LinkedHashSet<String>();
        // For example, a plugin name of "Phoenix Shop Premium" gives "phoenix_shop_premium", and
        // the loop below then adds "phoenix_shop_".
        var identifier = plugin.getName().toLowerCase().replace(" ", "_");
        identifiers.add(identifier);

        for (var suffix : TIER_SUFFIXES) {
            // The length guard keeps a name that equals a suffix, such as "lite", from being
            // stripped to an empty identifier.
            if (identifier.length() > suffix.length() && identifier.endsWith(suffix)) {
                identifiers.add(identifier.substring(0, identifier.length() - suffix.length()));
                break;
            }
        }

        return identifiers;
    }

    private PlaceholderExpansion createExpansion(Plugin plugin, String identifier) {
        return new PlaceholderExpansion() {
            @NotNull
            @Override
            public String getIdentifier() {
                return identifier;
            }

            @NotNull
            @Override
            public String getAuthor() {
                // Spaces are removed here rather than replaced with underscores as in the
                // identifier.
                return plugin.getName().replace(" ", "");
            }

            @NotNull
            @Override
            public String getVersion() {
                return "1.0.0";
            }

            @Override
            public boolean persist() {
                // Returning true tells PlaceholderAPI to keep this expansion registered across its
                // own reloads.
                return true;
            }

            @Override
            public String onRequest(OfflinePlayer player, @NotNull String params) {
                // The provider is looked up on every request rather than captured when the
                // expansion is created.
                for (var requester : getProvider().getRequesters().values()) {
                    var placeholder = requester.onRequest(player, params);
                    if (placeholder != null)
                        return placeholder;
                }

                // Returning null tells PlaceholderAPI that no requester has a value for these
                // params.
                return null;
            }
        };
    }

    public void unload() {
        for (var expansion : expansions) {
            expansion.unregister();
        }

        expansions.clear();
    }

    public void reload() throws Exception {
        unload();
        load();
    }

    @Override
    public PlaceholderHookProvider getProvider() {
        // The cast holds because PlaceholderHookProvider.createHook sets itself as this hook's
        // provider.
        return (PlaceholderHookProvider) super.getProvider();
    }

    public String setPlaceholders(@NonNull String text, Player player) {
        // PlaceholderAPI takes the player first, which is the reverse of this method's argument
        // order.
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
