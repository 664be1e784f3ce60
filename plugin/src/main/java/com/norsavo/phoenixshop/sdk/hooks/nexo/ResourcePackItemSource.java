/*
 * Adapts CorruptedResourcePack's item object through three method handles bound at construction,
 * turning its Optional results into nullable values and its id set into a list of strings. bind
 * resolves the API types through the service object's class loader and fetches the items object
 * once. It throws if the service, a type, a method or the items object is missing. After binding,
 * each call catches every Throwable and returns null or an empty list, and only the first failure
 * of this instance reaches the callback.
 */
package com.norsavo.phoenixshop.sdk.hooks.nexo;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * CorruptedResourcePack's item API behind plugin-boundary reflection. Only the
 * first failure is reported.
 */
final class ResourcePackItemSource implements ItemSource {

    static final String API_CLASS = "com.corruptedlands.resourcepack.api.CorruptedResourcePackApi";
    static final String ITEMS_CLASS = "com.corruptedlands.resourcepack.api.item.CustomItems";
    /**
     * This is the constant int argument passed with the id to every create call.
     */
    private static final int SINGLE = 1;

    private final MethodHandle create;
    private final MethodHandle id;
    private final MethodHandle ids;
    private final BiConsumer<String, Throwable> failures;
    /**
     * Once set, this is never cleared, so a new instance from bind is needed to report again.
     */
    private volatile boolean failureReported;

    private ResourcePackItemSource(MethodHandle create, MethodHandle id, MethodHandle ids,
                                   BiConsumer<String, Throwable> failures) {
        this.create = create;
        this.id = id;
        this.ids = ids;
        this.failures = failures;
    }

    /** Binds the registered CorruptedResourcePackApi service to its CustomItems bridge. */
    static ResourcePackItemSource bind(Object api, BiConsumer<String, Throwable> failures) throws Throwable {
        if (api == null)
            throw new IllegalStateException("CorruptedResourcePackApi service is not registered");
        ClassLoader loader = api.getClass().getClassLoader();
        Class<?> apiType = Class.forName(API_CLASS, false, loader);
        Class<?> itemsType = Class.forName(ITEMS_CLASS, false, loader);
        // A public lookup finds only public members; a method that is missing or has a different
        // signature throws here and aborts bind.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Object items = lookup.findVirtual(apiType, "items", MethodType.methodType(itemsType)).invoke(api);
        if (items == null)
            throw new IllegalStateException("CorruptedResourcePackApi.items() returned null");
        // bindTo fixes the items object as the receiver, so each handle takes only the call
        // arguments, matching the invokeExact calls below.
        return new ResourcePackItemSource(
                lookup.findVirtual(itemsType, "create",
                        MethodType.methodType(Optional.class, String.class, int.class)).bindTo(items),
                lookup.findVirtual(itemsType, "id",
                        MethodType.methodType(Optional.class, ItemStack.class)).bindTo(items),
                lookup.findVirtual(itemsType, "ids", MethodType.methodType(Set.class)).bindTo(items),
                failures);
    }

    @Override
    public @Nullable ItemStack create(String id) {
        try {
            // invokeExact needs the exact call-site type, (String, int) returning Optional, which
            // the cast supplies; any mismatch throws, and the throw is caught and reported.
            Object stack = ((Optional<?>) create.invokeExact(id, SINGLE)).orElse(null);
            // An empty Optional, or a value that is not an ItemStack, yields null.
            return stack instanceof ItemStack ? (ItemStack) stack : null;
        } catch (Throwable failure) {
            report("create item '" + id + "'", failure);
            return null;
        }
    }

    @Override
    public @Nullable String id(ItemStack itemStack) {
        try {
            Object result = ((Optional<?>) id.invokeExact(itemStack)).orElse(null);
            return result instanceof String ? (String) result : null;
        } catch (Throwable failure) {
            report("read the item id of a " + itemStack.getType() + " stack", failure);
            return null;
        }
    }

    @Override
    public Collection<String> ids() {
        try {
            // The cast to Set fixes the call-site return type that invokeExact checks.
            Set<?> keys = (Set<?>) ids.invokeExact();
            Collection<String> result = new ArrayList<>(keys.size());
            for (Object key : keys)
                if (key instanceof String) result.add((String) key);
            return result;
        } catch (Throwable failure) {
            report("list its item ids", failure);
            // An empty list still lets NexoProvider merge in the Nexo ids.
            return Collections.emptyList();
        }
    }

    private void report(String action, Throwable failure) {
        if (failureReported) return;
        failureReported = true;
        failures.accept(action, failure);
    }
}
