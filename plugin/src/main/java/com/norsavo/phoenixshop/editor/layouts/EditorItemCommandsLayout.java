/*
 * Edits either the purchase or the sell command list of one item, chosen once by the selling flag.
 * That flag picks both the list accessors and the translation key prefix. A paginated list shows
 * each command as a name tag, and a left click removes it through store, which writes the list
 * back, records the edit and saves the item's category. The add button closes the inventory and
 * asks for text. The answer is passed to the scheduler's runSync for the viewer, normalized,
 * appended and saved, and then the screen reopens. Every change copies the current list, changes
 * the copy and hands it to the item.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Manages the ordered purchase or sell command list attached to an item.
 */
public class EditorItemCommandsLayout extends EditorFacade.EditorLayout {
    private static final String LIST = "item-commands-list";
    private final Shop model;
    private final ShopItem item;
    private final boolean selling;
    /**
     * Translation key prefix for the dialog, add button and command entries. It is fixed at
     * construction from the selling flag.
     */
    private final String keys;

    public EditorItemCommandsLayout(PhoenixShop shop, Shop model, ShopItem item, boolean selling, ContainerLayout parent) {
        super(shop, Translatable.key(selling ? "editor.titles.item-sell-commands" : "editor.titles.item-commands",
                "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
        this.selling = selling;
        this.keys = selling ? "editor.item-sell-commands" : "editor.item-commands";
    }

    /**
     * commands and setCommands are the only places that choose between the sell and purchase
     * lists. Everything else goes through them.
     */
    private List<String> commands() {
        return selling ? item.getSellCommands() : item.getPurchaseCommands();
    }

    private void setCommands(List<String> commands) {
        if (selling) item.setSellCommands(commands);
        else item.setPurchaseCommands(commands);
    }

    @Override protected int rows() { return 6; }

    @Override
    public void onPrepare(ContainerView view) {
        // The list component is created once per view and kept in the view's metadata under LIST.
        // Later prepares of the same view reuse that instance.
        addComponent(view, view.computeMetadataIfAbsent(LIST, CommandsList::new));
    }

    /**
     * Applies a finished list: it looks up the item's category, sets the list on the item, and
     * reports the change with the shop, category and item identifiers. A missing category is
     * reported as a null identifier. Finally it saves the category.
     */
    private void store(ContainerView view, List<String> commands, String change, String command) {
        Category category = model.getCategoryOf(item);
        setCommands(commands);
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, command);
        shop.getShopsManager().save(category);
    }

    /**
     * The inventory is closed before asking. The answer does not reach answered directly: it is
     * handed to the scheduler's runSync for this viewer first.
     */
    private void ask(Player viewer) {
        java.util.function.Consumer<String> answer = input ->
                shop.getScheduler().runSync(viewer, () -> answered(viewer, input));
        viewer.closeInventory();
        // The dialog path needs a Paper server at version v1_21_R7 or newer. Any other server
        // falls back to the chat-based TextReader with the translation provider.
        if (VersionUtils.isPaperServer() && ServerVersion.isGreaterEqualThan(ServerVersion.v1_21_R7)) {
            DialogUtil.askForInput(viewer, plain(keys + ".dialog.title"), plain(keys + ".dialog.field"),
                    plain(keys + ".dialog.prompt"), "", answer);
        } else TextReader.askForInput(com.norsavo.phoenixshop.internal.Translations.getProvider(), viewer, answer);
    }

    private void answered(Player viewer, String input) {
        // If the viewer has gone offline, nothing is stored and the screen is not reopened. A null
        // answer stores nothing but still reopens the screen.
        if (!viewer.isOnline()) return;
        if (input != null) {
            String command = org.bukkit.ChatColor.stripColor(input).trim();
            if (command.startsWith("*/")) command = "*" + command.substring(2);
            else if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty() && !command.equals("*")) {
                List<String> commands = new java.util.ArrayList<>(commands());
                commands.add(command);
                Category category = model.getCategoryOf(item);
                setCommands(commands); shop.getShopsManager().save(category);
            }
        }
        open(viewer);
    }

    /**
     * Resolves a key with its colors removed and returns only the first line of the translation,
     * for use as plain dialog text.
     */
    private String plain(String key) {
        return com.norsavo.phoenixshop.internal.Translations.t(Translatable.key(key).colorless())[0];
    }

    private class CommandsList extends SimplePaginatedList<String> {
        CommandsList() {
            // The page buttons sit at (1,3) and (9,3). The item supplier returns a fresh copy of
            // the current commands each time it is called.
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3),
                                    SlotCompound.from(9, 3)),
                            __ -> new java.util.ArrayList<>(commands()));
            // Entries are numbered from 1 (index 0 shows as 1). The lore restores the slash: "*say
            // hi" renders as "§a*§7/say hi" and "give x" as "§7/give x".
            setOnItemRender((context, index, virtual, command) -> virtual.withItem(new org.bukkit.inventory.ItemStack(Material.NAME_TAG))
                    .withDisplayName(com.norsavo.phoenixshop.internal.Translations.t(keys + ".command.title", "%id%", index + 1)[0])
                    .withLore(LoreBuilder.builder(EditorItemCommandsLayout.this)
                            .description(Translatable.literal(command.startsWith("*") ? "§a*§7/" + command.substring(1) : "§7/" + command))
                            .actions(ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("command")))
                            .build()));
            setOnItemClick((context, index, command) -> {
                // Only a left click removes an entry. The index is checked against a fresh copy
                // because the list may have changed since this page was drawn.
                if (!context.isLeftClick()) return;
                List<String> commands = new java.util.ArrayList<>(commands());
                if (index < 0 || index >= commands.size()) return;
                commands.remove(index);
                store(context.getContainerView(), commands, (selling ? "sell" : "purchase") + "-command-removed", command);
                // The view is redrawn after store so the removed entry disappears and the
                // numbering shifts.
                context.getContainerView().updateView();
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(com.norsavo.phoenixshop.internal.Translations.t(keys + ".add.title")[0])
                    .withLore(com.norsavo.phoenixshop.internal.Translations.t(keys + ".add.description"))
                    .whenClick(click -> ask(click.getViewer()));
        }
    }
}
