/*
 * Turns admin-sign clicks into buys or sells through the plugin's TransactionFacade. Both transact
 * overloads hand a lambda to run, which looks up the sign's shop and item, runs the lambda through
 * the transaction store under the SIGN source, and passes the result to report. The special
 * actions first work out an amount: a stack's worth of lots, as many lots as fit in the inventory
 * and the balance allows, or as many whole lots as the player holds. report picks a sound and a
 * translated message for each outcome, and after a successful buy it adds the stock and allowance
 * left.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.facades.TransactionFacade;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.util.Text;

import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

/**
 * Carries out sign clicks through the shared {@link TransactionFacade} and reports the result.
 */
@RequiredArgsConstructor
public class SignTransactions {

    private final PhoenixShop plugin;
    private final AdminSignsManager signs;

    /**
     * A plain click trades the sign's fixed amount of lots. The buying flag chooses both the
     * facade call and, later, the message keys.
     */
    public void transact(Player player, AdminSign sign, boolean buying) {
        run(player, sign, buying, (shop, item) -> buying
                ? facade().buy(player, shop, item, sign.getAmount())
                : facade().sell(player, shop, item, sign.getAmount()));
    }

    /** Runs a special sign action: buying a stack, selling a stack, filling the inventory, or selling everything. */
    public void transact(Player player, AdminSign sign, SignAction action) {
        // action.isBuying() decides which messages report uses. Any action without a case ends as
        // CANCELLED, which report answers with no sound and no message.
        run(player, sign, action.isBuying(), (shop, item) -> switch (action) {
            case BUY_STACK -> facade().buy(player, shop, item, stackLots(item, true));
            case SELL_STACK -> sellUpTo(player, shop, item, stackLots(item, false));
            case BUY_INVENTORY -> buyInventory(player, shop, item);
            // Passing Integer.MAX_VALUE makes sellUpTo take every whole lot the player holds.
            case SELL_ALL -> sellUpTo(player, shop, item, Integer.MAX_VALUE);
            default -> TransactionResult.failed(TransactionResult.Outcome.CANCELLED);
        });
    }

    /** Resolves the shop and its item, runs the transaction, and reports the outcome to the player. */
    private void run(Player player, AdminSign sign, boolean buying,
            BiFunction<Shop, ShopItem, TransactionResult> transaction) {
        Shop shop = signs.shopOf(sign);
        ShopItem item = signs.itemOf(sign);
        // If either lookup misses, no transaction runs and no sound plays; the player only sees
        // the broken-sign message.
        if (shop == null || item == null) {
            player.sendMessage(Translations.t("signs.broken"));
            // The sign points at a missing shop or item; re-render it.
            signs.render(sign);
            return;
        }

        // The lambda runs inside the store's during call tagged with TransactionSource.SIGN, and
        // not by calling it directly.
        TransactionResult result = plugin.getTransactionStore().during(TransactionSource.SIGN,
                () -> transaction.apply(shop, item));
        report(player, shop, item, result, buying);
    }

    /** How many lots fill one stack of the item, at least one. */
    private int stackLots(ShopItem item, boolean buying) {
        // Integer division drops the remainder, and max keeps at least one lot. With a stack of 64
        // and a lot of 10, this gives 6 lots (60 items). With a stack of 16 and a lot of 32, it
        // gives 0, which is raised to 1.
        return Math.max(1, item.build().getMaxStackSize() / item.getLot(buying));
    }

    /** How many buy lots fill the inventory, then buys exactly that many. */
    private TransactionResult buyInventory(Player player, Shop shop, ShopItem item) {
        int fits = facade().room(player, item, true);
        // No room at all fails with INVENTORY_FULL before money is checked.
        if (fits <= 0) return TransactionResult.failed(TransactionResult.Outcome.INVENTORY_FULL);

        // Cap by what the player can afford.
        Currency currency = currencyOf(shop, item);
        double price = plugin.getShopFacade().priceOf(player, shop, item, true);
        // The cap only applies when the currency exists, its provider is available and the price
        // is positive. Otherwise the amount is set by room alone. Example: room 10, balance 25,
        // price 4 gives floor(6.25) = 6 lots.
        if (currency != null && currency.getProvider().isAvailable() && price > 0) {
            fits = (int) Math.min(fits, Math.floor(currency.getProvider().balance(player) / price));
            if (fits <= 0) return TransactionResult.failed(TransactionResult.Outcome.NOT_ENOUGH_MONEY);
        }
        return facade().buy(player, shop, item, fits, true);
    }

    private TransactionResult sellUpTo(Player player, Shop shop, ShopItem item, int wanted) {
        // Whole sell lots held, rounded down, capped at wanted. Example: holding 70 with a sell
        // amount of 16 gives 4, so a SELL_STACK wanting 2 sells 2.
        int fits = Math.min(wanted, facade().held(player, item, true) / item.getSellAmount());
        // Having less than one full lot fails with NOT_ENOUGH_ITEMS without calling the facade.
        if (fits <= 0) return TransactionResult.failed(TransactionResult.Outcome.NOT_ENOUGH_ITEMS);
        return facade().sell(player, shop, item, fits, true);
    }

    /** Plays a sound and tells the player how the transaction went. */
    private void report(Player player, Shop shop, ShopItem item, TransactionResult result, boolean buying) {
        // CANCELLED is left out on purpose, so a cancelled trade stays silent, while every other
        // non-DONE outcome plays the failure sound.
        if (result.getOutcome() == TransactionResult.Outcome.DONE) {
            play(player, plugin.getSettingsFile().getSignSuccessSound());
        } else if (result.getOutcome() != TransactionResult.Outcome.CANCELLED) {
            play(player, plugin.getSettingsFile().getSignFailureSound());
        }

        Text.itemName(item.build());
        // The placeholders are built once and shared by every message in the switch below.
        Object[] placeholders = plugin.getTransactionFacade().placeholders(player, shop, item, result, buying);

        switch (result.getOutcome()) {
            // Nothing to tell the player.
            case CANCELLED -> {}
            case DONE -> {
                // A success goes through the facade's feedback channel, while failures use
                // player.sendMessage directly.
                plugin.getTransactionFacade().feedback(player, Translations.t(buying ? "bought" : "sold", placeholders));
                if (buying) reportStock(player, shop, item);
            }
            case NOT_ENOUGH_MONEY -> player.sendMessage(Translations.t("not-enough-money", placeholders));
            case INVENTORY_FULL -> player.sendMessage(Translations.t("inventory-full", placeholders));
            case NOT_ENOUGH_ITEMS -> player.sendMessage(Translations.t("not-enough-items", placeholders));
            case NOT_BUYABLE -> player.sendMessage(Translations.t("cannot-buy", placeholders));
            case NOT_SELLABLE -> player.sendMessage(Translations.t("cannot-sell", placeholders));
            // Stock and limit failures go through restockMessage, which also receives the shop and
            // item.
            case OUT_OF_STOCK -> player.sendMessage(
                    plugin.getTransactionFacade().restockMessage("out-of-stock", shop, item, placeholders));
            case LIMIT_REACHED -> player.sendMessage(
                    plugin.getTransactionFacade().restockMessage("limit-reached", shop, item, placeholders));
            // REFUSED shows the result's own message in place of a translation key.
            case REFUSED -> player.sendMessage(result.getMessage());
            // Every outcome not listed above, whatever it is, gets the no-currency message.
            default -> player.sendMessage(Translations.t("no-currency", placeholders));
        }
    }

    /** Tells the player the stock and allowance left after a buy. */
    private void reportStock(Player player, Shop shop, ShopItem item) {
        int stock = plugin.getShopFacade().stockOf(shop, item);
        int allowance = plugin.getShopFacade().buyAllowance(player, shop, item);
        // A stock of -1 means unlimited, and an allowance of Integer.MAX_VALUE means uncapped.
        // When both hold, no message is sent.
        boolean limited = stock != -1;
        boolean capped = allowance != Integer.MAX_VALUE;

        if (limited && capped) {
            // The shown allowance is the smaller of stock and allowance: stock 5 with allowance 12
            // shows 5.
            player.sendMessage(Translations.t("signs.stock-and-allowance-left",
                    "%stock%", String.valueOf(stock), "%allowance%", String.valueOf(Math.min(stock, allowance))));
        } else if (limited) {
            player.sendMessage(Translations.t("signs.stock-left", "%stock%", String.valueOf(stock)));
        } else if (capped) {
            player.sendMessage(Translations.t("signs.allowance-left", "%allowance%", String.valueOf(allowance)));
        }
    }

    private void play(Player player, String sound) {
        // Nothing plays when sign sounds are off or the sound name is null or blank. The trimmed
        // name is played at the player's location with volume and pitch 1.
        if (!plugin.getSettingsFile().isSignSoundsEnabled() || sound == null || sound.trim().isEmpty()) return;
        player.playSound(player.getLocation(), sound.trim(), 1f, 1f);
    }

    private TransactionFacade facade() {
        return plugin.getTransactionFacade();
    }

    private Currency currencyOf(Shop shop, ShopItem item) {
        return plugin.getShopFacade().currencyOf(shop, item);
    }
}
