package com.norsavo.phoenixshop.sdk.api.plugin.commands.components;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.ArgumentStack;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;

/**
 * Represents a contract for resolving an object of a specific type ({@code O}) from a
 * user's command arguments, within a given context ({@code C}).
 *
 * The object resolver uses an {@link ArgumentStack} to consume tokens and produce an object.
 */
public interface ObjectResolver<C extends InvocationContext, O> {
    /**
     * Resolvers consume the tokens they use by popping them from the given stack.
     */
    O resolve(C context, ArgumentStack arguments);
}
