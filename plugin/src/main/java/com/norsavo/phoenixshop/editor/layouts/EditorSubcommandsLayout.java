/*
 * Editor screen that lists the subcommands of one configured command in a six-row paginated grid
 * and lets the viewer rename or reset each one. A left click opens a text prompt through rename,
 * whose callback checks the input, looks for clashes with taken, writes through
 * CommandSettings.rename and then calls apply. A right click resets the subcommand at once. The
 * command entry is looked up again by id on every use, so if it disappears the list shows nothing
 * and the actions do nothing.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ConfiguredCommands;
import com.norsavo.phoenixshop.configurations.CommandSettings;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Renames the <b>subcommands</b> of a configured command. An empty input or
 * the default name resets a subcommand to its default name.
 */
public class EditorSubcommandsLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "subcommands";

    /**
     * Key for every shop.getCommands() lookup; it also fills the %command% placeholder in the
     * title.
     */
    private final String id;

    public EditorSubcommandsLayout(PhoenixShop shop, String id, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.subcommands", "%command%", shop.getCommands().label(id)), parent);
        this.id = id;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Entries());
    }

    /**
     * Not cached, so later edits or removal of the command are picked up; may return null.
     */
    private ConfiguredCommands.Entry entry() {
        return shop.getCommands().entry(id);
    }

    private List<String> subcommands() {
        ConfiguredCommands.Entry entry = entry();
        // A missing entry yields an empty list, so the paginated list renders no items instead of
        // failing.
        return entry == null ? new ArrayList<>() : entry.subcommands();
    }

    /**
     * original is the default subcommand name, the same value the entry's lore shows as its
     * default name; the prompt is prefilled with its current name, settings.subcommand(original).
     */
    private void rename(Player viewer, String original) {
        ConfiguredCommands.Entry entry = entry();
        if (entry == null) {
            return;
        }
        CommandSettings settings = shop.getCommands().settings(entry);
        askText(viewer, Text.strip(
                        Translations.t("editor.subcommands.rename")[0]),
                settings.subcommand(original), input -> {
                    // The callback runs only after the viewer answers; if they have left by then,
                    // nothing is saved or reopened.
                    if (!viewer.isOnline()) {
                        return;
                    }
                    String typed = CommandSettings.clean(input);
                    // Typing the default back, for example "buy" for original "buy", stores an
                    // empty name, which resets the subcommand just like an empty input.
                    if (typed.isEmpty() || typed.equals(original)) {
                        settings.rename(original, ""); // Enter / same name → default
                        apply();
                    } else if (!ConfiguredCommands.isValidName(typed)) {
                        viewer.sendMessage(Translations.t(
                                "command-settings.invalid-name", "%name%", typed));
                    } else if (taken(entry, settings, original, typed)) {
                        viewer.sendMessage(Translations.t(
                                "command-settings.subcommand-taken", "%name%", typed));
                    } else {
                        settings.rename(original, typed);
                        apply();
                    }
                    // Reached from all three branches, so the viewer always returns to the list
                    // after answering the prompt while online.
                    open(viewer);
                });
    }

    /**
     * Checks the typed name against every other subcommand's default and current name, skipping
     * the one being renamed so it can keep its own name. With "buy" and "sell", where sell is
     * renamed "shop", typing "shop" or "sell" for buy returns true.
     */
    private static boolean taken(ConfiguredCommands.Entry entry, CommandSettings settings,
                                 String original, String typed) {
        for (String other : entry.subcommands()) {
            if (other.equals(original)) {
                continue;
            }
            if (other.equals(typed) || settings.subcommand(other).equals(typed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The save is always queued, but commands are resent to players only when sync reports true.
     */
    private void apply() {
        ConfiguredCommands commands = shop.getCommands();
        shop.getPlatform().getConfigurationWorker().queueSave();
        if (commands.sync()) {
            commands.resendCommands();
        }
    }

    /** Lists each subcommand under its current name, with its default name in the lore. */
    private class Entries extends SimplePaginatedList<String> {
        Entries() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    __ -> subcommands());

            setOnItemRender((context, index, virtual, original) -> {
                ConfiguredCommands commands = shop.getCommands();
                ConfiguredCommands.Entry entry = entry();
                String current = entry == null
                        ? original : commands.settings(entry).subcommand(original);
                // Renamed entries show as a name tag and default ones as paper, so overrides are
                // easy to spot.
                boolean renamed = !current.equals(original);
                virtual.withItem((renamed ? XMaterial.NAME_TAG : XMaterial.PAPER).parseItem())
                        .withDisplayName(Translations.t(
                                "editor.subcommands.entry.title", "%command%",
                                commands.label(EditorSubcommandsLayout.this.id),
                                "%subcommand%", current)[0])
                        .withLore(LoreBuilder.builder(EditorSubcommandsLayout.this)
                                .description(Translatable
                                        .key("editor.subcommands.entry.description"))
                                .attribute(label("default-name"), original)
                                .actions(Lists.newArrayList(
                                        ClickAction.CHANGE(ClickAction.ClickType.LEFT, label("name")),
                                        ClickAction.CUSTOM("reset", ClickAction.ClickType.RIGHT,
                                                label("name"))))
                                .build());
            });

            // Right click resets without a prompt and redraws in place with refresh rather than
            // reopening; a missing entry just redraws.
            setOnItemClick((context, index, original) -> {
                if (context.isLeftClick()) {
                    rename(context.getViewer(), original);
                } else if (context.isRightClick()) {
                    ConfiguredCommands.Entry entry = entry();
                    if (entry != null) {
                        shop.getCommands().settings(entry).rename(original, "");
                        EditorSubcommandsLayout.this.apply();
                    }
                    EditorSubcommandsLayout.this.refresh(context.getContainerView());
                }
            });
        }
    }
}
