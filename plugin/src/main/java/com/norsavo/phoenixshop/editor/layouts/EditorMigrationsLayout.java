/*
 * Lists the migration sources in a grid. A click on an available source starts a chain of screens:
 * the source is read on an async task, then back on the viewer's sync task either a shop picker or
 * the confirm screen opens. Accepting the confirm screen writes the import with a backup, and the
 * outcome messages are sent to the viewer on a sync task. The report object from the read is
 * passed along every step, so changes made by the picker reach the confirm summary and the write.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.migration.Migration;
import com.norsavo.phoenixshop.migration.MigrationFacade;
import com.norsavo.phoenixshop.migration.MigrationFactory;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Lists the shop plugins that can be migrated from.
 */
public class EditorMigrationsLayout extends EditorFacade.EditorLayout {
    /**
     * Columns 3 to 7 and rows 2 to 3 give 5 buttons per row and 10 cells in all.
     */
    private static final int FIRST_COLUMN = 3;
    private static final int LAST_COLUMN = 7;
    private static final int FIRST_ROW = 2;
    private static final int LAST_ROW = 3;

    public EditorMigrationsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.migrations"), parent);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Only the first 10 migrations get buttons; any cells beyond the list are filled with
        // blank gray panes.
        List<Migration> migrations = MigrationFactory.values();
        int perRow = LAST_COLUMN - FIRST_COLUMN + 1;

        for (int index = 0; index < perRow * (LAST_ROW - FIRST_ROW + 1); index++) {
            // The index fills the grid row by row: index 6 gives column 3 + 6 % 5 = 4 and row 2 +
            // 6 / 5 = 3.
            int column = FIRST_COLUMN + index % perRow;
            int row = FIRST_ROW + index / perRow;

            if (index < migrations.size()) {
                addComponent(view, button(migrations.get(index), column, row));
            } else {
                addComponent(view, createComponent(SlotCompound.from(column, row),
                        createData(XMaterial.GRAY_STAINED_GLASS_PANE, Translatable.literal(""))));
            }
        }
    }

    private ClickableComponent<?> button(Migration migration, int column, int row) {
        boolean soon = migration.isComingSoon();
        // A coming-soon source counts as unavailable even when its plugin is found.
        boolean available = !soon && migration.isAvailable();

        ClickableComponent<?> button = createComponent(SlotCompound.from(column, row),
                createData(new ComplexMaterial(XMaterial.PLAYER_HEAD.get(), migration.getIcon()).parseItem(),
                        Translatable.key(soon ? "editor.migrations.plugin.title-soon" : "editor.migrations.plugin.title", "%name%", migration.getPluginName()),
                        Translatable.key("editor.migrations.plugin.description", "%name%", migration.getPluginName(),
                                "%pricing%", Translations.t("labels." + migration.getPricing())[0],
                                "%files%", migration.getFiles(),
                                "%database%", Translations.t(migration.isDatabaseMigrated()
                                        ? "editor.migrations.database.supported" : "editor.migrations.database.unsupported")[0])),
                Lists.newArrayList(ClickAction.legacy(ClickAction.ClickType.LEFT,
                        Translations.t("editor.migrations.read")[0])),
                click -> read(migration, click.getViewer()));

        // The not-found and no-database warnings are suppressed for coming-soon sources so only
        // one reason shows. The lock follows available, which also covers the coming-soon case.
        return button
                .addWarning(() -> soon,
                        Translations.t("editor.migrations.coming-soon")[0])
                .addWarning(() -> !soon && !available,
                        Translations.t("editor.migrations.not-found", "%name%", migration.getPluginName())[0])
                .addWarning(() -> !soon && !migration.isDatabaseMigrated(),
                        Translations.t("editor.migrations.no-database")[0])
                .setLocked(__ -> !available);
    }

    private void read(Migration migration, Player viewer) {
        // The read runs off the main thread, and everything that touches the viewer or opens
        // screens is handed back through runSync.
        shop.getScheduler().runAsync(() -> {
            ImportReport report = shop.getMigrations().read(migration);
            shop.getScheduler().runSync(viewer, () -> pickOrConfirm(migration, report, viewer));
        });
    }

    /** On the Lite, lets the admin pick which shops to keep when the import would exceed the limit. */
    private void pickOrConfirm(Migration migration, ImportReport report, Player viewer) {
        List<String> existing = shop.getShopsManager().names();
        int limit = Limits.shops(shop.getEdition());

        // The picker appears only on the lite edition, when the import is not empty and existing
        // plus imported shops exceed the limit. With limit 5, 3 existing and 4 imported, 7 > 5, so
        // free is 2 and the picker allows 2.
        if (shop.isLite() && !report.getShops().isEmpty() && report.getShops().size() + existing.size() > limit) {
            int free = limit - existing.size();
            // With no free slots there is nothing to pick, so the viewer gets a message and this
            // list is reopened.
            if (free <= 0) {
                viewer.sendMessage(Translations.t("editor.migrations.no-free-slots", "%limit%", String.valueOf(limit)));
                open(viewer);
                return;
            }

            // This layout is passed as the picker's parent.
            new EditorMigrationPickLayout(shop, this, report.getShops(), free, picked -> {
                List<String> identifiers = new ArrayList<>();
                for (Shop model : picked) identifiers.add(model.getIdentifier());
                // The picked identifiers and the limit are applied to the report before the
                // confirm screen summarises it and before it is written.
                report.keepImported(identifiers, limit);
                confirm(migration, report, viewer);
            }).open(viewer);
            return;
        }

        confirm(migration, report, viewer);
    }

    /**
     * Shows what was found and writes it once the admin confirms.
     */
    private void confirm(Migration migration, ImportReport report, Player viewer) {
        // Accepting the confirm screen writes the import; cancelling reopens this list.
        ConfirmLayout confirm = new ConfirmLayout(shop,
                Translatable.key("editor.migrations.confirm", "%name%", migration.getPluginName()),
                new ComplexMaterial(XMaterial.PLAYER_HEAD.get(), migration.getIcon()).parseItem(),
                Translatable.literal(migration.getPluginName()),
                Translatable.literal(summary(report)),
                () -> write(migration, report, viewer),
                () -> open(viewer));
        confirm.open(viewer);
    }

    private void write(Migration migration, ImportReport report, Player viewer) {
        // The result callback is wrapped in runSync so the messages are sent from the viewer's
        // sync task.
        shop.getMigrations().applyWithBackup(migration, report, result ->
                shop.getScheduler().runSync(viewer, () -> written(migration, report, result, viewer)));
    }

    private void written(Migration migration, ImportReport report, MigrationFacade.Result result, Player viewer) {
        List<String> lines = new ArrayList<>();

        // A failed backup produces only the failure lines; a null failure message prints as "null"
        // through String.valueOf.
        if (result.getFailure() != null) {
            lines.addAll(Arrays.asList(Translations.t("import.backup-failed",
                    "%error%", String.valueOf(result.getFailure().getMessage()))));
        } else {
            lines.addAll(Arrays.asList(Translations.t("import.done")));

            // The database line appears only when this source migrates a database and at least one
            // entry came from it.
            int fromDatabase = migration.fromDatabase(result);
            if (migration.isDatabaseMigrated() && fromDatabase > 0)
                lines.addAll(Arrays.asList(Translations.t("import.database", "%count%", String.valueOf(fromDatabase))));

            if (!report.getWarnings().isEmpty())
                lines.addAll(Arrays.asList(Translations.t("import.not-migrated",
                        "%count%", String.valueOf(report.getWarnings().size()), "%path%", MigrationFacade.reportPath(report))));

            // The file shown is the data folder's name joined with the over-limit path, so the
            // viewer sees a path relative to the plugins folder.
            if (result.getOverLimit() > 0)
                lines.addAll(Arrays.asList(Translations.t("import.over-limit",
                        "%count%", String.valueOf(result.getOverLimit()),
                        "%limit%", String.valueOf(shop.getPlayerShopsManager().defaultLimit()),
                        "%file%", shop.getDataFolder().getName() + "/" + MigrationFacade.overLimitPath(report))));

            // One removal hint is sent for each conflicting plugin that is still enabled.
            for (String name : migration.getConflictingPlugins())
                if (Bukkit.getPluginManager().isPluginEnabled(name))
                    lines.addAll(Arrays.asList(Translations.t("import.remove-plugin", "%plugin%", name)));
        }

        for (String line : lines) viewer.sendMessage(line);
    }

    /**
     * The shop, category and item lines are always added; transactions, limits, stock and player
     * shops appear only when non-empty.
     */
    private static List<String> summary(ImportReport report) {
        List<String> lines = new ArrayList<>();
        lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.shops", "%count%", String.valueOf(report.getShops().size()))));
        lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.categories", "%count%", String.valueOf(report.countCategories()))));
        lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.items", "%count%", String.valueOf(report.countItems()))));
        if (!report.getTransactions().isEmpty())
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.transactions", "%count%", String.valueOf(report.getTransactions().size()))));
        if (!report.getCounters().isEmpty())
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.limits", "%count%", String.valueOf(report.getCounters().size()), "%players%", String.valueOf(report.countPlayers()))));
        if (!report.getStock().isEmpty())
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.stock", "%count%", String.valueOf(report.getStock().size()))));
        if (!report.getPlayerShops().isEmpty())
            lines.addAll(Arrays.asList(Translations.t("editor.migrations.found.player-shops", "%count%", String.valueOf(report.getPlayerShops().size()))));
        return lines;
    }
}
