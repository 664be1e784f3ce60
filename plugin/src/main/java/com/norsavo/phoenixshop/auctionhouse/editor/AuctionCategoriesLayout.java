/*
 * Shows every auction category as a paginated list on a six-row screen, with an add button that
 * creates a new category. Categories come from the config map returned by categories(), which
 * creates an empty LinkedHashMap when the config has none. Each rendered entry is looked up by its
 * id to build an icon, a name and lore with status, types and item count. A left click, or
 * creating a category, opens AuctionCategoryLayout for that id with this screen as its parent.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionCategory;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Every category listing for the auction house.
 */
public class AuctionCategoriesLayout extends AuctionEditorScreen {

    /**
     * Prefix for generated ids; a number is appended, as in "category-4".
     */
    private static final String NEW_ID = "category-";

    public AuctionCategoriesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-categories"), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new CategoryList());
    }

    /** A category's listing icon, falling back to a chest when it names nothing valid. */
    static Material iconOf(AuctionCategory category) {
        // The icon name is trimmed before matching. Both a null icon and a name that
        // Materials.match rejects give a CHEST. AuctionCategoryLayout reuses this, so both screens
        // show the same icon.
        return category.getIcon() == null ? Material.CHEST
                : Materials.match(category.getIcon().trim()).orElse(Material.CHEST);
    }

    private Map<String, AuctionCategory> categories() {
        // Stores the new map in the config before returning it, so callers never get null and
        // later puts land in the config's own map.
        if (config().getCategories() == null) config().setCategories(new LinkedHashMap<>());
        return config().getCategories();
    }

    private class CategoryList extends SimplePaginatedList<String> {
        CategoryList() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    context -> new ArrayList<>(categories().keySet()));
            setOnItemRender((context, index, virtual, id) -> {
                var category = categories().get(id);
                // The id can vanish between building the list and rendering, for example after a
                // delete; the slot's virtual item is then left as it is.
                if (category == null) return;
                virtual.withItem(new ItemStack(iconOf(category)))
                        .withDisplayName(Translations.t("editor.auction-house.category.title",
                                "%name%", Text.color(category.getName()), "%id%", id)[0])
                        .withLore(LoreBuilder.builder(AuctionCategoriesLayout.this)
                                .description(Translatable.key("editor.auction-house.category.description"))
                                .attribute(label("status"), Translatable.key(category.isEnabled()
                                        ? "editor.auction-house.category.enabled"
                                        : "editor.auction-house.category.disabled"))
                                .attribute(label("types"), String.join(", ", category.getTypes()))
                                .attribute(label("items"), String.valueOf(category.getItems().size()))
                                .actions(Lists.newArrayList(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("category"))))
                                .build());
            });
            setOnItemClick((context, index, id) -> {
                // Checks that the id still exists before opening the editor, so a click on a stale
                // entry does nothing.
                if (context.isLeftClick() && categories().containsKey(id))
                    new AuctionCategoryLayout(shop, id, AuctionCategoriesLayout.this).open(context.getViewer());
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.auction-house.new-category.title")[0])
                    .withLore(ClickActionsFacade.applyActions(AuctionCategoriesLayout.this,
                            Arrays.asList(Translations.t("editor.auction-house.new-category.description")),
                            Lists.newArrayList(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("category")))))
                    .whenClick(c -> {
                        // Starts at size + 1 and counts up until an id is free. For example, with
                        // category-1 and category-3 present, size is 2, category-3 is taken, so
                        // category-4 is used.
                        int number = categories().size() + 1;
                        while (categories().containsKey(NEW_ID + number)) number++;
                        String id = NEW_ID + number;
                        // A new category starts named "New Category" with a CHEST icon.
                        categories().put(id, AuctionCategory.of("New Category", "CHEST"));
                        // Saves before opening the editor, so the new entry is written out even if
                        // the editor is closed without changes.
                        save();
                        new AuctionCategoryLayout(shop, id, AuctionCategoriesLayout.this).open(c.getViewer());
                    });
        }
    }
}
