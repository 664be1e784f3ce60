/*
 * Copies the shop's SQLite data into the configured database. execute checks, in order, the
 * arguments, the target type, the source file, the online players and a single-run lock. It then
 * runs SqliteImport on an async task and sends the outcome back on the server thread through
 * reply. The ImportLock is shared by every call on this instance: execute takes it with begin, and
 * the async task releases it with finish on every path. The lock is also registered as an event
 * listener, and its kick text is the lines of the database-import.kick translation joined by
 * newlines, built each time the lock asks for it.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.norsavo.phoenixshop.lib.common.services.services.database.transfer.ImportLock;
import com.norsavo.phoenixshop.lib.common.services.services.database.transfer.SqliteImport;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code database import sqlite [confirm]}
 *
 * <p>Copia los datos del SQLite del shop a la base configurada. Solo corre sin
 * jugadores conectados y una importación a la vez.
 */
public class DatabaseCommand implements Executable<NodeInvocationContext> {

    /**
     * These constants are compared ignoring case, and the lists from actions() and sources() are
     * built from them.
     */
    public static final String IMPORT = "import";
    public static final String SQLITE = "sqlite";
    public static final String CONFIRM = "confirm";

    private final PhoenixShop plugin;
    private final ImportLock lock;

    public DatabaseCommand(PhoenixShop plugin) {
        this.plugin = plugin;
        this.lock = new ImportLock(() -> String.join("\n", Translations.t("database-import.kick")));
        plugin.getEventBus().registerListener(lock);
    }

    public static List<String> actions() {
        return Arrays.asList(IMPORT);
    }

    public static List<String> sources() {
        return Arrays.asList(SQLITE);
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();

        String action = context.getComputedParameter("action", String.class);
        String source = context.getComputedParameter("source", String.class);
        // Both words must match. A missing action or source is null, fails the match and gets the
        // usage text.
        if (!IMPORT.equalsIgnoreCase(action) || !SQLITE.equalsIgnoreCase(source)) {
            sender.sendMessage(Translations.t("database-import.usage"));
            return;
        }
        // Confirm is true only when the third argument is "confirm", in any case. Otherwise it is
        // false and is passed to the import as such.
        boolean confirm = CONFIRM.equalsIgnoreCase(context.getComputedParameter("confirm", String.class));

        DatabaseConfiguration settings = plugin.getConfiguration().getDatabase();
        DatabaseProvider target = plugin.getTransactionStore().getProvider();

        // There is nothing to import into when the provider is absent or is itself SQLite.
        if (target == null || target.getType() == DatabaseType.SQLITE) {
            sender.sendMessage(Translations.t("database-import.already-sqlite"));
            return;
        }

        File file = SqliteImport.locate(plugin.getDataFolder(), settings);
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile()) {
            sender.sendMessage(Translations.t("database-import.no-file", "%file%", file.getPath()));
            return;
        }

        // With even one player online the import is refused, and the count is shown.
        int online = Bukkit.getOnlinePlayers().size();
        if (online > 0) {
            sender.sendMessage(Translations.t("database-import.players-online", "%count%", String.valueOf(online)));
            return;
        }
        // Every earlier return leaves the lock alone. Once begin succeeds, each path of the async
        // task calls finish, so the lock cannot stay taken.
        if (!lock.begin()) {
            sender.sendMessage(Translations.t("database-import.running"));
            return;
        }

        // The name is lowercased with Locale.ROOT, so the server's locale cannot change the
        // letters shown.
        String to = target.getType().name().toLowerCase(Locale.ROOT);
        sender.sendMessage(Translations.t("database-import.started", "%file%", file.getName(), "%type%", to));

        // La importación corre fuera del hilo principal.
        plugin.getScheduler().runAsync(() -> {
            SqliteImport.Result result;
            try {
                result = SqliteImport.run(file, target, SqliteImport.prefixed(settings), confirm);
            } catch (RuntimeException ex) {
                plugin.getLogger().error("The SQLite import stopped", ex);
                // When the import throws, the lock is finished with true, the same flag a result
                // that wrote data passes below. String.valueOf turns a null exception message into
                // "null".
                lock.finish(true);
                reply(sender, Translations.t("database-import.failed",
                        "%table%", "-", "%error%", String.valueOf(ex.getMessage())));
                return;
            }

            // The lock is released before the reply is scheduled, so a new import can begin as
            // soon as this one ends.
            lock.finish(result.isWritten());
            log(result);
            reply(sender, messages(result));
        });
    }

    /**
     * A refused import lists the tables that hold data. A failed import shows the failed table, or
     * "-", and adds the restart notice only if something was written. A successful import shows
     * done, then skipped when any table was skipped, then restart. For example, 3 copied tables,
     * 1200 rows and 1 skipped table give done(3, 1200), skipped(1), restart(3, 1200).
     */
    private String[] messages(SqliteImport.Result result) {
        if (result.isRefused()) {
            return Translations.t("database-import.has-data",
                    "%tables%", String.join(", ", result.getTablesWithData()));
        }

        // The table count is the number of entries in the copied map, and the row count is the
        // result's total.
        String tables = String.valueOf(result.getCopied().size());
        String rows = String.valueOf(result.getTotal());

        if (result.getError() != null) {
            return join(
                    Translations.t("database-import.failed",
                            "%table%", result.getFailedTable() == null ? "-" : result.getFailedTable(),
                            "%error%", result.getError()),
                    // Si ya se escribió algo, hay que pedir que se reinicie.
                    result.isWritten() ? Translations.t("database-import.restart", "%tables%", tables, "%rows%", rows)
                            : new String[0]);
        }

        return join(
                Translations.t("database-import.done", "%tables%", tables, "%rows%", rows),
                result.getSkipped().isEmpty() ? new String[0]
                        : Translations.t("database-import.skipped", "%count%", String.valueOf(result.getSkipped().size())),
                Translations.t("database-import.restart", "%tables%", tables, "%rows%", rows));
    }

    private void log(SqliteImport.Result result) {
        for (Map.Entry<String, Long> entry : result.getCopied().entrySet()) {
            plugin.getLogger().info("SQLite import: copied " + entry.getValue() + " rows into " + entry.getKey() + '.');
        }
        for (Map.Entry<String, SqliteImport.Skip> entry : result.getSkipped().entrySet()) {
            // Any skip reason other than MISSING_IN_TARGET is logged as having no matching column.
            String why = entry.getValue() == SqliteImport.Skip.MISSING_IN_TARGET
                    ? "the table does not exist in the new database"
                    : "no column matches the new database";
            plugin.getLogger().warn("SQLite import: skipped " + entry.getKey() + " (" + why + ").");
        }
        for (Map.Entry<String, List<String>> entry : result.getDroppedColumns().entrySet()) {
            plugin.getLogger().warn("SQLite import: " + entry.getKey() + " columns " + entry.getValue()
                    + " do not exist in the new database and were left out.");
        }
        if (result.getError() != null) {
            plugin.getLogger().error("SQLite import failed at " + result.getFailedTable() + ": " + result.getError(), result.getCause());
        }
    }

    /**
     * Concatenates the arrays in argument order, and empty arrays add nothing. For example, parts
     * of length 2, 0 and 1 give an array of 3.
     */
    private static String[] join(String[]... parts) {
        int length = 0;
        for (String[] part : parts) {
            length += part.length;
        }
        String[] out = new String[length];
        int at = 0;
        for (String[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    // Los mensajes se envían desde el hilo del servidor.
    private void reply(CommandSender sender, String[] message) {
        // A player's reply goes through the scheduler overload that takes the player, and any
        // other sender's through the plain one.
        if (sender instanceof Player) {
            plugin.getScheduler().runSync((Player) sender, () -> sender.sendMessage(message));
            return;
        }
        plugin.getScheduler().runSync(() -> sender.sendMessage(message));
    }
}
