/*
 * A top-level command with a name and aliases that dispatches to CommandNodes stored by
 * lower-cased name. execute rejects a disabled command, then reports the empty, unknown-node,
 * no-permission and too-few-arguments cases by throwing CommandContextException with a translation
 * key. Otherwise it resolves each node parameter through the manager's class resolvers into a
 * NodeInvocationContext and runs the node. tabComplete suggests permitted node names for the first
 * argument; after that it delegates to the node, with parsing errors and validation suppressed.
 */
package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.exceptions.CommandContextException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterParsingException;
import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.ArgumentStack;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.Command;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ObjectResolver;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.CommandInvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.ParameterInvocationContext;
import com.norsavo.phoenixshop.sdk.core.internal.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginCommand implements Command, Executable<CommandInvocationContext>, TabCompletion<CommandInvocationContext> {
    
    /**
     * Defaults to false, so execute and tabComplete are rejected by Validate.isTrue until the
     * command is enabled.
     */
    private boolean enabled;
    private final String name;
    private String description = "No description provided";
    private List<String> aliases;
    /**
     * Keys are lower-case so that lookup by the first argument is case-insensitive.
     */
    private Map<String, CommandNode> registeredNodes = new HashMap<>();

    public PluginCommand(String name) {
        this(name, new ArrayList<>());
    }

    public PluginCommand(String name, String...aliases) {
        this(name, Arrays.asList(aliases));
    }

    public PluginCommand(String name, List<String> aliases) {
        this.name = name;
        // Copied so later changes to the caller's list do not reach this command.
        this.aliases = new ArrayList<>(aliases);
    }

    @Override
    public List<CommandNode> getNodes() {
        // Returns a read-only snapshot whose order follows the HashMap, not registration order.
        return Collections.unmodifiableList(new ArrayList<>(registeredNodes.values()));
    }

    public void registerNode(CommandNode.CommandNodeBuilder builder) {
        CommandNode node = builder.build();
        // A node whose lower-cased name is already registered is replaced.
        registeredNodes.put(node.getName().toLowerCase(), node);
    }

    public void registerNode(CommandNode node) {
        // Nodes are looked up by lower-case name
        String key = node.getName() != null ? node.getName().toLowerCase() : null;
        // A node with a null name is stored under the null key; lookups always use a lower-cased
        // argument string.
        registeredNodes.put(key, node);
    }

    @Override
    public void execute(CommandInvocationContext context) {
        Validate.isTrue(enabled, "Command is not enabled");

        List<String> args = context.getArgs();
        context.getLabel();
        Actor issuer = context.getIssuer();

        if (args.isEmpty()) { // /command
            // A bare "/command" lists the syntax of every node the issuer may use.
            throw new CommandContextException(CommandTranslationKeys.INFO, "%commands%", this.getInfoNodes(context));
        }

        // For example, "SET" and "set" both find the node registered as "set".
        CommandNode node = registeredNodes.get(args.get(0).toLowerCase());

        if (node == null) {
            throw new CommandContextException(CommandTranslationKeys.UNKNOWN_COMMAND, "%command%", "/" + context.getLabel());
        }

        if (!node.hasPermission(issuer)) {
            throw new CommandContextException(CommandTranslationKeys.PERMISSION_DENIED);
        }


        // Counts the arguments after the node name. With ["set", "10"] and two required
        // parameters, 1 < 2, so the usage line is shown.
        if ((args.size() - 1) < node.countRequiredParameters()) {
            throw new CommandContextException(CommandTranslationKeys.USAGE, "%syntax%", node.getUsageSyntax(context));
        }

        // Passing false enforces parsing errors and parameter validation.
        NodeInvocationContext nodeContext = this.prepareNodeInvocationContext(context, node, false);
        node.execute(nodeContext);
    }

    private List<Translation> getInfoNodes(InvocationContext context) {
        List<Translation> info = new ArrayList<>();
        for (CommandNode node : registeredNodes.values()) {
            // Nodes the issuer lacks permission for are left out of the info list.
            if (!node.hasPermission(context.getIssuer())) {
                continue;
            }

            info.add(node.getUsageSyntax(context));
        }
        return info;
    }

    @Override
    public List<String> tabComplete(CommandInvocationContext context) {
        Validate.isTrue(enabled, "Command is not enabled");

        List<String> args = context.getArgs();

        // A single argument means the node name itself is being typed.
        if (args.size() == 1) { // /command <node>
            List<String> tabs = new ArrayList<>();
            for (CommandNode node : registeredNodes.values()) {
                if (!node.hasPermission(context.getIssuer())) {
                    continue;
                }

                tabs.add(node.getName());
            }
            return Filters.filter(tabs, args.get(0));
        }

        CommandNode node = registeredNodes.get(args.get(0).toLowerCase());
        if (node == null) {
            return new ArrayList<>();
        }

        // With ["set", "a", "b", "c"] and two parameters, 3 > 2, so nothing is suggested.
        if (args.size() - 1 > node.getParameters().size()) {
            return new ArrayList<>();
        }

        // Validation is skipped so that partial input does not throw while typing.
        NodeInvocationContext nodeContext = this.prepareNodeInvocationContext(context, node, true);
        return node.tabComplete(nodeContext);
    }

    /**
     * Walks the node's parameters in order, and each resolver consumes tokens from one shared
     * ArgumentStack. The pop audit records which tokens a parameter consumed; that text and the
     * resolved value are stored under the parameter's lower-cased name.
     */
    private <T> NodeInvocationContext prepareNodeInvocationContext(CommandInvocationContext commandContext, CommandNode node, boolean skipValidation) throws ParameterParsingException {
        PluginCommandManager manager = commandContext.getManager();

        // Drops the node name, leaving only parameter arguments; the parameter context gets its
        // own copy of this list.
        List<String> arguments = new ArrayList<>(commandContext.getArgs().subList(1, commandContext.getArgs().size()));
        Map<String, String> parametersInput = new HashMap<>();
        Map<String, Object> computedParameters = new HashMap<>();
        ParameterInvocationContext parameterContext = new ParameterInvocationContext(manager, this, commandContext.getLabel(), commandContext.getIssuer(), node, new ArrayList<>(arguments), parametersInput, computedParameters);
        ArgumentStack argumentStack = new ArgumentStack(arguments);

        int index = 0;
        for(NodeParameter<T> parameter : node.getParameters()) {
            // A missing resolver throws here even during tab completion.
            ObjectResolver<ParameterInvocationContext, T> resolver = manager.getResolvers().getClassResolver(parameter.getType());
            T mappedResult = null;
            if (resolver != null) {
                // With no tokens left, the value stays null and may fall back to the default
                // below.
                if (argumentStack.hasNext()) {
                    try {
                        mappedResult = resolver.resolve(parameterContext, argumentStack);
                    } catch (ParameterParsingException | NullPointerException ex) {
                        if(!skipValidation) {
                            throw ex;
                        }
                    }
                }

                // For example, an optional amount with default 1 and no argument typed resolves to
                // 1.
                if (mappedResult == null && parameter.getDefaultValue() != null) {
                    mappedResult = parameter.getDefaultValue();
                }

                // A resolver that popped "10" and "20" gives "10 20". Clearing the audit makes the
                // next parameter start with an empty record.
                String parameterInput = String.join(" ", argumentStack.getPopAudit());
                argumentStack.clearPopAudit();

                parametersInput.put(parameter.getName().toLowerCase(), parameterInput);
                // Null results are stored too, so every parameter name has an entry.
                computedParameters.put(parameter.getName().toLowerCase(), mappedResult);

                if(!skipValidation && parameter.getValidation() != null) {
                    // Runs after the maps are filled, so the check can see this and earlier
                    // parameters.
                    parameter.getValidation().validate(parameterContext, mappedResult);
                }
            } else {
                throw new IllegalStateException("Resolver not found for class " + parameter.getType().getSimpleName() + ". Did you registered?");
            }
        }

        // The node context reuses the same input and value maps, and its arguments exclude the
        // node name.
        return new NodeInvocationContext(commandContext.getManager(), this, commandContext.getLabel(), commandContext.getIssuer(), node, arguments, parametersInput, computedParameters);
    }
}
