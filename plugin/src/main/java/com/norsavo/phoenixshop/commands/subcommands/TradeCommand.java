/*
 * Runs a buy or a sell from a command. After confirming the sender is a player, it resolves the
 * shop and item through ItemLookup and validates the optional amount. It then checks that the shop
 * is enabled and open to the player, converts the amount into whole lots, and passes the trade to
 * the transaction facade, which also reports the result.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ItemLookup;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Subcommands: buy|sell — run a trade through the transaction facade.
 */
@RequiredArgsConstructor
public class TradeCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;
    /**
     * True for buy and false for sell. It selects the lot size, the facade call and the report
     * mode.
     */
    private final boolean buying;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("quick-trade.only-players"));
            return;
        }

        ItemLookup target = ItemLookup.find(plugin, sender,
                context.getComputedParameter("shop", String.class),
                context.getComputedParameter("category", String.class),
                context.getComputedParameter("item", String.class));
        // A null lookup ends the command here, with no message from this method.
        if (target == null) {
            return;
        }
        Shop shop = target.getShop();
        ShopItem item = target.getItem();

        Integer requested = context.getComputedParameter("amount", Integer.class);
        // A missing amount is allowed and means one lot; only an explicit zero or negative amount
        // is rejected.
        if (requested != null && requested <= 0) {
            sender.sendMessage(Translations.t("quick-trade.invalid-amount", "%amount%", String.valueOf(requested)));
            return;
        }

        if (!shop.isEnabled()) {
            sender.sendMessage(Translations.t("shop-disabled", "%shop%", shop.getIdentifier()));
            return;
        }
        if (!shop.isOpenTo(player)) {
            plugin.getShopFacade().refuseOpen(shop, player);
            return;
        }

        int lot = Math.max(1, item.getLot(buying));
        // The lot is at least 1, so the division is safe. The amount counts items and is divided
        // down to whole lots: for lot 16, an amount of 40 gives 2 lots, while 10 gives 0 and is
        // raised to 1.
        int lots = requested == null ? 1 : Math.max(1, requested / lot);
        TransactionResult result = buying
                ? plugin.getTransactionFacade().buy(player, shop, item, lots, true)
                : plugin.getTransactionFacade().sell(player, shop, item, lots, true);
        plugin.getTransactionFacade().report(player, shop, item, result, buying);
    }
}
