/*
 * Shows one button per Economy constant, each describing its sell-back share and what one diamond
 * would cost to buy and pay back when sold under that economy's price book. Clicking a button
 * builds a price plan for the chosen shop and category, which is null for the whole shop, and
 * opens the preview page with it. The root page passes through unchanged so the preview can return
 * there.
 */
package com.norsavo.phoenixshop.pricing;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import org.bukkit.Material;

/**
 * Lets the admin choose the economy to price with; each button shows the
 * economy's sell-back share and what a diamond would cost under it.
 */
class PriceEconomyLayout extends EditorFacade.EditorLayout {

    /**
     * One column per Economy constant in declaration order, so it needs at least as many entries
     * as Economy has constants; with the four shown, OP lands in column 3 and HARD in column 7.
     */
    private static final int[] COLUMNS = {3, 4, 6, 7};

    private final Pricing pricing;
    private final Shop model;
    private final Category category;
    private final PricesLayout root;

    PriceEconomyLayout(PhoenixShop shop, Pricing pricing, Shop model, Category category,
                       PricesLayout root, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.price-economy", "%shop%", model.getIdentifier()), parent);
        this.pricing = pricing;
        this.model = model;
        this.category = category;
        this.root = root;
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        Economy[] economies = Economy.values();
        ItemKey diamond = ItemKey.of(Material.DIAMOND);

        for (int i = 0; i < economies.length; i++) {
            Economy economy = economies[i];
            PriceBook book = pricing.book(economy);

            // The share is shown as a whole percentage, so BALANCED's 0.25 reads 25% and OP's 0.80
            // reads 80%. The plan is built inside the click handler, so pricing.preview runs only
            // when that economy is chosen, not while the page is prepared.
            addComponent(view, createComponent(
                    SlotCompound.from(COLUMNS[i], 2),
                    createData(economy.getIcon(),
                            Translatable.key("editor.prices.economy." + economy.key() + ".title"),
                            Translatable.key("editor.prices.economy." + economy.key() + ".description",
                                    "%back%", Math.round(economy.getSellBack() * 100) + "%",
                                    "%buy%", price(book.buyPrice(diamond)),
                                    "%sell%", price(book.sellPrice(diamond)))),
                    Lists.newArrayList(ClickAction.SELECT(ClickAction.ClickType.LEFT, label("economy"))),
                    context -> new PricePreviewLayout(shop, pricing,
                            pricing.preview(model, category, economy), root, this)
                            .open(context.getViewer())
            ));
        }
    }

    /**
     * A diamond with no positive price in a book, for which buyPrice or sellPrice returns null, is
     * shown as a dash.
     */
    private static String price(Double value) {
        return value == null ? "-" : Amounts.format(value);
    }
}
