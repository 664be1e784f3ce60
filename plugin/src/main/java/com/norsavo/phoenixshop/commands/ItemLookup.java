/*
 * Resolves shop, category and item identifiers one level at a time, searching each level inside
 * the one above it, and stores what was found in an immutable result. A missing or empty
 * identifier ends the walk successfully and leaves the deeper fields null. An identifier that
 * matches nothing sends a translated message to the sender and yields null. Callers must therefore
 * tell a null return, which has already been reported, from a result whose fields are null.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import lombok.Getter;

import org.bukkit.command.CommandSender;

/**
 * Looks an item up by identifier, reporting to the sender when nothing matches.
 * Identifiers left out stop the lookup at that level.
 */
@Getter
public class ItemLookup {

    private final Shop shop;
    private final Category category;
    private final ShopItem item;

    private ItemLookup(Shop shop, Category category, ShopItem item) {
        this.shop = shop;
        this.category = category;
        this.item = item;
    }

    /**
     * Resolves the identifiers down the hierarchy, or {@code null} after
     * reporting the level that did not match.
     */
    public static ItemLookup find(PhoenixShop plugin, CommandSender sender, String shopId, String categoryId, String itemId) {
        // For example, a shopId of "" returns a result with all three fields null, even when
        // categoryId and itemId were given.
        if (shopId == null || shopId.isEmpty()) {
            return new ItemLookup(null, null, null);
        }
        Shop shop = plugin.getShopsManager().get(shopId);
        if (shop == null) {
            sender.sendMessage(Translations.t("unknown-shop", "%shop%", shopId));
            return null;
        }
        if (categoryId == null || categoryId.isEmpty()) {
            return new ItemLookup(shop, null, null);
        }
        // The lookup searches only the resolved shop, so a category with the same id in another
        // shop does not match.
        Category category = shop.getCategory(categoryId);
        if (category == null) {
            sender.sendMessage(Translations.t("lookup.unknown-category", "%shop%", shop.getIdentifier(), "%category%", categoryId));
            return null;
        }
        if (itemId == null || itemId.isEmpty()) {
            return new ItemLookup(shop, category, null);
        }
        ShopItem item = category.getItem(itemId);
        if (item == null) {
            // The message names the category by its stored identifier, not by the text typed for
            // it.
            sender.sendMessage(Translations.t("lookup.unknown-item", "%category%", category.getIdentifier(), "%item%", itemId));
            return null;
        }
        return new ItemLookup(shop, category, item);
    }
}
