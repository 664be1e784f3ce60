/*
 * Builds the auction house pricing screen. Min price, max price and the flat fee use amount
 * editors, and the fee percentage and sales tax use number editors; each callback writes its value
 * straight onto the shared auction config. On Lite shops the per-currency and item-tax slots show
 * locked placeholders and preparation stops there. Otherwise the same two slots become navigable
 * components that open AuctionCurrenciesLayout and AuctionItemTaxesLayout with this screen as
 * their parent.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;

/**
 * Pricing for the auction house: the min/max price, the two fees ({@code fee-flat} and
 * {@code fee-percent}) and the {@code sales-tax}. The per-currency settings and the per-item taxes
 * are locked on Lite.
 */
public class AuctionPricesLayout extends AuctionEditorScreen {

    /**
     * Passed together with 0 as the range of both percentage editors below, so fee-percent and
     * sales-tax share the same span.
     */
    private static final double PERCENT = 100.0;

    public AuctionPricesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-prices"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Slots 3, 4 and 6 of row 2 hold the three money settings, and each lambda stores the
        // edited value on the config as it arrives.
        amount(view, SlotCompound.from(3, 2), Material.GOLD_NUGGET, "min-price",
                config().getMinPrice(), value -> config().setMinPrice(value));
        amount(view, SlotCompound.from(4, 2), Material.GOLD_BLOCK, "max-price",
                config().getMaxPrice(), value -> config().setMaxPrice(value));
        amount(view, SlotCompound.from(6, 2), Material.PAPER, "fee-flat",
                config().getFeeFlat(), value -> config().setFeeFlat(value));
        number(view, SlotCompound.from(7, 2), Material.MAP, "fee-percent", "percent",
                config().getFeePercent(), 0, PERCENT, 1, 10,
                value -> config().setFeePercent(value));
        number(view, SlotCompound.from(4, 3), Material.EMERALD, "sales-tax", "percent",
                config().getSalesTax(), 0, PERCENT, 1, 10,
                value -> config().setSalesTax(value));

        // On Lite both row-3 slots still show an item, so the grid looks the same, but they are
        // locked placeholders tied to the auction-prices key instead of links.
        if (shop.isLite()) {
            locked(view, SlotCompound.from(5, 3), Material.SUNFLOWER, "per-currency", "auction-prices");
            locked(view, SlotCompound.from(6, 3), Material.ITEM_FRAME, "item-taxes", "auction-prices");
            // Returning here keeps the navigable components from also being added over slots 5,3
            // and 6,3.
            return;
        }

        // Per-currency settings.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(5, 3),
                data(Material.SUNFLOWER, "per-currency"),
                new AuctionCurrenciesLayout(shop, this)
        ));

        // Per-item tax overrides.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(6, 3),
                data(Material.ITEM_FRAME, "item-taxes"),
                new AuctionItemTaxesLayout(shop, this)
        ));
    }
}
