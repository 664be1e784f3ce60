/*
 * Holds the state of a command call once it has reached a node: the raw text given for each named
 * parameter and the values computed from it, alongside the manager, command, label, issuer and
 * argument list. Lombok adds setters for every field and getters for those without a hand-written
 * one, and the two map getters here return read-only views instead of the maps themselves.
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
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

@Getter
@Setter
public class NodeInvocationContext implements InvocationContext {

    private PluginCommandManager manager;
    private PluginCommand command;
    private String label;
    private Actor issuer;
    private CommandNode node;
    private List<String> arguments;
    private Map<String, String> parametersInput;
    private Map<String, Object> computedParameters;

    public NodeInvocationContext(PluginCommandManager manager, PluginCommand command, String label, Actor issuer, CommandNode node, List<String> arguments, Map<String, String> parametersInput, Map<String, Object> computedParameters) {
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
        // A missing key is an error, but a key mapped to null counts as an absent value and
        // returns null; a value of another type throws ClassCastException, so asking Integer.class
        // for a stored Long fails.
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
        if (!this.parametersInput.containsKey(parameter))
            throw new IllegalArgumentException("Parameter not found: " + parameter);
        // Throws for a name absent from the map; a name present with a null value returns null.
        return this.parametersInput.get(parameter);
    }

    public boolean containsParameterInput(String parameter) {
        // True only when the key exists and its text has at least one character, so a parameter
        // given as empty text counts as not supplied here, while getParameterInput would still
        // return that text.
        return this.parametersInput.containsKey(parameter) && !this.parametersInput.getOrDefault(parameter, "").isEmpty();
    }

    public Map<String, String> getParametersInput() {
        // Callers cannot modify this view, and it follows later changes to the underlying map,
        // though not a replacement made with setParametersInput.
        return Collections.unmodifiableMap(this.parametersInput);
    }

    public Map<String, Object> getComputedParameters() {
        return Collections.unmodifiableMap(this.computedParameters);
    }
}
