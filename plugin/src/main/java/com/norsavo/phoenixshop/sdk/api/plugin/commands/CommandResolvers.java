package com.norsavo.phoenixshop.sdk.api.plugin.commands;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ObjectResolver;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;

import java.util.Map;

/**
 * Holds a collection of {@link ObjectResolver}s, keyed by the type they resolve.
 *
 * A {@link ObjectResolver} is responsible for resolving objects from a user's argument stack
 * within a specific {@link InvocationContext}.
 */
public interface CommandResolvers {
    CommandManager getManager();

    /**
     * Each class maps to the resolver that turns arguments into objects of that class.
     */
    Map<Class<?>, ObjectResolver<? extends InvocationContext, ?>> getResolverMap();

    /**
     * Retrieves the {@link ObjectResolver} for the given class, typed to that class.
     */
    <T> ObjectResolver<? extends InvocationContext, T> getClassResolver(Class<T> cls);
}
