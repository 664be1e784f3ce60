/*
 * Builds the editor screen for one top-level command, letting the viewer switch it on or off,
 * change its name, edit its aliases and open its subcommands screen. onPrepare looks up the
 * command's entry and settings once, then adds components whose change callbacks write directly
 * into that settings object and then call apply. apply queues a configuration save, resends
 * commands when sync reports true, and refreshes the view so every button shows the new values.
 * Names and aliases are cleaned first, and a value is refused or dropped if it is not a valid
 * command name or takenElsewhere finds it on another top-level command.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ConfiguredCommands;
import com.norsavo.phoenixshop.configurations.CommandSettings;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

public class EditorCommandLayout extends EditorFacade.EditorLayout {

    /**
     * Screen key passed to title and description to look up each button's text.
     */
    private static final String SCREEN = "command";

    /**
     * Identifies the command being edited; used to find its entry and to skip that entry in
     * takenElsewhere.
     */
    private final String id;

    public EditorCommandLayout(PhoenixShop shop, String id, ContainerLayout parent) {
        // The command's label replaces %command% in the title.
        super(shop, Translatable.key("editor.titles.command", "%command%", shop.getCommands().label(id)), parent);
        this.id = id;
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        ConfiguredCommands commands = shop.getCommands();
        ConfiguredCommands.Entry entry = commands.entry(id);
        // With no entry for this id, the screen is left without any components.
        if (entry == null) return;
        CommandSettings settings = commands.settings(entry);

        // Status.
        if (entry.isCanDisable()) {
            // Only commands that allow disabling get this toggle; the dye colour is picked from
            // the state when the screen is prepared.
            boolean enabled = settings.isEnabled();
            addComponent(view, new EditableBoolean(
                    SlotCompound.from(2, rows()),
                    createData(enabled ? XMaterial.LIME_DYE : XMaterial.GRAY_DYE,
                            title(SCREEN, "status"), description(SCREEN, "status")),
                    label("status"), enabled)
                    .setOnValueChange(value -> {
                        settings.setEnabled(value);
                        apply(view);
                    })
                    .setFixedPosition(true));
        }

        // Base command name.
        addComponent(view, new EditableString(
                SlotCompound.from(3, 2),
                createData(XMaterial.NAME_TAG,
                        title(SCREEN, "name"), description(SCREEN, "name")),
                label("command"), settings.name(entry.getDefaultName()))
                .addModifier(CommandSettings::clean)
                .addValidator(ConfiguredCommands::isValidName,
                        Translatable.key("editor.validation.not-a-command-name"))
                .addValidator(value -> !takenElsewhere(value),
                        Translatable.key("editor.validation.command-name-taken"))
                .setOnValueChange(value -> {
                    // The edited name is stored with setAlternative, while the field's starting
                    // value comes from settings.name with the entry's default name.
                    settings.setAlternative(value);
                    apply(view);
                }));

        // Aliases.
        EditableStringList aliases = new EditableStringList(
                SlotCompound.from(5, 2),
                createData(XMaterial.BOOK,
                        title(SCREEN, "aliases"), description(SCREEN, "aliases")),
                label("command"), settings.cleanAliases());
        // An empty list shows the labels.empty text; otherwise each alias gets its own line, so
        // ["s", "sellall"] becomes "§7▪ /s" and "§7▪ /sellall".
        aliases.setFormatter(shown -> {
            if (shown.isEmpty()) return Translatable.key("labels.empty");
            List<String> lines = new ArrayList<>();
            for (String alias : shown) lines.add("§7▪ /" + alias);
            return Translatable.literal(lines.toArray(new String[0]));
        });
        aliases.setOnValueChange(typed -> {
            // Bad aliases are filtered out silently instead of rejecting the edit: each one is
            // cleaned, then kept only if it is valid, not already kept earlier in this list, and
            // not used by another command. For example, ["shop", "shop"] keeps a single "shop".
            List<String> clean = new ArrayList<>();
            for (String alias : typed) {
                String name = CommandSettings.clean(alias);
                if (ConfiguredCommands.isValidName(name) && !clean.contains(name) && !takenElsewhere(name)) {
                    clean.add(name);
                }
            }
            // The filtered list replaces the stored aliases as a whole.
            settings.setAliases(clean);
            apply(view);
        });
        addComponent(view, aliases);

        // Subcommands.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(7, 2),
                createData(XMaterial.CHAIN_COMMAND_BLOCK,
                        title(SCREEN, "subcommands"), description(SCREEN, "subcommands")),
                new EditorSubcommandsLayout(shop, id, this)));
    }

    /**
     * Whether the name is already the base / alias of another top-level command.
     */
    private boolean takenElsewhere(String name) {
        ConfiguredCommands commands = shop.getCommands();
        for (ConfiguredCommands.Entry other : commands.entries()) {
            // Skipping the edited command means its own current name and aliases never count as
            // taken.
            if (other.getId().equals(id)) continue;
            CommandSettings settings = commands.settings(other);
            // Exact string equality against the other command's effective name and cleaned
            // aliases, so both sides need to be in cleaned form for a clash to be found.
            if (settings.name(other.getDefaultName()).equals(name)) return true;
            if (settings.cleanAliases().contains(name)) return true;
        }
        return false;
    }

    /**
     * Runs after every edit in this screen.
     */
    private void apply(ContainerView view) {
        ConfiguredCommands commands = shop.getCommands();
        shop.getPlatform().getConfigurationWorker().queueSave();
        // Commands are resent only when sync returns true.
        if (commands.sync()) commands.resendCommands();
        refresh(view);
    }

}
