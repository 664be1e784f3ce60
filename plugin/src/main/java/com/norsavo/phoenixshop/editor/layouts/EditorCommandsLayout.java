/*
 * Shows every top-level command as a paged grid of icons. Each icon lists the command's label, an
 * on/off status and its aliases. A left click opens EditorCommandLayout for that command, with
 * this screen as its parent. The list reads its entries and their settings from shop.getCommands()
 * each time it supplies or renders items, so changes made in the child screen appear here once
 * items are rendered again. iconOf gives each known command id a fixed material.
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

import java.util.List;

/**
 * The commands tab: lists the top-level commands, and drills into a
 * {@link EditorCommandLayout} for each to edit its name, aliases and
 * subcommands.
 */
public class EditorCommandsLayout extends EditorFacade.EditorLayout {

    static final String SCREEN = "commands";

    public EditorCommandsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.commands"), parent);
    }

    @Override
    protected int rows() {
        // Six rows leave space for the entry grid plus the paging buttons.
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Entries());
    }

    private class Entries extends SimplePaginatedList<ConfiguredCommands.Entry> {
        Entries() {
            // Entries fill the grid built by fromGrid(10, 3, 7), and the paging controls sit at
            // positions (1, 3) and (9, 3). The supplier ignores its argument and fetches the
            // entries again on every call.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    __ -> shop.getCommands().entries());

            // Settings are looked up again on every render rather than cached, so the status and
            // aliases reflect the latest edits.
            setOnItemRender((context, index, virtual, entry) -> {
                ConfiguredCommands commands = shop.getCommands();
                CommandSettings settings = commands.settings(entry);
                List<String> aliases = settings.cleanAliases();

                // Only the first line of each Translations.t result is used. Status reads "off"
                // only when the command can be disabled and is currently disabled, so commands
                // that cannot be disabled always show "on". Aliases ["s", "sa"] are shown as "/s,
                // /sa".
                virtual.withItem(iconOf(entry.getId()).parseItem())
                        .withDisplayName(Translations.t("editor.commands.entry.title", "%command%", commands.label(entry.getId()))[0])
                        .withLore(LoreBuilder.builder(EditorCommandsLayout.this)
                                .description(Translatable.key("editor.commands.entry.description"))
                                .attribute(label("status"), Translatable.key(
                                        entry.isCanDisable() && !settings.isEnabled()
                                                ? "editor.commands.off" : "editor.commands.on"))
                                .attribute(label("aliases"), aliases.isEmpty()
                                        ? Translations.t("labels.empty")[0]
                                        : "/" + String.join(", /", aliases))
                                .actions(Lists.newArrayList(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("command"))))
                                .build());
            });

            setOnItemClick((context, index, entry) -> {
                // Only a left click opens the command editor; any other click does nothing.
                if (context.isLeftClick()) {
                    new EditorCommandLayout(shop, entry.getId(), EditorCommandsLayout.this)
                            .open(context.getViewer());
                }
            });

        }
    }

    /**
     * A distinctive icon for each top-level command.
     */
    static XMaterial iconOf(String id) {
        // Any id not listed here, such as a newly added command, falls back to COMMAND_BLOCK.
        switch (id) {
            case "phoenixshop": return XMaterial.NETHER_STAR;
            case "chest-shop": return XMaterial.CHEST;
            case "sell": return XMaterial.EMERALD;
            case "auction-house": return XMaterial.GOLD_BLOCK;
            case "autosell": return XMaterial.HOPPER;
            case "player-orders": return XMaterial.PAPER;
            case "rotating-shop": return XMaterial.CLOCK;
            case "sell-boosters": return XMaterial.EXPERIENCE_BOTTLE;
            case "sell-wands": return XMaterial.BLAZE_ROD;
            default: return XMaterial.COMMAND_BLOCK;
        }
    }

}
