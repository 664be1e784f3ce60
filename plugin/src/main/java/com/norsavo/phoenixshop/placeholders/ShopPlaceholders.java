/*
 * Turns placeholder requests into shop values. The request is lower-cased, then sent by prefix to
 * the price, stock or restock handlers, and any other text goes to the player-shop counts. Item
 * targets pass through split, which tries each colon in turn as the boundary between a shop id
 * looked up in ShopsManager and an item id searched across that shop's categories. The _raw and
 * _seconds forms are tried only after the whole text fails to resolve as a target. Values come
 * from ShopFacade and PlayerShopsManager, and requests that resolve to nothing return null.
 */
package com.norsavo.phoenixshop.placeholders;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.ShopsManager;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.expansions.PlaceholderRequester;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Shop placeholders. Item targets are written as {@code shop:item}; every colon
 * is tried as the split point between the shop id and the item id.
 * <ul>
 *   <li>{@code buy_<target>} / {@code sell_<target>} - the formatted price for the
 *       player, or the "none" text if the item can't be bought / sold.</li>
 *   <li>{@code buy_<target>_raw} / {@code sell_<target>_raw} - the same price as a
 *       plain number, or {@code -1}.</li>
 *   <li>{@code stock_<target>} - units left, or the "unlimited" text.</li>
 *   <li>{@code restock_<target>} - time until restock, or the "none" text.</li>
 *   <li>{@code restock_<target>_seconds} - that time in whole seconds, or {@code -1}.</li>
 *   <li>{@code playershops}, {@code playershops_limit}, {@code playershops_left} -
 *       the player's shop count, limit and remaining shops.</li>
 * </ul>
 */
@RequiredArgsConstructor
public class ShopPlaceholders implements PlaceholderRequester {
    public static final String KEY = "core";
    public static final String RAW = "_raw";
    public static final String SECONDS = "_seconds";
    private static final String BUY = "buy_";
    private static final String SELL = "sell_";
    private static final String STOCK = "stock_";
    private static final String RESTOCK = "restock_";
    private static final String PLAYER_SHOPS = "playershops";
    private static final String PLAYER_SHOPS_LIMIT = "playershops_limit";
    private static final String PLAYER_SHOPS_LEFT = "playershops_left";

    private final PhoenixShop plugin;

    @Override
    public String onRequest(OfflinePlayer player, String rest) {
        if (rest == null) {
            return null;
        }
        // Locale.ROOT keeps the prefix match independent of the server locale, so the lower-case
        // prefixes match requests in any letter case. Shop and item ids are then looked up in this
        // lower-cased form too.
        String rawLower = rest.toLowerCase(Locale.ROOT);

        if (rawLower.startsWith(BUY)) {
            return price(player, rawLower.substring(BUY.length()), true);
        } else if (rawLower.startsWith(SELL)) {
            return price(player, rawLower.substring(SELL.length()), false);
        } else if (rawLower.startsWith(STOCK)) {
            Target target = target(plugin.getShopsManager(), rawLower.substring(STOCK.length()));
            return target == null ? null : stock(target);
        } else if (rawLower.startsWith(RESTOCK)) {
            return restock(rawLower.substring(RESTOCK.length()));
        }

        // No prefix matched here, and playerShops returns null unless the text is exactly one of
        // the three playershops keys.
        return playerShops(player, rawLower);
    }

    private String price(OfflinePlayer player, String rest, boolean buy) {
        // The unsuffixed target is tried first, so for "buy_a:b_raw" an item whose id is literally
        // "b_raw" wins over item "b" in raw form.
        Target plain = target(plugin.getShopsManager(), rest);
        if (plain != null) {
            return price(player, plain, buy, false);
        }
        Target trailing = withoutSuffix(rest, RAW, text -> target(plugin.getShopsManager(), text));
        return trailing == null ? null : price(player, trailing, buy, true);
    }

    private String price(OfflinePlayer player, Target target, boolean buy, boolean raw) {
        ShopFacade facade = plugin.getShopFacade();
        Shop shop = target.getShop();
        ShopItem item = target.getItem();
        boolean available = buy ? facade.isBuyable(shop, item) : facade.isSellable(shop, item);
        if (!available) {
            // "-1" keeps the raw form numeric even when the item can't be traded.
            return raw ? "-1" : none();
        }
        // An offline or null player reaches totalOf as a null online Player.
        Player online = player == null ? null : player.getPlayer();
        double base = buy ? item.getBuyPrice() : item.getSellPrice();
        // The base price goes through the player-specific total first and is then rounded for the
        // shop and item, so raw and formatted outputs show the same number.
        double price = facade.rounded(shop, item, facade.totalOf(online, shop, item, base, buy), buy);

        return raw ? plain(price) : facade.format(shop, item, price, buy);
    }

    private String stock(Target target) {
        int stock = plugin.getShopFacade().stockOf(target.getShop(), target.getItem());
        // stockOf uses -1 to mean unlimited stock.
        return stock == -1 ? unlimited() : String.valueOf(stock);
    }

    private String restock(String rest) {
        Target plain = target(plugin.getShopsManager(), rest);
        if (plain != null) {
            long remainingMs = restockIn(plain);
            // A negative remaining time means there is no restock to show, so the "none" text is
            // returned instead of a duration.
            return remainingMs < 0 ? none() : Translations.duration(remainingMs);
        }
        Target trailing = withoutSuffix(rest, SECONDS, text -> target(plugin.getShopsManager(), text));
        // Here a negative time becomes -1 through seconds rather than the "none" text.
        return trailing == null ? null : String.valueOf(seconds(restockIn(trailing)));
    }

    private long restockIn(Target target) {
        return plugin.getShopFacade().restockIn(target.getShop(), target.getItem());
    }

    private String playerShops(OfflinePlayer player, String rawLower) {
        // A null player gives null even for a valid playershops key, because every key below needs
        // the player's UUID.
        if (player == null || !rawLower.startsWith(PLAYER_SHOPS)) {
            return null;
        }
        PlayerShopsManager shops = plugin.getPlayerShopsManager();

        return switch (rawLower) {
            case PLAYER_SHOPS -> String.valueOf(shops.getOf(player.getUniqueId()).size());
            case PLAYER_SHOPS_LIMIT -> {
                int cap = playerShopLimit(player);
                // A limit of zero or below is shown as unlimited.
                yield cap <= 0 ? unlimited() : String.valueOf(cap);
            }
            case PLAYER_SHOPS_LEFT -> {
                int cap = playerShopLimit(player);
                // The count left is clamped at zero: a limit of 3 with 1 shop gives "2", and with
                // 5 shops gives "0".
                yield cap <= 0
                        ? unlimited()
                        : String.valueOf(Math.max(0, cap - shops.getOf(player.getUniqueId()).size()));
            }
            default -> null;
        };
    }

    private int playerShopLimit(OfflinePlayer player) {
        // limitOf needs an online Player, so offline players fall back to defaultLimit.
        Player online = player.getPlayer();
        return online == null
                ? plugin.getPlayerShopsManager().defaultLimit()
                : plugin.getPlayerShopsManager().limitOf(online);
    }

    public static Target target(ShopsManager shops, String identifier) {
        return split(shops, identifier, (shop, itemId) -> {
            ShopItem item = itemOf(shop, itemId);
            return item == null ? null : new Target(shop, item);
        });
    }

    public static <T> T split(
            ShopsManager shops, String identifier, BiFunction<Shop, String, T> handler) {
        int colon = identifier.indexOf(':');
        // A loop condition of colon > 0 skips a leading colon, which would leave an empty shop id.
        // For "a:b:c" it first tries shop "a" with item "b:c", then shop "a:b" with item "c".
        while (colon > 0) {
            Shop shop = shops.get(identifier.substring(0, colon));
            // A missing shop, or a handler result of null, moves on to the next colon.
            T result = shop == null ? null : handler.apply(shop, identifier.substring(colon + 1));
            if (result != null) {
                return result;
            }
            colon = identifier.indexOf(':', colon + 1);
        }
        return null;
    }

    public static <T> T withoutSuffix(String text, String suffix, Function<String, T> resolver) {
        // The length must be strictly greater, so "_raw" alone never resolves an empty target.
        return text.length() > suffix.length() && text.endsWith(suffix)
                ? resolver.apply(text.substring(0, text.length() - suffix.length()))
                : null;
    }

    public static ShopItem itemOf(Shop shop, String itemId) {
        // A shop without categories has no items to find.
        if (shop.getCategories() == null) {
            return null;
        }
        for (Category category : shop.getCategories()) {
            // Categories are searched in order, and the first one holding the id wins.
            ShopItem item = category.getItem(itemId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    public static class Target {
        @Getter
        private final Shop shop;
        @Getter
        private final ShopItem item;

        public Target(Shop shop, ShopItem item) {
            this.shop = shop;
            this.item = item;
        }
    }

    /**
     * {@code milliseconds}, floored to whole seconds; any negative value becomes {@code -1}.
     */
    public static long seconds(long milliseconds) {
        // For example, 1999 ms gives 1 and -5 gives -1.
        return milliseconds < 0 ? -1 : milliseconds / 1000;
    }

    /** Renders a number as plain text, without trailing zeros or exponent notation. */
    public static String plain(double amount) {
        // BigDecimal.valueOf uses the shortest decimal form of the double, so 2.50 gives "2.5".
        // For 100.0, stripping zeros yields 1E+2, which toPlainString renders as "100".
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    public static String none() {
        // Only the first line of the translation is used.
        return Translations.t("placeholders.none")[0];
    }

    public static String unlimited() {
        return Translations.t("stock-unlimited")[0];
    }
}
