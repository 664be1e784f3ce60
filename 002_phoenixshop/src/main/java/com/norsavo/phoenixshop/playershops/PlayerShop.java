package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A public player owned shop defined by one sign plus a linked chest/container.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter @Setter
public class PlayerShop extends Configuration {
    public static final int NAME_LENGTH = 32;

    /** Prices at or above this read as shortened like 1.2K; see {@link #useShortPrices(boolean)}. */
    private static final double SHORTEN_FROM = 1000D;
    private static volatile boolean shortPrices = true;

    private static final Pattern NUMBER = Pattern.compile("\\d(?:[\\d.,\\s\\u00A0]*\\d)?");

    @ConfigField
    private String owner = "";
    @ConfigField(path = "owner-name")
    private String ownerName = "";
    @ConfigField
    private String sign = "";
    @ConfigField
    private String container = "";
    @ConfigField(path = "item-data")
    private String itemData = "";
    @ConfigField
    private PlayerShopMode mode = PlayerShopMode.BUY;
    @ConfigField(path = "buy-price")
    private double buyPrice = 0D;
    @ConfigField(path = "sell-price")
    private double sellPrice = 0D;
    @ConfigField
    private String currency = "money";
    @ConfigField
    private List<OwnerMessage> messages = new ArrayList<>();
    @ConfigField
    private int amount = 0;
    @ConfigField
    private double paid = 0D;
    @ConfigField
    private boolean admin = false;
    @ConfigField
    private boolean display = true;
    @ConfigField(path = "display-style")
    private PlayerShopDisplayStyle displayStyle = PlayerShopDisplayStyle.FLOATING;
    @ConfigField(path = "price-item")
    private String priceItem = "";
    @ConfigField
    private List<String> staff = new ArrayList<>();
    @ConfigField
    private List<PlayerShopTrade> history = new ArrayList<>();
    @ConfigField
    private boolean pending = false;

    @ConfigField
    private String id = "";
    @ConfigField
    private String name = "";
    @ConfigField
    private PlayerShopLimits limits = new PlayerShopLimits();
    @ConfigField(path = "price-hologram")
    private boolean priceHologram = false;
    @ConfigField(path = "mode-glow")
    private boolean modeGlow = false;
    @ConfigField
    private boolean frozen = false;
    @ConfigField(path = "allow-teleport")
    private boolean allowTeleport = true;
    @ConfigField(path = "staff-logs")
    private List<PlayerShopLog> staffLogs = new ArrayList<>();
    @ConfigField
    private boolean imported = false;
    @ConfigField(path = "pending-alerts")
    private List<String> alerts = new ArrayList<>();

    @ConfigField
    private int discount = 10;
    @ConfigField(path = "discount-until")
    private long discountUntil = 0L;
    @ConfigField(path = "discount-length")
    private String discountLength = "1h";
    @ConfigField(path = "known-stock")
    private int knownStock = -1;
    @ConfigField(path = "known-room")
    private int knownRoom = -1;
    @ConfigField
    private String code = "";
    @ConfigField(path = "pending-notices")
    private List<String> notices = new ArrayList<>();

    private transient ItemStack prototype;
    private transient ItemStack payment;

    /** Whether a running discount currently lowers what customers pay. */
    public boolean hasDiscount() {
        // All three must hold: a positive percentage, an end time still in the future, and a shop
        // that can be discounted at all. A lapsed or cleared discount therefore stops applying on
        // its own, without any write.
        return discount > 0 && discountUntil > System.currentTimeMillis() && canDiscount();
    }

    /** Whether a discount applies at all: it only ever lowers buy prices, never items. */
    public boolean canDiscount() {
        // A null mode counts as not discountable rather than throwing. Item payments are excluded,
        // so only money buy prices are ever lowered.
        return mode != null && mode.isBuyable() && !paysInItems();
    }

    /** Whether a discount was running but has since lapsed and not been cleared yet. */
    public boolean discountEnded() {
        // This is true only after a discount was started and its end has passed. The value 0 means
        // "never started or already cleared", so this can tell a lapsed discount apart from none.
        return discountUntil > 0L && discountUntil <= System.currentTimeMillis();
    }

    /** Starts a discount running for the given number of milliseconds. */
    public void startDiscount(long millis) {
        // The end is stored as an absolute wall-clock time, so a discount keeps running across
        // saves and restarts.
        discountUntil = System.currentTimeMillis() + millis;
    }

    /** Clears any running discount; the percentage is kept. */
    public void stopDiscount() {
        discountUntil = 0L;
    }

    /** What customers pay per unit right now: the base price cut by the discount. */
    public double buyPrice() {
        if (!hasDiscount()) return buyPrice;
        // The cut is rounded to whole cents. For example, 12.35 at 10% gives round(12.35 * 90) /
        // 100 = 1112 / 100 = 11.12.
        double cut = Math.round(buyPrice * (100 - discount)) / 100D;
        // This floor keeps a discounted price from reaching zero through rounding or a large
        // percentage.
        return Math.max(0.01D, cut);
    }

    /** Whether the player is listed as staff of this shop. */
    public boolean isStaff(Player player) {
        // Staff are matched by the UUID string, so the stored list must hold UUIDs in their
        // canonical string form.
        return staff.contains(player.getUniqueId().toString());
    }

    /** The style to actually draw. Tolerates a null style. */
    public PlayerShopDisplayStyle getDisplayStyle() {
        // When display is switched off, NONE is reported even though the stored style is kept.
        return display && displayStyle != null ? displayStyle : PlayerShopDisplayStyle.NONE;
    }

    /** Sets the display style and keeps {@code display} in step with it, so the two can't drift apart. */
    public void setDisplayStyle(PlayerShopDisplayStyle style) {
        // A null style is stored as NONE so that the getter and the display flag agree.
        displayStyle = style == null ? PlayerShopDisplayStyle.NONE : style;
        display = displayStyle != PlayerShopDisplayStyle.NONE;
    }

    /** Stores the item customers pay with; air or null clears it back to money. */
    public void setPayment(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            priceItem = "";
        } else {
            // A single-unit clone is stored, so the caller's stack is left alone and the price
            // item always has an amount of 1.
            ItemStack one = item.clone();
            one.setAmount(1);
            priceItem = BukkitSerialization.serializeListToBase64(Collections.singletonList(one));
        }
        // This drops the cached decode so the next payment() call re-reads the new priceItem.
        payment = null;
    }

    /** The item customers pay with, or AIR when the shop takes money. */
    public ItemStack payment() {
        // The decode is cached until setPayment clears it. A clone is returned so callers cannot
        // alter the cache.
        if (payment == null) payment = decode(priceItem);
        return payment.clone();
    }

    /** True when this shop takes items instead of its money currency. */
    public boolean paysInItems() {
        return payment().getType() != Material.AIR;
    }

    /**
     * Sets whether price text is abbreviated by default ({@code 1.2K} rather than
     * the full figure).
     */
    public static void useShortPrices(boolean shorten) {
        shortPrices = shorten;
    }

    /** The price as text, shortened according to the shared setting. */
    public String priceText(Currency currency, double amount) {
        return priceText(currency, amount, shortPrices);
    }

    /**
     * Price text, optionally shortened when the amount is large.
     */
    public String priceText(Currency currency, double amount, boolean shorten) {
        String full = paysInItems()
                ? Translations.t("player-shops.item-price",
                        "%amount%", String.valueOf(Math.max(0L, Math.round(amount))), "%item%", nameOf(payment()))[0]
                : format(currency, amount);
        // Amounts below 1000 in either sign are never shortened. This threshold applies to item
        // prices as well as money.
        if (!shorten || Math.abs(amount) < SHORTEN_FROM) return full;
        // Swap only the digits inside the currency text, so a prefix or suffix is
        // left exactly as the provider formatted it.
        return NUMBER.matcher(full).replaceFirst(Matcher.quoteReplacement(Amounts.shorten(amount)));
    }

    /** The owner name shown, or the admin label for admin shops. */
    public String getOwnerLabel() {
        return admin ? Translations.t("player-shops.admin-name")[0] : ownerName;
    }

    /**
     * The name a player typed, tidied for display and storage: colour codes
     * written with {@code &} or the section sign are removed.
     */
    public static String cleanName(String value) {
        // Null comes back as an empty name instead of failing.
        if (value == null) return "";
        // Hex codes (&#RRGGBB / §#RRGGBB) are removed first; translateAlternateColorCodes
        // does not translate them.
        String colored = ChatColor.translateAlternateColorCodes(
                '&', value.replaceAll("(?i)[&§]#[0-9a-f]{6}", ""));
        // Translating & codes into section codes first lets stripColor remove both spellings in
        // one pass.
        String stripped = ChatColor.stripColor(colored);
        // Collapse whitespace runs to single spaces, then trim the ends.
        return stripped.replaceAll("\\s+", " ").trim();
    }

    /** Whether this shop has been given a name. */
    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    /** The accepted payment as a short plain label. */
    public String getPaymentName() {
        return nameOf(payment());
    }

    /** A readable item name without colour codes. */
    private static String nameOf(ItemStack item) {
        return ChatColor.stripColor(Text.itemName(item));
    }

    /** The effective per-trade item count, falling back to the stored item's stack size when unset. */
    public int getTradeAmount() {
        // A stored amount above 0 wins. Otherwise the stored item's stack size is used, with a
        // minimum of 1 even when there is no item.
        if (amount > 0) return amount;
        ItemStack item = build();
        return item.getType() == Material.AIR ? 1 : Math.max(1, item.getAmount());
    }

    /** A copy of the sold item trimmed to a single unit, for per-item price display. */
    public ItemStack unit() {
        ItemStack item = build();
        if (item.getType() != Material.AIR) item.setAmount(1);
        return item;
    }

    /**
     * Formats an amount with the shop's currency provider when available.
     *
     * @param currency the shop's currency, possibly null
     * @param amount the monetary amount
     * @return a readable value
     */
    public static String format(Currency currency, double amount) {
        // Money is formatted with the plain fallback when there is no currency or its provider is
        // unavailable.
        if (currency == null || !currency.getProvider().isAvailable()) return Amounts.format(amount);
        return currency.getProvider().format(amount);
    }

    /**
     * Gets the owning player's UUID.
     *
     * @return the player UUID parsed from the stored owner string
     */
    public UUID getOwnerId() {
        // This throws if owner is empty or not a valid UUID.
        return UUID.fromString(owner);
    }

    /**
     * Checks whether the supplied player owns this shop.
     *
     * @param player the player to compare
     * @return true when this shop stores the player's UUID as owner
     */
    public boolean isOwner(Player player) {
        return player.getUniqueId().toString().equals(owner);
    }

    /**
     * Stores a single sold item as Base64.
     *
     * @param item the item presented on the display
     */
    public void setItem(ItemStack item) {
        itemData = item == null ? "" : BukkitSerialization.serializeListToBase64(Collections.singletonList(item));
        // This clears the cached item so build() decodes the new data.
        prototype = null;
    }

    /**
     * Builds a clone of the stored sold item.
     *
     * @return the item, or air when the shop has no stored item
     */
    public ItemStack build() {
        // The decode is cached, and each caller receives its own clone.
        if (prototype == null) prototype = read();
        return prototype.clone();
    }

    /**
     * Readable name of the sold item.
     *
     * @return the item name without colour codes
     */
    public String getItemName() {
        return nameOf(build());
    }

    /** A short location label for the editor, built from the sign or else the container location. */
    public Translatable getLocationLabel() {
        String where = !sign.isEmpty() ? sign : container;
        // A location string must have four ';'-separated parts: the world followed by the three
        // coordinates. Any other shape shows as unset.
        String[] parts = where.split(";");
        if (parts.length != 4) return Translatable.key("editor.player-shops.location-unset");
        return Translatable.key("editor.player-shops.location", "%world%", parts[0], "%position%", parts[1] + ", " + parts[2] + ", " + parts[3]);
    }

    /** The shop sign block, or null when unset or its world is not loaded */
    public Block getSignBlock() { return blockAt(sign); }

    /** The chest block, or null when unset or its world is not loaded */
    public Block getContainerBlock() { return blockAt(container); }

    private Block blockAt(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;
        Location location = LocationUtil.unserialize(serialized);
        // This returns null when the world is not loaded, so callers must handle a missing block.
        return location == null || location.getWorld() == null ? null : location.getBlock();
    }

    private ItemStack read() {
        return decode(itemData);
    }

    private static ItemStack decode(String data) {
        if (data == null || data.isEmpty()) return new ItemStack(Material.AIR);
        try {
            List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(data);
            // Only the first stored item counts. An empty list, a null entry, or any decoding
            // failure all yield AIR.
            if (!stored.isEmpty() && stored.get(0) != null) return stored.get(0);
        } catch (Exception ignored) { }
        return new ItemStack(Material.AIR);
    }

    @Override
    public Configuration clone() {
        // The mutable lists are copied so that edits to the clone do not reach this shop. The
        // transient item caches are passed as null, so the copy decodes its items again.
        return new PlayerShop(owner, ownerName, sign, container, itemData, mode, buyPrice, sellPrice, currency,
                new ArrayList<>(messages), amount, paid, admin, display, displayStyle, priceItem, new ArrayList<>(staff),
                new ArrayList<>(history), pending, id, name, (PlayerShopLimits) limits.clone(),
                priceHologram, modeGlow, frozen, allowTeleport, new ArrayList<>(staffLogs), imported, new ArrayList<>(alerts),
                discount, discountUntil, discountLength, knownStock, knownRoom, code, new ArrayList<>(notices),
                null, null);
    }
}
