package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.economy.CurrencyConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.LoadFirst;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;
import com.norsavo.phoenixshop.util.ItemMatch;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * A shop entry: the item it is made of (inherited {@link ItemDefinition}) merged
 * with the trade data the shop adds - what it costs, what it grants, and where to
 * place it.
 * <p>
 * A {@code buy-price} of 0 or less leaves the entry un-buyable unless it is free; a
 * {@code sell-price} of 0 or less makes it un-sellable.
 */
@CompactConfig
@Getter
@Setter
@NoArgsConstructor
public class ShopItem extends ItemDefinition implements com.norsavo.phoenixshop.api.shop.ShopItem {

    /** No stock or limit at all. */
    public static final int UNLIMITED = -1;

    /** No fixed position. */
    public static final int UNPINNED = -1;

    /** A stable id for this entry. */
    @LoadFirst
    @ConfigField
    private String identifier = "";

    /** The display icon. */
    @LoadFirst
    @ConfigField(path = "display-material", always = true)
    private ComplexMaterial material = new ComplexMaterial(org.bukkit.Material.STONE);

    /** What a purchase hands over. */
    @ConfigField(path = "purchase-items")
    private List<PurchaseItem> purchaseItems = new ArrayList<>();

    /** Commands a purchase runs. */
    @ConfigField(path = "purchase-commands")
    private List<String> purchaseCommands = new ArrayList<>();

    /** Commands a sale runs. */
    @ConfigField(path = "sell-commands")
    private List<String> sellCommands = new ArrayList<>();

    /** The stack a sale pays for and removes; when unset the display stack is used. */
    @ConfigField(path = "sell-item")
    private PurchaseItem sellItem;

    /** What one purchase costs. 0 or less leaves it un-buyable unless free. */
    @ConfigField(path = "buy-price")
    private double buyPrice;

    /** Whether purchases cost nothing; the buy price is then ignored. */
    @ConfigField
    private boolean free;
    /** What one sale pays. 0 or less leaves it un-sellable. */
    @ConfigField(path = "sell-price")
    private double sellPrice;

    /** Which economy the prices use. */
    private String currency = "";

    /** The full economy config. */
    @ConfigField(path = "currency")
    private CurrencyConfig currencyConfig = new CurrencyConfig();

    /** How a held stack must match what this entry buys, for selling. Defaults to
     *  {@link MatchRule#EXACT}. */
    @ConfigField(path = "match-rule")
    private MatchRule matchRule = MatchRule.EXACT;

    /** Whether the entry is enabled. */
    @ConfigField
    private boolean enabled = true;

    /** Stock units, or {@link #UNLIMITED}. */
    @ConfigField
    private int stock = UNLIMITED;

    /** Units one player may buy, or {@link #UNLIMITED}. */
    @ConfigField(path = "player-limit")
    private int playerLimit = UNLIMITED;

    /** Units one player may sell, or {@link #UNLIMITED}. */
    @ConfigField(path = "sell-limit")
    private int sellLimit = UNLIMITED;

    /** The limit group of this entry. */
    @ConfigField(path = "limit-group")
    private String limitGroup = "";

    /** The most listing lots one purchase may take at once, or {@link #UNLIMITED}. */
    @ConfigField(path = "max-per-purchase")
    private int maxPerPurchase = UNLIMITED;

    /** The least worth of one sale, in item units, or {@link #UNLIMITED}. Whole
     *  listing lots are sold, so the requirement rounds up to a whole count of lots:
     *  {@code min-sell: 10} on a 64-stack sells one lot, covering the ten. */
    @ConfigField(path = "min-sell")
    private int minSell = UNLIMITED;

    /** Whether a sale may pay for worn items. */
    @ConfigField(path = "damaged.sell")
    private boolean sellDamaged;

    /** The condition floor a worn item is priced at, as a percentage of full
     *  durability; clamped to 0-100. */
    @ConfigField(path = "damaged.min-percent")
    private int damagedMinPercent;

    /** The restock settings. */
    @ConfigField
    private RestockConfig restock = new RestockConfig();

    /** When this listing is available. */
    @ConfigField
    private AvailabilityConfig available = new AvailabilityConfig();

    /** Requirements a player must meet to trade this entry. */
    @ConfigField
    private Requirements requirements = new Requirements();

    /** The message a purchase sends. */
    @ConfigField(path = "messages.buy")
    private String buyMessage = "";

    /** The message a sale sends. */
    @ConfigField(path = "messages.sell")
    private String sellMessage = "";

    /** The message sent when a purchase cannot be afforded. */
    @ConfigField(path = "messages.cannot-afford")
    private String cannotAffordMessage = "";

    /** The 0-based slot on its page it is pinned to, or {@link #UNPINNED}. */
    @ConfigField
    private int slot = UNPINNED;

    /** The 1-based page a pinned entry is placed on. */
    @ConfigField
    private int page = 1;

    /** The parsed {@link #restock} rule, built on first use. */
    private transient Restock restockRule;

    @Override
    public ComplexMaterial getMaterial() {
        return material;
    }

    @Override
    public void setMaterial(ComplexMaterial material) {
        this.material = material;
        // Changing the display material drops cached state built from the previous one.
        invalidate();
    }

    @Override
    protected String describe() {
        return "Shop item \"" + identifier + "\"";
    }

    /**
     * Builds the stacks a purchase hands over, without granting them. Unresolved
     * purchase items are skipped.
     */
    public List<ItemStack> getPurchaseStacks() {
        List<ItemStack> stacks = new ArrayList<>(purchaseItems.size());
        for (PurchaseItem pi : purchaseItems)
            if (pi.isResolved()) stacks.add(pi.build());
        return stacks;
    }

    /**
     * Whether the entry declares at least one purchase item.
     *
     * @return {@code true} when purchase items are configured
     */
    public boolean hasPurchaseItems() {
        return !purchaseItems.isEmpty();
    }

    /**
     * Whether a purchase hands over something other than money: items or commands.
     *
     * @return {@code true} when there is a purchase item or command
     */
    public boolean givesSomething() {
        return hasPurchaseItems() || !purchaseCommands.isEmpty();
    }

    /**
     * Copies the item's own form into {@code purchase-items} when none are configured.
     *
     * @return {@code true} when a purchase item was added
     */
    public boolean seedPurchaseItem() {
        if (hasPurchaseItems()) return false;
        PurchaseItem purchase = new PurchaseItem();
        // Copies the inherited item form first, then swaps in a clone of the display material so
        // the two entries never share one material object.
        copyTo(purchase);
        purchase.setMaterial(material.clone());
        purchaseItems.add(purchase);
        return true;
    }

    /**
     * Stores a captured stack as {@code purchase-items[0]} when none are configured.
     *
     * @return {@code true} when a stack was stored
     */
    public boolean seedPurchaseItems(ItemStack stack) {
        // Null or air stacks are rejected, and an existing list is never replaced.
        if (hasPurchaseItems() || stack == null || stack.getType() == org.bukkit.Material.AIR) return false;
        purchaseItems.add(PurchaseItem.from(stack));
        return true;
    }

    // Replacing the restock value drops the cached parsed rule.
    public void setRestock(RestockConfig restock) {
        this.restock = restock;
        this.restockRule = null;
    }

    /**
     * Returns the parsed restock rule, building it on first use.
     *
     * @return the restock rule
     */
    public Restock getRestockRule() {
        // Built lazily and cached; setRestock clears the cache, so changing the restock value must
        // go through that setter.
        if (restockRule == null) restockRule = Restock.of(restock);
        return restockRule;
    }

    /**
     * Whether this entry is fixed to a page and position.
     *
     * @return {@code true} when pinned
     */
    @Override
    public boolean isPinned() {
        // Any negative slot, not just UNPINNED, counts as unpinned.
        return slot >= 0;
    }

    /**
     * Clears the entry's pinned position.
     */
    public void unpin() {
        slot = UNPINNED;
        // The page is reset with the slot so a later pin starts from the first page.
        page = 1;
    }

    /**
     * Whether stock is limited at all.
     *
     * @return {@code true} when a stock amount is set
     */
    public boolean isStockLimited() {
        return stock != UNLIMITED;
    }

    /**
     * Whether the entry is sold at all.
     *
     * @return {@code true} when enabled and supported
     */
    @Override
    public boolean isEnabled() {
        return enabled && isSupported();
    }

    @Override
    public double getBuyPrice() {
        // A free entry reports 0 even when a buy price is configured.
        return free ? 0D : buyPrice;
    }

    /**
     * Whether this entry can be bought: enabled, priced or free, resolved, and
     * giving something on purchase.
     *
     * @return {@code true} when the entry can be bought
     */
    @Override
    public boolean isBuyable() {
        // Checks the raw buy price, not getBuyPrice, so a free entry passes through the free flag
        // while a priced one needs a positive price.
        return isEnabled() && (free || buyPrice > 0) && isResolved() && givesSomething();
    }

    /**
     * Whether this entry can be sold: enabled, paying something, and with its display
     * stack and any sell stack resolved.
     *
     * @return {@code true} when the entry can be sold
     */
    @Override
    public boolean isSellable() {
        // A configured sell item must also resolve; an unset one falls back to the display stack.
        return isEnabled() && sellPrice > 0 && isResolved()
                && (sellItem == null || sellItem.isResolved());
    }

    /**
     * Whether this entry defines a resolved stack different from the display stack.
     *
     * @return {@code true} when {@code sell-item} is configured and resolved
     */
    public boolean hasSellItem() {
        return sellItem != null && sellItem.isResolved();
    }

    /**
     * Builds the stack a sale removes and pays for.
     *
     * @return the configured sell stack, or the display stack otherwise
     */
    public ItemStack buildSellItem() {
        return hasSellItem() ? sellItem.build() : build();
    }

    /**
     * How many items one sale takes and pays for (the listing lot): the sell stack's
     * {@code amount} when set, else the display stack's. Always at least 1.
     *
     * @return the sell amount
     */
    public int getSellAmount() {
        // A configured sell item decides the lot even when it is unresolved; amounts below 1 are
        // raised to 1.
        return sellItem == null ? Math.max(1, getAmount()) : Math.max(1, sellItem.getAmount());
    }

    /**
     * How many items one purchase ({@code buying}) or sale takes and pays for - the listing lot:
     * the display stack's for a purchase and the sale amount for a sale.
     *
     * @param buying {@code true} for the purchase lot, {@code false} for the sale
     * @return the lot size, always at least 1
     */
    public int getLot(boolean buying) {
        // Purchases always size by the display stack, never by the sell item.
        return buying ? Math.max(1, getAmount()) : getSellAmount();
    }

    /**
     * The most lots one purchase may take, capping {@code wanted} at
     * {@code max-per-purchase}. With a non-positive cap {@code wanted} passes through
     * unchanged.
     *
     * @param wanted the lots asked for
     * @return the lots allowed, never more than {@code wanted}
     */
    public int capBuyLots(int wanted) {
        // A cap of 0 or less, including UNLIMITED, means no cap.
        return maxPerPurchase > 0 ? Math.min(wanted, maxPerPurchase) : wanted;
    }

    /**
     * The fewest whole lots a sale must reach to clear {@code min-sell}. Rounds up to whole
     * lots - {@code min-sell: 10} on a 64-lot sells one lot (64 items), covering the ten.
     * With no minimum it is 1.
     *
     * @return the minimum lots a sale must be worth, at least 1
     */
    public int getMinSellLots() {
        int lot = getSellAmount();
        // Ceiling division: min-sell 10 with a lot of 64 gives (10 + 63) / 64 = 1 lot; min-sell
        // 130 with a lot of 64 gives 3 lots.
        return minSell > 0 ? Math.max(1, (minSell + lot - 1) / lot) : 1;
    }

    /**
     * Whether a held stack is one this entry buys under its {@link MatchRule}. When
     * worn items may be sold, the stack is matched with its damage cleared.
     *
     * @param held the stack being offered for sale
     * @return {@code true} when it matches the entry's sell or display stack
     */
    @Override
    public boolean isMatch(ItemStack held) {
        if (held == null || !isResolved()) return false;
        // Matches against the sell stack when one resolves, otherwise the display stack, after
        // clearing the held stack's damage so wear does not fail an exact match.
        return ItemMatch.matches(hasSellItem() ? sellItem.prototype() : prototype(),
                repaired(held), matchRule);
    }

    /** The type a sale matches against.
     *  Null when its stack does not resolve. */
    public Material matchType() {
        if (!isResolved()) return null;
        ItemStack unit = hasSellItem() ? sellItem.prototype() : prototype();
        return unit == null ? null : unit.getType();
    }

    /**
     * The condition {@code stack} pays at, from 0 to 1 - its durability left under
     * {@link #sellDamaged}, else full. A stack worse than the entry allows prices at
     * the allowed floor.
     *
     * @param stack the stack being sold
     * @return the price multiplier
     */
    public double conditionOf(ItemStack stack) {
        // A null stack gives max 0, so the early return below fires before the stack is
        // dereferenced.
        int max = stack == null ? 0 : (int) stack.getType().getMaxDurability();
        // Returns full condition when worn items are not sold, the type has no durability, or the
        // meta carries no damage.
        if (!sellDamaged || max <= 0 || !(stack.getItemMeta() instanceof Damageable)) return 1;
        int damage = ((Damageable) stack.getItemMeta()).getDamage();
        // Damage above the maximum is clamped so the fraction never drops below 0.
        double left = (double) Math.max(0, max - damage) / max;
        // The floor percent is clamped to 0-100 before use. Example: max 250, damage 200 leaves
        // 0.2; with a floor of 50 the price multiplier is 0.5.
        return Math.max(Math.min(100, Math.max(0, damagedMinPercent)) / 100D, left);
    }

    /** The stack with its damage cleared when worn items may be sold, else unchanged. */
    private ItemStack repaired(ItemStack held) {
        // Only a stack that actually has damage is copied; otherwise the held stack itself is
        // returned and must not be changed by the caller.
        if (sellDamaged && held.getItemMeta() instanceof Damageable
                && ((Damageable) held.getItemMeta()).hasDamage()) {
            // Works on a clone so the player's held stack keeps its damage.
            ItemStack copy = held.clone();
            Damageable meta = (Damageable) copy.getItemMeta();
            meta.setDamage(0);
            copy.setItemMeta(meta);
            return copy;
        }
        return held;
    }

    /** A deep copy of this entry, keeping everything including any pin. */
    @Override
    public Configuration clone() {
        // Every mutable field is copied or cloned so edits to the copy never reach this entry; a
        // field added to the class must also be copied here.
        ShopItem copy = new ShopItem();
        copyTo(copy);
        copy.identifier = identifier;
        copy.material = material.clone();
        copy.purchaseItems = new ArrayList<>(purchaseItems.size());
        for (PurchaseItem pi : purchaseItems) copy.purchaseItems.add((PurchaseItem) pi.clone());
        copy.purchaseCommands = new ArrayList<>(purchaseCommands);
        copy.sellCommands = new ArrayList<>(sellCommands);
        copy.sellItem = sellItem == null ? null : (PurchaseItem) sellItem.clone();
        copy.buyPrice = buyPrice;
        copy.free = free;
        copy.sellPrice = sellPrice;
        // The plain currency string is copied separately from currencyConfig, since it is not a
        // config field.
        copy.currency = currency;
        copy.currencyConfig = currencyConfig.copy();
        copy.matchRule = matchRule;
        copy.enabled = enabled;
        copy.stock = stock;
        copy.playerLimit = playerLimit;
        copy.sellLimit = sellLimit;
        copy.limitGroup = limitGroup;
        copy.maxPerPurchase = maxPerPurchase;
        copy.minSell = minSell;
        copy.sellDamaged = sellDamaged;
        copy.damagedMinPercent = damagedMinPercent;
        // The copy keeps no parsed restock rule, so it rebuilds one on first use from its own
        // restock value.
        copy.restock = restock.copy();
        copy.available = available.copy();
        copy.requirements = requirements.clone();
        copy.buyMessage = buyMessage;
        copy.sellMessage = sellMessage;
        copy.cannotAffordMessage = cannotAffordMessage;
        copy.slot = slot;
        copy.page = page;
        return copy;
    }

    /** The copied result of {@link #clone()} under a fresh identifier. */
    public ShopItem copy(String identifier) {
        // Keeps the pin and every other setting; only the identifier changes.
        ShopItem copy = (ShopItem) clone();
        copy.identifier = identifier;
        return copy;
    }
}
