package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Signs;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Computes the four lines of a player shop's sign.
 */
@Getter
public class SignText {

	/** Status key when a buyable shop lacks the stock for one trade. */
	public static final String OUT_OF_STOCK = "out-of-stock";
	/** Status key when the stock has no room left for one trade. */
	public static final String CHEST_FULL = "chest-full";

	/**
	 * Maximum visible characters per sign line; colour codes are not counted towards it.
	 */
	private static final int WIDTH = 15;
	/**
	 * Stock counts of at least this many are shown in their shortened form on the buy label.
	 */
	private static final int STOCK_SHORTEN = 1000;

	private final String[] lines = new String[4];
	private final List<String> shortened = new ArrayList<>();

	public SignText(PlayerShop shop, Currency currency) {
		String mode = shop.getMode().name().toLowerCase(Locale.ROOT);
		ItemStack[] contents = contentsOf(shop);
		// Computed once so the owner line and the status line agree on whether the shop is
		// blocked.
		String blocked = blockedOf(shop, contents);
		// The owner line switches to its out-of-stock variant when the shop is blocked or frozen.
		lines[0] = fit(line(
				blocked == null && !shop.isFrozen() ? "owner" : "owner-out-of-stock",
				"%owner%", shop.getOwnerLabel()), "owner");
		lines[1] = fit(status(shop, mode, blocked, contents), "mode");
		lines[2] = fit(stack(shop), "item");
		lines[3] = fit(prices(shop, currency), "price");
	}

	/**
	 * Line 2: the header without an item, the disabled note when frozen, the blocked status, or the mode label.
	 */
	private static String status(PlayerShop shop, String mode, String blocked, ItemStack[] contents) {
		// A shop without an item shows the mode header before any frozen or blocked state is
		// checked.
		if (shop.unit().getType() == Material.AIR)
			return line("header." + mode, "%mode%", line("modes." + mode));
		if (shop.isFrozen())
			return line("disabled");
		return blocked != null ? line(blocked) : label(shop, mode, contents);
	}

	private static String label(PlayerShop shop, String mode, ItemStack[] contents) {
		// A non-admin buy shop also shows its remaining stock.
		if (shop.getMode() == PlayerShopMode.BUY && !shop.isAdmin() && contents != null) {
			int left = PlayerShopTransactions.count(contents, ItemMatch.of(shop.unit()));
			return line("label.buy-stock", "%amount%", shop.getTradeAmount(),
					"%stock%", left >= STOCK_SHORTEN ? Amounts.shorten(left) : String.valueOf(left));
		}
		return line("label." + mode, "%amount%", shop.getTradeAmount());
	}

	/**
	 * The blocked status key of the shop, read from its current stock, or {@code null}.
	 */
	public static String blockedOf(PlayerShop shop) {
		return blockedOf(shop, contentsOf(shop));
	}

	/** The stock contents, or {@code null} for admin shops, shops without an item, or a missing stock. */
	public static ItemStack[] contentsOf(PlayerShop shop) {
		// Admin shops and shops without an item have no stock to read, so they are never reported
		// as blocked.
		if (shop.isAdmin() || shop.unit().getType() == Material.AIR)
			return null;
		Inventory stock = PlayerShopsManager.stockOf(shop);
		return stock == null ? null : stock.getContents();
	}

	/**
	 * {@link #OUT_OF_STOCK} or {@link #CHEST_FULL} when one trade cannot be served by the given contents;
	 * {@code null} otherwise, and without contents or for a frozen shop.
	 */
	public static String blockedOf(PlayerShop shop, ItemStack[] contents) {
		if (contents == null || shop.isFrozen())
			return null;
		ItemStack unit = shop.unit();
		// The out-of-stock check runs first, so a shop that is both empty and full reports out of
		// stock.
		if (shop.getMode().isBuyable()
				&& PlayerShopTransactions.count(contents, ItemMatch.of(unit)) < shop.getTradeAmount())
			return OUT_OF_STOCK;
		if (shop.getMode().isSellable()
				&& PlayerShopTransactions.room(contents, unit) < shop.getTradeAmount())
			return CHEST_FULL;
		return null;
	}

	/** Writes the lines to the given sign block. */
	public void apply(Block block) {
		Signs.write(block, lines);
	}

	private static String line(String key, Object... args) {
		// Only the first line of the translation is used.
		return Text.color(Translations.t("player-shops.sign." + key, args)[0]);
	}

	/**
	 * Cuts a line to {@link #WIDTH} visible characters; cut lines are recorded in {@link #shortened}.
	 */
	private String fit(String line, String kind) {
		String text = line == null ? "" : line;
		// A line already within the width is returned unchanged and is not recorded as shortened.
		if (ChatColor.stripColor(text).length() <= WIDTH)
			return text;
		shortened.add(kind);
		// Colour codes ('§' plus the following character) are kept but not counted.
		StringBuilder kept = new StringBuilder();
		int visible = 0;
		// Example: with a width of 15, "§aHello world, friend" keeps "§a" plus 15 visible
		// characters, "Hello world, fr".
		for (int i = 0; i < text.length() && visible < WIDTH; i++) {
			char c = text.charAt(i);
			kept.append(c);
			// A trailing '§' with nothing after it is counted as a visible character.
			if (c == '§' && i + 1 < text.length())
				kept.append(text.charAt(++i));
			else
				visible++;
		}
		return kept.toString();
	}

	/** Line 3: the traded amount and item name, or the no-item text. */
	private String stack(PlayerShop shop) {
		ItemStack item = shop.build();
		return item.getType() == Material.AIR ? line("no-item")
				: line("item", "%amount%", shop.getTradeAmount(), "%item%", shop.getItemName());
	}

	/** Line 4: the price or prices, depending on the shop mode. */
	private String prices(PlayerShop shop, Currency currency) {
		String buy = price(shop, currency, shop.buyPrice());
		String sell = price(shop, currency, shop.getSellPrice());
		// Shops paying in items show shortened amounts and the payment item name.
		return switch (shop.getMode()) {
			// Item payments use shortened raw amounts rather than the currency text.
			case BOTH -> shop.paysInItems()
					? line("both-item", "%buy%", Amounts.shorten(shop.buyPrice()),
					"%sell%", Amounts.shorten(shop.getSellPrice()), "%item%", shop.getPaymentName())
					: line("both", "%buy%", buy, "%sell%", sell);
			case BUY -> line("buy", "%price%", buy);
			// Every mode other than BOTH and BUY shows the sell price.
			default -> line("sell", "%price%", sell);
		};
	}

	/**
	 * The price text of the shop for the given amount, in its short form.
	 */
	public static String price(PlayerShop shop, Currency currency, double amount) {
		return shop.priceText(currency, amount, true);
	}
}
