package com.norsavo.phoenixshop.migration;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.util.Text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;

/**
 * Runs the shop imports of the editor's Migrations screen: reads another plugin's data into a
 * report, and once confirmed backs up the shops and writes the report out. Sell boosts, rotations
 * and price modifiers are handed to the importers add-ons set here.
 */
public class MigrationFacade {

    /** Folder in the data folder holding what an import left behind: its warnings and the shops over the limit. */
    private static final String FOLDER = "imports";
    private static final String BACKUPS = "backups/import/";
    private static final String STAMP = "yyyy-MM-dd_HH-mm-ss";

    private final PhoenixShop plugin;

    @Getter
    @Setter
    private SellBoostImport sellBoostImport;
    @Getter
    @Setter
    private RotationImport rotationImport;
    @Getter
    @Setter
    private PriceModifierImport priceModifierImport;

    public MigrationFacade(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads what the plugin holds. On the Lite, the parts it cannot keep are taken out here with a
     * warning each, so the summary shows what will be written.
     */
    public ImportReport read(Migration migration) {
        ImportReport report = migration.read();
        if (plugin.isLite()) {
            // Admin chest shops already on the server use up part of the allowance.
            int allowance = Limits.adminChestShops(plugin.getEdition()) - plugin.getPlayerShopsManager().adminCount();
            PremiumOnly.strip(report, currency -> plugin.getCurrencies().isPremium(currency), allowance);
        }
        return report;
    }

    /**
     * Copies the shops folder under {@code backups/import/}, then writes the report: shops and
     * player shops through the migration, transactions into the database. The warnings go to
     * {@link #reportPath}; on the Lite, the player shops past an owner's limit are left out and
     * listed in {@link #overLimitPath}. {@code done} may be called on another thread.
     */
    public void applyWithBackup(Migration migration, ImportReport report, Consumer<Result> done) {
        try {
            backup();
        } catch (IOException ex) {
            done.accept(new Result(0, 0, 0, ex));
            return;
        }

        // Imported player shops do not count against the owners' own limit when the shops load.
        for (PlayerShop shop : report.getPlayerShops()) {
            shop.setImported(true);
        }
        List<PlayerShop> over = plugin.isLite() ? overLimit(report) : new ArrayList<>();
        report.getPlayerShops().removeAll(over);

        migration.convert(plugin, report);

        List<Transaction> transactions = new ArrayList<>(report.getTransactions());
        plugin.getScheduler().runAsync(() -> {
            int written = 0;
            try {
                written = plugin.getTransactionStore().insertAll(transactions);
            } catch (SQLException ex) {
                report.warnKey(report.getImporter(), "import.reasons.write-failed", "%error%", String.valueOf(ex.getMessage()));
            }
            write(reportPath(report), warnings(report));
            write(overLimitPath(report), listed(over));
            // Counters and stock have no store in the core (buy/sell limits and stock counts are
            // add-on hooks of ShopFacade), so none is counted as written.
            done.accept(new Result(written, 0, over.size(), null));
        });
    }

    /** Where the warnings of an import are written, relative to the data folder. */
    public static String reportPath(ImportReport report) {
        return FOLDER + "/" + name(report) + ".txt";
    }

    /** Where the player shops an import left out over the limit are listed, relative to the data folder. */
    public static String overLimitPath(ImportReport report) {
        return FOLDER + "/" + name(report) + "-over-limit.txt";
    }

    /** The importer's name as a file name: "Shop (snowgears)" gives "shop-snowgears". */
    private static String name(ImportReport report) {
        return report.getImporter().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private void backup() throws IOException {
        File shops = new File(plugin.getDataFolder(), "shops");
        if (shops.isDirectory()) {
            String stamp = new SimpleDateFormat(STAMP, Locale.ROOT).format(new Date());
            FileUtils.copyDirectory(shops, new File(plugin.getDataFolder(), BACKUPS + stamp + "/shops"));
        }
    }

    /** The player shops past the Lite limit per owner, in the order read; admin shops are capped apart. */
    private List<PlayerShop> overLimit(ImportReport report) {
        int limit = plugin.getPlayerShopsManager().defaultLimit();
        Map<String, Integer> perOwner = new HashMap<>();
        List<PlayerShop> over = new ArrayList<>();
        for (PlayerShop shop : report.getPlayerShops()) {
            if (!shop.isAdmin() && perOwner.merge(shop.getOwner(), 1, Integer::sum) > limit) {
                over.add(shop);
            }
        }
        return over;
    }

    private static List<String> warnings(ImportReport report) {
        List<String> lines = new ArrayList<>();
        for (ImportReport.Warning warning : report.getWarnings()) {
            lines.add(warning.getFile() + ": " + Text.strip(String.join(" ", Translations.t(warning.getReason()))));
        }
        return lines;
    }

    private static List<String> listed(List<PlayerShop> shops) {
        List<String> lines = new ArrayList<>();
        for (PlayerShop shop : shops) {
            lines.add(shop.getOwnerName() + " (" + shop.getOwner() + "): " + shop.getSign());
        }
        return lines;
    }

    /** Writes the lines, replacing what an earlier import of the same plugin left; nothing for no lines. */
    private void write(String path, List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        File file = new File(plugin.getDataFolder(), path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            plugin.getLogger().error("Could not write " + path, ex);
        }
    }

    /**
     * What an import wrote beside the shops; {@code failure} is set, and nothing was written, when
     * the backup failed.
     */
    @Getter
    @AllArgsConstructor
    public static class Result {
        private final int transactions;
        private final int counters;
        private final int overLimit;
        private final Exception failure;
    }

    /** Writes imported sell boosts (the SellBoosters add-on). */
    public interface SellBoostImport {
        void apply(List<ImportReport.SellBoost> boosts, ImportReport report);
    }

    /** Writes imported rotations (the RotatingShop add-on). */
    public interface RotationImport {
        void apply(List<ImportReport.Rotation> rotations, ImportReport report);
    }

    /** Writes imported price modifiers. */
    public interface PriceModifierImport {
        void apply(Map<String, ImportReport.PriceModifier> modifiers, ImportReport report);
    }
}
