/*
 * Lists the configured shops, their categories and items to a command sender, or reports one shop
 * in detail, depending on the info flag fixed at construction. execute reads the computed
 * parameters "kind", "shop" and "category" and rejects bad combinations. It then sends the request
 * on to shops, categories, items or info. Each of these sends lines from Translations.t, filled
 * with placeholder and value pairs. ShopFacade decides whether an item's buy and sell prices are
 * shown and whether a shop has a problem opening.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Shows what the plugin has configured: the shops, their categories and items, and one shop in detail - including whether it can currently open and why it cannot.
 */
public class ShopListCommand implements Executable<NodeInvocationContext> {

	/** The argument to list shops. */
	public static final String SHOPS = "shops";
	/** The argument listing categories of a shop. */
	public static final String CATEGORIES = "categories";
	/** The argument listing items of a shop or category. */
	public static final String ITEMS = "items";

	/** The ways of listing. */
	public static final List<String> KINDS = Arrays.asList(SHOPS, CATEGORIES, ITEMS);

	private final PhoenixShop plugin;
	/**
	 * When true, every execute call goes to info, and the kind and category parameters are never
	 * read.
	 */
	private final boolean info;

	public ShopListCommand(PhoenixShop plugin, boolean info) {
		this.plugin = plugin;
		this.info = info;
	}

	@Override
	public void execute(NodeInvocationContext context) {
		// The issuer's raw object is cast to CommandSender, so any other type would throw a
		// ClassCastException here.
		final CommandSender sender = (CommandSender) context.getIssuer().raw();
		if (this.info) {
			this.info(sender, context.getComputedParameter("shop", String.class));
			return;
		}

		final String kind = context.getComputedParameter("kind", String.class);
		final String shopId = context.getComputedParameter("shop", String.class);
		final String categoryId = context.getComputedParameter("category", String.class);

		// A missing kind falls back to the shop list, and matching ignores case, so "SHOPS" also
		// works.
		if (kind == null || kind.equalsIgnoreCase(SHOPS)) {
			this.shops(sender);
			return;
		}
		// Any kind other than categories or items, or a missing shop, gets the usage message. For
		// example, kind "foo" with shop "main" prints usage before any lookup happens.
		if (shopId == null || (!kind.equalsIgnoreCase(CATEGORIES) && !kind.equalsIgnoreCase(ITEMS))) {
			sender.sendMessage(Translations.t("shop-list.usage"));
			return;
		}

		final Shop shop = this.plugin.getShopsManager().get(shopId);
		if (shop == null) {
			sender.sendMessage(Translations.t("unknown-shop", "%shop%", shopId));
			return;
		}
		if (kind.equalsIgnoreCase(CATEGORIES)) {
			this.categories(sender, shop);
			return;
		}

		// category stays null when no category id, or an empty one, is given, and items then lists
		// every category of the shop.
		Category category = null;
		if (categoryId != null && !categoryId.isEmpty()) {
			category = shop.getCategory(categoryId);
			if (category == null) {
				sender.sendMessage(Translations.t("unknown-category", "%shop%", shop.getIdentifier(), "%category%", categoryId));
				return;
			}
		}
		this.items(sender, shop, category);
	}

	private void shops(CommandSender sender) {
		final List<Shop> shops = new ArrayList<>(this.plugin.getShopsManager().getShops());
		final List<String> broken = new ArrayList<>(this.plugin.getShopsManager().getBroken());
		// The header total counts broken shops as well, so 3 loaded shops and 1 broken shop give
		// 4.
		sender.sendMessage(Translations.t("shop-list.shops-header", "%amount%", String.valueOf(shops.size() + broken.size())));
		for (Shop shop : shops) {
			sender.sendMessage(Translations.t("shop-list.shop-line",
					"%shop%", shop.getIdentifier(),
					"%state%", state(shop.isEnabled()),
					"%categories%", String.valueOf(shop.getCategories().size()),
					"%items%", String.valueOf(itemCount(shop))));
		}
		// Shops that failed to load are listed by identifier only.
		for (String id : broken) {
			sender.sendMessage(Translations.t("shop-list.broken-line", "%shop%", id));
		}
		// The empty notice is sent only when there are neither loaded nor broken shops.
		if (shops.isEmpty() && broken.isEmpty()) {
			sender.sendMessage(Translations.t("shop-list.empty"));
		}
	}

	private void categories(CommandSender sender, Shop shop) {
		// Translations.t returns an array, and wherever text is embedded into another message,
		// only element [0] is used.
		sender.sendMessage(Translations.t("shop-list.categories-header", "%shop%", shop.getIdentifier(), "%amount%", String.valueOf(shop.getCategories().size())));
		for (Category category : shop.getCategories()) {
			sender.sendMessage(Translations.t("shop-list.category-line",
					"%category%", category.getIdentifier(),
					"%state%", state(category.isEnabled()),
					"%hidden%", category.isHidden() ? Translations.t("shop-list.hidden")[0] : "",
					"%items%", String.valueOf(category.getItems().size()),
					"%parent%", category.isTopLevel() ? "" : Translations.t("shop-list.category-parent", "%parent%", category.getParent())[0]));
		}
		// The header is still sent first, so an empty shop shows a zero count followed by the
		// empty notice.
		if (shop.getCategories().isEmpty()) {
			sender.sendMessage(Translations.t("shop-list.empty"));
		}
	}

	private void items(CommandSender sender, Shop shop, Category only) {
		// With a category filter, the loop sees a read-only single-element list instead of all of
		// the shop's categories.
		final List<Category> categories = only == null ? shop.getCategories() : Collections.singletonList(only);
		final ShopFacade facade = this.plugin.getShopFacade();

		// The total is summed before the header because the header shows it, and it later decides
		// whether the empty notice is sent.
		int amount = 0;
		for (Category category : categories) {
			amount += category.getItems().size();
		}
		sender.sendMessage(Translations.t("shop-list.items-header",
				"%shop%", shop.getIdentifier(),
				"%category%", only == null ? "" : Translations.t("shop-list.items-category", "%category%", only.getIdentifier())[0],
				"%amount%", String.valueOf(amount)));

		// A price appears only when the facade reports the item as buyable or sellable for this
		// shop, and otherwise the no-price text fills that slot.
		for (Category category : categories) {
			for (ShopItem item : category.getItems()) {
				// Items are named as category:item
				sender.sendMessage(Translations.t("shop-list.item-line",
						"%item%", category.getIdentifier() + ":" + item.getIdentifier(),
						"%state%", state(item.isEnabled()),
						"%buy%", facade.isBuyable(shop, item) ? Amounts.format(item.getBuyPrice()) : Translations.t("shop-list.no-price")[0],
						"%sell%", facade.isSellable(shop, item) ? Amounts.format(item.getSellPrice()) : Translations.t("shop-list.no-price")[0]));
			}
		}
		if (amount == 0) {
			sender.sendMessage(Translations.t("shop-list.empty"));
		}
	}

	private void info(CommandSender sender, String shopId) {
		// A null id skips the lookup, and String.valueOf then renders it as "null" in the
		// unknown-shop message.
		final Shop shop = shopId == null ? null : this.plugin.getShopsManager().get(shopId);
		if (shop == null) {
			sender.sendMessage(Translations.t("unknown-shop", "%shop%", String.valueOf(shopId)));
			return;
		}
		final ShopFacade facade = this.plugin.getShopFacade();
		int enabledCategories = 0;
		int buyable = 0;
		int sellable = 0;
		// Only enabled categories add to enabledCategories, but the buyable and sellable counts
		// look at items in every category.
		for (Category category : shop.getCategories()) {
			if (category.isEnabled()) {
				enabledCategories++;
			}
			for (ShopItem item : category.getItems()) {
				if (facade.isBuyable(shop, item)) {
					buyable++;
				}
				if (facade.isSellable(shop, item)) {
					sellable++;
				}
			}
		}
		// A null or blank command shows the no-command text, and any other command is trimmed and
		// prefixed with a slash, so " shop open " becomes "/shop open".
		final String command = shop.getOpenCommand();
		sender.sendMessage(Translations.t("shop-list.info",
				"%shop%", shop.getIdentifier(),
				"%state%", state(shop.isEnabled()),
				"%currency%", String.valueOf(shop.getCurrency()),
				"%categories%", String.valueOf(shop.getCategories().size()),
				"%enabled-categories%", String.valueOf(enabledCategories),
				"%items%", String.valueOf(itemCount(shop)),
				"%buyable%", String.valueOf(buyable),
				"%sellable%", String.valueOf(sellable),
				"%command%", command == null || command.trim().isEmpty() ? Translations.t("shop-list.no-command")[0] : "/" + command.trim(),
				"%problem%", problem(facade.check(shop))));
	}

	/**
	 * A null problem means the facade found nothing stopping the shop from opening, and any kind
	 * other than DISABLED is reported as a currency problem.
	 */
	private static String problem(ShopFacade.Problem problem) {
		if (problem == null) {
			return Translations.t("shop-list.no-problem")[0];
		}
		return problem.getKind() == ShopFacade.Problem.Kind.DISABLED
				? Translations.t("shop-list.problem-disabled")[0]
				: Translations.t("shop-list.problem-currency", "%currency%", problem.getCurrency())[0];
	}

	/**
	 * Counts items in every category whether or not they are enabled, and info and the shop list
	 * both use this count.
	 */
	private static int itemCount(Shop shop) {
		int count = 0;
		for (Category category : shop.getCategories()) {
			count += category.getItems().size();
		}
		return count;
	}

	/**
	 * Gives the translated enabled or disabled label, taking element [0] of the result.
	 */
	private static String state(boolean enabled) {
		return Translations.t(enabled ? "shop-list.enabled" : "shop-list.disabled")[0];
	}

}
