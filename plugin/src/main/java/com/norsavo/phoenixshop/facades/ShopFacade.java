package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.audit.PriceEffect;
import com.norsavo.phoenixshop.audit.PriceEffects;
import com.norsavo.phoenixshop.economy.Currencies;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.CategorySale;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;

/**
 * Shop-level queries: prices, currencies, sales, stock, availability
 * and access checks, each backed by an optional pluggable hook.
 */
public class ShopFacade {
    private final Currencies currencies;
    private ToIntBiFunction<Shop, ShopItem> stockCounter;
    private ToLongBiFunction<Shop, ShopItem> restockTimer;
    private BiPredicate<Shop, ShopItem> availability;
    private ShopFacade.Allowance buyAllowance;
    private ShopFacade.Allowance sellAllowance;
    private PriceModifier priceModifier;
    private ToIntFunction<Category> categorySale;
    private ToLongFunction<Category> saleTimer;
    private BiFunction<CategorySale, String, String> saleClock;
    @Getter
    @Setter
    private Promotions promotions;
    @Getter
    @Setter
    private SharedStock sharedStock;
    private BiPredicate<Shop, ShopItem> shelf;
    @Setter
    private BiPredicate<Shop, ShopItem> rotation;
    private final List<PriceEffects> priceEffects = new CopyOnWriteArrayList();

    public int stockOf(Shop shop, ShopItem item) {
        return this.stockCounter == null ? -1 : this.stockCounter.applyAsInt(shop, item);
    }

    public long restockIn(Shop shop, ShopItem item) {
        return this.restockTimer == null ? -1L : this.restockTimer.applyAsLong(shop, item);
    }

    public String format(Shop shop, ShopItem item, double amount) {
        Currency currency = this.currencyOf(shop, item);
        String format = formatOf(shop, item);
        return currency == null ? Amounts.format(amount, format) : currency.format(amount, format);
    }

    public String format(Shop shop, ShopItem item, double amount, boolean buying) {
        return buying && item != null && item.isFree() ? free() : this.format(shop, item, amount);
    }

    public static String free() {
        return Translations.t("price.free")[0];
    }

    public static String formatOf(Shop shop, ShopItem item) {
        if (shop == null) {
            return "";
        } else {
            return item != null && isNamed(item.getCurrency()) ? shop.getCurrencyFormat() : formatOf(shop, item == null ? null : shop.getCategoryOf(item));
        }
    }

    public static String formatOf(Shop shop, Category category) {
        if (category != null && isNamed(category.getCurrencyFormat())) {
            return category.getCurrencyFormat();
        } else {
            return shop == null ? "" : shop.getCurrencyFormat();
        }
    }

    public double multiplierOf(Player player, boolean buying) {
        if (this.priceModifier != null && player != null) {
            double multiplier = buying ? this.priceModifier.buy(player) : this.priceModifier.sell(player);
            return multiplier > 0.0D ? multiplier : 1.0D;
        } else {
            return 1.0D;
        }
    }

    public double priceOf(Player player, ShopItem item, boolean buying) {
        return (buying ? item.getBuyPrice() : item.getSellPrice()) * this.multiplierOf(player, buying);
    }

    public double multiplierOf(Player player, Shop shop, ShopItem item, boolean buying) {
        double multiplier = this.multiplierOf(player, buying);
        double extra;
        if (this.promotions != null && player != null && shop != null && item != null) {
            extra = this.promotions.multiplier(player, shop, item, buying);
            if (extra > 0.0D) {
                multiplier *= extra;
            }
        }

        if (buying && shop != null && item != null) {
            int sale = this.saleOf(shop.getCategoryOf(item));
            if (sale > 0) {
                multiplier *= (double) (100 - sale) / 100.0D;
            }
        }

        return multiplier;
    }

    public void addPriceEffects(PriceEffects effects) {
        this.priceEffects.add(effects);
    }

    public void removePriceEffects(PriceEffects effects) {
        this.priceEffects.remove(effects);
    }

    public List<PriceEffect> effectsOf(Shop shop, ShopItem item) {
        List<PriceEffect> effects = new ArrayList();

        for (PriceEffects source : this.priceEffects) {
            effects.addAll(source.of(shop, item));
        }

        return effects;
    }

    public int saleOf(Category category) {
        if (this.categorySale != null && category != null) {
            return Math.max(0, Math.min(100, this.categorySale.applyAsInt(category)));
        } else {
            return 0;
        }
    }

    public String saleBadge(Category category) {
        int sale = this.saleOf(category);
        return sale <= 0 ? "" : Translations.t("promotions.badges.sale", new String[]{"%discount%", String.valueOf(sale)})[0];
    }

    public long saleEndsIn(Category category) {
        return this.saleTimer != null && this.saleOf(category) > 0 ? this.saleTimer.applyAsLong(category) : 0L;
    }

    public String saleEnds(Category category) {
        long left = this.saleEndsIn(category);
        return left <= 0L ? "" : Translations.t("promotions.sale-ends")[0].replace("%time%", Translations.countdown(left));
    }

    public String saleClock(CategorySale sale, String owner) {
        return this.saleClock == null ? "" : this.saleClock.apply(sale, owner);
    }

    public List<String> saleDetails(CategorySale sale, String owner) {
        List<String> lines = new ArrayList();
        String clock = this.saleClock(sale, owner);
        lines.add(Translations.t("editor.sale-details.discount")[0].replace("%percent%", String.valueOf(sale.getPercent())));
        if (!clock.isEmpty()) {
            lines.add(Translations.t("editor.sale-details.time-left")[0].replace("%time%", clock));
        }

        return lines;
    }

    public boolean isOpenTo(Player player, Category category) {
        return player != null && category != null ? Conditions.isMet(category.getConditions(), player) : true;
    }

    public void refuseOpen(Category category, Player player) {
        if (!Conditions.deny(Conditions.failed(category.getConditions(), player), player)) {
            player.sendMessage(Translations.t("category-locked", new String[]{"%category%", Text.color(category.getDisplayName())}));
        }

    }

    public boolean isBuyable(Shop shop, ShopItem item) {
        Category category = shop == null ? null : shop.getCategoryOf(item);
        return item.isBuyable() && (category == null || category.isBuying()) && this.isOnShelf(shop, item);
    }

    public boolean isSellable(Shop shop, ShopItem item) {
        Category category = shop == null ? null : shop.getCategoryOf(item);
        return item.isSellable() && (category == null || category.isSelling());
    }

    public boolean sellsTo(Player player, Category category) {
        return category.isEnabled() && category.isSelling() && this.isOpenTo(player, category);
    }

    public double priceOf(Player player, Shop shop, ShopItem item, boolean buying) {
        return (buying ? item.getBuyPrice() : item.getSellPrice()) * this.multiplierOf(player, shop, item, buying);
    }

    public double totalOf(Player player, Shop shop, ShopItem item, double base, boolean buying) {
        double amount = base * this.multiplierOf(player, shop, item, buying);
        if (buying && !(amount <= 0.0D) && this.promotions != null && player != null && shop != null) {
            double flatOff = Math.max(0.0D, this.promotions.flatOff(player, shop, item));
            return Math.max(0.0D, amount - flatOff);
        } else {
            return amount;
        }
    }

    public String dealBadge(Shop shop, ShopItem item) {
        return this.promotions == null ? "" : this.promotions.dealBadge(shop, item);
    }

    public String hotBadge(Shop shop, ShopItem item) {
        return this.promotions == null ? "" : this.promotions.hotBadge(shop, item);
    }

    public String display(Player player, Shop shop, ShopItem item, double base, boolean buying) {
        if (buying && item != null && item.isFree()) {
            return free();
        } else {
            double amount = this.rounded(shop, item, this.totalOf(player, shop, item, base, buying), buying);
            double reference = this.rounded(shop, item, base, buying);
            String display = this.format(shop, item, amount);
            boolean better = buying ? amount < reference : amount > reference;
            return base > 0.0D && better ? Translations.t(buying ? "price.discounted-buy" : "price.discounted-sell", new String[]{"%base%", this.format(shop, item, reference), "%price%", display})[0] : display;
        }
    }

    public double rounded(Shop shop, ShopItem item, double amount, boolean buying) {
        Currency currency = this.currencyOf(shop, item);
        return currency == null ? amount : currency.round(amount, buying);
    }

    public Currency currencyOf(Shop shop, ShopItem item) {
        if (isNamed(item.getCurrency())) {
            return this.currencies.get(item.getCurrency());
        }

        Category category = shop.getCategoryOf(item);
        return this.currencies.get(category != null && isNamed(category.getCurrency()) ? category.getCurrency() : shop.getCurrency());
    }

    private static boolean isNamed(String currency) {
        return currency != null && !currency.isEmpty();
    }

    public void refuseOpen(Shop shop, Player player) {
        if (!Conditions.deny(Conditions.failed(shop.getConditions(), player), player)) {
            player.sendMessage(Translations.t("shop-locked", new String[]{"%shop%", Text.color(shop.getDisplayName())}));
        }

    }

    public ShopFacade.Problem check(Shop shop) {
        if (!shop.isEnabled()) {
            return new ShopFacade.Problem(ShopFacade.Problem.Kind.DISABLED, "");
        } else {
            Currency currency = this.currencies.get(shop.getCurrency());
            if (currency == null) {
                return new ShopFacade.Problem(ShopFacade.Problem.Kind.UNKNOWN_CURRENCY, shop.getCurrency());
            } else {
                return !currency.getProvider().isAvailable() ? new ShopFacade.Problem(ShopFacade.Problem.Kind.MISSING_PLUGIN, currency.getIdentifier()) : null;
            }
        }
    }

    public int buyAllowance(Player player, Shop shop, ShopItem item) {
        return this.buyAllowance == null ? Integer.MAX_VALUE : this.buyAllowance.of(player, shop, item);
    }

    public int sellAllowance(Player player, Shop shop, ShopItem item) {
        return this.sellAllowance == null ? Integer.MAX_VALUE : this.sellAllowance.of(player, shop, item);
    }

    public boolean isAvailable(Shop shop, ShopItem item) {
        return this.availability == null || this.availability.test(shop, item);
    }

    public boolean isOnShelf(Shop shop, ShopItem item) {
        return this.shelf == null || this.shelf.test(shop, item);
    }

    /** Whether the item is in the shop through a rotation; never without the rotation hook. */
    public boolean isRotating(Shop shop, ShopItem item) {
        return this.rotation != null && this.rotation.test(shop, item);
    }

    public boolean isUsable(Shop shop, ShopItem item) {
        Currency currency = this.currencyOf(shop, item);
        return currency != null && currency.getProvider().isAvailable() && this.isAvailable(shop, item);
    }

    @Generated
    public void setStockCounter(ToIntBiFunction<Shop, ShopItem> stockCounter) {
        this.stockCounter = stockCounter;
    }

    @Generated
    public void setRestockTimer(ToLongBiFunction<Shop, ShopItem> restockTimer) {
        this.restockTimer = restockTimer;
    }

    @Generated
    public void setAvailability(BiPredicate<Shop, ShopItem> availability) {
        this.availability = availability;
    }

    @Generated
    public void setBuyAllowance(ShopFacade.Allowance buyAllowance) {
        this.buyAllowance = buyAllowance;
    }

    @Generated
    public void setSellAllowance(ShopFacade.Allowance sellAllowance) {
        this.sellAllowance = sellAllowance;
    }

    @Generated
    public void setPriceModifier(PriceModifier priceModifier) {
        this.priceModifier = priceModifier;
    }

    @Generated
    public void setCategorySale(ToIntFunction<Category> categorySale) {
        this.categorySale = categorySale;
    }

    @Generated
    public void setSaleTimer(ToLongFunction<Category> saleTimer) {
        this.saleTimer = saleTimer;
    }

    @Generated
    public void setSaleClock(BiFunction<CategorySale, String, String> saleClock) {
        this.saleClock = saleClock;
    }

    @Generated
    public void setShelf(BiPredicate<Shop, ShopItem> shelf) {
        this.shelf = shelf;
    }

    @Generated
    public ShopFacade(Currencies currencies) {
        this.currencies = currencies;
    }

    @FunctionalInterface
    public interface Allowance {
        int of(Player player, Shop shop, ShopItem item);
    }

    public static class Problem {
        public static enum Kind {
            DISABLED,
            UNKNOWN_CURRENCY,
            MISSING_PLUGIN;

            private Kind() {
            }
        }

        private final ShopFacade.Problem.Kind kind;
        private final String currency;

        @Generated
        public Problem(ShopFacade.Problem.Kind kind, String currency) {
            this.kind = kind;
            this.currency = currency;
        }

        @Generated
        public ShopFacade.Problem.Kind getKind() {
            return this.kind;
        }

        @Generated
        public String getCurrency() {
            return this.currency;
        }
    }
}
