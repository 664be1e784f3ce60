/*
 * A single action that runs against an invocation context of type T.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.components;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;

public interface Executable<T extends InvocationContext> {
    void execute(T context);
}
