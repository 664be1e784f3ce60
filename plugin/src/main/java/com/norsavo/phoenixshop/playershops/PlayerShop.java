package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Data for one player shop. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlayerShop extends Configuration {

	public static final int NAME_LENGTH = 32;

	private static final double SHORTEN_FROM = 1000.0;
	private static volatile boolean shortPrices = true;
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern
			.compile("\\d(?:[\\d.,\\s\\u00A0]*\\d)?");

	@ConfigField private String owner = "";
	/** The owner's name. */
	@ConfigField(path = "owner-name") private String ownerName = "";
	/** The sign's location, "world;x;y;z". */
	@ConfigField private String sign = "";
	/** The container's location, "world;x;y;z". */
	@ConfigField private String container = "";
	/** The sold item, as a base64 item list. */
	@ConfigField(path = "item-data") private String itemData = "";

	@ConfigField private PlayerShopMode mode = PlayerShopMode.BUY;
	/** Price for a BUY shop. */
	@ConfigField(path = "buy-price") private double buyPrice = 0;
	/** Price for a SELL shop. */
	@ConfigField(path = "sell-price") private double sellPrice = 0;

	/** Key of the paying currency. */
	@ConfigField private String currency = "money";
	@ConfigField private List<OwnerMessage> messages = new ArrayList<>();
	/** Items per trade; 0 falls back to the item's own stack size. */
	@ConfigField private int amount = 0;
	/** Amount paid for this shop. */
	@ConfigField private double paid = 0;

	/** An admin shop, labelled as such instead of by its owner. */
	@ConfigField private boolean admin = false;
	/** Whether the shop shows a display at all. */
	@ConfigField private boolean display = true;
	/** How the shop's display looks. */
	@ConfigField(path = "display-style") private PlayerShopDisplayStyle displayStyle = PlayerShopDisplayStyle.FLOATING;
	/** When set, the shop trades with this item instead of money, serialized like {@link #itemData}. */
	@ConfigField(path = "price-item") private String priceItem = "";
	/** Uuids of the shop's staff. */
	@ConfigField private List<String> staff = new ArrayList<>();
	/** The shop's most recent trades. */
	@ConfigField private List<PlayerShopTrade> history = new ArrayList<>();
	/** Whether the shop awaits approval. */
	@ConfigField private boolean pending = false;
	/** The shop's id. */
	@ConfigField private String id = "";
	/** An owner-given display name, empty when unset. */
	@ConfigField private String name = "";
	/** The shop's limits. */
	@ConfigField private PlayerShopLimits limits = new PlayerShopLimits();
	/** Whether the prices show as a hologram line. */
	@ConfigField(path = "price-hologram") private boolean priceHologram = false;
	@ConfigField(path = "mode-glow") private boolean modeGlow = false;
	@ConfigField private boolean frozen = false;
	@ConfigField(path = "allow-teleport") private boolean allowTeleport = true;
	/** Log of staff changes made to this shop. */
	@ConfigField(path = "staff-logs") private List<PlayerShopLog> staffLogs = new ArrayList<>();
	@ConfigField private boolean imported = false;

	/** Alerts waiting for the owner. */
	@ConfigField(path = "pending-alerts") private List<String> alerts = new ArrayList<>();
	/** Discount on the buy price, in percent. */
	@ConfigField private int discount = 10;
	/** When the discount ends, in epoch millis; 0 when none was started. */
	@ConfigField(path = "discount-until") private long discountUntil = 0;
	/** The last discount length, as typed. */
	@ConfigField(path = "discount-length") private String discountLength = "1h";
	/** The last recorded stock, or -1 when none. */
	@ConfigField(path = "known-stock") private int knownStock = -1;
	/** The last recorded room left, or -1. */
	@ConfigField(path = "known-room") private int knownRoom = -1;
	@ConfigField private String code = "";
	/** Notices waiting for the owner. */
	@ConfigField(path = "pending-notices") private List<String> notices = new ArrayList<>();
	/** The staff take, as "uuid=percent" per staffer. */
	@ConfigField private List<String> shares = new ArrayList<>();
	/** The group the shop belongs to, empty when it stands alone (see {@link ChestShopGroups}). */
	@ConfigField private String group = "";

	private transient ItemStack prototype;
	private transient ItemStack payment;

	/** A new shop with the configured default display style. */
	public static PlayerShop create(ChestShopSettings settings) {
		PlayerShop shop = new PlayerShop();
		shop.setDisplayStyle(settings.getPlayerShopDefaultDisplayStyle());
		return shop;
	}

	/** Whether a discount is running and applies to this shop. */
	public boolean hasDiscount() {
		// A discount counts only while all three hold, so a stored discount on a sell shop or an
		// item-priced shop stays inert rather than lowering the price.
		return discount > 0 && discountUntil > System.currentTimeMillis() && canDiscount();
	}

	/** Whether discounts apply to this shop at all: buyable money shops only. */
	public boolean canDiscount() {
		return mode != null && mode.isBuyable() && !paysInItems();
	}

	/** Whether a discount was set but has since run out. */
	public boolean discountEnded() {
		// Zero means no discount was ever started, so only a past nonzero end time counts as
		// ended; a running discount is not ended.
		return discountUntil > 0 && discountUntil <= System.currentTimeMillis();
	}

	public void startDiscount(long millis) {
		// The end time is absolute, so a discount keeps running across restarts until the clock
		// passes it.
		this.discountUntil = System.currentTimeMillis() + millis;
	}

	public void stopDiscount() {
		this.discountUntil = 0;
	}

	/** The price a purchase costs right now, reduced while a discount runs, never below 0.01. */
	public double buyPrice() {
		if (!hasDiscount()) return buyPrice;
		// The discount is rounded to whole hundredths, e.g. 19.99 at 10% gives round(1799.1) =
		// 1799, so 17.99, and the 0.01 floor keeps a 100% discount from making the purchase free.
		return Math.max(0.01, Math.round(buyPrice * (100 - discount)) / 100.0);
	}

	/** Whether the player is on this shop's staff. */
	public boolean isStaff(Player player) {
		return staff.contains(player.getUniqueId().toString());
	}

	/** A staffer's percentage of the takings, 0 when none was set. */
	public int shareOf(String member) {
		if (shares == null) return 0;
		for (String entry : shares) {
			int split = entry.indexOf('=');
			// A split at 0 means an empty member key, which is skipped; the key must match the
			// member exactly, not by prefix.
			if (split <= 0 || !entry.substring(0, split).equals(member)) continue;
			try {
				// Stored values are clamped to 0 to 100, and an unparsable value yields 0 without
				// checking later entries.
				return Math.max(0, Math.min(100, Integer.parseInt(entry.substring(split + 1))));
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		return 0;
	}

	/** Sets a staffer's take, up to 100, removing the entry for zero. */
	public void setShare(String member, int percent) {
		if (shares == null) shares = new ArrayList<>();
		// The trailing "=" keeps one uuid from removing entries of another that merely starts with
		// the same text.
		shares.removeIf(entry -> entry.startsWith(member + "="));
		if (percent > 0) shares.add(member + "=" + Math.min(100, percent));
	}

	/**
	 * What a sale actually pays per listed share, in staff order, stopping where the staff take reaches a hundred.
	 */
	public Map<String, Integer> payableShares() {
		Map<String, Integer> payable = new LinkedHashMap<>();
		int total = 0;
		// Only members still in the staff list are paid, so a share left behind for a removed
		// staffer is never counted.
		for (String member : staff) {
			// Staff order decides who is paid when shares add up past 100, e.g. 60 and 70 pay 60
			// and 40, and a third staffer gets nothing.
			int percent = Math.min(shareOf(member), 100 - total);
			if (percent <= 0) continue;
			payable.put(member, percent);
			total += percent;
		}
		return payable;
	}

	/** The total payable staff percentage, leaving out one member. */
	public int sharedPercent(String except) {
		int total = 0;
		for (Map.Entry<String, Integer> share : payableShares().entrySet()) if (!share.getKey().equals(except)) total += share.getValue();
		return total;
	}

	public PlayerShopDisplayStyle getDisplayStyle() {
		// A hidden display reports NONE even though the stored style is kept, so turning the
		// display back on restores the old style.
		return display && displayStyle != null ? displayStyle : PlayerShopDisplayStyle.NONE;
	}

	public void setDisplayStyle(PlayerShopDisplayStyle style) {
		this.displayStyle = style == null ? PlayerShopDisplayStyle.NONE : style;
		// Style and display flag are kept in step: setting NONE also hides the display, any other
		// style shows it.
		this.display = this.displayStyle != PlayerShopDisplayStyle.NONE;
	}

	/** Sets the item this shop takes as payment, stored as a single unit. */
	public void setPayment(ItemStack item) {
		if (item == null || item.getType() == Material.AIR) {
			priceItem = "";
		} else {
			ItemStack one = item.clone();
			// The price item is stored as a single unit, since the trade quantity comes from the
			// price, not from the stack.
			one.setAmount(1);
			priceItem = BukkitSerialization.serializeListToBase64(Collections.singletonList(one));
		}
		// The cached payment is dropped so the next read decodes the new value.
		payment = null;
	}

	public ItemStack payment() {
		if (payment == null) payment = decode(priceItem);
		// A clone is returned so callers cannot change the cached stack; an empty or corrupt price
		// item decodes to AIR, meaning money.
		return payment.clone();
	}

	public boolean paysInItems() {
		return payment().getType() != Material.AIR;
	}

	/** Sets whether prices from a thousand up are abbreviated. */
	public static void useShortPrices(boolean shorten) {
		shortPrices = shorten;
	}

	/**
	 * Formats a price in the shop's currency or payment item, abbreviated from a thousand up when short prices are on.
	 */
	public String priceText(Currency currency, double amount) {
		return priceText(currency, amount, shortPrices);
	}

	/** Formats a price, abbreviating from a thousand up when asked. */
	public String priceText(Currency currency, double amount, boolean shorten) {
		String full = paysInItems()
				? Translations.t("player-shops.item-price",
						"%amount%", String.valueOf(Math.max(0, Math.round(amount))), "%item%", nameOf(payment()))[0]
				: format(currency, amount);
		// The check uses the raw amount, so only values of at least a thousand in magnitude are
		// shortened, e.g. 1500 but not 999.
		if (!shorten || Math.abs(amount) < SHORTEN_FROM) return full;
		// Only the first digit run in the formatted text is swapped for the short form, keeping
		// the currency symbol or item name around it; quoteReplacement keeps any "$" or backslash
		// literal.
		return NUMBER.matcher(full).replaceFirst(java.util.regex.Matcher.quoteReplacement(Amounts.shorten(amount)));
	}

	/** The shown owner name, with admin shops labelled as what they are. */
	public String getOwnerLabel() {
		return admin ? Translations.t("player-shops.admin-name")[0] : ownerName;
	}

	/** Strips color codes, hex colors included, and collapses whitespace into one clean line. */
	public static String cleanName(String value) {
		if (value == null) return "";
		// Hex colors written as "&#rrggbb" or "§#rrggbb" are removed first, since translating and
		// stripping handles only the single-character codes.
		String colored = org.bukkit.ChatColor.translateAlternateColorCodes('&', value.replaceAll("(?i)[&§]#[0-9a-f]{6}", ""));
		return org.bukkit.ChatColor.stripColor(colored).replaceAll("\\s+", " ").trim();
	}

	/** Whether the shop belongs to a group. */
	public boolean hasGroup() {
		return group != null && !group.isEmpty();
	}

	/** Whether the shop answers to an owner-given name at all. */
	public boolean hasName() {
		return name != null && !name.isEmpty();
	}

	/** The payment item's name. */
	public String getPaymentName() {
		return nameOf(payment());
	}

	private static String nameOf(ItemStack item) {
		return org.bukkit.ChatColor.stripColor(com.norsavo.phoenixshop.util.Text.itemName(item));
	}

	/** Items per trade: the stored amount, else the item's stack size, at least 1. */
	public int getTradeAmount() {
		if (amount > 0) return amount;
		ItemStack item = build();
		// An empty item still trades at least one per trade, so the amount is never 0.
		return item.getType() == Material.AIR ? 1 : Math.max(1, item.getAmount());
	}

	/** One unit of the sold item. */
	public ItemStack unit() {
		ItemStack item = build();
		// AIR is returned untouched, as its amount is not set.
		if (item.getType() != Material.AIR) item.setAmount(1);
		return item;
	}

	/** Formats a price through the configured currency, falling back to plain numbers. */
	public static String format(Currency currency, double amount) {
		return currency != null && currency.getProvider().isAvailable()
				? currency.getProvider().format(amount) : com.norsavo.phoenixshop.util.Amounts.format(amount);
	}

	public UUID getOwnerId() {
		// This throws when the owner is empty or not a uuid, as admin or imported shops may be.
		return UUID.fromString(owner);
	}

	public boolean isOwner(Player player) {
		return player.getUniqueId().toString().equals(owner);
	}

	/** Sets the sold item, stored as base64. */
	public void setItem(ItemStack item) {
		this.itemData = item == null ? "" : BukkitSerialization.serializeListToBase64(Collections.singletonList(item));
		// The cached sold item is dropped so build() decodes the new data.
		this.prototype = null;
	}

	/** The sold item as a fresh clone. */
	public ItemStack build() {
		if (prototype == null) prototype = read();
		// Each call gets a clone, so callers may change amounts without touching the cached
		// prototype.
		return prototype.clone();
	}

	/** The sold item's own display name. */
	public String getItemName() {
		return nameOf(build());
	}

	/** The sign's location, else the container's, or the unset hint. */
	public Translatable getLocationLabel() {
		String where = sign.isEmpty() ? container : sign;
		// Anything other than exactly four parts, including an empty location, shows the unset
		// hint.
		String[] parts = where.split(";");
		return parts.length == 4
				? Translatable.key("editor.player-shops.location",
				"%world%", parts[0], "%position%", parts[1] + ", " + parts[2] + ", " + parts[3])
				: Translatable.key("editor.player-shops.location-unset");
	}

	/** The sign's block. Null when unset or the world is unloaded. */
	public Block getSignBlock() {
		return blockAt(sign);
	}

	/** The container's block. Null when unset or the world is unloaded. */
	public Block getContainerBlock() {
		return blockAt(container);
	}

	private Block blockAt(String serialized) {
		if (serialized == null || serialized.isEmpty()) return null;
		Location location = LocationUtil.unserialize(serialized);
		// A location in an unloaded or missing world yields null instead of loading a block.
		return location == null || location.getWorld() == null ? null : location.getBlock();
	}

	private ItemStack read() {
		return decode(itemData);
	}

	private static ItemStack decode(String data) {
		if (data != null && !data.isEmpty()) {
			try {
				List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(data);
				// Only the first stored item counts; an empty or null first entry falls back to
				// AIR.
				if (!stored.isEmpty() && stored.get(0) != null) return stored.get(0);
			} catch (Exception ignored) {
				// corrupt data, fall back to an empty stack below
			}
		}
		return new ItemStack(Material.AIR);
	}

	/**
	 * A copy with its own lists and limits; the cached items are not carried over.
	 */
	@Override
	public com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration clone() {
		return new PlayerShop(
				owner, ownerName, sign, container, itemData, mode, buyPrice, sellPrice, currency,
				new ArrayList<>(messages), amount, paid, admin, display, displayStyle, priceItem,
				new ArrayList<>(staff), new ArrayList<>(history), pending, id, name, (PlayerShopLimits) limits.clone(),
				priceHologram, modeGlow, frozen, allowTeleport, new ArrayList<>(staffLogs), imported, new ArrayList<>(alerts), discount, discountUntil, discountLength, knownStock, knownRoom, code, new ArrayList<>(notices), new ArrayList<>(shares), group,
				null, null);
	}
}
