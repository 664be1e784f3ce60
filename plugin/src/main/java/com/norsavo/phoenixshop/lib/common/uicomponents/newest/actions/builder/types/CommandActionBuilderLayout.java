/*
 * Builds console or player command actions from a target and a list of command lines. The Holder
 * starts with the console target and no commands. One component edits the target and another edits
 * the command list, each writing back into the holder. canCreate, arguments and createActions all
 * go through validCommands, which drops blank lines. So creation needs at least one non-blank
 * line, and createActions makes one action per such line, all with the same target.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandActionBuilderLayout extends ActionTypeBuilderLayout<CommandActionBuilderLayout.Holder> {
    /**
     * Order matters here: the first entry is the Holder's default target.
     */
    private static final List<String> TARGETS = Arrays.asList("console", "player");

    public CommandActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        addComponent(view, new EditableListSingleOption<>(
                SlotCompound.from(4, 2),
                createData(XMaterial.SLIME_BALL, Translatable.key("layout.actions.builder.fields.command-target.title"), Translatable.key("layout.actions.builder.fields.command-target.description", "%type%", typeName())),
                TARGETS,
                holder.target
        ).setItemFormatter(value -> Translatable.literal(StringUtil.humanize(value))).setOnOptionChange(value -> holder.target = value));

        addComponent(view, new EditableStringList(SlotCompound.from(6, 2),
                createData(XMaterial.COMMAND_BLOCK, Translatable.key("layout.actions.builder.fields.command.title"), Translatable.key("layout.actions.builder.fields.command.description", "%type%", typeName())),
                Translatable.key("layout.actions.builder.fields.command.label"),
                holder.commands
        ).setOnValueChange(value -> holder.commands = value));
    }

    @Override
    public Holder createHolder() {
        return new Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        return !validCommands(holder).isEmpty();
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // The target is stored as given, with no lookup in TARGETS. The array needs at least two
        // elements and yields a one-line command list.
        holder.target = arguments[0];
        holder.commands = Lists.newArrayList(arguments[1]);
    }

    @Override
    protected String[] arguments(Holder holder) {
        // Only the first non-blank line is written. For example, lines ["", "say hi", "heal"] give
        // {target, "say hi"}. get(0) throws if there is no non-blank line, which is the same
        // condition under which canCreate returns false.
        return new String[] { holder.target, validCommands(holder).get(0) };
    }

    @Override
    protected List<Action> createActions(Holder holder) {
        List<Action> actions = Lists.newArrayList();
        for (String command : validCommands(holder)) {
            actions.add(type.createAction(holder.target, command));
        }

        return actions;
    }

    /**
     * Returns a new list and leaves holder.commands untouched. Lines are kept as written, so
     * surrounding spaces stay, and only whitespace-only lines are skipped.
     */
    private static List<String> validCommands(Holder holder) {
        List<String> commands = Lists.newArrayList();
        for (String command : holder.commands) {
            if (command.trim().isEmpty()) {
                continue;
            }

            commands.add(command);
        }

        return commands;
    }

    public static class Holder {
        private String target = TARGETS.get(0);
        private List<String> commands = new ArrayList<>();
    }
}
