/*
 * A typed positional argument of a CommandNode. Its class is the key PluginCommand uses to find a
 * resolver that turns argument text into a value. The parameter also holds an optional flag, a
 * default used when resolution gives null, a tab completion handler and a validation check. The
 * builder copies its values into the private fields, and the class exposes only Lombok getters, so
 * these fields cannot be reassigned from outside after build. getSyntax renders the parameter for
 * usage lines.
 */
package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ParameterValidation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.parameters.Parameter;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.ParameterInvocationContext;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class NodeParameter<T> implements Parameter {
    public static <T> NodeParameterBuilder<T> builder(String name, Class<T> type) {
        return new NodeParameterBuilder<>(name, type);
    }

    private final String name;
    /**
     * Looked up in the manager's class resolvers; a type with no resolver makes command
     * preparation throw IllegalStateException.
     */
    private final Class<T> type;

    /**
     * An optional parameter just means that the argument does not need to be specified at the command invocation.
     * This does not mean that an optional parameter has no default/fallback value.
     */
    @Deprecated
    private boolean optional;
    /**
     * Substituted only when the resolver returns null or no argument was left to resolve.
     */
    private T defaultValue;
    /**
     * Consulted only when the typed argument sits at this parameter's position.
     */
    private TabCompletion<NodeInvocationContext> tabCompletion;
    /**
     * Receives the resolved value, which may be null or the default.
     */
    private ParameterValidation<ParameterInvocationContext, T> validation;

    public NodeParameter(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Optional parameters render in square brackets and required ones in angle brackets, each with
     * its own &-prefixed format code, e.g. "&9<amount>".
     */
    public String getSyntax(InvocationContext invocation) {
        if (this.optional) {
            return "&3[" + getDisplayName(invocation) + "]"; // TODO: Make a GlobalTranslationKey or Translation for enum
        }

        return "&9<" + getDisplayName(invocation) + ">"; // TODO: Make a GlobalTranslationKey or Translation for enum
    }

    private String getDisplayName(InvocationContext invocation) {
        // Looks up "command.parameter." plus the lower-cased name and uses the first translated
        // line. If no translation exists, the raw name is shown.
        String[] translated = invocation.getPlugin().getTranslationsProvider().translateOrNull(Translatable.key("command.parameter." + name.toLowerCase()));
        return translated != null ? translated[0] : name;
    }

    public static class NodeParameterBuilder<T> {
        private final String name;
        private Class<T> type;
        private boolean optional;
        private T defaultValue;
        private TabCompletion<NodeInvocationContext> tabCompletion;
        private ParameterValidation<ParameterInvocationContext, T> validation;

        public NodeParameterBuilder(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public NodeParameterBuilder<T> optional() {
            this.optional = true;
            return this;
        }

        public NodeParameterBuilder<T> optional(boolean optional) {
            this.optional = optional;
            return this;
        }

        public NodeParameterBuilder<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public NodeParameterBuilder<T> onTabComplete(TabCompletion<NodeInvocationContext> tabCompletion) {
            this.tabCompletion = tabCompletion;
            return this;
        }

        public NodeParameterBuilder<T> onValidate(ParameterValidation<ParameterInvocationContext, T> validation) {
            this.validation = validation;
            return this;
        }

        public NodeParameter<T> build() {
            // The constructor sets only name and type, so the remaining settings are copied field
            // by field.
            NodeParameter<T> nodeParameter = new NodeParameter<>(name, type);
            nodeParameter.optional = this.optional;
            nodeParameter.defaultValue = this.defaultValue;
            nodeParameter.tabCompletion = this.tabCompletion;
            nodeParameter.validation = this.validation;
            return nodeParameter;
        }
    }
}
