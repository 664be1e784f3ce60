/*
 * Shows a six-row, paged picker over a copy of the imported shops, where each left click toggles a
 * shop's identifier in a set. The set can hold at most `allowed` identifiers. After each toggle
 * the view is refreshed, so each shop's glow and lore and the confirm button's colour and lock
 * follow the current selection. Confirming passes the chosen shops to the callback in their
 * imported order, and only when at least one is picked.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Asks which of the imported shops the Lite keeps.
 */
public class EditorMigrationPickLayout extends EditorFacade.EditorLayout {
    /**
     * Caps the category lines in a shop's lore, and a single extra line gives the rest: 13
     * categories show 10 names and then a "more" line with count 3.
     */
    private static final int LISTED_CATEGORIES = 10;

    private final List<Shop> imported;
    private final int allowed;
    private final Consumer<List<Shop>> onConfirm;
    /**
     * Identifiers of the chosen shops, kept in click order for the confirm description; the click
     * handler keeps its size at or below allowed.
     */
    private final Set<String> picked = new LinkedHashSet<>();

    public EditorMigrationPickLayout(PhoenixShop shop, ContainerLayout parent, List<Shop> imported, int allowed, Consumer<List<Shop>> onConfirm) {
        super(shop, Translatable.key("editor.titles.migration-pick"), parent);
        // Copied, so the shown list and pickedShops work on this list rather than the caller's
        // list object.
        this.imported = new ArrayList<>(imported);
        this.allowed = allowed;
        this.onConfirm = onConfirm;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Choices());
        addComponent(view, confirm());
    }

    private ClickableComponent<?> confirm() {
        // Captured when the button is built, so its icon, description and warning show the
        // selection at that moment, while the lock lambda reads picked live.
        boolean empty = picked.isEmpty();
        return createComponent(SlotCompound.from(7, 6), createData(empty ? XMaterial.GRAY_DYE : XMaterial.LIME_DYE,
                        Translatable.key("editor.migrations.pick.confirm.title",
                                "%count%", String.valueOf(picked.size()),
                                "%limit%", String.valueOf(allowed)),
                        Translatable.key("editor.migrations.pick.confirm.description",
                                "%shops%", empty ? Translations.t("labels.none")[0] : String.join(", ", picked))),
                Lists.newArrayList(ClickAction.legacy(ClickAction.ClickType.LEFT, Translations.t("editor.migrations.pick.confirm.action")[0])),
                click -> {
                    // Repeats the lock's check so an empty selection never reaches onConfirm.
                    if (!picked.isEmpty()) onConfirm.accept(pickedShops());
                })
                .addWarning(() -> empty, Translations.t("editor.migrations.pick.confirm.none")[0])
                .setLocked(__ -> picked.isEmpty());
    }

    /**
     * Walks imported rather than picked, so the result keeps import order, not click order.
     */
    private List<Shop> pickedShops() {
        List<Shop> shops = new ArrayList<>();
        for (Shop model : imported)
            if (picked.contains(model.getIdentifier())) shops.add(model);
        return shops;
    }

    /**
     * Adds up item counts across all categories: categories holding 3 and 5 items give 8.
     */
    private static int countItems(Shop model) {
        int count = 0;
        for (Category category : model.getCategories()) count += category.getItems().size();
        return count;
    }

    /** The first categories of a shop, by display name where one is set. */
    private static String[] categories(Shop model) {
        // The translated header lines come first, then one line per listed category.
        List<String> lines = new ArrayList<>(Arrays.asList(Translations.t("editor.migrations.pick.includes")));
        List<Category> categories = model.getCategories();
        for (int index = 0; index < Math.min(LISTED_CATEGORIES, categories.size()); index++) {
            Category category = categories.get(index);
            // A null or blank display name falls back to the raw identifier; otherwise the name is
            // colour-translated.
            String name = category.getDisplayName() == null || category.getDisplayName().trim().isEmpty()
                    ? category.getIdentifier() : Text.color(category.getDisplayName());
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.pick.category", "%name%", name)));
        }
        if (categories.size() > LISTED_CATEGORIES)
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.pick.more", "%count%", String.valueOf(categories.size() - LISTED_CATEGORIES))));
        return lines.toArray(new String[0]);
    }

    private final class Choices extends SimplePaginatedList<Shop> {
        Choices() {
            // The paging controls sit at (1,3) and (9,3), and the supplier returns a fresh copy of
            // imported each time it is asked.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    __ -> new ArrayList<>(EditorMigrationPickLayout.this.imported));
            EditorMigrationPickLayout layout = EditorMigrationPickLayout.this;
            setOnItemRender((context, index, virtual, model) -> {
                boolean on = layout.picked.contains(model.getIdentifier());
                // Full means this shop cannot be added: it is not picked and the cap is reached.
                // With allowed 2 and two picked, every other shop shows the warning, while the two
                // picked ones can still be unpicked.
                boolean full = !on && layout.picked.size() >= layout.allowed;
                LoreBuilder lore = LoreBuilder.builder(layout)
                        .description(Translatable.key("editor.migrations.pick.imported", "%limit%", String.valueOf(Limits.shops(layout.shop.getEdition())), "%allowed%", String.valueOf(layout.allowed)))
                        .attribute(layout.label("picked"), on)
                        .attribute(layout.label("categories"), model.getCategories().size(), true)
                        .attribute(layout.label("items"), countItems(model))
                        .block(Translatable.literal(categories(model)), true)
                        .warning(() -> full, Translatable.key("editor.migrations.pick.full", "%limit%", String.valueOf(layout.allowed)));
                // A full shop gets no click action line. Otherwise the line offers unpick or pick,
                // depending on the current state.
                if (!full) lore.actions(ClickAction.legacy(ClickAction.ClickType.LEFT, Translations.t(on ? "editor.migrations.pick.unpick" : "editor.migrations.pick.action")[0]));
                virtual.withItem(XMaterial.CHEST.parseItem()).withGlow(on)
                        .withDisplayName(Translations.t("editor.shops.shop.title", "%name%", Text.color(model.getDisplayName()), "%identifier%", model.getIdentifier())[0])
                        .withLore(lore.build());
            });
            setOnItemClick((context, index, model) -> {
                if (!context.isLeftClick()) return;
                // A successful remove is the unpick. Only when nothing was removed is an add
                // tried, and only under the cap; non-left clicks were already ignored above.
                if (!layout.picked.remove(model.getIdentifier())) {
                    if (layout.picked.size() >= layout.allowed) return;
                    layout.picked.add(model.getIdentifier());
                }
                // Refreshes the whole layout so lore, glow and the confirm button reflect the
                // changed set.
                layout.refresh(context.getContainerView());
            });
        }
    }
}
