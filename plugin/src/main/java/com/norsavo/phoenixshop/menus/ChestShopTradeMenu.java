package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopTransactions;
import com.norsavo.phoenixshop.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The trade menu of a player's chest shop. The configuration is shared; prices and the item come
 * from the chest.
 */
public class ChestShopTradeMenu extends ShopLayout<ChestShopTradeMenuConfiguration> {
    /**
     * Key under which the one shared trade configuration is stored for every chest.
     */
    private static final String MENU = "chest-shops/trade";

    // Who is looking at which chest, so a removal can close the window right away.
    // Written on open and cleared on close.
    private static final Map<UUID, PlayerShop> OPEN = new ConcurrentHashMap<>();

    private final PlayerShopTransactions transactions;
    private final PlayerShop chest;
    private final boolean remote;

    public ChestShopTradeMenu(PhoenixShop shop, PlayerShopTransactions transactions, PlayerShop chest, boolean remote) {
        // No shop model or previous layout: the menu stands alone and the chest supplies its data.
        super(shop, null, shop.getShopMenus().global(MENU, ChestShopTradeMenuConfiguration::new), null);
        this.transactions = transactions;
        this.chest = chest;
        this.remote = remote;
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        return new Object[]{
                "%player%", viewer.getName(),
                "%item_colored%", Text.itemName(chest.unit()),
                "%item%", ChatColor.stripColor(Text.itemName(chest.unit())),
                "%owner%", chest.getOwnerLabel(),
                "%amount%", String.valueOf(chest.getTradeAmount())
        };
    }

    /**
     * Closes the menu for whoever is looking at this chest. The close runs on the viewer's scheduler
     * and is rechecked there, so a viewer who has moved on keeps their window.
     */
    public static void closeFor(PhoenixShop shop, PlayerShop chest) {
        for (Map.Entry<UUID, PlayerShop> entry : OPEN.entrySet()) {
            // Compares by identity, so only viewers holding this exact PlayerShop instance are
            // matched.
            Player viewer = entry.getValue() == chest ? Bukkit.getPlayer(entry.getKey()) : null;
            if (viewer == null) {
                continue;
            }

            shop.getScheduler().execute(viewer, () -> {
                // The viewer may have closed or switched chests before this runs, so the entry is
                // read again.
                if (OPEN.get(viewer.getUniqueId()) != chest) {
                    return;
                }

                viewer.closeInventory();
                viewer.sendMessage(Translations.t("player-shops.find.shop-gone"));
            });
        }
    }

    @Override
    public void onOpen(OpenViewContext context) {
        super.onOpen(context);
        // Recorded after the parent opens the view, so closeFor only sees viewers whose window
        // exists.
        OPEN.put(context.getViewer().getUniqueId(), chest);
    }

    @Override
    public void onClose(CloseViewContext context) {
        // Only clears the entry if it still points at this chest.
        OPEN.remove(context.getViewer().getUniqueId(), chest);
        super.onClose(context);
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Nothing to prepare.
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        ChestShopTradeMenuConfiguration config = config();

        render(context, config.getClose(), null, null, ctx -> ctx.getViewer().closeInventory());
        render(context, config.getItem(), chest.unit(), null, null);

        // Each side shows either its active button or its unavailable placeholder, never both,
        // since they share the slot.
        if (available(true)) {
            side(context, config.getBuy(), true);
        } else {
            render(context, config.getBuyUnavailable(), null, null, null);
        }

        if (available(false)) {
            side(context, config.getSell(), false);
        } else {
            render(context, config.getSellUnavailable(), null, null, null);
        }
    }

    // A side is offered only when the shop's mode allows it and it has a price.
    private boolean available(boolean buying) {
        // A missing price disables a side even when the mode allows it.
        return buying
                ? chest.getMode().isBuyable() && PlayerShopTransactions.hasPrice(chest.getBuyPrice())
                : chest.getMode().isSellable() && PlayerShopTransactions.hasPrice(chest.getSellPrice());
    }

    private void side(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item, boolean buying) {
        Currency currency = shop.getCurrencies().get(chest.getCurrency());
        // Buying formats buyPrice() while selling formats getSellPrice(); the two getters are
        // distinct.
        String price = chest.priceText(currency, buying ? chest.buyPrice() : chest.getSellPrice());

        // A left-click asks the player how many to trade.
        render(context, item, null, null, ctx -> {
            // Right and other clicks are ignored so only a left-click starts a trade.
            if (!ctx.isLeftClick()) {
                return;
            }

            transactions.ask(ctx.getViewer(), chest, buying, remote);
        }, "%price%", price);
    }
}
