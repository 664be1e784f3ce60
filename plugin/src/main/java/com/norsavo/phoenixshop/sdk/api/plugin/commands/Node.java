/*
 * A command node that both executes and tab-completes in one invocation context type, and carries
 * a name, description, permission string and parameters.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.parameters.Parameter;

import java.util.List;

/**
 * Inheriting both Executable<T> and TabCompletion<T> binds execution and completion to the same
 * context type T.
 */
public interface Node<T extends InvocationContext> extends Executable<T>, TabCompletion<T> {
    String getName();
    String getDescription();
    String getPermission();
    List<? extends Parameter> getParameters();
}
