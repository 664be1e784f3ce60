/*
 * Holds what a parameter resolver sees during a command call: the manager, command, label, issuer,
 * current node, argument list and the raw and computed parameter maps. Apart from label, the
 * fields are final and only getters are generated, so a context keeps the same references for its
 * whole life. The resolvers registered in DefaultCommandResolvers take this type as their context.
 */
package com.norsavo.phoenixshop.sdk.core.commands.contexts;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommand;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommandManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
public class ParameterInvocationContext implements InvocationContext {

    private final PluginCommandManager manager;
    private final PluginCommand command;
    private String label;
    private final Actor issuer;
    private final CommandNode node;
    private final List<String> arguments;
    private final Map<String, String> parametersInput;
    private final Map<String, Object> computedParameters;

    public ParameterInvocationContext(PluginCommandManager manager, PluginCommand command, String label, Actor issuer, CommandNode node, List<String> arguments, Map<String, String> parametersInput, Map<String, Object> computedParameters) {
        this.manager = manager;
        this.command = command;
        this.label = label;
        this.node = node;
        this.issuer = issuer;
        this.arguments = arguments;
        this.parametersInput = parametersInput;
        this.computedParameters = computedParameters;
    }

    @Nullable
    public <T> T getComputedParameter(String parameter, Class<T> clazz) {
        // An unknown name throws IllegalArgumentException, a name mapped to null returns null, and
        // a value that is not an instance of clazz throws ClassCastException; isInstance accepts
        // subclasses, so Number.class matches a stored Integer.
        if (!this.computedParameters.containsKey(parameter))
            throw new IllegalArgumentException("Parameter not found: " + parameter);
        Object value = this.computedParameters.get(parameter);
        if (value == null)
            return null;
        if (!clazz.isInstance(value))
            throw new ClassCastException("Parameter " + parameter + " is not of type " + clazz.getName());
        return clazz.cast(value);
    }

    @Nullable
    public String getParameterInput(String parameter) {
        // Throws for a name absent from the map; a name mapped to null returns null.
        if (!this.parametersInput.containsKey(parameter))
            throw new IllegalArgumentException("Parameter not found: " + parameter);
        return this.parametersInput.get(parameter);
    }

    public Map<String, String> getParametersInput() {
        // A read-only view, so resolvers cannot add or change inputs, though it still reflects
        // changes to the map this context holds.
        return Collections.unmodifiableMap(this.parametersInput);
    }

    public Map<String, Object> getComputedParameters() {
        return Collections.unmodifiableMap(this.computedParameters);
    }
}
