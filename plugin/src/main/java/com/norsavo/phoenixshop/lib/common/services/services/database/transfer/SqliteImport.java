package com.norsavo.phoenixshop.lib.common.services.services.database.transfer;

import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * Pulls a SQLite database that a plugin wrote earlier into the database the plugin is
 * configured to use now.
 */
public final class SqliteImport {

    private static final String DRIVER = "org.sqlite.JDBC";

    /**
     * The fixed file name tried when the configured file does not exist.
     */
    private static final String LEGACY_FILE = "database.db";

    /**
     * Rows per insert batch.
     */
    public static final int BATCH = 500;

    private SqliteImport() {
    }

    /**
     * Finds the file to import from: the one the database is configured with, and failing that
     * the legacy file name.
     *
     * @return the file, which may not exist
     */
    public static File locate(File dataFolder, DatabaseConfiguration settings) {
        // The configured file wins whenever it exists; the legacy name is only a fallback, and
        // when neither exists the configured path is returned so errors name it.
        File configured = new File(dataFolder, settings.getSqliteFile());
        if (configured.isFile())
            return configured;
        File legacy = new File(dataFolder, LEGACY_FILE);
        return legacy.isFile() ? legacy : configured;
    }

    /**
     * A table prefix narrows the import to tables whose names start with the prefix and an
     * underscore; without a prefix every table is taken.
     */
    public static Predicate<String> prefixed(DatabaseConfiguration settings) {
        String prefix = settings.getTablePrefix();
        if (prefix == null || prefix.trim().isEmpty())
            return name -> true;

        // The underscore is part of the match, so prefix "shop" takes "shop_items" but not
        // "shopkeeper"; both sides are lowercased with the root locale so case and the default
        // locale do not matter.
        String needle = (prefix.trim() + "_").toLowerCase(Locale.ROOT);
        return name -> name.toLowerCase(Locale.ROOT).startsWith(needle);
    }

    /**
     * Copies every matched table of the file into the target, clearing each target table first.
     *
     * @param source the SQLite file
     * @param target a connection pool for the database the plugin uses now
     * @param tables which tables to take
     * @param replace whether to write over tables that already hold rows
     */
    public static Result run(File source, DatabaseProvider target, Predicate<String> tables, boolean replace) {
        Result result = new Result();
        // Importing SQLite into SQLite is refused before any connection is opened.
        if (target.getType() == DatabaseType.SQLITE) {
            result.error = "The configured database is SQLite already";
            return result;
        }
        if (!source.isFile()) {
            result.error = "There is no SQLite file at " + source.getPath();
            return result;
        }
        try (Connection from = openSqlite(source);
             Connection to = target.getDataSource().getConnection()) {
            List<Plan> plans = plan(from, to, tables, result);
            // Without replace, every planned target table is checked first, and nothing is written
            // if any of them already holds a row; the names of those tables are reported.
            if (!replace) {
                for (Plan plan : plans)
                    if (hasRows(to, plan.quote(plan.targetName)))
                        result.tablesWithData.add(plan.targetName);
                if (!result.tablesWithData.isEmpty()) {
                    result.refused = true;
                    return result;
                }
            }
            copyAll(from, to, plans, target.getType(), result);
        } catch (SQLException | ReflectiveOperationException | RuntimeException e) {
            // An error already set while copying keeps its table and cause; only a failure outside
            // copying fills the error here.
            if (result.error == null) {
                result.error = String.valueOf(e.getMessage());
                result.cause = e;
            }
        }
        return result;
    }

    /**
     * Loads the SQLite driver through this class's loader and opens the file with it.
     */
    private static Connection openSqlite(File source) throws SQLException, ReflectiveOperationException {
        // The driver is built directly and not looked up through DriverManager, so it is found
        // through this class's loader even when DriverManager cannot see it.
        Driver driver = (Driver) Class.forName(DRIVER, true, SqliteImport.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        Connection connection = driver.connect("jdbc:sqlite:" + source.getAbsolutePath(), new Properties());
        // A JDBC driver returns null instead of throwing when it does not accept the URL, so null
        // is turned into an exception here.
        if (connection == null)
            throw new SQLException("The SQLite driver did not open " + source.getPath());
        return connection;
    }

    /**
     * Matches every table of the file to a table of the database and every column of the file
     * to a column of that table, and drops what has no counterpart.
     */
    private static List<Plan> plan(Connection from, Connection to, Predicate<String> tables, Result result) throws SQLException {
        Map<String, TargetTable> existing = targetTables(to);
        String quote = quoteString(to);
        List<Plan> plans = new ArrayList<>();

        for (String table : sqliteTables(from)) {
            if (!tables.test(table))
                continue;

            // Tables are matched without regard to case, and the target's own spelling of the name
            // is kept for the statements.
            TargetTable targetTable = existing.get(table.toLowerCase(Locale.ROOT));
            if (targetTable == null) {
                result.skipped.put(table, Skip.MISSING_IN_TARGET);
                continue;
            }

            Plan plan = new Plan(table, targetTable.name, quote);
            List<String> dropped = new ArrayList<>();
            // Source and target column lists grow together, so the same index names a pair; copy
            // and bind rely on this order.
            for (String column : sqliteColumns(from, table)) {
                TargetColumn targetColumn = targetTable.columns.get(column.toLowerCase(Locale.ROOT));
                if (targetColumn == null) {
                    dropped.add(column);
                    continue;
                }
                plan.sourceColumns.add(column);
                plan.targetColumns.add(targetColumn);
            }

            // A table with no matching column at all is skipped, not copied as empty rows.
            if (plan.sourceColumns.isEmpty()) {
                result.skipped.put(table, Skip.NO_SHARED_COLUMNS);
                continue;
            }
            if (!dropped.isEmpty())
                result.droppedColumns.put(table, dropped);
            plans.add(plan);
        }
        return plans;
    }

    private static List<String> sqliteTables(Connection from) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement statement = from.prepareStatement("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name")) {
            statement.setString(1, "table");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String name = rows.getString(1);
                    // Tables whose names start with "sqlite_" belong to SQLite itself and are
                    // never imported.
                    if (!name.toLowerCase(Locale.ROOT).startsWith("sqlite_"))
                        names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Reads the column names of a table from the result of a query that returns no rows.
     */
    private static List<String> sqliteColumns(Connection from, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement statement = from.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + quote("\"", table) + " LIMIT 0")) {
            ResultSetMetaData meta = rows.getMetaData();
            for (int index = 1; index <= meta.getColumnCount(); index++)
                columns.add(meta.getColumnName(index));
        }
        return columns;
    }

    /**
     * Reads the tables and the columns of the database the plugin uses now, keyed by their
     * names in lower case.
     */
    private static Map<String, TargetTable> targetTables(Connection to) throws SQLException {
        DatabaseMetaData meta = to.getMetaData();
        String catalog = to.getCatalog();
        String schema = schema(to);
        Map<String, TargetTable> tables = new LinkedHashMap<>();

        // The current catalog and schema narrow the lookup, so tables of other schemas on the same
        // server are not matched.
        try (ResultSet rows = meta.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
            while (rows.next()) {
                String name = rows.getString("TABLE_NAME");
                tables.put(name.toLowerCase(Locale.ROOT), new TargetTable(name));
            }
        }

        try (ResultSet rows = meta.getColumns(catalog, schema, "%", "%")) {
            while (rows.next()) {
                // Columns of tables that are not plain tables, such as views, have no entry and
                // are passed over.
                TargetTable table = tables.get(rows.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                if (table == null)
                    continue;
                String name = rows.getString("COLUMN_NAME");
                table.columns.put(name.toLowerCase(Locale.ROOT),
                        new TargetColumn(name, rows.getInt("DATA_TYPE"), "YES".equalsIgnoreCase(rows.getString("IS_AUTOINCREMENT"))));
            }
        }
        return tables;
    }

    private static String schema(Connection to) {
        try {
            return to.getSchema();
        } catch (SQLException | AbstractMethodError e) {
            return null;
        }
    }

    private static String quoteString(Connection to) throws SQLException {
        String quote = to.getMetaData().getIdentifierQuoteString();
        // An identifier quote string that is missing or blank falls back to the double quote.
        return quote == null || quote.trim().isEmpty() ? "\"" : quote.trim();
    }

    private static String quote(String quote, String name) {
        // A quote inside the name is doubled, so a"b with the double quote becomes "a""b".
        return quote + name.replace(quote, quote + quote) + quote;
    }

    private static boolean hasRows(Connection to, String quotedTable) throws SQLException {
        try (Statement statement = to.createStatement();
             ResultSet rows = statement.executeQuery("SELECT 1 FROM " + quotedTable + " LIMIT 1")) {
            return rows.next();
        }
    }

    /**
     * Writes every table in its own transaction and stops at the first table that fails.
     *
     * <p>On MySQL and MariaDB, foreign key checks are switched off for the session while the
     * tables are written, and switched on again afterwards.
     */
    private static void copyAll(Connection from, Connection to, List<Plan> plans, DatabaseType type, Result result) throws SQLException {
        // The caller's auto-commit setting is put back in the finally block, as the connection
        // comes from a pool and is reused.
        boolean autoCommit = to.getAutoCommit();
        boolean mysql = type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
        try {
            if (mysql)
                try (Statement statement = to.createStatement()) {
                    // Tables are copied in name order, not in the order their keys depend on, so
                    // foreign key checks are switched off for this session while they are written.
                    statement.execute("SET FOREIGN_KEY_CHECKS = 0");
                }
            to.setAutoCommit(false);
            for (Plan plan : plans) {
                try {
                    // Each table commits on its own, so tables copied before a failure stay
                    // written and are listed in copied.
                    result.copied.put(plan.targetName, copy(from, to, plan, type));
                } catch (SQLException | RuntimeException e) {
                    rollback(to, e);
                    result.failedTable = plan.targetName;
                    result.error = String.valueOf(e.getMessage());
                    result.cause = e;
                    return;
                }
            }
        } finally {
            // This runs on success and on failure alike, so the pooled connection never goes back
            // with auto-commit off or foreign key checks disabled.
            to.setAutoCommit(autoCommit);
            if (mysql)
                try (Statement statement = to.createStatement()) {
                    statement.execute("SET FOREIGN_KEY_CHECKS = 1");
                }
        }
    }

    private static void rollback(Connection to, Exception cause) {
        try {
            to.rollback();
        } catch (SQLException rollbackFailure) {
            // A failed rollback is attached to the original error so that error is not hidden.
            cause.addSuppressed(rollbackFailure);
        }
    }

    private static long copy(Connection from, Connection to, Plan plan, DatabaseType type) throws SQLException {
        String table = plan.quote(plan.targetName);
        try (Statement statement = to.createStatement()) {
            // The target table is emptied in the same transaction as the inserts, so a failure
            // rolls the delete back too.
            statement.executeUpdate("DELETE FROM " + table);
        }

        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder values = new StringBuilder(" VALUES (");
        for (int index = 0; index < plan.sourceColumns.size(); index++) {
            String separator = index == 0 ? "" : ", ";
            select.append(separator).append(quote("\"", plan.sourceColumns.get(index)));
            insert.append(separator).append(plan.quote(plan.targetColumns.get(index).name));
            values.append(separator).append('?');
        }
        select.append(" FROM ").append(quote("\"", plan.sourceName));
        insert.append(')').append(values).append(')');

        long copied = 0;
        int pending = 0;
        try (Statement reader = from.createStatement();
             ResultSet rows = reader.executeQuery(select.toString());
             PreparedStatement writer = to.prepareStatement(insert.toString())) {
            while (rows.next()) {
                for (int index = 0; index < plan.targetColumns.size(); index++)
                    bind(writer, index + 1, rows.getObject(index + 1), plan.targetColumns.get(index), plan);

                writer.addBatch();
                copied++;
                // Rows are sent every 500 inserts to limit memory; for 1,234 rows that is batches
                // of 500, 500 and a final 234.
                if (++pending >= BATCH) {
                    writer.executeBatch();
                    pending = 0;
                }
            }
            if (pending > 0)
                writer.executeBatch();
        }

        // Only PostgreSQL keeps sequences apart from the table, so only there do they need moving
        // after ids are inserted.
        if (type == DatabaseType.POSTGRESQL)
            resetSequences(to, plan, table);

        to.commit();
        return copied;
    }

    /**
     * The rows arrive with the ids they had in SQLite, so the sequences of auto increment
     * columns are moved past the highest copied id.
     */
    private static void resetSequences(Connection to, Plan plan, String table) throws SQLException {
        for (TargetColumn column : plan.targetColumns) {
            if (!column.autoIncrement)
                continue;
            try (PreparedStatement statement = to.prepareStatement("SELECT setval(pg_get_serial_sequence(?, ?), "
                    + "COALESCE((SELECT MAX(" + plan.quote(column.name) + ") FROM " + table + "), 0) + 1, false)")) {
                // pg_get_serial_sequence receives the quoted table name, keeping the name's case,
                // and the column name as stored.
                statement.setString(1, table);
                statement.setString(2, column.name);
                statement.execute();
            }
        }
    }

    /**
     * Decides how a value is handed to the target, by the column it lands in, and not by what
     * Java makes of the value when read from SQLite.
     */
    private static void bind(PreparedStatement writer, int index, Object value, TargetColumn column, Plan plan) throws SQLException {
        // Null is bound with the target column's type, which some drivers need in order to accept
        // it.
        if (value == null) {
            writer.setNull(index, column.type);
            return;
        }

        try {
            switch (column.type) {
                case Types.BOOLEAN:
                case Types.BIT:
                    writer.setBoolean(index, truth(value));
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    writer.setBigDecimal(index, decimal(value));
                    break;
                case Types.BIGINT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // Whole-number columns go through BigDecimal, so text like "12" or a boolean
                    // is accepted; a fractional part is cut off, so 3.9 becomes 3.
                    writer.setLong(index, decimal(value).longValue());
                    break;
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    writer.setDouble(index, decimal(value).doubleValue());
                    break;
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    // A number is read as milliseconds since the epoch; text must have the form
                    // yyyy-mm-dd hh:mm:ss[.f...], or valueOf throws.
                    writer.setTimestamp(index, value instanceof Number
                            ? new Timestamp(((Number) value).longValue())
                            : Timestamp.valueOf(String.valueOf(value).trim()));
                    break;
                case Types.DATE:
                    // A number is read as milliseconds since the epoch; any other value is passed on
                    // as it is.
                    if (value instanceof Number)
                        writer.setDate(index, new Date(((Number) value).longValue()));
                    else
                        writer.setObject(index, value);
                    break;
                case Types.TIME:
                case Types.TIME_WITH_TIMEZONE:
                    if (value instanceof Number)
                        writer.setTime(index, new Time(((Number) value).longValue()));
                    else
                        writer.setObject(index, value);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    writer.setBytes(index, value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    writer.setString(index, value instanceof byte[]
                            ? new String((byte[]) value, StandardCharsets.UTF_8)
                            : String.valueOf(value));
                    break;
                default:
                    writer.setObject(index, value);
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("Could not read the value '" + value + "' of " + plan.sourceName + "." + column.name
                    + " as the type it has in the new database", e);
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String text = String.valueOf(value).trim();
        // Only "true", "yes" (any case) and "1" count as true; any other text, such as "on", is
        // false.
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Boolean)
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        // Text that is not a number, or is empty, makes the BigDecimal constructor throw
        // NumberFormatException, which bind reports.
        return new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * Why a table of the file could not take part in the import.
     */
    public enum Skip {
        MISSING_IN_TARGET,
        NO_SHARED_COLUMNS
    }

    /**
     * The outcome of an import.
     */
    @Getter
    public static final class Result {

        private final Map<String, Long> copied = new LinkedHashMap<>();
        private final Map<String, Skip> skipped = new LinkedHashMap<>();
        private final Map<String, List<String>> droppedColumns = new LinkedHashMap<>();
        private final List<String> tablesWithData = new ArrayList<>();
        private boolean refused;
        private String failedTable;
        private String error;
        private Throwable cause;

        /**
         * @return {@code true} if the import was not refused and no error occurred
         */
        public boolean isSuccess() {
            // A refused import holds no error but still does not count as success.
            return !refused && error == null;
        }

        /**
         * @return {@code true} if any table was written
         */
        public boolean isWritten() {
            return !copied.isEmpty();
        }

        /**
         * @return the number of records written
         */
        public long getTotal() {
            long total = 0;
            for (long rows : copied.values())
                total += rows;
            return total;
        }

        public List<String> getTablesWithData() {
            // A read-only view is returned so callers cannot change the list that decided the
            // refusal.
            return Collections.unmodifiableList(tablesWithData);
        }
    }

    /**
     * One matched table.
     */
    private static final class Plan {

        private final String sourceName;
        private final String targetName;
        /**
         * The quote string of the target database, used for target names only; source names are
         * always quoted with double quotes.
         */
        private final String quote;
        private final List<String> sourceColumns = new ArrayList<>();
        private final List<TargetColumn> targetColumns = new ArrayList<>();

        private Plan(String sourceName, String targetName, String quote) {
            this.sourceName = sourceName;
            this.targetName = targetName;
            this.quote = quote;
        }

        private String quote(String name) {
            return SqliteImport.quote(quote, name);
        }
    }

    /**
     * The reading of one table of the target database, with the name as it is stored there.
     */
    private static final class TargetTable {

        private final String name;
        private final Map<String, TargetColumn> columns = new LinkedHashMap<>();

        private TargetTable(String name) {
            this.name = name;
        }
    }

    /**
     * One column of the target database, with the name as it is stored there and the type it has.
     */
    private static final class TargetColumn {

        private final String name;
        private final int type;
        private final boolean autoIncrement;

        private TargetColumn(String name, int type, boolean autoIncrement) {
            this.name = name;
            this.type = type;
            this.autoIncrement = autoIncrement;
        }
    }

}
