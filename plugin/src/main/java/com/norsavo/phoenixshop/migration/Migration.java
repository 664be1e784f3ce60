/*
 * Imports shops from another plugin into this one. Subclasses describe the source plugin and turn
 * its files into an ImportReport through read(). convert then writes that report into the running
 * plugin: it defines item currencies, registers each shop that passes the name, limit and
 * open-command checks, and hands boosts, rotations and price modifiers to optional importers.
 * Every problem is recorded as a keyed warning on the report instead of being thrown.
 */
package com.norsavo.phoenixshop.migration;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class Migration {

    public abstract String getPluginName();

    public abstract String getIcon();

    /**
     * Files the migration reads.
     *
     * @return the file paths
     */
    public abstract List<String> getFiles();

    public abstract String getPricing();

    /**
     * Whether this migration also covers the database migration.
     *
     * @return false by default
     */
    public boolean isDatabaseMigrated() {
        return false;
    }

    /**
     * The statistics the database migration carries across for this plugin.
     *
     * @param result the tally the database migration produced
     * @return the transactions plus counters
     */
    public int fromDatabase(MigrationFacade.Result result) {
        // Subclasses may override this; the default counts transactions plus counters, e.g. 40
        // transactions and 5 counters give 45.
        return result.getTransactions() + result.getCounters();
    }

    /**
     * Whether the migration is listed before it is available.
     *
     * @return false by default
     */
    public boolean isComingSoon() {
        return false;
    }

    /**
     * Plugins that conflict with this migration.
     *
     * @return the conflicting plugins' names; empty by default
     */
    public List<String> getConflictingPlugins() {
        return Collections.emptyList();
    }

    public abstract boolean isAvailable();

    public abstract ImportReport read();

    /**
     * Returns how many shops were registered. The report is expected to come from read(), and it
     * is filled with warnings and written identifiers as it goes.
     */
    public int convert(PhoenixShop plugin, ImportReport report) {
        int written = 0;

        // Currencies are defined before any shop is processed, so they are created even when no
        // shop is written.
        currencies(plugin, report);

        for (Shop shop : report.getShops()) {
            String file = "shops/" + shop.getIdentifier() + ".yml";
            // A shop whose identifier already exists is warned about and skipped, and the loop
            // moves on to the next shop.
            if (plugin.getShopsManager().get(shop.getIdentifier()) != null) {
                report.warnKey(file, "import.reasons.name-taken", "%name%", shop.getIdentifier());
                continue;
            }
            // Reaching the limit stops the loop, so every remaining shop is dropped after this
            // single warning. The name check runs first, so a clashing name is still reported as
            // name-taken.
            if (plugin.getShopsManager().isAtLimit()) {
                report.warnKey(file, "import.reasons.shop-limit",
                        "%limit%", String.valueOf(Limits.shops(plugin.getEdition())));
                break;
            }
            // Clashing open commands are cleared on the shop object before it is registered.
            release(plugin, shop, file, report);
            try {
                plugin.getShopsManager().register(shop);
                // The written identifiers later decide which rotations are passed on.
                report.written(shop.getIdentifier());
                written++;
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing.
                report.warnKey(file, "import.reasons.write-failed", "%error%", String.valueOf(ex.getMessage()));
            }
        }

        // When nothing was written, for example because every shop's name was taken, boosts,
        // rotations and modifiers are not imported.
        if (written > 0) {
            boosts(plugin, report);
            rotations(plugin, report);
            modifiers(plugin, report);
        }

        return written;
    }

    private static void currencies(PhoenixShop plugin, ImportReport report) {
        for (ImportReport.ItemCurrency currency : report.getItemCurrencies().values()) {
            CurrencySettings settings = new CurrencySettings();
            // An empty name means the currency matches on material alone, and no item data is
            // stored.
            boolean named = !currency.getName().isEmpty();

            settings.setType("item");
            settings.setDisplayName(currency.getDisplayName());
            settings.setItem(currency.getMaterial());
            settings.setMatch((named ? MatchRule.MATERIAL_AND_NAME : MatchRule.MATERIAL).name());
            if (named) {
                settings.setItemData(named(currency));
            }

            // A false result from define is reported under the importer's name as currency-taken.
            if (!plugin.getCurrencies().define(currency.getIdentifier(), settings)) {
                report.warnKey(report.getImporter(), "import.reasons.currency-taken", "%currency%", currency.getIdentifier());
            }
        }
    }

    private static String named(ImportReport.ItemCurrency currency) {
        // If the material is unknown or the item has no meta, this returns an empty string.
        // Otherwise it stores a one-item list, with the coloured display name set, as Base64.
        ItemStack stack = XMaterial.matchXMaterial(currency.getMaterial())
                .map(XMaterial::parseItem)
                .orElse(null);
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        if (meta == null) {
            return "";
        }
        meta.setDisplayName(Text.color(currency.getName()));
        stack.setItemMeta(meta);
        return BukkitSerialization.serializeListToBase64(Collections.singletonList(stack));
    }

    private static void boosts(PhoenixShop plugin, ImportReport report) {
        if (report.getSellBoosts().isEmpty()) {
            return;
        }

        MigrationFacade.SellBoostImport importer = plugin.getMigrations().getSellBoostImport();

        // Without an importer, all pending boosts produce one warning that carries their count.
        if (importer == null) {
            report.warnKey(report.getImporter(), "import.reasons.sell-boosters-missing", "%count%", String.valueOf(report.getSellBoosts().size()));
            return;
        }

        importer.apply(report.getSellBoosts(), report);
    }

    private static void rotations(PhoenixShop plugin, ImportReport report) {
        // Only rotations for shops written in this run are kept. For example, 3 rotations of which
        // 1 belongs to a skipped shop leave 2.
        List<ImportReport.Rotation> rotations = new ArrayList<>();
        for (ImportReport.Rotation rotation : report.getRotations()) {
            if (report.getWritten().contains(rotation.getShop())) {
                rotations.add(rotation);
            }
        }
        if (rotations.isEmpty()) {
            return;
        }

        MigrationFacade.RotationImport importer = plugin.getMigrations().getRotationImport();

        if (importer == null) {
            report.warnKey(report.getImporter(), "import.reasons.rotating-shop-missing", "%count%", String.valueOf(rotations.size()));
            return;
        }

        importer.apply(rotations, report);
    }

    private static void modifiers(PhoenixShop plugin, ImportReport report) {
        if (report.getPriceModifiers().isEmpty()) {
            return;
        }

        MigrationFacade.PriceModifierImport importer = plugin.getMigrations().getPriceModifierImport();

        if (importer == null) {
            report.warnKey(report.getImporter(), "import.reasons.price-modifiers-missing", "%count%", String.valueOf(report.getPriceModifiers().size()));
            return;
        }

        importer.apply(report.getPriceModifiers(), report);
    }

    private static void release(PhoenixShop plugin, Shop shop, String file, ImportReport report) {
        // Collects the normalized open commands of every registered shop and of each of its
        // categories.
        Set<String> taken = new HashSet<>();
        for (Shop existing : plugin.getShopsManager().getShops()) {
            taken.add(label(existing.getOpenCommand()));
            for (Category category : existing.getCategories()) {
                taken.add(label(category.getOpenCommand()));
            }
        }
        // Blank or null commands normalize to "", and removing it stops an empty command from
        // counting as a clash.
        taken.remove("");

        // " Shop " and "shop" both normalize to "shop", so they clash; the imported command is
        // then cleared to "".
        if (taken.contains(label(shop.getOpenCommand()))) {
            report.warnKey(file, "import.reasons.command-taken", "%command%", label(shop.getOpenCommand()));
            shop.setOpenCommand("");
        }
        // Categories are checked only against registered shops, not against the imported shop's
        // own commands or each other.
        for (Category category : shop.getCategories()) {
            if (taken.contains(label(category.getOpenCommand()))) {
                report.warnKey(file, "import.reasons.command-taken", "%command%", label(category.getOpenCommand()));
                category.setOpenCommand("");
            }
        }
    }

    private static String label(String command) {
        // Null becomes "", and ENGLISH lowercasing keeps the comparison independent of the
        // server's default locale.
        return command == null ? "" : command.trim().toLowerCase(Locale.ENGLISH);
    }
}
