/*
 * Builds a command node that takes one target argument followed by named subcommands, so usage
 * reads as "/label name <target> child args". The constructor keeps a required copy of the target
 * and gives the node itself an optional copy as its only parameter. Each added child is rebuilt so
 * that its parameter list starts with that required target, and it is stored under its lowercased
 * name. The Builder applies every setting to one node instance.
 */
package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ParentCommandNode extends CommandNode {

    private final NodeParameter<?> target;
    private final Map<String, CommandNode> children = new LinkedHashMap<>();

    public ParentCommandNode(String name, NodeParameter<?> target) {
        super(name);
        // The stored copy is required because children must receive it, while the node's own
        // parameter is optional so the parent can run without a target.
        this.target = copy(target, false);
        setParameters(new ArrayList<>(Collections.singletonList(copy(target, true))));
    }

    /**
     * Rebuilds the parameter with the same name, type, default value, tab completion and
     * validation, so only the optional flag differs from the source.
     */
    private static <T> NodeParameter<T> copy(NodeParameter<T> source, boolean optional) {
        return NodeParameter.builder(source.getName(), source.getType())
            .optional(optional)
            .defaultValue(source.getDefaultValue())
            .onTabComplete(source.getTabCompletion())
            .onValidate(source.getValidation())
            .build();
    }

    public static Builder parent(String name, NodeParameter.NodeParameterBuilder<?> target) {
        return new Builder(name, target.build());
    }

    public static class Builder {
        private final ParentCommandNode node;
        private Builder(String name, NodeParameter<?> target) {
            this.node = new ParentCommandNode(name, target);
        }
        public Builder description(String description) { node.setDescription(description); return this; }
        public Builder permission(String permission) { node.setPermission(permission); return this; }
        public Builder onExecute(Executable<NodeInvocationContext> execution) {
            node.setExecution(execution); return this;
        }
        public Builder child(CommandNodeBuilder child) { node.child(child); return this; }
        public ParentCommandNode build() { return node; }
    }

    // The child's parameters are the parent's target followed by its own parameters.
    public ParentCommandNode child(CommandNodeBuilder builder) {
        CommandNode built = builder.build();
        // The list uses the raw type because the target and the child's own parameters can have
        // different value types.
        List<NodeParameter> childParameters = new ArrayList<>();
        childParameters.add(target);
        childParameters.addAll(built.getParameters());
        // The instance initializer copies the built node's settings into a new node whose
        // parameters put the target first.
        CommandNode child = new CommandNode(built.getName()) {{
            setDescription(built.getDescription());
            setPermission(built.getPermission());
            setParameters(childParameters);
            setExecution(built.getExecution());
        }};
        // A later child whose name differs only in case replaces the earlier one and keeps its
        // place in the insertion order.
        children.put(child.getName().toLowerCase(Locale.ROOT), child);
        return this;
    }

    public Optional<CommandNode> getChild(String name) {
        return Optional.ofNullable(name == null ? null : children.get(name.toLowerCase(Locale.ROOT)));
    }

    public List<String> getChildNames(Actor issuer) {
        List<String> names = new ArrayList<>();
        for (CommandNode child : children.values())
            if (child.hasPermission(issuer))
                names.add(child.getName());
        return names;
    }

    public Translation getChildUsageSyntax(InvocationContext context, CommandNode child) {
        // Skipping the first parameter drops the target, which the command text already shows. For
        // example, label "shop", node "item", target "<id>" and child "give" give "/shop item <id>
        // give".
        String arguments = child.getParameters().stream()
            .skip(1)
            .map(parameter -> parameter.getSyntax(context))
            .collect(Collectors.joining(" "));
        return CommandTranslationKeys.SYNTAX.withArguments("%command%",
            "/" + context.getLabel() + " " + getName() + " " + target.getSyntax(context) + " " + child.getName(),
            "%arguments%", arguments,
            "%description%", Optional.ofNullable(child.getDescription()).orElse("No description specified"));
    }
}
