/*
 * Offers the first choice of a pricing run: a fixed button that prices the whole shop, and a paged
 * list of the shop's categories. Both paths end in next, which opens the economy page with a null
 * category for the whole shop or with the clicked category. The root prices page is kept and
 * forwarded so later pages can return straight to it, and it is also this page's parent.
 */
package com.norsavo.phoenixshop.pricing;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Lets the admin price either the whole shop or one of its categories; either
 * choice moves on to the economy page.
 */
class PriceCategoriesLayout extends EditorFacade.EditorLayout {

    private final Pricing pricing;
    private final Shop model;
    /**
     * Root page carried through the economy and preview pages; the preview reopens it after prices
     * are written.
     */
    private final PricesLayout root;

    PriceCategoriesLayout(PhoenixShop shop, Pricing pricing, Shop model, PricesLayout root) {
        super(shop, Translatable.key("editor.titles.price-categories", "%shop%", model.getIdentifier()), root);
        this.pricing = pricing;
        this.model = model;
        this.root = root;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The whole-shop button's description counts the shop's categories as they are when the
        // page is prepared.
        addComponent(view, createComponent(
                SlotCompound.from(5, 1),
                createData(Material.CHEST,
                        Translatable.key("editor.prices.whole-shop.title"),
                        Translatable.key("editor.prices.whole-shop.description", "%count%", model.getCategories().size())),
                Lists.newArrayList(ClickAction.SELECT(ClickAction.ClickType.LEFT, label("whole shop"))),
                context -> next(context.getViewer(), null)
        ));

        addComponent(view, new CategoriesList());
    }

    /**
     * A null category stands for the whole shop; the economy page receives this layout as its
     * parent while still getting root.
     */
    private void next(Player viewer, Category category) {
        new PriceEconomyLayout(shop, pricing, model, category, root, this).open(viewer);
    }

    /**
     * Lays categories out in a 3-by-7 grid, 21 per page, with the two paging slots on the third
     * row.
     */
    private class CategoriesList extends SimplePaginatedList<Category> {
        CategoriesList() {
            // The supplier copies the model's categories into a new list each time it runs, so the
            // list never holds the model's own collection.
            super(
                    SlotCompound.fromGrid(InventoryUtil.getPositionRaw(2, 2), 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ignored -> new ArrayList<>(model.getCategories())
            );

            // Each entry shows the category icon, a name taken from the first line of the
            // translated title with colour codes applied, and lore with the category's item count.
            setOnItemRender((context, index, virtual, category) -> virtual
                    .withItem(category.getIcon().parseItem())
                    .withDisplayName(Translations.t("editor.prices.category.title",
                            "%name%", Text.color(category.getDisplayName()),
                            "%identifier%", category.getIdentifier())[0])
                    .withLore(com.norsavo.phoenixshop.internal.LoreBuilder
                            .builder(PriceCategoriesLayout.this)
                            .description(Translatable.key("editor.prices.category.description"))
                            .attribute(label("items"), category.getItems().size())
                            .actions(ClickAction.SELECT(ClickAction.ClickType.LEFT, label("category")))
                            .build()));

            // Only a left click moves on; other clicks on a category are ignored.
            setOnItemClick((context, index, category) -> {
                if (context.isLeftClick()) {
                    next(context.getViewer(), category);
                }
            });
        }
    }
}
