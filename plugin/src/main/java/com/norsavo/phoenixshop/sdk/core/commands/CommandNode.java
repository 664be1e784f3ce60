/*
 * A subcommand such as "set" in "/wallet set player 200", holding a name, an optional description
 * and permission, an ordered list of parameters and an optional action to run. PluginCommand looks
 * a node up by its first argument, then checks hasPermission and countRequiredParameters before it
 * runs execute. The node receives a context built from the arguments that follow the node name.
 * tabComplete matches the last typed argument to the parameter at the same position. The class is
 * abstract, so CommandNodeBuilder.build returns an anonymous subclass filled through the Lombok
 * setters.
 */
package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.Node;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ParameterValidation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.parameters.Parameter;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.ParameterInvocationContext;
import com.norsavo.phoenixshop.sdk.core.internal.Filters;
import com.norsavo.phoenixshop.sdk.utilities.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

/**
 * Class that represents the basic CommandNode implementation for commands such as:
 * /wallet set player 200
 * The execution is the last code that is executed in the command chain.
 */
@Getter
@Setter
public abstract class CommandNode implements Node<NodeInvocationContext> {
    /**
     * The name given here can still be changed later with CommandNodeBuilder.name before build is
     * called.
     */
    public static CommandNodeBuilder builder(String name) {
        return new CommandNodeBuilder(name);
    }

    private final String name;
    private @Nullable String description;
    private @Nullable String permission;
    /**
     * List order is positional: the first argument after the node name feeds the first parameter,
     * and so on.
     */
    private List<NodeParameter> parameters = new ArrayList<>();
    /**
     * When null, execute does nothing.
     */
    private @Nullable Executable<NodeInvocationContext> execution;

    public CommandNode(String name) {
        this.name = name;
    }

    /**
     * Counts only the parameters that are not optional. For example, [amount, player (optional)]
     * gives 1, and PluginCommand compares that count against the number of arguments after the
     * node name.
     */
    public int countRequiredParameters() {
        int count = 0;
        for (Parameter parameter : parameters) {
            if(!parameter.isOptional()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Grants access when the permission is empty or directly held; otherwise tries each parent
     * node, so "shop.wallet.set" also passes for holders of "shop.wallet" or "shop".
     */
    public boolean hasPermission(Actor issuer) {
        if (Objects.isEmpty(permission)) {
            return true;
        }

        if (issuer.hasPermission(permission)) {
            return true;
        }

        String current = permission;

        // Walk up the permission hierarchy (a.b.c -> a.b -> a)
        for (int checks = 0; checks < 32; ++checks) {
            int idx = current.lastIndexOf('.');
            // Stops when no dot is left or the only dot is the first character, so an empty prefix
            // is never checked.
            if (idx <= 0) {
                break;
            }

            current = current.substring(0, idx);
            if (issuer.hasPermission(current)) {
                return true;
            }
        }

        return false;
    }

    public Translation getUsageSyntax(InvocationContext context) {
        // Joins each parameter's syntax with spaces, e.g. "&9<amount> &3[player]".
        String parameters = this.parameters.stream().map(p -> p.getSyntax(context)).collect(Collectors.joining(" "));
        // For label "wallet" and node "set", the command text becomes "/wallet set"; a missing
        // description is replaced by the fixed fallback text.
        return CommandTranslationKeys.SYNTAX.withArguments(
                "%command%", "/" + context.getLabel() + " " + this.name,
                "%arguments%", parameters,
                "%description%",Optional.ofNullable(this.description).orElse("No description specified"));
    }

    @Override
    public void execute(NodeInvocationContext context) {
        if (execution != null) {
            execution.execute(context);
        }
    }

    @Override
    public List<String> tabComplete(NodeInvocationContext context) {
        List<String> args = context.getArguments();
        // With no arguments there is no parameter position to complete.
        if (args.isEmpty()) {
            return new ArrayList<>();
        }

        // The last argument is the one being typed. For ["10", "ab"] the index is 1, so the second
        // parameter supplies suggestions, narrowed by Filters.filter against "ab".
        int index = args.size() - 1;
        // More arguments than parameters yields no suggestions.
        if(index < 0 || index >= this.getParameters().size()) {
            return new ArrayList<>();
        }

        NodeParameter parameter = this.getParameters().get(index);
        TabCompletion<NodeInvocationContext> completion = parameter.getTabCompletion();
        // Parameters without a completion handler offer nothing.
        if(completion == null) {
            return new ArrayList<>();
        }

        List<String> result = completion.tabComplete(context);
        String lastArg = args.get(index);
        return Filters.filter(result, lastArg);
    }

    /**
     * Builder for an anonymous CommandNode. onExecute and execution both set what the built node
     * runs; the last one given wins.
     */
    public static class CommandNodeBuilder {
        /**
         * Mirrors the last value passed to execution(...) and appears only in toString; build
         * reads onExecute.
         */
        private Executable<NodeInvocationContext> execution;
        private String name;
        private String description;
        private String permission;
        /**
         * Starts empty. The list is handed to the built node as is, so nodes built twice from one
         * builder share the same list.
         */
        private List<NodeParameter> parameters = new ArrayList<>();
        /**
         * What build installs as the node's execution, set by either onExecute or execution.
         */
        private Executable<NodeInvocationContext> onExecute;

        public CommandNodeBuilder(String name) {
            this.name = name;
        }

        public CommandNodeBuilder description(String description) {
            this.description = description;
            return this;
        }

        public CommandNodeBuilder permission(String permission) {
            this.permission = permission;
            return this;
        }

        /**
         * Adds a required parameter, since the parameter builder's optional flag defaults to
         * false.
         */
        public CommandNodeBuilder parameter(String name, Class<?> type) {
            this.parameters.add(NodeParameter.builder(name, type).build());
            return this;
        }

        public CommandNodeBuilder parameter(String name, Class<?> type, boolean optional) {
            this.parameters.add(NodeParameter.builder(name, type).optional(optional).build());
            return this;
        }

        /**
         * The type argument ties the default value to the parameter's declared class.
         */
        public <T> CommandNodeBuilder parameter(String name, Class<T> type, boolean optional, T defaultValue) {
            this.parameters.add(NodeParameter.builder(name, type).optional(optional).defaultValue(defaultValue).build());
            return this;
        }

        public CommandNodeBuilder parameter(String name, Class<?> type, TabCompletion<NodeInvocationContext> tabCompletion) {
            this.parameters.add(NodeParameter.builder(name, type).onTabComplete(tabCompletion).build());
            return this;
        }

        /**
         * The validation runs only on execution paths; PluginCommand skips it during tab
         * completion.
         */
        public <T> CommandNodeBuilder parameter(String name, Class<T> type, TabCompletion<NodeInvocationContext> tabCompletion, ParameterValidation<ParameterInvocationContext, T> validation) {
            this.parameters.add(NodeParameter.builder(name, type).onTabComplete(tabCompletion).onValidate(validation).build());
            return this;
        }

        public CommandNodeBuilder parameters(List<NodeParameter> parameters) {
            // Replaces every parameter added so far with the given list, which may be null.
            this.parameters = parameters;
            return this;
        }

        public CommandNodeBuilder parameters(NodeParameter... params) {
            // Recreates the list when parameters(List) stored null.
            if (this.parameters == null) {
                this.parameters = new ArrayList<>();
            }

            this.parameters.addAll(Arrays.asList(params));
            return this;
        }

        public CommandNodeBuilder parameters(NodeParameter.NodeParameterBuilder... params) {
            if (this.parameters == null) {
                this.parameters = new ArrayList<>();
            }

            // Each parameter builder is built here, at the time of the call.
            this.parameters.addAll(Arrays.stream(params).map(NodeParameter.NodeParameterBuilder::build).collect(Collectors.toList()));
            return this;
        }

        public CommandNodeBuilder onExecute(Executable<NodeInvocationContext> onExecute) {
            this.onExecute = onExecute;
            return this;
        }

        /**
         * The anonymous subclass copies the builder's fields in an instance initializer, which
         * runs after the CommandNode constructor has set the name.
         */
        public CommandNode build() {
            return new CommandNode(this.name) {{
                this.setDescription(description);
                this.setPermission(permission);
                this.setParameters(parameters);
                this.setExecution(onExecute);
            }};
        }

        public CommandNodeBuilder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Also sets onExecute, so this call and onExecute overwrite each other.
         */
        public CommandNodeBuilder execution(@Nullable Executable<NodeInvocationContext> execution) {
            this.execution = execution;
            this.onExecute = execution;
            return this;
        }

        @Override
        public String toString() {
            return "CommandNode.CommandNodeBuilder(name=" + this.name + ", description=" + this.description + ", permission="
                    + this.permission + ", parameters=" + this.parameters + ", execution=" + this.execution + ")";
        }
    }
}
