package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Chest shops as chat lines, for senders that cannot open a menu: a header, then one numbered
 * line per shop with its item, prices, owner and location.
 */
public final class ChestShopListText {

    private ChestShopListText() {
    }

    public static void send(PhoenixShop plugin, CommandSender sender, List<PlayerShop> shops, String header) {
        sender.sendMessage(header);
        // Numbered from 1, the way the group teleport counts its shops.
        int number = 1;
        for (PlayerShop shop : shops) {
            sender.sendMessage(Translations.t("player-shops.list-text.line",
                    "%number%", number++,
                    "%amount%", shop.getTradeAmount(),
                    "%item%", shop.getItemName(),
                    "%prices%", prices(shop, plugin.getCurrencies().get(shop.getCurrency())),
                    "%owner%", shop.getOwnerLabel(),
                    "%location%", Translations.t(shop.getLocationLabel())[0]));
        }
    }

    private static String prices(PlayerShop shop, Currency currency) {
        String buy = shop.priceText(currency, shop.buyPrice());
        String sell = shop.priceText(currency, shop.getSellPrice());
        return switch (shop.getMode()) {
            case BOTH -> Translations.t("player-shops.map.both", "%buy%", buy, "%sell%", sell)[0];
            case SELL -> Translations.t("player-shops.map.sell", "%price%", sell)[0];
            default -> Translations.t("player-shops.map.buy", "%price%", buy)[0];
        };
    }
}
