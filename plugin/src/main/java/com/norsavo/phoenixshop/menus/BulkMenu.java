/*
 * Shows a bulk buy or sell screen for one shop item, offering whole stacks in growing multiples.
 * onRender builds option buttons from the configuration chosen by direction, and each button
 * carries a fixed lot count that its click passes to transact(). transact() either defers to a
 * confirmation screen, whose callback completes the trade and reopens this menu, or trades at once
 * and refreshes the view. openForm builds no screen at all.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Text;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public class BulkMenu extends ShopLayout<BulkMenuConfiguration> {
    private final ShopItem item;
    private final boolean buying;

    public BulkMenu(PhoenixShop shop, Shop model, ShopItem item, boolean buying, ContainerLayout previous) {
        super(shop, model, shop.getShopMenus().bulk(model, buying), previous);
        this.item = item;
        this.buying = buying;
    }

    @Override
    public void onPrepare(ContainerView view) {}

    @Override
    protected Object[] placeholders(Player viewer) {
        return new Object[]{
                "%item_colored%", Text.color(itemName(item)),
                "%item%", Text.strip(itemName(item)),
                "%shop_colored%", Text.color(model.getDisplayName()),
                "%shop%", Text.strip(model.getDisplayName())
        };
    }

    /**
     * Always returns true after going to the previous layout, or, when there is none, to a
     * TransactionMenu for the same item and direction with nothing to go back to.
     */
    @Override
    protected boolean openForm(Player player) {
        if (hasPrevious()) {
            back(player);
        } else {
            new TransactionMenu(shop, model, item, buying, null).open(player);
        }
        return true;
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        BulkMenuConfiguration config = config();
        ContainerItemsConfiguration.NonSlotItemConfiguration option = config.getOption();
        Player player = context.getViewer();
        int[] slots = config.getOptionSlots().asArray();
        ItemStack template = item.build();
        int oneLot = item.getLot(buying);
        // Lots that fill one stack, at least one: a max stack of 64 with 16 items per lot gives 4,
        // so option i trades i*4 lots, i*64 items; a 100-item lot still counts as one lot per
        // option.
        int stackSize = Math.max(1, template.getMaxStackSize() / oneLot);
        double base = buying ? item.getBuyPrice() : item.getSellPrice();
        // Buying an item that does not stack offers a single option; otherwise there are at most
        // nine options and no more than the configured slots.
        int options = buying && template.getMaxStackSize() <= 1 ? 1 : Math.min(9, slots.length);
        for (int i = 1; i <= options; i++) {
            int lots = buying ? item.capBuyLots(i * stackSize) : i * stackSize;
            // When the buy cap cuts an option after the first, the loop stops there; the first
            // option is always kept and shows the capped amount.
            if (i > 1 && lots < i * stackSize) {
                break;
            }
            // Sales below the minimum are skipped rather than ending the loop, since later options
            // hold more lots.
            if (!buying && lots < item.getMinSellLots()) {
                continue;
            }
            Object[] replacements = new Object[]{
                    "%stacks%", i,
                    "%amount%", lots * oneLot,
                    "%price%", shop.getShopFacade().display(player, model, item, base * lots, buying),
                    "%price_base%", money(item, base * lots, buying)
            };
            ItemStack amount = template.clone();
            // The icon's stack size shows the option number, limited by what the item can hold.
            amount.setAmount(Math.min(i, amount.getMaxStackSize()));
            VirtualItem.from(amount)
                    .withSlot(slots[i - 1])
                    .withDisplayName(fill(option.getDisplayName(), player, replacements))
                    .withLore(fill(option.getLore(), player, replacements))
                    .withFlag(ItemFlag.HIDE_ATTRIBUTES)
                    .whenClick(ctx -> {
                        run(option.getActions(), ctx.getViewer(), replacements);
                        transact(ctx, lots);
                    })
                    .render(context);
        }
        render(context, config.getBack(), null, null, ctx -> back(ctx.getViewer()));
    }

    private void transact(ClickViewContext context, int lots) {
        Player player = context.getViewer();
        // A true result means the confirmation screen took over; the trade then happens only in
        // its callback, which reports it and reopens this menu.
        if (buying && confirmFirst(player, item, lots, () -> {
            shop.getTransactionFacade().report(player, model, item,
                    shop.getTransactionFacade().buy(player, model, item, lots, true), true);
            open(player);
        }, true)) {
            return;
        }
        // A sale asks on the sell confirmation screen, unless that screen is disabled.
        if (!buying && confirmSale(player, item, lots, () -> {
            shop.getTransactionFacade().report(player, model, item,
                    shop.getTransactionFacade().sell(player, model, item, lots, true), false);
            open(player);
        })) {
            return;
        }
        TransactionResult result = buying
                ? shop.getTransactionFacade().buy(player, model, item, lots, true)
                : shop.getTransactionFacade().sell(player, model, item, lots, true);
        shop.getTransactionFacade().report(player, model, item, result, buying);
        // Redraws after a direct trade so that onRender recomputes prices and buy caps.
        context.getContainerView().updateView();
    }
}
