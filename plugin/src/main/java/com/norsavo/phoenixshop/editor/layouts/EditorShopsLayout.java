/*
 * Builds a five-row editor screen that lists every registered shop as a paginated grid of chest
 * icons. Each icon shows whether the shop is enabled and adds a warning for each currency it uses
 * whose provider is unavailable. Left click opens that shop's editor. Right click asks for
 * confirmation, then deletes the shop and reopens this screen. The add item creates a new shop and
 * opens its editor, unless the edition's shop limit has been reached.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.Ui;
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
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EditorShopsLayout extends EditorFacade.EditorLayout {

    public EditorShopsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.shops"), parent);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new ShopsList());
    }

    /**
     * Collects the currencies this shop depends on whose provider reports itself unavailable:
     * first the shop's own currency, then each item's currency in category order. The
     * LinkedHashSet keeps that first-seen order and drops repeats, so a currency shared by the
     * shop and many items produces one warning.
     */
    private Set<Currency> missingCurrencies(Shop model) {
        Set<Currency> missing = new LinkedHashSet<>();
        // The lookup by the shop's currency key can produce null when no currency is registered
        // under it; addIfMissing ignores null, so no warning appears.
        addIfMissing(missing, shop.getCurrencies().get(model.getCurrency()));
        for (Category category : model.getCategories()) {
            for (ShopItem item : category.getItems()) {
                // Each item's currency comes from the shop facade's resolution for this shop and
                // item, rather than from the item alone.
                addIfMissing(missing, shop.getShopFacade().currencyOf(model, item));
            }
        }
        return missing;
    }

    private void addIfMissing(Set<Currency> missing, Currency currency) {
        if (currency != null && !currency.getProvider().isAvailable()) missing.add(currency);
    }

    private class ShopsList extends SimplePaginatedList<Shop> {

        ShopsList() {
            // The supplier copies the manager's shops into a fresh ArrayList on every render, so
            // the list stays a snapshot if shops are registered or deleted while the screen is
            // open.
            super(SlotCompound.fromGrid(10, 4, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 5), SlotCompound.from(9, 5)),
                    context -> new ArrayList<>(shop.getShopsManager().getShops()));

            setOnItemRender((context, index, virtual, model) -> {
                LoreBuilder lore = LoreBuilder.builder(EditorShopsLayout.this)
                        .description(Translatable.key("editor.shops.shop.description"))
                        .attribute(label("Enabled"), model.isEnabled())
                        .actions(
                                ClickAction.EDIT(ClickAction.ClickType.LEFT, label("shop")),
                                ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("shop"))
                        );
                // Adds one warning line per missing currency; the condition always returns true,
                // so every collected currency is shown.
                for (Currency currency : missingCurrencies(model)) {
                    lore.warning(() -> true, Translatable.key(
                            "editor.shops.shop.currency-missing",
                            "%currency%", currency.getDisplayName(),
                            "%plugin%", currency.getPluginName()
                    ));
                }
                // Translations.t returns lines, and only the first becomes the display name.
                virtual
                        .withItem(XMaterial.CHEST.parseItem())
                        .withDisplayName(Translations.t("editor.shops.shop.title",
                                "%name%", Text.color(model.getDisplayName()), "%identifier%", model.getIdentifier())[0])
                        .withLore(lore.build());
            });

            setOnItemClick((context, index, model) -> {
                // Right click is handled first and returns, so a right click never reaches the
                // left-click branch.
                if (context.isRightClick()) {
                    new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                            XMaterial.CHEST.parseItem(), Translatable.literal(model.getIdentifier()),
                            Translatable.key("editor.confirm.delete-shop"), () -> {
                        // Records the deletion under the shop's identifier before the manager
                        // removes it, then reopens this layout for the viewer.
                        edited(context.getContainerView(), model.getIdentifier(), null, null, "deleted", null);
                        shop.getShopsManager().delete(model);
                        open(context.getViewer());
                    }, () -> open(context.getViewer())).open(context.getViewer());
                    return;
                }
                if (context.isLeftClick()) {
                    new EditorShopLayout(shop, model, EditorShopsLayout.this).open(context.getViewer());
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // The cap test compares the live shop count with the edition limit. For example, with
            // a limit of 3 and 3 shops, capped is true: the title shows 3 and 3, the limit warning
            // is added, and no create action is offered.
            int size = shop.getShopsManager().getShops().size();
            int max = Limits.shops(shop.getEdition());
            boolean capped = size >= max;
            List<String> lore = new ArrayList<>(Arrays.asList(Translations.t("editor.shops.new.description",
                    "%limit%", String.valueOf(max))));
            if (capped) {
                lore.add("");
                for (String line : Translations.t("editor.shops.new.limit-reached")) {
                    lore.add("§c" + Ui.smallCaps(line));
                }
                for (String line : Translations.t("editor.upgrade")) {
                    lore.add("§c" + Ui.smallCaps(line));
                }
            }

            return VirtualItem.from(XMaterial.LIME_STAINED_GLASS_PANE.get())
                    .withDisplayName(Translations.t(max == Integer.MAX_VALUE
                                    ? "editor.shops.new.title" : "editor.shops.new.title-limited",
                            "%count%", String.valueOf(size), "%limit%", String.valueOf(max))[0])
                    .withLore(ClickActionsFacade.applyActions(
                            EditorShopsLayout.this, lore,
                            capped ? Lists.newArrayList()
                                    : Lists.newArrayList(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("shop")))))
                    .whenClick(c -> {
                        // The click handler uses the capped value captured when the item was
                        // built, and ignores clicks made while at the limit.
                        if (capped) return;
                        Shop newShop = new Shop();
                        newShop.setIdentifier("shop_" + System.currentTimeMillis());
                        // If register throws, the viewer gets the error text and no editor opens;
                        // edited is called only after registration succeeds, so a failed creation
                        // is never recorded.
                        try {
                            shop.getShopsManager().register(newShop);
                            edited(c.getContainerView(), newShop.getIdentifier(), null, null, "created", null);
                        } catch (Exception ex) {
                            c.getViewer().sendMessage(Translations.t("editor.create-failed",
                                    "%message%", String.valueOf(ex.getMessage())));
                            return;
                        }
                        new EditorShopLayout(shop, newShop, EditorShopsLayout.this).open(c.getViewer());
                    });
        }
    }
}
