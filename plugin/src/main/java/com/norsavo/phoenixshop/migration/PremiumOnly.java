/*
 * Strips premium-only settings from imported shops, categories and items, counting each kind of
 * removal in a per-shop Tally. The report-level strip walks every shop, then each of its
 * categories and each category's items, and finally turns every non-zero count into one warning
 * filed under that shop's file path. It then clears the report-wide stock, counters, price
 * modifiers, sell boosts and rotations, warning once per non-empty kind, and drops admin player
 * shops beyond the allowance. The single-shop and single-category overloads return the tally total
 * and emit no warnings.
 */
package com.norsavo.phoenixshop.migration;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.managers.shop.AvailabilityConfig;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.CategorySale;
import com.norsavo.phoenixshop.managers.shop.RestockConfig;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Removes every premium-only population from a finished {@link ImportReport},
 * warning once per stripped kind rather than once per erased value.
 */
public final class PremiumOnly {
    /**
     * The action keywords reserved for premium, matched by the bracketed
     * keyword at the start of an action line.
     */
    private static final Set<String> PREMIUM_ACTIONS = new HashSet<>(Arrays.asList(
            "COMMAND", "ENCHANT", "GAMEMODE", "MESSAGE", "PARTICLE", "PERMISSION",
            "CATEGORY", "SHOP"));

    private PremiumOnly() {
    }

    /**
     * Strips premium content from every shop (one summary per shop file), then
     * clears premium report data and caps admin player shops at the allowance.
     */
    public static void strip(ImportReport report, Predicate<String> premiumCurrency, int adminAllowance) {
        // A fresh tally per shop keeps each warning attributed to that shop's own file.
        for (Shop shop : report.getShops()) {
            Tally tally = new Tally();
            strip(shop, premiumCurrency, tally);
            for (Category category : shop.getCategories()) {
                strip(category, tally);
            }
            tally.report("shops/" + shop.getIdentifier() + ".yml", report);
        }
        // Stock and counters share one warning with no count, given when either is non-empty.
        if (!report.getStock().isEmpty() || !report.getCounters().isEmpty()) {
            report.warnKey(report.getImporter(), "import.reasons.limits-premium");
            report.getStock().clear();
            report.getCounters().clear();
        }
        if (!report.getPriceModifiers().isEmpty()) {
            report.warnKey(report.getImporter(), "import.reasons.premium-price-modifiers", "%count%", String.valueOf(report.getPriceModifiers().size()));
            report.getPriceModifiers().clear();
        }
        if (!report.getSellBoosts().isEmpty()) {
            report.warnKey(report.getImporter(), "import.reasons.premium-sell-boosts", "%count%", String.valueOf(report.getSellBoosts().size()));
            report.getSellBoosts().clear();
        }
        if (!report.getRotations().isEmpty()) {
            report.warnKey(report.getImporter(), "import.reasons.premium-rotations", "%count%", String.valueOf(report.getRotations().size()));
            report.getRotations().clear();
        }
        // A negative allowance is treated as zero, so every admin shop is removed.
        int adminLimit = Math.max(0, adminAllowance);
        // A one-element array lets the lambda below increment a counter it could not reassign.
        int[] admins = {0};
        int beforeAdmin = report.getPlayerShops().size();
        // removeIf tests the entries in list order, so the first adminLimit admin shops survive;
        // with a limit of 2 and admin shops at positions 1, 3 and 5, the third one raises the
        // counter to 3 and is removed. Non-admin shops short-circuit before the increment and are
        // never counted.
        report.getPlayerShops().removeIf(playerShop ->
                playerShop.isAdmin() && ++admins[0] > adminLimit);
        if (report.getPlayerShops().size() < beforeAdmin) {
            // The reported limit is read from the Lite edition's admin chest-shop limit, not from
            // adminAllowance.
            report.warnKey(report.getImporter(), "import.reasons.lite-admin-shop-limit",
                    "%count%", String.valueOf(beforeAdmin - report.getPlayerShops().size()),
                    "%limit%", String.valueOf(Limits.adminChestShops(Edition.LITE)));
        }
    }

    /**
     * Only the shop's own currency, sale and action lists are stripped here; its categories are
     * left untouched.
     */
    public static int strip(Shop shop, Predicate<String> premiumCurrency) {
        Tally tally = new Tally();
        strip(shop, premiumCurrency, tally);
        return tally.total();
    }

    public static int strip(Category category) {
        Tally tally = new Tally();
        strip(category, tally);
        return tally.total();
    }

    private static void strip(Shop shop, Predicate<String> premiumCurrency, Tally tally) {
        // A premium currency falls back to "money" rather than being blanked.
        if (premiumCurrency.test(shop.getCurrency())) {
            shop.setCurrency("money");
            tally.shopCurrency++;
        }
        // A sale is replaced by a fresh CategorySale only when it is set, so an unset sale is not
        // counted.
        if (shop.getSale() != null && shop.getSale().isSet()) {
            shop.setSale(new CategorySale());
            tally.sales++;
        }
        // For conditions, only each check's deny actions are filtered.
        tally.actions += actions(shop.getConditions());
        tally.actions += actions(shop.getBuyActions(), shop.getSellActions(), shop.getDenyActions(),
                shop.getClickActions(), shop.getNextPageActions(), shop.getPreviousPageActions(),
                shop.getAddActions(), shop.getRemoveActions(), shop.getFillActions(), shop.getBackActions());
    }

    private static void strip(Category category, Tally tally) {
        // Any non-blank category currency counts as premium and is cleared to the empty string.
        if (!empty(category.getCurrency())) {
            category.setCurrency("");
            tally.categoryCurrencies++;
        }
        tally.actions += actions(category.getConditions());
        tally.actions += actions(category.getOpenActions(), category.getCloseActions(), category.getBuyActions(),
                category.getSellActions(), category.getDenyActions(), category.getClickActions(),
                category.getNextPageActions(), category.getPreviousPageActions());
        if (category.getSale() != null && category.getSale().isSet()) {
            category.setSale(new CategorySale());
            tally.sales++;
        }
        for (ShopItem item : category.getItems()) {
            strip(item, tally);
        }
    }

    private static void strip(ShopItem item, Tally tally) {
        if (!empty(item.getCurrency())) {
            item.setCurrency("");
            tally.itemCurrencies++;
        }
        tally.actions += actions(item.getRequirements());
        // -1 means unlimited. If any limit is set, all four are reset and the item counts once,
        // not once per field.
        if (item.getStock() != -1 || item.getPlayerLimit() != -1 || item.getSellLimit() != -1
                || !empty(item.getLimitGroup())) {
            item.setStock(-1);
            item.setPlayerLimit(-1);
            item.setSellLimit(-1);
            item.setLimitGroup("");
            tally.limits++;
        }
        // Any restock type other than NEVER is replaced by a default RestockConfig.
        if (item.getRestock() != null && item.getRestock().getType() != RestockConfig.Type.NEVER) {
            item.setRestock(new RestockConfig());
            tally.restocks++;
        }
        if (item.getAvailable() != null && item.getAvailable().isSet()) {
            item.setAvailable(new AvailabilityConfig());
            tally.availability++;
        }
    }

    /**
     * Sums the deny-action lines removed across every check; null or empty requirements give 0.
     */
    private static int actions(Requirements requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (Requirement check : requirements.getChecks().values()) {
            removed += actions(check.getDenyActions());
        }
        return removed;
    }

    /**
     * Lists are filtered in place, null lists are skipped, and each removed line adds one to the
     * count.
     */
    @SafeVarargs
    private static int actions(List<String>... lists) {
        int removed = 0;
        for (List<String> lines : lists) {
            if (lines == null) {
                continue;
            }
            int before = lines.size();
            lines.removeIf(PremiumOnly::isPremiumAction);
            removed += before - lines.size();
        }
        return removed;
    }

    private static boolean isPremiumAction(String line) {
        if (line == null) {
            return false;
        }
        // Only the first '[' and the first ']' are used. "hello [" has no close and is kept, and
        // so is "]x[" because its close comes before its open.
        int open = line.indexOf('[');
        int close = line.indexOf(']');
        if (open == -1 || close <= open) {
            return false;
        }
        // "[ Message ] hi" yields "MESSAGE" and is removed, while "[send message]" yields
        // "SEND_MESSAGE", which is not in the set. Locale.ENGLISH keeps the upper-casing
        // independent of the server locale.
        String type = line.substring(open + 1, close).trim().replace(' ', '_')
                .toUpperCase(Locale.ENGLISH);
        return PREMIUM_ACTIONS.contains(type);
    }

    /**
     * A whitespace-only value counts as empty, so a currency of "  " is left in place and not
     * counted.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** One per-shop tally, reported as a single line per premium kind. */
    private static final class Tally {
        /**
         * Each field counts removals of one premium kind within a single shop.
         */
        private int shopCurrency;
        private int itemCurrencies;
        private int categoryCurrencies;
        private int limits;
        private int restocks;
        private int availability;
        private int actions;
        private int sales;

        private int total() {
            return shopCurrency + itemCurrencies + categoryCurrencies
                    + limits + restocks + availability + actions + sales;
        }

        private void report(String file, ImportReport report) {
            // At most one shop currency is replaced per shop, so this warning carries no count.
            if (shopCurrency > 0) {
                report.warnKey(file, "import.reasons.premium-shop-currency");
            }
            add(report, file, "premium-item-currency", itemCurrencies);
            add(report, file, "premium-category-currency", categoryCurrencies);
            add(report, file, "premium-limits", limits);
            add(report, file, "premium-restock", restocks);
            add(report, file, "premium-availability", availability);
            add(report, file, "premium-actions", actions);
            add(report, file, "premium-sale", sales);
        }

        /**
         * Builds the key "import.reasons.<key>" and warns only for a positive count.
         */
        private static void add(ImportReport report, String file, String key, int count) {
            if (count > 0) {
                report.warnKey(file, "import." + "reasons" + "." + key,
                        "%count%", String.valueOf(count));
            }
        }
    }
}
