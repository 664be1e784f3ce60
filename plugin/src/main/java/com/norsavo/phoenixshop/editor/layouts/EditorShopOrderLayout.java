/*
 * Edits an ordered list of shop identifiers held elsewhere. The reader supplies the current list,
 * and the writer receives a full replacement after every change. The main screen shows a paged
 * list with a toggle between remove mode and reorder mode. In reorder mode, one click selects an
 * entry and a second click swaps it with the clicked entry. The add slot opens a picker of shops
 * not yet listed, which appends the chosen one and returns. Every change copies the reader's list,
 * edits the copy and hands it to the writer.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Orders a list of shop identifiers, read and written through the given
 * supplier and consumer.
 */
public class EditorShopOrderLayout extends EditorFacade.EditorLayout {

    /**
     * Section name used to build translation keys and the metadata key for the list.
     */
    private final String section;

    private final Supplier<List<String>> reader;

    private final Consumer<List<String>> writer;

    public EditorShopOrderLayout(PhoenixShop shop, String section,
                                 Supplier<List<String>> reader, Consumer<List<String>> writer,
                                 ContainerLayout parent) {
        super(shop, Translatable.key("editor." + section + ".shop-list.title"), parent);
        this.section = section;
        this.reader = reader;
        this.writer = writer;
    }

    private String screen() {
        return section + ".shop-list";
    }

    /**
     * Returns the translated lines; callers here take only the first one.
     */
    private String[] text(String part, Object... values) {
        return Translations.t("editor." + screen() + "." + part, values);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The list is stored in view metadata under a per-section key, so each time this view is
        // prepared again it reuses the same list, with its reordering flag and pending selection.
        ShopList list = view.computeMetadataIfAbsent(section + "-shop-list", ShopList::new);
        addComponent(view, list);
        // The toggle starts from the list's own flag. Switching it off also clears any selection
        // through setReordering.
        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, 6),
                createData(XMaterial.REPEATER, title(screen(), "reorder"), description(screen(), "reorder")),
                label("reordering"), list.isReordering())
                .setOnValueChange(value -> {
                    list.setReordering(value);
                    view.updateView();
                })
                .setFixedPosition(true));
    }

    private List<String> identifiers() {
        // A copy, so removals, swaps and additions never touch the list returned by the reader.
        return new ArrayList<>(reader.get());
    }

    /**
     * Compares each shop against every listed identifier without regard to case; for example, a
     * listed "Food" hides a shop whose identifier is "food".
     */
    private List<Shop> available() {
        List<String> taken = identifiers();
        List<Shop> shops = new ArrayList<>();
        for (Shop candidate : shop.getShopsManager().getShops()) {
            boolean listed = false;
            for (String identifier : taken)
                if (identifier.equalsIgnoreCase(candidate.getIdentifier())) {
                    listed = true;
                    break;
                }
            if (!listed)
                shops.add(candidate);
        }
        return shops;
    }

    private class ShopList extends SimplePaginatedList<String> {

        @Getter
        private boolean reordering;

        /**
         * Index of the entry picked as the first half of a swap; null when nothing is picked.
         */
        private Integer selected;

        ShopList() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    unused -> identifiers());
            setOnItemRender((context, index, virtual, identifier) -> {
                // The picked entry is drawn as a yellow pane instead of its shop.
                if (selected != null && selected == index) {
                    virtual.withItem(XMaterial.YELLOW_STAINED_GLASS_PANE.parseItem())
                            .withDisplayName(text("selected")[0]);
                    return;
                }
                // Identifiers with no matching shop are still shown, as a barrier with a missing
                // error, so they can be removed.
                Shop model = shop.getShopsManager().get(identifier);
                // The position shown is index plus one; the same value is shown as the priority in
                // the lore.
                virtual.withItem((model == null ? XMaterial.BARRIER : XMaterial.CHEST).parseItem())
                        .withDisplayName(text("entry",
                                "%position%", String.valueOf(index + 1),
                                "%shop%", model == null ? identifier : Text.color(model.getDisplayName()),
                                "%id%", identifier)[0])
                        .withLore(LoreBuilder.builder(EditorShopOrderLayout.this)
                                .description(Translatable.key("editor." + screen() + ".entry-description"))
                                .attribute(label("priority"), index + 1)
                                .error(() -> model == null, Translatable.key("editor." + screen() + ".missing"))
                                .actions(reordering
                                        ? ClickAction.SELECT(ClickAction.ClickType.LEFT, label("position"))
                                        : ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("shop")))
                                .build());
            });
            setOnItemClick((context, index, identifier) -> {
                if (reordering) {
                    // The first click only records the index and redraws.
                    if (selected == null) {
                        selected = index;
                        context.getContainerView().updateView();
                        return;
                    }
                    // The selection is cleared before the swap. For example, with [a, b, c],
                    // picking 0 and then clicking 2 writes [c, a... ] — specifically [c, b, a].
                    // Clicking the same entry twice only clears the selection, and indexes beyond
                    // a list that shrank between the clicks are ignored.
                    int from = selected;
                    selected = null;
                    List<String> identifiers = identifiers();
                    if (from != index && from < identifiers.size() && index < identifiers.size()) {
                        Collections.swap(identifiers, from, index);
                        writer.accept(identifiers);
                    }
                    context.getContainerView().updateView();
                    return;
                }
                // In remove mode only a left click acts.
                if (!context.isLeftClick())
                    return;
                List<String> identifiers = identifiers();
                // Removes the first entry equal to the clicked identifier, matching case exactly.
                identifiers.remove(identifier);
                writer.accept(identifiers);
                context.getContainerView().updateView();
            });
        }

        void setReordering(boolean reordering) {
            this.reordering = reordering;
            // Leaving reorder mode drops any half-finished swap.
            if (!reordering)
                selected = null;
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // In reorder mode the add slot renders as air.
            if (reordering)
                return VirtualItem.from(XMaterial.AIR.get());
            // The available shops are computed once, when the slot is rendered. A click uses that
            // snapshot and does nothing if it was empty.
            List<Shop> available = available();
            return VirtualItem.from(XMaterial.LIME_STAINED_GLASS_PANE.get())
                    .withDisplayName(text("add.title")[0])
                    .withLore(LoreBuilder.builder(EditorShopOrderLayout.this)
                            .description(Translatable.key("editor." + screen() + ".add.description"))
                            .error(available::isEmpty, Translatable.key("editor." + screen() + ".add.none"))
                            .actions(ClickAction.ADD(ClickAction.ClickType.LEFT, label("shop")))
                            .build())
                    .whenClick(click -> {
                        if (!available.isEmpty())
                            new Picker(EditorShopOrderLayout.this).open(click.getViewer());
                    });
        }
    }

    /**
     * Lists the shops that are not yet in the list.
     */
    private static class Picker extends EditorFacade.EditorLayout {

        /**
         * The order layout being edited; the picker reads its section, its identifiers and its
         * writer.
         */
        private final EditorShopOrderLayout owner;

        Picker(EditorShopOrderLayout owner) {
            super(owner.shop, Translatable.key("editor." + owner.section + ".shop-picker.title"), owner);
            this.owner = owner;
        }

        private String key(String part) {
            return "editor." + owner.section + ".shop-picker." + part;
        }

        @Override
        protected int rows() {
            return 6;
        }

        @Override
        public void onPrepare(ContainerView view) {
            // Entries come from the owner's available shops, so any shop already in the list is
            // left out.
            SimplePaginatedList<Shop> list = new SimplePaginatedList<>(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    unused -> owner.available());
            list.setOnItemRender((context, index, virtual, model) -> virtual
                    .withItem(XMaterial.CHEST.parseItem())
                    .withDisplayName(Translations.t(
                            key("entry"),
                            "%shop%", Text.color(model.getDisplayName()),
                            "%id%", model.getIdentifier())[0])
                    .withLore(LoreBuilder.builder(this)
                            .description(Translatable.key(key("entry-description")))
                            .actions(ClickAction.ADD(ClickAction.ClickType.LEFT, label("shop")))
                            .build()));
            list.setOnItemClick((context, index, model) -> {
                // The chosen shop is appended at the end, giving it the last position. The viewer
                // is then returned to the order layout.
                List<String> identifiers = owner.identifiers();
                identifiers.add(model.getIdentifier());
                owner.writer.accept(identifiers);
                getParent().open(context.getViewer());
            });
            addComponent(view, list);
        }
    }
}
