/*
 * A menu where a player picks how many lots of one shop item to buy or sell, then runs the trade.
 * The chosen count lives in the lots field: the step buttons move it between floor() and
 * ceiling(), and the max button sets it to most(viewer). After each click updateView is called, so
 * placeholders() and the preview are worked out again from the new count. The confirm button
 * passes the count to the transaction facade, going through a confirmation first when one applies.
 * On success it goes back; otherwise it refreshes or reopens.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Text;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Buys or sells a chosen number of lots of one item.
 */
public class TransactionMenu extends ShopLayout<TransactionMenuConfiguration> {

    /**
     * Fallback step sizes for the stack and sixteen buttons, used when the button's configured
     * amount is not positive.
     */
    private static final int STACK = 64;
    private static final int SIXTEEN = 16;

    private final ShopItem item;
    private final boolean buying;
    private int lots = 1;

    public TransactionMenu(PhoenixShop shop, Shop model, ShopItem item, boolean buying, ContainerLayout previous) {
        super(shop, model, shop.getShopMenus().transaction(model, buying), previous);
        this.item = item;
        this.buying = buying;
        // Overwrites the initial 1, so a sell menu starts at the item's minimum sell lots.
        this.lots = floor();
    }

    @Override
    public void onPrepare(ContainerView view) {}

    @Override
    protected Object[] placeholders(Player viewer) {
        // Prices come from the item's base price times a lot count; %amount% counts items, so 3
        // lots of a lot size of 16 gives 48.
        int size = item.getLot(buying);
        int most = most(viewer);
        double unit = basePrice();
        return new Object[] {
                "%max_price%", shown(viewer, unit * most),
                "%unit_price%", shown(viewer, unit),
                "%price%", shown(viewer, unit * lots),
                "%unit_price_base%", money(item, unit, buying),
                "%price_base%", money(item, unit * lots, buying),
                "%amount%", lots * size,
                "%lots%", lots,
                "%max%", most * size,
                "%item_colored%", Text.color(itemName(item)),
                "%item%", Text.strip(itemName(item)),
                "%shop_colored%", Text.color(model.getDisplayName()),
                "%shop%", Text.strip(model.getDisplayName()),
                "%balance%", balance(viewer),
                "%stock%", stock()
        };
    }

    private String balance(Player viewer) {
        Currency currency = shop.getShopFacade().currencyOf(model, item);
        // Shows "-" when the item has no currency or its provider is unavailable.
        return currency == null || !currency.getProvider().isAvailable()
                ? "-"
                : money(item, currency.getProvider().balance(viewer));
    }

    private String stock() {
        int left = shop.getShopFacade().stockOf(model, item);
        // -1 stands for unlimited stock
        return left == -1 ? Translations.t("stock-unlimited")[0] : String.valueOf(left);
    }

    @Override
    protected boolean openForm(Player viewer) {
        return BedrockForms.transaction(this, viewer);
    }

    ShopItem item() {
        return item;
    }

    boolean isBuying() {
        return buying;
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        TransactionMenuConfiguration config = config();
        Player viewer = context.getViewer();

        // Remove buttons pass a negated step: a remove-sixteen button with no positive amount
        // lowers lots by 16.
        adjust(context, config.getRemoveStack(), -step(config.getRemoveStack(), STACK));
        adjust(context, config.getRemoveSixteen(), -step(config.getRemoveSixteen(), SIXTEEN));
        adjust(context, config.getRemoveOne(), -step(config.getRemoveOne(), 1));
        adjust(context, config.getAddOne(), step(config.getAddOne(), 1));
        adjust(context, config.getAddSixteen(), step(config.getAddSixteen(), SIXTEEN));
        adjust(context, config.getAddStack(), step(config.getAddStack(), STACK));

        render(context, config.getPreview(), preview(), null, null);

        // Without the permission, the max button still renders, but with the no-permission
        // material and lore; fillToMost checks the permission again on click.
        boolean allowed = maxPermission().has(viewer);
        draw(context, config.getMax(),
                allowed ? config.getMax().getMaterial() : config.getNoPermissionMaterial(),
                null, allowed ? null : config.getNoPermissionLore(),
                this::fillToMost);

        render(context, config.getConfirm(), null, null, this::confirm);
        // Passes this menu as the previous layout, so back from the bulk menu returns here.
        render(context, config.getBulk(), null, null,
                ctx -> new BulkMenu(shop, model, item, buying, this).open(ctx.getViewer()));
        render(context, config.getBack(), null, null, ctx -> back(ctx.getViewer()));
    }

    private static int step(ContainerItemsConfiguration.ItemConfiguration button, int fallback) {
        return button != null && button.getAmount() > 0 ? button.getAmount() : fallback;
    }

    private void adjust(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration button, int change) {
        render(context, button, null, null, ctx -> {
            // For a decrease the cap is at least the current count. For example, if fillToMost set
            // lots to 100 and the ceiling is 36, removing one gives 99 rather than 36. An increase
            // is capped at the ceiling.
            int top = change < 0 ? Math.max(ceiling(), lots) : ceiling();
            lots = Math.max(floor(), Math.min(top, lots + change));
            // The step is never zero, so each click runs either the shop's add actions or its
            // remove actions.
            shop.getTransactionFacade().act(ctx.getViewer(), model,
                    change > 0 ? model.getAddActions() : model.getRemoveActions());
            ctx.getContainerView().updateView();
        });
    }

    int ceiling() {
        // An unstackable item is bought one lot at a time.
        if (buying && item.build().getMaxStackSize() <= 1)
            return 1;

        int size = item.getLot(buying);
        // Nine times the lots that fit in one stack, at least one per stack. For example, a max
        // stack of 64 with a lot size of 16 gives 9 × 4 = 36. With a lot size of 48, integer
        // division gives 9 × 1 = 9.
        int most = 9 * Math.max(1, item.build().getMaxStackSize() / size);
        return buying ? item.capBuyLots(most) : most;
    }

    int floor() {
        return buying ? 1 : item.getMinSellLots();
    }

    /** Sets the lots to the most the viewer can buy or sell, refusing without permission or when that is none. */
    private void fillToMost(ClickViewContext context) {
        Player viewer = context.getViewer();
        // The permission is checked before most() is computed, so a denied viewer never triggers
        // the room or held-item lookups.
        if (!maxPermission().has(viewer)) {
            shop.getTransactionFacade().deny(viewer, model, item);
            viewer.sendMessage(Translations.t("no-permission", "%permission%", maxPermission().getPermission()));
            return;
        }

        int most = most(viewer);
        // Zero lots means a full inventory when buying, or nothing sellable when selling; the
        // shop's deny handling runs and the viewer gets a message.
        if (most <= 0) {
            shop.getTransactionFacade().deny(viewer, model, item);
            viewer.sendMessage(Translations.t(
                    buying ? "inventory-full" : "no-items-to-sell",
                    "%item%", itemName(item)));
            return;
        }

        // This may go above ceiling(), which is why adjust keeps the current count as the cap for
        // decreases.
        lots = most;
        shop.getTransactionFacade().act(viewer, model, model.getFillActions());
        context.getContainerView().updateView();
    }

    /** Runs the buy or sell, first asking for confirmation on buys that need it and on sales. */
    private void confirm(ClickViewContext context) {
        Player viewer = context.getViewer();
        // When confirmFirst returns true, the purchase is left to the callback, which buys and
        // then goes back or reopens this menu.
        if (buying && confirmFirst(viewer, item, lots, () -> {
            TransactionResult result = shop.getTransactionFacade().buy(viewer, model, item, lots, true);
            shop.getTransactionFacade().report(viewer, model, item, result, true);
            if (result.isDone())
                back(viewer);
            else
                open(viewer);
        }))
            return;
        // Sales go through confirmSale in the same way, with the sell result reported as a sale.
        if (!buying && confirmSale(viewer, item, lots, () -> {
            TransactionResult result = shop.getTransactionFacade().sell(viewer, model, item, lots, true);
            shop.getTransactionFacade().report(viewer, model, item, result, false);
            if (result.isDone())
                back(viewer);
            else
                open(viewer);
        }))
            return;

        // Reached only when no confirmation took over. On failure the view is refreshed in place
        // rather than reopened.
        TransactionResult result = buying
                ? shop.getTransactionFacade().buy(viewer, model, item, lots, true)
                : shop.getTransactionFacade().sell(viewer, model, item, lots, true);
        shop.getTransactionFacade().report(viewer, model, item, result, buying);

        if (result.isDone())
            back(viewer);
        else
            context.getContainerView().updateView();
    }

    int most(Player viewer) {
        return buying
                ? item.capBuyLots(shop.getTransactionFacade().room(viewer, item, true))
                : Math.min(shop.getTransactionFacade().held(viewer, item, true), shop.getShopFacade().sellAllowance(viewer, model, item)) / item.getLot(buying);
    }

    double unitPrice(Player viewer) {
        // Asks the facade for the viewer-specific price, whereas placeholders() starts from
        // basePrice() and formats through shown().
        return shop.getShopFacade().priceOf(viewer, model, item, buying);
    }

    private double basePrice() {
        return buying ? item.getBuyPrice() : item.getSellPrice();
    }

    /** Formats a base price the way it is displayed to the viewer. */
    private String shown(Player viewer, double base) {
        return shop.getShopFacade().display(viewer, model, item, base, buying);
    }

    private ItemStack preview() {
        ItemStack stack = item.build();
        // Clamped between 1 and the max stack size: 3 lots of 32 would be 96 items, so the preview
        // shows 64.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), lots * item.getLot(buying))));
        return stack;
    }

    private Permissions maxPermission() {
        // Buying uses the fill-inventory permission and selling uses the sell-all permission; both
        // the max button's look and fillToMost depend on it.
        return buying ? Permissions.BUY_FILL_INVENTORY : Permissions.SELL_ALL;
    }

}
