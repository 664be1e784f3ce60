/*
 * An editor screen for prices that lists every shop and offers to undo the most recent pricing
 * run. onPrepare either shows one barrier item when no Pricing is available, or adds the paginated
 * shop list and the undo button. Left-clicking a shop opens PriceCategoriesLayout with this layout
 * as its parent. The undo button opens a ConfirmLayout. Confirming calls Pricing.undo(), reports
 * how many prices were restored and skipped, and reopens this screen. Cancelling only reopens it.
 */
package com.norsavo.phoenixshop.pricing;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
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
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Locale;

public class PricesLayout extends EditorFacade.EditorLayout {

    /**
     * May be null. onPrepare checks it before adding any component that dereferences it, and it is
     * passed on unchanged to the categories screen.
     */
    private final Pricing pricing;

    public PricesLayout(PhoenixShop shop, Pricing pricing, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.prices"), parent);
        this.pricing = pricing;
    }

    @Override
    protected int rows() {
        // The undo button uses rows() as its row, so with six rows it sits in column 8 of the
        // bottom row.
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // With no Pricing, only the barrier at column 5, row 3 is added and the method returns.
        // This keeps the list and the undo lambdas, which call pricing directly, from ever being
        // built.
        if (this.pricing == null) {
            addComponent(view, createComponent(SlotCompound.from(5, 3),
                    createData(XMaterial.BARRIER,
                            title("prices", "unavailable"),
                            description("prices", "unavailable"))));
            return;
        }

        this.addComponent(view, new ShopsList());
        this.addUndo(view);
    }


    private void addUndo(ContainerView view) {
        // With no recorded run, the clock is shown with an "empty" message and no click handler,
        // so there is nothing to confirm.
        PriceRun run = this.pricing.lastRun();
        if (run == null) {
            this.addComponent(view, this.createComponent(SlotCompound.from(8, this.rows()),
                    this.createData(XMaterial.CLOCK, this.title("prices", "undo"),
                            Translatable.key("editor.prices.undo.empty"))).setFixedPosition(true));
            return;
        }

        // An empty category marks a run that covered the whole shop. Otherwise the raw category
        // name is shown untranslated.
        Translatable category = run.getCategory().isEmpty() ? Translatable.key("editor.prices.whole-shop.title")
                : Translatable.literal(run.getCategory());
        // The economy key is lowercased with Locale.ROOT so it does not depend on the server
        // locale. For example, economy "Money" maps to editor.prices.economy.money.title.
        this.addComponent(view, this.createComponent(SlotCompound.from(8, this.rows()),
                this.createData(XMaterial.CLOCK, this.title("prices", "undo"),
                        this.description("prices", "undo",
                                "%shop%", run.getShop(),
                                "%category%", category,
                                "%economy%", Translatable.key("editor.prices.economy."
                                        + run.getEconomy().toLowerCase(Locale.ROOT) + ".title"),
                                "%count%", run.getPrices().size(),
                                "%time%", Translatable.key("editor.history.time.ago", "%time%", this.ago(run.getTime())))),
                Lists.newArrayList(ClickAction.CUSTOM("undo", ClickAction.ClickType.LEFT, this.label("last change"))),
                context -> new ConfirmLayout(this.shop, Translatable.key("editor.titles.confirm"), XMaterial.CLOCK.parseItem(),
                        this.title("prices", "undo"),
                        Translatable.key("editor.confirm.undo-prices", "%count%", run.getPrices().size()),
                        () -> {
                            // undo() can return null, and then no message is sent. Either way the
                            // viewer is sent back to this layout.
                            Pricing.Undone done = this.pricing.undo();
                            if (done != null) {
                                context.getViewer().sendMessage(Translations.t("prices.undone",
                                        "%restored%", String.valueOf(done.getRestored()),
                                        "%skipped%", String.valueOf(done.getSkipped())));
                            }
                            this.open(context.getViewer());
                        },
                        () -> this.open(context.getViewer())).open(context.getViewer()))
                .setFixedPosition(true));
    }

    private Translatable ago(long timestamp) {
        // Integer division truncates, and Math.max clamps timestamps in the future to 0. For
        // example, 7,500,000 ms ago gives 7500 s, which is at least 3600, so the result is
        // 7500/3600 = 2 hours.
        long seconds = Math.max(0, (System.currentTimeMillis() - timestamp) / 1000L);
        if (seconds >= 86400L) return this.unit(seconds / 86400L, "day");
        if (seconds >= 3600L) return this.unit(seconds / 3600L, "hour");
        if (seconds >= 60L) return this.unit(seconds / 60L, "minute");
        return this.unit(seconds, "second");
    }

    private Translatable unit(long value, String unit) {
        // The key is plural unless the value is exactly 1. So 1 day uses editor.history.time.day,
        // while 0 or 2 seconds use editor.history.time.seconds.
        return Translatable.key("editor.history.time." + unit + (value == 1L ? "" : "s"),
                "%value%", value);
    }

    /**
     * An inner class, so it can read the outer shop and pricing. Its item supplier copies the
     * manager's shops into a new list on each call. Items are aligned left, and page controls sit
     * at columns 1 and 9 of row 3.
     */
    private class ShopsList extends SimplePaginatedList<Shop> {

        ShopsList() {
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    context -> new ArrayList<>(PricesLayout.this.shop.getShopsManager().getShops()));

            // Translations.t returns an array, and only its first element is used as the display
            // name.
            this.setOnItemRender((context, index, item, shop) -> item.withItem(XMaterial.CHEST.parseItem())
                    .withDisplayName(Translations.t("editor.prices.shop.title",
                            "%name%", Text.color(shop.getDisplayName()),
                            "%identifier%", shop.getIdentifier())[0])
                    .withLore(LoreBuilder.builder(PricesLayout.this)
                            .description(Translatable.key("editor.prices.shop.description"))
                            .attribute(PricesLayout.this.label("categories"), shop.getCategories().size())
                            .actions(ClickAction.SELECT(ClickAction.ClickType.LEFT,
                                    PricesLayout.this.label("shop")))
                            .build()));

            this.setOnItemClick((context, index, shop) -> {
                // Only left clicks act. Any other click type is ignored.
                if (context.isLeftClick()) {
                    new PriceCategoriesLayout(PricesLayout.this.shop, PricesLayout.this.pricing,
                            shop, PricesLayout.this).open(context.getViewer());
                }
            });
        }

    }

}
