/*
 * Answers shop lookups in the nexo namespace by asking the CorruptedResourcePack source first and
 * falling back to the Nexo source, for id-to-item, item-to-id and the id list. load binds
 * whichever plugins are enabled, and it registers this object as a listener only when
 * CorruptedResourcePack is installed, so enable and disable events can later rebind or drop a
 * source. unload reverses both steps, and reload runs unload and then load. Each lookup copies a
 * volatile source field into a local once and uses only that copy, so a field cleared by a disable
 * event between the null check and the call is never dereferenced.
 */
package com.norsavo.phoenixshop.sdk.hooks.nexo;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Exposes custom items to shops under the {@code nexo} namespace, backed by
 * two sources:
 *
 * <ul>
 *   <li><b>CorruptedResourcePack</b> is asked first when its item API is available.</li>
 *   <li><b>Nexo</b> supplies every item CorruptedResourcePack does not provide.</li>
 * </ul>
 *
 * <p>CorruptedResourcePack's API is reached by reflection, and the hook follows
 * both plugins being enabled and disabled at runtime.
 */
public class NexoProvider extends ServerHook implements NamespacedItemHook, Listener {

    static final String NEXO = "Nexo";
    static final String RESOURCE_PACK = "CorruptedResourcePack";

    /**
     * Null means no source: the plugin is disabled, was never bound, or unload ran.
     */
    private volatile ItemSource nexo;
    private volatile ItemSource resourcePack;
    /**
     * Records whether load registered the listener, so unload unregisters it only when it was
     * registered, and only once.
     */
    private boolean listening;

    protected NexoProvider() {
    }

    /**
     * Sets both sources directly without going through load; either may be null.
     */
    NexoProvider(@Nullable ItemSource nexo, @Nullable ItemSource resourcePack) {
        this.nexo = nexo;
        this.resourcePack = resourcePack;
    }

    @Override
    public void init() {
    }

    @Override
    public void load() {
        if (Bukkit.getPluginManager().isPluginEnabled(NEXO))
            nexo = new NexoItemSource();

        Plugin pack = Bukkit.getPluginManager().getPlugin(RESOURCE_PACK);
        // With CorruptedResourcePack not installed, this returns before the listener is
        // registered, so later enable or disable events of either plugin go unseen.
        if (pack == null) return;
        // A pack that is installed but still disabled is bound later by onPluginEnable.
        if (pack.isEnabled()) attachResourcePack(pack);
        getHookRegistry().getPlugin().getEventBus().registerListener(this);
        listening = true;
    }

    @Override
    public void unload() {
        if (listening) {
            getHookRegistry().getPlugin().getEventBus().unregisterListener(this);
            listening = false;
        }
        // After this, every lookup returns null or an empty list until load runs again.
        resourcePack = null;
        nexo = null;
    }

    @Override
    public void reload() {
        // Unloading first keeps the listener from being registered twice.
        unload();
        load();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        // Enabling the pack rebinds it through reflection and replaces any earlier source.
        // Enabling Nexo installs a fresh source.
        if (RESOURCE_PACK.equals(name)) attachResourcePack(event.getPlugin());
        else if (NEXO.equals(name)) nexo = new NexoItemSource();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        String name = event.getPlugin().getName();
        // The null check skips the log when the pack was never bound, for example after its API
        // failed to bind.
        if (RESOURCE_PACK.equals(name) && resourcePack != null) {
            resourcePack = null;
            getHookRegistry().getPlugin().getLogger().info(RESOURCE_PACK + " disabled; nexo items "
                    + (nexo != null
                    ? "now come from Nexo only"
                    : "are unavailable until it is enabled again"));
        } else if (NEXO.equals(name)) nexo = null;
    }

    /**
     * Whether CorruptedResourcePack's item API is currently bound as a source.
     */
    boolean isResourcePackBound() {
        return resourcePack != null;
    }

    private void attachResourcePack(Plugin pack) {
        try {
            // Resolves the API type through the pack's own class loader without running static
            // initialisers. A missing class lands in the first catch below.
            Class<?> apiType = Class.forName(
                    ResourcePackItemSource.API_CLASS, false, pack.getClass().getClassLoader());
            // When no service is registered this yields null, and bind throws
            // IllegalStateException, which the Throwable branch catches.
            Object api = Bukkit.getServicesManager().load(apiType);
            // Each new binding starts with failure reporting reset, so re-enabling the pack allows
            // one more warning.
            resourcePack = ResourcePackItemSource.bind(api, (what, error) ->
                    getHookRegistry().getPlugin().getLogger().warn(
                            RESOURCE_PACK + " could not " + what + "; using Nexo where it has the item."
                                    + " Further failures are not logged until " + RESOURCE_PACK + " is enabled again",
                            error));
            getHookRegistry().getPlugin().getLogger().info("nexo items come from " + RESOURCE_PACK
                    + " first" + (nexo != null ? ", then Nexo" : ""));
        } catch (ClassNotFoundException missing) {
            resourcePack = null;
            getHookRegistry().getPlugin().getLogger().warn(RESOURCE_PACK + " " + pack.getDescription().getVersion()
                    + " has no item API; nexo items come from Nexo only");
        } catch (Throwable failure) {
            resourcePack = null;
            getHookRegistry().getPlugin().getLogger().warn(RESOURCE_PACK
                    + " is enabled but its item API could not be used; nexo items come from Nexo only", failure);
        }
    }

    @Override
    public String getNamespace() {
        return "nexo";
    }

    @Override
    public @Nullable String getIdFromItem(ItemStack itemStack) {
        ItemSource pack = resourcePack;
        if (pack != null) {
            // While the pack is bound, an item without meta returns null at once, and Nexo is not
            // asked either.
            if (itemStack == null || !itemStack.hasItemMeta()) return null;
            String packId = pack.id(itemStack);
            if (packId != null) return packId;
        }
        ItemSource n = nexo;
        return n == null ? null : n.id(itemStack);
    }

    @Override
    public Collection<String> getIds() {
        ItemSource pack = resourcePack;
        ItemSource n = nexo;
        if (pack == null)
            return n == null ? Collections.emptyList() : n.ids();
        // Pack ids come first in their own order, followed by Nexo ids not already present. For
        // example, pack [a, b] and Nexo [b, c] merge to [a, b, c].
        Set<String> merged = new LinkedHashSet<>(pack.ids());
        if (n != null) merged.addAll(n.ids());
        return new ArrayList<>(merged);
    }

    @Override
    public @Nullable ItemStack getItemFromId(String id) {
        ItemSource pack = resourcePack;
        if (pack != null) {
            // The pack returns null both when it lacks the id and when its call failed, and either
            // case falls through to Nexo.
            ItemStack item = pack.create(id);
            if (item != null) return item;
        }
        ItemSource n = nexo;
        return n == null ? null : n.create(id);
    }
}
