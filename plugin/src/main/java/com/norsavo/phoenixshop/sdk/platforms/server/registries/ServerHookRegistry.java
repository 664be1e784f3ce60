/*
 * Collects hook providers, turns each usable one into a hook, and drives those hooks through load
 * and unload while answering lookups for providers, hooks, namespaced items and enchantments.
 * Providers are registered first; registerHooks then checks each one, creates and initializes its
 * hook and records it in registeredHooks. loadHooks enables the recorded hooks and then drains the
 * tasks queued through onLoad, while unloadHooks disables them again. Every hook lookup skips
 * hooks whose enabled flag is off, so a hook that failed to load is never returned; getProvider
 * alone ignores that flag.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.registries;

import com.norsavo.phoenixshop.sdk.api.plugin.hooks.HookProvider;
import com.norsavo.phoenixshop.sdk.api.plugin.hooks.HookRegistry;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.AbstractHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.EnchantmentHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

@Getter
public class ServerHookRegistry implements HookRegistry {

    private final ServerPlugin plugin;

    /**
     * A HashSet, so the order in which registerHooks checks providers, and which provider
     * getProvider returns when several match, does not follow registration order.
     */
    private final Set<AbstractHookProvider> providers = new HashSet<>();
    /**
     * Also unordered: when several enabled hooks match, getHook and resolveEnchantment return
     * whichever the set yields first.
     */
    private final Set<ServerHook> registeredHooks = new HashSet<>();
    /**
     * Shared between onLoad and loadHooks, which both lock on this list itself before touching it.
     */
    private final List<Runnable> onLoadTasks = new ArrayList<>();

    public ServerHookRegistry(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerProviders(AbstractHookProvider... hookProvider) {
        Arrays.stream(hookProvider).forEach(this::registerProvider);
    }

    public void registerProvider(AbstractHookProvider hookProvider) {
        // The back-reference is set before the provider is stored, so it is already in place when
        // registerHooks later calls createHook.
        hookProvider.setRegistry(this);
        providers.add(hookProvider);
    }

    public void registerHooks() {
        for(AbstractHookProvider provider : providers) {
            // Checks run in order: available, enabled, compatible. Each failure prints one console
            // line and skips the provider. Only the not-installed message can be silenced, and its
            // URL line appears only when the URL is non-empty.
            if(!provider.isAvailable()) {
                if(!provider.isSilent()) {
                    Bukkit.getConsoleSender().sendMessage("§7" + provider.getName() + " is not installed. " + provider.getDescription());
                    if(!provider.getUrl().isEmpty()) Bukkit.getConsoleSender().sendMessage("§7-> See more at: " + provider.getUrl());
                }
                continue;
            } else {
                if(!provider.isEnabled()) {
                    Bukkit.getConsoleSender().sendMessage("§7" + provider.getName() + " founded but didn't loaded correctly. (" + provider.getName() + " is disabled)");
                    continue;
                } else {
                    if(!provider.isCompatible()) {
                        Bukkit.getConsoleSender().sendMessage("§7" + provider.getName() + " found but not supported! Make sure to upgrade.");
                        continue;
                    } else {
                        Bukkit.getConsoleSender().sendMessage("§7" + provider.getName() + " founded. Preparing hook...");
                        try {
                            // initHook catches and logs its own exceptions, so a hook whose
                            // initialize throws is still added below; only a failure in createHook
                            // keeps the hook out of registeredHooks.
                            ServerHook hook = provider.createHook();
                            initHook(hook);
                            this.registeredHooks.add(hook);
                        } catch (Exception e) {
                            plugin.getLogger().error("Error initializing hook " + provider.getName(), e);
                        }
                    }
                }
            }
        }
    }

    private void initHook(ServerHook hook) {
        try {
            hook.unsafe().initialize(this);
        } catch(Exception e) {
            plugin.getLogger().error("Error while initializing hook", e);
        }
    }

    public void loadHooks() {
        for(ServerHook hook : registeredHooks) {
            loadHook(hook);
        }
        List<Runnable> tasksToRun;
        // The queue is copied and cleared under the lock, and the tasks run outside it. A task
        // that calls onLoad while running therefore waits for the next loadHooks call. A task that
        // throws is logged, and the rest still run.
        synchronized (onLoadTasks) {
            if (onLoadTasks.isEmpty()) return;
            tasksToRun = new ArrayList<>(onLoadTasks);
            onLoadTasks.clear();
        }
        for (Runnable task : tasksToRun) {
            try {
                task.run();
            } catch (Exception e) {
                plugin.getLogger().error("Error while executing onLoad task", e);
            }
        }
    }

    public void unloadHooks() {
        for(ServerHook hook : registeredHooks) {
            unloadHook(hook);
        }
    }

    public void loadHook(ServerHook hook) {
        // Hooks that are already enabled are skipped, so calling loadHooks twice does not load a
        // hook twice. The flag is set only after load returns. On failure, unloadHook returns at
        // once because the flag is still false.
        if(hook.isEnabled()) return;
        try {
            hook.load();
            hook.unsafe().setEnabled(true);
        } catch (Exception e) {
            plugin.getLogger().error("Error while loading hook", e);
            unloadHook(hook);
        }
    }

    public void unloadHook(ServerHook hook) {
        // The finally block clears the enabled flag even when unload throws, so a failed unload
        // still leaves the hook disabled.
        if(!hook.isEnabled()) return;
        try {
            hook.unload();
        } catch (Exception e) {
            plugin.getLogger().error("Error while unloading hook", e);
            return;
        } finally {
            hook.unsafe().setEnabled(false);
        }
    }

    public boolean isHookEnabled(Class<? extends AbstractHookProvider> clazz) {
        for(ServerHook hook : registeredHooks) {
            // Matches by the provider's class, subclasses included, and needs the hook itself to
            // be enabled.
            if(clazz.isInstance(hook.getProvider()) && hook.isEnabled()) return true;
        }
        return false;
    }

    @Override
    public <P extends HookProvider> P getProvider(Class<P> clazz) {
        for(AbstractHookProvider provider : providers) {
            if(clazz.isInstance(provider)) {
                return clazz.cast(provider);
            }
        }
        // No provider matching, enabled or not, is an error rather than a null result.
        throw new IllegalStateException("No provider registered for " + clazz.getName());
    }

    @SuppressWarnings("unchecked")
    public <H extends ServerHook> H getHook(Class<H> clazz) {
        for(ServerHook hook : registeredHooks) {
            // The unchecked cast is backed by the isInstance check on the same hook.
            if(clazz.isInstance(hook) && hook.isEnabled()) return (H) hook;
        }
        throw new IllegalStateException("No hook registered for " + clazz.getName());
    }

    @Nullable
    public NamespacedItemHook getNamespacedHook(String namespace) {
        for(ServerHook hook : registeredHooks) {
            if(hook instanceof NamespacedItemHook namespacedItemHook
                    && hook.isEnabled()
                    && namespacedItemHook.getNamespace().equalsIgnoreCase(namespace)) {
                return namespacedItemHook;
            }
        }
        return null;
    }

    @Nullable
    public ItemStack resolveNamespacedMaterial(String hookId) {
        if(hookId == null) return null;

        // Splits at the first colon only: "ns:a:b" gives namespace "ns" and id "a:b". A name
        // without a colon resolves to null.
        int sep = hookId.indexOf(':');
        if(sep < 0) return null;

        String namespace = hookId.substring(0, sep).toLowerCase();
        String id = hookId.substring(sep + 1);
        NamespacedItemHook hook = getNamespacedHook(namespace);
        return hook == null ? null : hook.getItemFromId(id);
    }

    public List<EnchantmentHook> getEnchantmentHooks() {
        List<EnchantmentHook> hooks = new ArrayList<>();
        for (ServerHook hook : registeredHooks) {
            if (hook instanceof EnchantmentHook enchantmentHook && hook.isEnabled()) {
                hooks.add(enchantmentHook);
            }
        }
        return hooks;
    }

    @Nullable
    public Enchantment resolveEnchantment(String name) {
        if (name == null || name.isEmpty()) return null;

        // With no colon, every enabled enchantment hook is asked for the whole name. With
        // "ns:sharp", only hooks whose namespace equals "ns", ignoring case, are asked for
        // "sharp". The first non-null answer wins.
        int sep = name.indexOf(':');
        String namespace = sep < 0 ? null : name.substring(0, sep);
        String id = sep < 0 ? name : name.substring(sep + 1);

        for (EnchantmentHook hook : getEnchantmentHooks()) {
            if (namespace != null && !hook.getNamespace().equalsIgnoreCase(namespace)) continue;
            Enchantment enchantment = hook.getEnchantment(id);
            if (enchantment != null) return enchantment;
        }
        return null;
    }

    public boolean canEnchantItem(Enchantment enchantment, ItemStack item) {
        // The first enabled hook that owns the enchantment decides. If none owns it, Bukkit's own
        // check on the enchantment is used.
        for (EnchantmentHook hook : getEnchantmentHooks()) {
            if (hook.owns(enchantment)) return hook.canEnchantItem(enchantment, item);
        }
        return enchantment.canEnchantItem(item);
    }

    // Queued tasks run once, after the next call to loadHooks
    public void onLoad(Runnable runnable) {
        // A null task is dropped rather than queued, so the loop in loadHooks never meets one.
        if(runnable == null) return;
        synchronized (onLoadTasks) {
            onLoadTasks.add(runnable);
        }
    }
}
