/*
 * Generates shop prices from a bundled table of per-material values and applies them with an
 * undoable history. The constructor loads pricing.yml and the value table first, and each book
 * call wraps that table in a PriceBook over the recipe graph. preview turns the book's unit prices
 * into a PricePlan without touching any item. apply writes a plan or editor changes through write,
 * records old and new prices as a PriceRun, and trims the history. undo reverses the newest run,
 * and both paths end in finish, which saves and notifies.
 */
package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.ConfigurationWorker;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Text;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class Pricing {

    /**
     * Configuration file handled by the worker; it persists the run history.
     */
    private static final String FILE = "pricing.yml";
    /**
     * Classpath path of the value table, read once by readValues at construction.
     */
    private static final String VALUES = "/pricing/values.yml";
    /**
     * Maximum runs kept, so at most this many successive undo calls can succeed.
     */
    private static final int HISTORY = 10;
    /**
     * Price tolerance: values less than 0.001 apart count as equal, so 1.0004 and 1.0 match.
     */
    private static final double SAME = 1.0E-3D;

    /** The source recorded for runs applied from the editor. */
    public static final String EDITOR = "EDITOR";

    private final PhoenixShop plugin;
    /**
     * Run once at the end of every apply or undo, after saving.
     */
    @Setter private Runnable onPricesChanged;
    @Setter private PriceListener onPriceChanged;
    @Getter private final PricingConfiguration configuration = new PricingConfiguration();
    private final ConfigurationWorker worker;
    /**
     * Material to positive base value; the same map is shared by every PriceBook that book
     * creates.
     */
    private final Map<Material, Double> values;

    /**
     * The pricing file loads before the value table; a load failure propagates, while readValues
     * never throws.
     */
    public Pricing(PhoenixShop plugin) throws Exception {
        this.plugin = plugin;
        this.worker = new ConfigurationWorker(plugin, configuration, null, FILE);
        worker.load();
        this.values = readValues();
    }

    public void save() {
        worker.save();
    }

    public PriceBook book(Economy economy) {
        return new PriceBook(plugin.getRecipeGraph(), values, economy);
    }

    /**
     * Works out new prices for a shop, or for one of its categories, under the given economy,
     * without writing them. Items that cannot be priced are listed by name.
     */
    public PricePlan preview(Shop shop, Category only, Economy economy) {
        ItemKeys keys = new ItemKeys(plugin.getHookRegistry());
        PriceBook book = book(economy);
        List<PriceChange> changes = new ArrayList<>();
        List<String> unpriced = new ArrayList<>();
        // A null category means every category of the shop.
        for (Category category : only == null
                ? shop.getCategories()
                : Collections.singletonList(only)) {
            for (ShopItem item : category.getItems()) {
                // Skipped items land in neither the changes nor the unpriced list.
                if (item.getAmount() < 1 || !item.isResolved()) continue;
                ItemStack bought = bought(item);
                ItemStack sold = sold(item);
                // A side gets a null unit price when it has no plain stack; a custom item passes a
                // null key to the book.
                Double unitBuy = bought == null ? null : book.buyPrice(key(keys, bought));
                Double unitSell = sold == null ? null : book.sellPrice(key(keys, sold));
                // An item is listed as unpriced only when neither side can be priced.
                if (unitBuy == null && unitSell == null) {
                    unpriced.add(Text.strip(Text.itemName(item.build())));
                    continue;
                }
                Currency currency = plugin.getShopFacade().currencyOf(shop, item);
                // A fresh item is non-free with both prices at zero or below, and gets both sides
                // filled. Otherwise only a side that is already positive is repriced, so buy 10
                // with sell 0 updates buy and leaves selling off.
                boolean fresh = !item.isFree()
                        && item.getBuyPrice() <= 0D && item.getSellPrice() <= 0D;
                double buy = item.getBuyPrice();
                double sell = item.getSellPrice();
                if (unitBuy != null && (fresh || buy > 0D)) {
                    // Unit price is scaled by the stack amount, for example 2.5 × 16 = 40, then
                    // rounded as a charge.
                    buy = round(currency, unitBuy * bought.getAmount(), true);
                }
                if (unitSell != null && (fresh || sell > 0D)) {
                    sell = round(currency, unitSell * item.getSellAmount(), false);
                }
                // Items whose new prices match the current ones within tolerance produce no
                // change.
                if (same(buy, item.getBuyPrice()) && same(sell, item.getSellPrice())) continue;
                changes.add(new PriceChange(shop, category, item, buy, sell));
            }
        }
        return new PricePlan(shop, only, economy, changes, unpriced);
    }

    public void apply(PricePlan plan) {
        // The economy's name is recorded as the run's source.
        apply(plan.getShop(), plan.getCategory(), plan.getEconomy().name(), plan.getChanges());
    }

    /** Applies prices chosen in the editor, recorded with the editor as their source. */
    public void applyFromEditor(Shop shop, Category category, List<PriceChange> changes) {
        apply(shop, category, EDITOR, changes);
    }

    /**
     * Old prices are read into each entry before write overwrites them. The run stores the given
     * shop, but each write uses the change's own shop.
     */
    private void apply(Shop shop, Category category, String source, List<PriceChange> changes) {
        PriceRun run = new PriceRun();
        Set<Category> touched = new LinkedHashSet<>();
        run.setShop(shop.getIdentifier());
        // An empty category identifier marks a run over the whole shop.
        run.setCategory(category == null ? "" : category.getIdentifier());
        run.setEconomy(source);
        run.setTime(System.currentTimeMillis());
        for (PriceChange change : changes) {
            ShopItem item = change.getItem();
            PriceRunEntry entry = new PriceRunEntry();
            entry.setCategory(change.getCategory().getIdentifier());
            entry.setItem(item.getIdentifier());
            entry.setOldBuy(item.getBuyPrice());
            entry.setOldSell(item.getSellPrice());
            entry.setNewBuy(change.getBuyPrice());
            entry.setNewSell(change.getSellPrice());
            run.getPrices().add(entry);
            write(change.getShop(), item, change.getBuyPrice(), change.getSellPrice());
            touched.add(change.getCategory());
        }
        // Keep only the most recent runs.
        List<PriceRun> history = configuration.getHistory();
        // The newest run goes last, so trimming from index 0 drops the oldest first.
        history.add(run);
        while (history.size() > HISTORY) history.remove(0);
        finish(touched);
    }

    public PriceRun lastRun() {
        List<PriceRun> history = configuration.getHistory();
        // Returns null when no run is recorded.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /**
     * Returns null when there is nothing to undo. Otherwise the newest run leaves the history even
     * if every entry is skipped, so the next call reaches the run before it.
     */
    public Undone undo() {
        PriceRun run = lastRun();
        if (run == null) return null;
        // If the shop no longer exists, every entry of the run is skipped.
        Shop shop = plugin.getShopsManager().get(run.getShop());
        Set<Category> touched = new LinkedHashSet<>();
        int restored = 0;
        int skipped = 0;
        for (PriceRunEntry entry : run.getPrices()) {
            Category category = shop == null ? null : shop.getCategory(entry.getCategory());
            ShopItem item = category == null ? null : category.getItem(entry.getItem());
            // Items whose prices changed since the run are left alone.
            if (item == null || !same(item.getBuyPrice(), entry.getNewBuy())
                    || !same(item.getSellPrice(), entry.getNewSell())) {
                skipped++;
                continue;
            }
            // The recorded old prices come back through write, so the listener sees each restored
            // side.
            write(shop, item, entry.getOldBuy(), entry.getOldSell());
            touched.add(category);
            restored++;
        }
        configuration.getHistory().remove(run);
        finish(touched);
        // restored plus skipped always equals the run's entry count.
        return new Undone(restored, skipped);
    }

    /** Sets the prices and reports each one that actually changed to the listener. */
    private void write(Shop shop, ShopItem item, double buy, double sell) {
        // Prices are captured before setting so each side is compared against its real previous
        // value.
        double wasBuy = item.getBuyPrice();
        double wasSell = item.getSellPrice();
        item.setBuyPrice(buy);
        item.setSellPrice(sell);
        if (onPriceChanged == null) return;
        // Buy and sell are reported separately, with true marking the buy side.
        if (!same(wasBuy, buy)) onPriceChanged.changed(shop, item, true, wasBuy, buy);
        if (!same(wasSell, sell)) onPriceChanged.changed(shop, item, false, wasSell, sell);
    }

    private void finish(Set<Category> touched) {
        // The set saves each touched category once. The pricing file is always saved afterwards,
        // even with nothing touched, to persist the history change.
        for (Category category : touched) plugin.getShopsManager().save(category);
        save();
        if (onPricesChanged != null) onPricesChanged.run();
    }

    /** The single unenchanted item a purchase gives, or null when it runs commands or gives anything else. */
    private static ItemStack bought(ShopItem item) {
        // Commands, or anything other than exactly one purchase item, make the buy side
        // unpriceable.
        if (!item.getPurchaseCommands().isEmpty() || item.getPurchaseItems().size() != 1) return null;
        List<ItemStack> stacks = item.getPurchaseStacks();
        return stacks.isEmpty() || isEnchanted(stacks.get(0)) ? null : stacks.get(0);
    }

    /** The item taken on a sale, or null when selling runs commands or an enchanted item is matched beyond its material. */
    private static ItemStack sold(ShopItem item) {
        if (!item.getSellCommands().isEmpty()) return null;
        ItemStack stack = item.buildSellItem();
        // With the MATERIAL match rule, an enchanted sell item is still priced.
        return item.getMatchRule() != MatchRule.MATERIAL && isEnchanted(stack) ? null : stack;
    }

    /** Custom items get no key, so they are never priced. */
    private static ItemKey key(ItemKeys keys, ItemStack stack) {
        ItemKey key = keys.of(stack);
        return key.isCustom() ? null : key;
    }

    private static boolean isEnchanted(ItemStack stack) {
        return stack.hasItemMeta() && stack.getItemMeta().hasEnchants();
    }

    private static double round(Currency currency, double value, boolean charging) {
        // Without a currency the value stays unrounded.
        return currency == null ? value : currency.round(value, charging);
    }

    private static boolean same(double left, double right) {
        return Math.abs(left - right) < SAME;
    }

    /**
     * Names matching no material, or values of zero or below, are dropped. A missing resource logs
     * a warning and returns an empty map, and a read error logs and returns whatever was
     * collected.
     */
    private Map<Material, Double> readValues() {
        Map<Material, Double> read = new HashMap<>();
        try (InputStream input = Pricing.class.getResourceAsStream(VALUES)) {
            if (input == null) {
                plugin.getLogger().warn("The price generator's value table is missing from the jar; it cannot price anything.");
                return read;
            }
            YamlConfiguration table = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String name : table.getKeys(false)) {
                Material material = Material.matchMaterial(name);
                if (material != null && table.getDouble(name) > 0D) read.put(material, table.getDouble(name));
            }
        } catch (Exception ex) {
            plugin.getLogger().error("Could not read the price generator's value table", ex);
        }
        return read;
    }

    @FunctionalInterface
    public interface PriceListener {
        /**
         * buying is true for the buy side; previous and current are the prices before and after
         * the write.
         */
        void changed(Shop shop, ShopItem item, boolean buying, double previous, double current);
    }

    @Getter
    @AllArgsConstructor
    public static final class Undone {
        /**
         * Entries written back to their old prices.
         */
        private final int restored;
        /**
         * Entries left alone because the item was gone or its prices had moved since the run.
         */
        private final int skipped;
    }
}
