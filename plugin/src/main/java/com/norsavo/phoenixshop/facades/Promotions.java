package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import org.bukkit.entity.Player;

/**
 * The promotions service, as the rest of the plugin sees it.
 */
public interface Promotions {

    /**
     * How much the running sales of the shop come to on this item, for this player.
     *
     * @param buy whether the player is buying the item
     */
    double multiplier(Player player, Shop shop, ShopItem item, boolean buy);

    /** The running flat discount on this item, for this player. */
    double flatOff(Player player, Shop shop, ShopItem item);

    /** The word that marks a deal on the item's card. */
    String dealBadge(Shop shop, ShopItem item);

    /** The word that marks a hot product on the item's card. */
    String hotBadge(Shop shop, ShopItem item);

    /** The item the day's deal is running on, when the shop runs one. */
    ShopItem dealOf(Shop shop);

    /** How long until that deal is gone. */
    long dealEndsIn(Shop shop);

    /** How much the deal takes off. */
    double dealDiscount();

}
