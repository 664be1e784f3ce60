/*
 * Lists every currency from shop.getCurrencies() on a paginated six-row screen, each showing its
 * auction price range and tax overrides. The overrides live in two config maps keyed by currency
 * identifier. ranges() and taxes() create those maps when they are missing, and rangeOf and taxOf
 * find entries case-insensitively through keyOf. An entry glows when it has any override, and
 * unset values show the global setting through the default translation. A left click opens
 * AuctionCurrencyLayout for that currency.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionPriceRange;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.layouts.EditorCurrenciesLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Every currency that can trade in the auction house, each with its own price range and
 * an optional tax of its own.
 */
public class AuctionCurrenciesLayout extends AuctionEditorScreen {

    public AuctionCurrenciesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-currencies"), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new CurrencyList());
    }

    Map<String, AuctionPriceRange> ranges() {
        // Stores a new empty map in the config when none exists, so lookups and later puts always
        // work on the config's own map.
        if (config().getCurrencyPrices() == null) config().setCurrencyPrices(new LinkedHashMap<>());
        return config().getCurrencyPrices();
    }

    Map<String, Double> taxes() {
        if (config().getCurrencyTaxes() == null) config().setCurrencyTaxes(new LinkedHashMap<>());
        return config().getCurrencyTaxes();
    }

    /** The stored key for {@code currency}, matched case-insensitively. */
    static String keyOf(Map<String, ?> map, String currency) {
        // Linear scan that returns the first key matching without regard to case, so "coins" finds
        // a stored "Coins". If two keys differ only in case, the one met first in iteration order
        // wins; no match gives null.
        for (String key : map.keySet()) if (key.equalsIgnoreCase(currency)) return key;
        return null;
    }

    AuctionPriceRange rangeOf(String currency) {
        String key = keyOf(ranges(), currency);
        // Gives null when the currency has no range entry.
        return key == null ? null : ranges().get(key);
    }

    Double taxOf(String currency) {
        String key = keyOf(taxes(), currency);
        Object raw = key == null ? null : taxes().get(key);
        // A value that is not a Number is treated like a missing entry and gives null.
        return raw instanceof Number number ? number.doubleValue() : null;
    }

    /** A price override, or the global fallback when unset. */
    private String shown(double override, double fallback) {
        // Only a positive override counts as set. For example, an override of 0 with a fallback of
        // 50 shows the default text filled with 50.
        return override > 0
                ? Amounts.format(override)
                : Translations.t("editor.auction-house.currency-entry.default", "%value%", Amounts.format(fallback))[0];
    }

    private class CurrencyList extends SimplePaginatedList<Currency> {
        CurrencyList() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    context -> new ArrayList<>(shop.getCurrencies().all()));
            setOnItemRender((context, index, virtual, currency) -> {
                String id = currency.getIdentifier();
                var range = rangeOf(id);
                Double tax = taxOf(id);
                // A missing range becomes 0 and 0, so both limits show the global fallback.
                double min = range == null ? 0 : range.getMinPrice();
                double max = range == null ? 0 : range.getMaxPrice();

                virtual.withItem(new ItemStack(EditorCurrenciesLayout.iconOf(currency)))
                        .withGlow(min > 0 || max > 0 || tax != null)
                        .withDisplayName(Translations.t("editor.auction-house.currency-entry.title",
                                "%name%", currency.getDisplayName(), "%identifier%", id)[0])
                        .withLore(LoreBuilder.builder(AuctionCurrenciesLayout.this)
                                .description(Translatable.key("editor.auction-house.currency-entry.description"))
                                .attribute(label("min-price"), shown(min, config().getMinPrice()))
                                .attribute(label("max-price"), shown(max, config().getMaxPrice()))
                                .attribute(label("tax"), tax == null
                                        ? Translations.t("editor.auction-house.currency-entry.default",
                                                "%value%", Amounts.format(config().getSalesTax()) + "%")[0]
                                        : Amounts.format(tax) + "%")
                                .actions(Lists.newArrayList(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("currency"))))
                                .build());
            });
            setOnItemClick((context, index, currency) -> {
                // Only a left click opens the currency editor; other clicks do nothing.
                if (context.isLeftClick())
                    new AuctionCurrencyLayout(shop, currency, AuctionCurrenciesLayout.this).open(context.getViewer());
            });
        }
    }
}
