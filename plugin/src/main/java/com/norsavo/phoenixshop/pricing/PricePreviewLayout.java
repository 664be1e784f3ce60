/*
 * Lists every change of a PricePlan as the item with its category and its current versus proposed
 * buy and sell prices, plus an apply button in column 7 of the last row. An empty plan only gets a
 * message; otherwise a confirmation page opens, whose accept writes the plan through
 * Pricing.apply, reports how many items changed and how many stayed unpriced, and reopens the root
 * prices page. Declining reopens this page with the same plan object, so nothing is rebuilt.
 */
package com.norsavo.phoenixshop.pricing;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Shows each item of a plan with its current and proposed prices. Applying
 * asks for confirmation, writes the plan and returns to the root page;
 * cancelling reopens this page.
 */
class PricePreviewLayout extends EditorFacade.EditorLayout {

    private final Pricing pricing;
    private final PricePlan plan;
    private final PricesLayout root;

    PricePreviewLayout(PhoenixShop shop, Pricing pricing, PricePlan plan,
                       PricesLayout root, ContainerLayout parent) {
        // The title nests the economy's own title translation, built from the same key as its
        // button on the economy page.
        super(shop, Translatable.key("editor.titles.price-preview",
                "%shop%", plan.getShop().getIdentifier(),
                "%economy%", Translatable.key("editor.prices.economy." + plan.getEconomy().key() + ".title")), parent);
        this.pricing = pricing;
        this.plan = plan;
        this.root = root;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new ChangesList());

        // Placed at rows(), so the button follows the last row if the page height changes.
        addComponent(view, createComponent(
                SlotCompound.from(7, rows()),
                createData(Material.GOLD_INGOT, title("prices", "apply"), description("prices", "apply", "%count%", plan.getChanges().size())),
                Lists.newArrayList(ClickAction.SET(ClickAction.ClickType.LEFT, label("prices"))),
                context -> {
                    // An empty plan stops here with a message, so no confirmation page is opened
                    // for it.
                    if (plan.isEmpty()) {
                        context.getViewer().sendMessage(Translations.t("prices.nothing"));
                        return;
                    }

                    new ConfirmLayout(shop,
                            Translatable.key("editor.titles.confirm"),
                            new ItemStack(Material.GOLD_INGOT),
                            title("prices", "apply"),
                            Translatable.key("editor.confirm.write-prices", "%count%", plan.getChanges().size()),
                            () -> {
                                // The message counts come from the plan itself, and the root page
                                // is opened only after apply returns.
                                pricing.apply(plan);
                                context.getViewer().sendMessage(Translations.t("prices.applied",
                                        "%items%", String.valueOf(plan.getChanges().size()),
                                        "%unpriced%", String.valueOf(plan.getUnpriced().size())));
                                root.open(context.getViewer());
                            },
                            () -> open(context.getViewer()))
                            .open(context.getViewer());
                }
        ).setFixedPosition(true));
    }

    /**
     * Prices within 0.001 of each other count as unchanged: 12.0 against 12.0004 shows the single
     * same-price text, while 10 against 12 shows the changed text with both values.
     */
    private Translatable difference(PriceChange change, double from, double to) {
        if (Math.abs(from - to) < 0.001) {
            return Translatable.key("editor.prices.change.same", "%price%", price(change, to));
        }
        return Translatable.key("editor.prices.change.changed",
                "%from%", price(change, from), "%to%", price(change, to));
    }

    /**
     * Zero or negative amounts show the unset text instead of a formatted price; other values are
     * formatted by the shop facade for this change's shop and item.
     */
    private String price(PriceChange change, double value) {
        if (value <= 0) {
            return Translations.t("editor.prices.change.unset")[0];
        }
        return shop.getShopFacade().format(change.getShop(), change.getItem(), value);
    }

    private class ChangesList extends SimplePaginatedList<PriceChange> {
        ChangesList() {
            // Changes fill a 3-by-7 grid from slot 10, 21 per page, with the paging slots on the
            // third row; the supplier copies the plan's changes on each call.
            super(
                    SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ignored -> new ArrayList<>(plan.getChanges())
            );

            // The lore compares the item's stored prices, read at render time, with the plan's
            // proposed ones, so the left side reflects the item as it currently is.
            setOnItemRender((context, index, virtual, change) -> virtual
                    .withItem(change.getItem().build())
                    .withLore(java.util.Arrays.asList(
                            Translations.t("editor.prices.change.lore",
                                    "%category%", change.getCategory().getIdentifier(),
                                    "%buy%", difference(change, change.getItem().getBuyPrice(), change.getBuyPrice()),
                                    "%sell%", difference(change, change.getItem().getSellPrice(), change.getSellPrice())))));

            // A gray pane with the nothing texts is the list's fallback item.
            setFallbackItem(context -> VirtualItem.from(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.prices.nothing.title")[0])
                    .withLore(java.util.Arrays.asList(Translations.t("editor.prices.nothing.description"))));
        }
    }
}
