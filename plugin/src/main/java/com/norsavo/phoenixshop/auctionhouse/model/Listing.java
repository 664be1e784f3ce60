package com.norsavo.phoenixshop.auctionhouse.model;

import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * A listed item, either sold outright at its price or auctioned to the
 * highest bidder.
 */
@Getter
public class Listing {

	/** Seller id of server listings. */
	public static final UUID SERVER = new UUID(0, 0);

	private final String id;
	private final UUID seller;
	private final boolean auction;
	private final long created;

	// Seller name stored with the listing
	private volatile String sellerName;
	// The item offered
	private volatile ItemStack item;
	// Currency identifier
	@Setter
	private volatile String currency;
	// Listed price
	@Setter
	private volatile double price;
	// Highest bid of auctions
	@Setter
	private volatile double bid;
	@Setter
	private volatile UUID bidder;
	@Setter
	private volatile String bidderName;
	@Setter
	private volatile int bids;
	// Time the listing ends
	@Setter
	private volatile long ends;
	// Tax, negative if unset
	@Setter
	private volatile double tax = -1D;
	// Items of a bundle product, null if the offer holds a single stack
	@Setter
	private volatile List<ItemStack> bundle;
	// Restock entry of a restocking server offer, null otherwise
	@Setter
	private volatile String restockEntry;

	// Caches derived from the item and seller name, reset when those change
	@Getter(AccessLevel.NONE)
	private volatile String displayName;
	@Getter(AccessLevel.NONE)
	private volatile String nameKey;
	@Getter(AccessLevel.NONE)
	private volatile String materialKey;
	@Getter(AccessLevel.NONE)
	private volatile String sellerKey;
	// Category id, reset when the item changes
	@Getter(AccessLevel.NONE)
	private volatile String categoryId;

	/**
	 * Everything else starts unset: item null, price, bid and bids 0, tax -1.
	 */
	public Listing(String id, UUID seller, boolean auction, long created) {
		this.id = id;
		this.seller = seller;
		this.auction = auction;
		this.created = created;
	}

	public void setItem(ItemStack item) {
		this.item = item;
		// Every cache derived from the item is cleared, so the next lookup rebuilds it.
		displayName = null;
		nameKey = null;
		materialKey = null;
		categoryId = null;
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
		sellerKey = null;
	}

	/**
	 * {@link Text#itemName(ItemStack)} of the item, cached until the item
	 * changes.
	 */
	public String displayName() {
		// Read into a local once, so the null check and the return see the same value.
		String name = displayName;
		if (name == null) {
			name = Text.itemName(item);
			displayName = name;
		}
		return name;
	}

	/**
	 * Category id, null while unassigned.
	 */
	public String categoryId() {
		return categoryId;
	}

	public void categoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Whether the lowercase search term occurs in the name or material of the
	 * item or its bundle, or equals the seller's plain name.
	 */
	public boolean matchesSearch(String search) {
		String name = nameKey;
		if (name == null) {
			// The search term is expected to be lowercase already; only this side is lowered.
			name = Text.strip(displayName()).toLowerCase(Locale.ROOT);
			nameKey = name;
		}
		if (name.contains(search)) {
			return true;
		}
		if (isBundle()) {
			// Bundle names and materials are not cached and are rebuilt on every search.
			for (ItemStack inside : bundle) {
				if (Text.strip(Text.itemName(inside)).toLowerCase(Locale.ROOT).contains(search)
						|| inside.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ').contains(search)) {
					return true;
				}
			}
		}
		String material = materialKey;
		if (material == null) {
			// Underscores become spaces: DIAMOND_SWORD gives "diamond sword", so the search
			// "diamond sw" matches.
			material = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
			materialKey = material;
		}
		if (material.contains(search)) {
			return true;
		}
		String seller = sellerKey;
		if (seller == null) {
			seller = plainName(sellerName);
			sellerKey = seller;
		}
		// The seller has to match in full, not as a substring. An empty seller name never matches,
		// even an empty search.
		return !seller.isEmpty() && seller.equals(plainName(search));
	}

	/**
	 * The stripped, lowercase name without leading characters that are not
	 * letters, digits or underscores.
	 */
	public static String plainName(String name) {
		if (name == null) {
			return "";
		}
		String lower = Text.strip(name).trim().toLowerCase(Locale.ROOT);
		int start = 0;
		// Leading symbols are dropped but underscores kept: " .Alex" gives "alex", "_alex" stays
		// "_alex".
		while (start < lower.length()
				&& !Character.isLetterOrDigit(lower.charAt(start)) && lower.charAt(start) != '_') {
			start++;
		}
		return lower.substring(start);
	}

	public boolean isBundle() {
		// An empty bundle counts as a single stack.
		return bundle != null && !bundle.isEmpty();
	}

	public boolean hasBids() {
		// Bids are judged by the bidder alone, not by the bid amount or the count.
		return bidder != null;
	}

	public int getAmount() {
		return item == null ? 0 : item.getAmount();
	}

	/**
	 * The price to show, the bid for auctions that have received one.
	 */
	public double shownPrice() {
		return auction && hasBids() ? bid : price;
	}

	public boolean isSeller(UUID player) {
		return seller.equals(player);
	}

	public boolean isServer() {
		return SERVER.equals(seller);
	}

	public String write() {
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.set("seller", seller.toString());
		yaml.set("seller-name", sellerName);
		yaml.set("auction", auction);
		yaml.set("created", created);
		yaml.set("item", item);
		yaml.set("currency", currency);
		yaml.set("price", price);
		yaml.set("ends", ends);
		yaml.set("tax", tax);
		// Written only when non-empty; read treats a missing key as no bundle.
		if (isBundle()) {
			yaml.set("bundle", new ArrayList<>(bundle));
		}
		if (restockEntry != null) {
			yaml.set("restock-entry", restockEntry);
		}
		// Bid fields are written only with a bidder, matching read, which checks only bidder.
		if (bidder != null) {
			yaml.set("bid", bid);
			yaml.set("bidder", bidder.toString());
			yaml.set("bidder-name", bidderName);
			yaml.set("bids", bids);
		}
		return yaml.saveToString();
	}

	public static Listing read(String id, String content) throws Exception {
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.loadFromString(content);
		// A missing or malformed seller throws here and fails the whole read.
		Listing listing = new Listing(id, UUID.fromString(yaml.getString("seller")),
				yaml.getBoolean("auction"), yaml.getLong("created"));
		listing.setSellerName(yaml.getString("seller-name", "?"));
		listing.setItem(yaml.getItemStack("item"));
		listing.setCurrency(yaml.getString("currency"));
		listing.setPrice(yaml.getDouble("price"));
		listing.setEnds(yaml.getLong("ends"));
		// Defaults to -1 so a missing tax stays negative, meaning unset.
		listing.setTax(yaml.getDouble("tax", -1D));
		listing.setRestockEntry(yaml.getString("restock-entry"));
		List<?> bundle = yaml.getList("bundle");
		if (bundle != null && !bundle.isEmpty()) {
			List<ItemStack> items = new ArrayList<>();
			for (Object entry : bundle) {
				// Entries that did not load as an ItemStack are dropped without error.
				if (entry instanceof ItemStack) {
					items.add((ItemStack) entry);
				}
			}
			listing.setBundle(items);
		}
		String bidder = yaml.getString("bidder");
		if (bidder != null) {
			listing.setBid(yaml.getDouble("bid"));
			listing.setBidder(UUID.fromString(bidder));
			listing.setBidderName(yaml.getString("bidder-name", "?"));
			listing.setBids(yaml.getInt("bids"));
		}
		// Rejected without an item, since the search keys read the item's type.
		if (listing.getItem() == null) {
			throw new IllegalStateException("the listed item could not be read");
		}
		return listing;
	}
}
