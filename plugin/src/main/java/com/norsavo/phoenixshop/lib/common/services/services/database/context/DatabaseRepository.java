/*
 * Maps annotated model classes to SQL tables and runs their reads and writes over connections
 * borrowed from a DatabaseProvider's data source. Constructing a repository checks whether the
 * table exists and runs registered BEFORE_TABLE_SETUP hooks. It then creates the table with the
 * SQLite or MySQL statement from DatabaseORM, reads the live column schema, and migrates it when a
 * mapped field is missing or changed. AFTER_SCHEMA_SETUP hooks run last. Column names are derived
 * by capitalizing each @DatabaseField field name, and every query binds values in the class's
 * declared-field order. The "Later" methods run on a shared fixed thread pool and lock on each
 * model's lock object.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context;

import com.google.common.collect.Lists;
import com.google.gson.internal.Primitives;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseCharset;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseORM;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseField;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.MediumText;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys.PrimaryKey;
import com.norsavo.phoenixshop.lib.common.services.services.database.schema.SchemaColumn;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.api.database.DbModel;
import com.norsavo.phoenixshop.sdk.api.logger.Logger;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.WordUtils;
import org.jetbrains.annotations.NotNull;

public class DatabaseRepository<T extends DbModel> {

    /**
     * Marks when a lifecycle hook runs: before the table is created, or after creation and any
     * migration have finished.
     */
    public enum RepositoryLifecyclePhase {
        BEFORE_TABLE_SETUP,
        AFTER_SCHEMA_SETUP
    }

    /**
     * Callback run during repository construction. Any exception it throws is printed and does not
     * stop the remaining hooks or the constructor.
     */
    public interface RepositoryLifecycleHook<M extends DbModel> {
        void handle(RepositoryLifecycleContext<M> context) throws Exception;
    }

    /**
     * Immutable snapshot handed to hooks. tableExistedBeforeSetup is measured before table
     * creation, and schemaMigrated is true only when a migration path was taken.
     */
    @Getter
    public static final class RepositoryLifecycleContext<M extends DbModel> {
        private final DatabaseRepository<M> repository;
        private final RepositoryLifecyclePhase phase;
        private final boolean tableExistedBeforeSetup;
        private final boolean schemaMigrated;

        private RepositoryLifecycleContext(DatabaseRepository<M> repository,
                                           RepositoryLifecyclePhase phase,
                                           boolean tableExistedBeforeSetup,
                                           boolean schemaMigrated) {
            this.repository = repository;
            this.phase = phase;
            this.tableExistedBeforeSetup = tableExistedBeforeSetup;
            this.schemaMigrated = schemaMigrated;
        }
    }

    /**
     * Hooks keyed by exact model class. A hook registered for a superclass does not fire for a
     * subclass repository.
     */
    private static final Map<Class<?>, List<RepositoryLifecycleHook<?>>> LIFECYCLE_HOOKS = new ConcurrentHashMap<>();
    /**
     * Shared by every repository and every model type. Its size comes from the configured maximum
     * database pool size, so at most that many asynchronous database tasks run at once.
     */
    public static ExecutorService THREAD_POOL;

    static {
        // Runs at class load, so the plugin instance must already be set before any repository is
        // first referenced. Otherwise class initialization fails.
        Validate.isTrue(Utilities.getPluginInstance() != null, "Utilities not initialized");

        THREAD_POOL = Executors.newFixedThreadPool(
                Utilities.getPluginInstance().getConfiguration().getDatabase().getMaximumPoolSize(),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(1);
                    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

                    @Override
                    public Thread newThread(@NotNull Runnable r) {
                        Thread t = defaultFactory.newThread(r);
                        // Names threads "<plugin name>-Db-1", "-Db-2", and so on, counting up
                        // across the life of the pool.
                        t.setName(Utilities.getPluginInstance().getName() + "-Db-" + counter.getAndIncrement());
                        return t;
                    }
                });
    }

    /**
     * Hooks run only for repositories constructed after registration, because they fire solely
     * from the constructor. Duplicate registrations are kept and run once each, in insertion
     * order.
     */
    public static <M extends DbModel> void registerLifecycleHook(Class<M> modelClass, RepositoryLifecycleHook<M> hook) {
        Validate.notNull(modelClass, "modelClass");
        Validate.notNull(hook, "hook");
        // The copy-on-write list lets a registration happen while another thread iterates the same
        // list in executeLifecycleHooks.
        LIFECYCLE_HOOKS.computeIfAbsent(modelClass, key -> new CopyOnWriteArrayList<>()).add(hook);
    }

    @Getter
    protected final DatabaseProvider provider;
    @Getter
    private final Class<T> modelClass;
    @Getter
    private final DatabaseTable tableAnnotation;
    @Getter
    protected final String currentMigration;

    public DatabaseRepository(DatabaseProvider provider, Class<T> modelClass) {
        this.provider = provider;
        this.modelClass = modelClass;
        this.currentMigration = "gu";
        if (!modelClass.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a repository query from a not-table class.");
        this.tableAnnotation = modelClass.getAnnotation(DatabaseTable.class);
        // Checked before the create statement runs, because afterwards the table always exists and
        // hooks could no longer tell a fresh table from an existing one.
        boolean tableExistedBeforeSetup = tableExists();

        executeLifecycleHooks(RepositoryLifecyclePhase.BEFORE_TABLE_SETUP, tableExistedBeforeSetup, false);

        try (Connection connection = getProvider().getDataSource().getConnection()) {
            // Only SQLite gets its own dialect. Every other provider type is treated as
            // MySQL-compatible.
            String query = this.provider.getType() == DatabaseType.SQLITE ? DatabaseORM.createSqliteTableQuery(provider, modelClass) : DatabaseORM.createMysqlTableQuery(provider, modelClass);
            DatabaseCharset.createTable(connection, provider.formatTableName(tableAnnotation), query, pluginLogger());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Read after creation, so a newly created table normally matches the model and skips
        // migration. If the schema read fails, the map is empty and every mapped field counts as
        // missing.
        Map<String, SchemaColumn> databaseTableSchema = fetchTableSchema();
        boolean schemaMigrated = false;
        if (isNeedingMigration(databaseTableSchema)) {
            schemaMigrated = true;
            if (this.provider.getType() == DatabaseType.SQLITE) {
                this.migrateAsSqlite(databaseTableSchema);
            } else {
                this.migrateAsNonSqlite(databaseTableSchema);
            }
        }

        executeLifecycleHooks(RepositoryLifecyclePhase.AFTER_SCHEMA_SETUP, tableExistedBeforeSetup, schemaMigrated);
    }

    @SuppressWarnings("unchecked")
    private void executeLifecycleHooks(RepositoryLifecyclePhase phase, boolean tableExistedBeforeSetup, boolean schemaMigrated) {
        List<RepositoryLifecycleHook<?>> hooks = LIFECYCLE_HOOKS.get(modelClass);
        if (hooks == null || hooks.isEmpty())
            return;

        RepositoryLifecycleContext<T> context = new RepositoryLifecycleContext<>(this, phase, tableExistedBeforeSetup, schemaMigrated);

        for (RepositoryLifecycleHook<?> rawHook : hooks) {
            try {
                RepositoryLifecycleHook<T> hook = (RepositoryLifecycleHook<T>) rawHook;
                hook.handle(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tries three progressively looser checks: an exact-name metadata lookup, then a
     * case-insensitive scan of all tables, then, for SQLite only, a sqlite_master query. Any
     * exception yields false.
     */
    private boolean tableExists() {
        String tableName = provider.formatTableName(tableAnnotation);

        try (Connection connection = provider.getDataSource().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();

            // Some drivers store or match table names in a different case, so a miss here is not
            // yet conclusive.
            try (ResultSet directMatch = metaData.getTables(null, null, tableName, new String[]{"TABLE"})) {
                if (directMatch.next())
                    return true;
            }

            try (ResultSet allTables = metaData.getTables(null, null, null, new String[]{"TABLE"})) {
                while (allTables.next()) {
                    String existing = allTables.getString("TABLE_NAME");
                    if (existing != null && existing.equalsIgnoreCase(tableName))
                        return true;
                }
            }

            if (provider.getType() != DatabaseType.SQLITE)
                return false;

            return tableExistsSqliteFallback(connection, tableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Last resort for SQLite when driver metadata found nothing. It compares names in lower case
     * inside SQL and reports false on any error.
     */
    private boolean tableExistsSqliteFallback(Connection connection, String tableName) {
        String query = "SELECT 1 FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?) LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Alters the table in place inside a single transaction. Missing columns are added and changed
     * columns are modified. Columns that exist only in the database are left untouched.
     */
    private void migrateAsNonSqlite(Map<String, SchemaColumn> databaseTableSchema) {
        Validate.isTrue(provider.getType() != DatabaseType.SQLITE, "Expected Mysql or MariaDB database");
        Connection connection = null;

        try {
            try {
                connection = this.getProvider().getDataSource().getConnection();
                connection.setAutoCommit(false);

                try (Statement stmt = connection.createStatement()) {

                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(DatabaseField.class))
                            continue;

                        // Example: a field named balance maps to column Balance.
                        String databaseColumnName = WordUtils.capitalize(field.getName());
                        SchemaColumn columnSchema = databaseTableSchema.get(databaseColumnName);

                        // The schema map is keyed case-sensitively, so a column stored as
                        // "balance" misses the lookup. This scan then prevents adding a duplicate
                        // column that differs only in case.
                        if (columnSchema == null) {
                            boolean columnExists = false;
                            for (String existingColumnName : databaseTableSchema.keySet()) {
                                if (existingColumnName.equalsIgnoreCase(databaseColumnName)) {
                                    columnExists = true;
                                    break;
                                }
                            }

                            if (!columnExists) {
                                stmt.execute(DatabaseORM.createAddColumnQuery(provider, modelClass, field));
                            }
                        } else if (DatabaseORM.needsColumnChange(provider, field, columnSchema)) {
                            stmt.execute(DatabaseORM.createMysqlModifyColumnQuery(provider, modelClass, field));
                            // Checked against the pre-alter schema, so the message reports the old
                            // type. It fires only for @MediumText fields whose previous type was a
                            // character or text type.
                            if (needsMediumText(field, columnSchema)) {
                                Logger logger = pluginLogger();
                                String message = "Widened column " + databaseColumnName + " of table " + this.getTableName()
                                        + " from " + columnSchema.getType() + " to MEDIUMTEXT.";
                                if (logger == null)
                                    java.util.logging.Logger.getLogger(DatabaseRepository.class.getName()).info(message);
                                else
                                    logger.info(message);
                            }
                        }
                    }
                }

                // Commit makes all ADD/MODIFY statements for this table take effect together. On
                // failure the rollback keeps the table as it was.
                connection.commit();
            } catch (Exception ex) {
                if (connection != null)
                    connection.rollback();
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    // Autocommit is restored before the connection goes back to the pool, so later
                    // borrowers do not inherit a pending transaction.
                    connection.setAutoCommit(true);
                    connection.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the table instead of altering it. The steps are: rename the old table to
     * temp_<name>, create the new table, copy rows across with casts where types differ, then drop
     * the temp table. All of this runs in one transaction.
     */
    private void migrateAsSqlite(Map<String, SchemaColumn> databaseTableSchema) {
        Validate.isTrue(provider.getType() == DatabaseType.SQLITE, "Expected Sqlite database");
        Connection connection = null;

        try {
            try {
                connection = this.getProvider().getDataSource().getConnection();
                connection.setAutoCommit(false);

                try (Statement stmt = connection.createStatement()) {
                    // The rename must come first so the new table can be created under the
                    // original name.
                    stmt.execute("ALTER TABLE `" + provider.formatTableName(tableAnnotation) + "` RENAME TO `temp_" + provider.formatTableName(tableAnnotation) + "`;");

                    // Columns present in the database but no longer mapped by the model are carried over
                    Map<String, SchemaColumn> legacyColumns = new LinkedHashMap<>();
                    // Model fields are matched case-insensitively here, so a column that differs
                    // only in case from a field is not carried over as a legacy column.
                    for (Map.Entry<String, SchemaColumn> entry : databaseTableSchema.entrySet()) {
                        boolean isModelField = false;
                        for (Field f : modelClass.getDeclaredFields()) {
                            if (f.isAnnotationPresent(DatabaseField.class) &&
                                    WordUtils.capitalize(f.getName()).equalsIgnoreCase(entry.getKey())) {
                                isModelField = true;
                                break;
                            }
                        }
                        if (!isModelField) {
                            legacyColumns.put(entry.getKey(), entry.getValue());
                        }
                    }

                    // Legacy columns are passed in so the rebuilt table keeps them, and the INSERT
                    // below can copy their data unchanged.
                    stmt.execute(DatabaseORM.createSqliteTableQuery(provider, modelClass, legacyColumns));

                    List<String> columns = new ArrayList<>();
                    List<String> arguments = new ArrayList<>();
                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(DatabaseField.class))
                            continue;
                        DatabaseField fieldAnnotation = field.getAnnotation(DatabaseField.class);
                        String databaseColumnName = WordUtils.capitalize(field.getName());
                        // Fields without an existing column are skipped. Their new columns receive
                        // whatever default the create statement defines.
                        SchemaColumn columnSchema = databaseTableSchema.get(databaseColumnName);
                        if (columnSchema == null)
                            continue;

                        columns.add(databaseColumnName);
                        // Copies directly when the stored type matches the Java type's mapping and
                        // the size matches or is unconstrained. Otherwise the value is cast.
                        // Example: a double field stored as TEXT yields "cast(Price as <new SQL
                        // type>)".
                        if (columnSchema.getType().equalsIgnoreCase(DatabaseORM.lookupMap.get(Primitives.wrap(field.getType()))) &&
                                (columnSchema.getSize() == fieldAnnotation.size() || fieldAnnotation.size() <= 0))
                            arguments.add(databaseColumnName);
                        else
                            arguments.add(String.format("cast(%s as %s)", databaseColumnName, DatabaseORM.getSqlDataType(this.provider, field)));
                    }

                    // Legacy columns are appended after mapped ones, so the columns and arguments
                    // lists stay aligned position by position.
                    for (String legacyColName : legacyColumns.keySet()) {
                        columns.add(legacyColName);
                        arguments.add(legacyColName);
                    }

                    // INSERT ... SELECT copies every row in one statement, and column i receives
                    // expression i. Any type or constraint failure here rolls back the whole
                    // migration, including the rename.
                    stmt.execute(String.format("INSERT INTO `%s` (%s) SELECT %s FROM `%s`;",
                            provider.formatTableName(tableAnnotation),
                            String.join(", ", columns),
                            String.join(", ", arguments),
                            "temp_" + provider.formatTableName(tableAnnotation)));

                    stmt.execute(String.format("DROP TABLE `%s`;", "temp_" + provider.formatTableName(tableAnnotation)));
                }

                connection.commit();
            } catch (Exception ex) {
                if (connection != null)
                    connection.rollback();
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.setAutoCommit(true);
                    connection.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns column name → (type, size). SQLite keys keep the name as stored, while other
     * databases' keys are capitalized to match field-derived names. An error yields an empty or
     * partial map.
     */
    private Map<String, SchemaColumn> fetchTableSchema() {
        Map<String, SchemaColumn> columns = new HashMap<>();

        if (this.provider.getType() == DatabaseType.SQLITE) {
            try (Connection connection = this.provider.getDataSource().getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();

                ResultSet rs = meta.getColumns(null, null, provider.formatTableName(tableAnnotation), null);
                ResultSet rs2 = connection.createStatement().executeQuery("PRAGMA table_info(" + provider.formatTableName(tableAnnotation) + ");");

                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    String dataType = rs.getString("TYPE_NAME");

                    // Strips any size suffix. Example: "VARCHAR(64)" becomes "VARCHAR".
                    if (dataType.contains("("))
                        dataType = dataType.substring(0, dataType.indexOf("("));

                    int columnSize = rs.getInt("COLUMN_SIZE");

                    // Integer columns get size -1, so size comparisons elsewhere can treat them as
                    // unsized.
                    if (dataType.equals("INTEGER") || dataType.equals("INT")) {
                        columnSize = -1;
                    } else if (columnSize == 2000000000) {
                        // The driver reports a placeholder size; read the declared size from the pragma instead
                        while (rs2.next()) {
                            if (rs2.getString("name").equals(columnName)) {
                                String type = rs2.getString("type");
                                int startIndex = type.indexOf("(");
                                int endIndex = type.indexOf(")");
                                if (startIndex != -1 && endIndex != -1) {
                                    columnSize = Integer.parseInt(type.substring(startIndex + 1, endIndex));
                                }
                                break;
                            }
                        }
                    }

                    columns.put(columnName, new SchemaColumn(columnName, dataType, columnSize));
                }

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try (Connection connection = this.provider.getDataSource().getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();

                ResultSet rs = meta.getColumns(null, null, provider.formatTableName(tableAnnotation), null);

                while (rs.next()) {
                    String columnName = rs.getString("COLUMN_NAME");
                    // Capitalized so the keys line up with WordUtils.capitalize(field.getName())
                    // lookups in the migration code.
                    String normalizedColumnName = WordUtils.capitalize(columnName);
                    String columnType = rs.getString("TYPE_NAME");

                    // Normalizes INT to INTEGER so it compares equal to the type name the mapping
                    // code expects for integer fields.
                    if (columnType.equalsIgnoreCase("INT")) {
                        columnType = "INTEGER";
                    }

                    columns.put(normalizedColumnName, new SchemaColumn(normalizedColumnName, columnType, rs.getInt("COLUMN_SIZE")));
                }

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return columns;
    }

    /**
     * Returns true at the first mapped field whose column is missing or reported as changed by
     * DatabaseORM. Lookup is exact-case, so a case mismatch also counts as missing.
     */
    private boolean isNeedingMigration(Map<String, SchemaColumn> databaseTableSchema) {
        for (Field field : this.modelClass.getDeclaredFields()) {
            if (!field.isAnnotationPresent(DatabaseField.class))
                continue;

            SchemaColumn columnSchema = databaseTableSchema.get(WordUtils.capitalize(field.getName()));
            if (columnSchema == null) {
                return true;
            }

            if (DatabaseORM.needsColumnChange(this.provider, field, columnSchema)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used only to decide whether to log. The actual column change is already made by the modify
     * query.
     */
    private boolean needsMediumText(Field field, SchemaColumn columnSchema) {
        if (this.provider.getType() == DatabaseType.SQLITE || columnSchema == null)
            return false;
        if (!field.isAnnotationPresent(MediumText.class))
            return false;

        String type = columnSchema.getType().toUpperCase(Locale.ROOT);
        return type.equals("CHAR") || type.equals("VARCHAR") || type.equals("TINYTEXT") || type.equals("TEXT");
    }

    /**
     * Null when the plugin instance is unset. Callers then fall back to java.util.logging.
     */
    private static Logger pluginLogger() {
        ServerPlugin plugin = Utilities.getPluginInstance();
        return plugin == null ? null : plugin.getLogger();
    }

    /**
     * Resolves the same name as formatTableName(tableAnnotation), reading the annotation fresh on
     * each call.
     */
    public String getTableName() {
        return this.provider.formatTableName(this.modelClass.getAnnotation(DatabaseTable.class));
    }

    /**
     * The key is capitalized into a column name and placed directly in the SQL text, while the
     * value is bound as a parameter. Returns the first matching row, or null when there is no
     * match or on error.
     */
    public T fetchNowBy(String key, Object value) {
        key = WordUtils.capitalize(key);

        try (Connection connection = this.getProvider().getDataSource().getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format("SELECT * FROM `%s` WHERE `%s` = ? LIMIT ?", this.getTableName(), key))) {
                stmt.setObject(1, value);
                // LIMIT is bound as a parameter set to 1, so at most one row is read.
                stmt.setInt(2, 1);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return read(rs);
                    }
                }
            }

            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Takes alternating key/value arguments. Example: ("uuid", id, "server", "lobby") gives keys
     * [Uuid, Server] and values [id, "lobby"]. An odd count throws IllegalArgumentException before
     * any connection is opened.
     */
    public T fetchNowBy(Object... data) {
        String[] keys = new String[0];
        Object[] values = new Object[0];

        if (data.length % 2 != 0)
            throw new IllegalArgumentException("Data don't have matching sizes!");

        int length = data.length / 2;
        keys = new String[length];
        values = new Object[length];

        for (int i = 0; i < data.length; i++) {
            Object object = data[i];
            if (i % 2 == 0) {
                keys[i / 2] = WordUtils.capitalize(object.toString());
            } else {
                values[i / 2] = object == null ? "null" : object;
            }
        }

        try (Connection connection = this.getProvider().getDataSource().getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createSelectQuery(provider, modelClass, keys))) {

                // Values are bound in key order, so the placeholders from createSelectQuery must
                // follow the same order as the keys array.
                for (int i = 1; i <= values.length; i++) {
                    stmt.setObject(i, values[i - 1]);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next())
                        return read(rs);
                }
            }

            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same key/value pairing as fetchNowBy, but collects every matching row. On error it returns
     * whatever rows were read before the failure, possibly none.
     */
    public List<T> fetchAllNowBy(Object... data) {
        List<T> models = Lists.newArrayList();
        String[] keys = new String[0];
        Object[] values = new Object[0];

        if (data.length % 2 != 0)
            throw new IllegalArgumentException("Data don't have matching sizes!");

        int length = data.length / 2;
        keys = new String[length];
        values = new Object[length];

        for (int i = 0; i < data.length; i++) {
            Object object = data[i];
            if (i % 2 == 0)
                keys[i / 2] = WordUtils.capitalize(object.toString());
            else
                values[i / 2] = object == null ? "null" : object;
        }

        try (Connection connection = this.getProvider().getDataSource().getConnection();
             PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createSelectQuery(provider, modelClass, keys))) {
            for (int i = 1; i <= values.length; i++) {
                stmt.setObject(i, values[i - 1]);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next())
                    models.add(read(rs));
            }

            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return models;
    }

    /**
     * Loads the whole table into memory on the calling thread. Errors are printed, and the
     * returned list may then be empty or partial.
     */
    public List<T> fetchAllNow() {
        List<T> models = Lists.newArrayList();

        try (Connection connection = this.getProvider().getDataSource().getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("SELECT * FROM `%s`", getTableName()))) {
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    models.add(read(rs));
                }
            }

            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return models;
    }

    /**
     * Captures the caller's stack now, so a failure on the pool thread can be printed with the
     * call site attached as cause or suppressed exception. The future completes with false instead
     * of failing.
     */
    public CompletableFuture<Boolean> insertLater(T model) {
        Exception originalException = new Exception();
        return CompletableFuture.supplyAsync(() -> {
            // Holding the model's lock while reading its fields keeps another repository write on
            // the same model from interleaving with this one.
            synchronized (model.getLock()) {
                try (Connection connection = this.getProvider().getDataSource().getConnection();
                     PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createInsertQuery(provider, modelClass), Statement.RETURN_GENERATED_KEYS)) {

                    int i = 1;

                    // Binds every non-auto-increment mapped field in declared order.
                    // createInsertQuery must list its columns in that same order, or values land
                    // in the wrong columns.
                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(DatabaseField.class) || field.getAnnotation(DatabaseField.class).autoIncrement())
                            continue;
                        field.setAccessible(true);

                        stmt.setObject(i++, field.get(model));
                    }

                    int affectedRows = stmt.executeUpdate();

                    if (affectedRows == 0) {
                        throw new SQLException("Creating user failed, no rows affected.");
                    }

                    // The first generated key becomes the model's id. An insert that returns no
                    // key is treated as a failure.
                    try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                            if (model instanceof DbModel)
                                model.setId(generatedKeys.getInt(1));
                        } else {
                            throw new SQLException("Creating user failed, no ID obtained.");
                        }
                    }

                    return true;
                } catch (Exception ex) {
                    try {
                        ex.initCause(originalException);
                    } catch (IllegalStateException alreadySet) {
                        ex.addSuppressed(originalException);
                    }
                    ex.printStackTrace();
                }

                return false;
            }
        }, THREAD_POOL);
    }

    /**
     * Runs on the calling thread and returns an already completed future. Unlike insertLater,
     * failures are rethrown, with the caller's stack attached.
     */
    public CompletableFuture<Boolean> insertNow(T model) throws SQLException, IllegalAccessException {
        Exception originalException = new Exception();

        synchronized (model.getLock()) {
            try (Connection connection = this.getProvider().getDataSource().getConnection();
                 PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createInsertQuery(provider, modelClass), Statement.RETURN_GENERATED_KEYS)) {

                int i = 1;

                for (Field field : this.modelClass.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(DatabaseField.class) || field.getAnnotation(DatabaseField.class).autoIncrement())
                        continue;
                    field.setAccessible(true);

                    stmt.setObject(i++, field.get(model));
                }

                int affectedRows = stmt.executeUpdate();

                if (affectedRows == 0) {
                    throw new SQLException("Creating user failed, no rows affected.");
                }

                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        if (model instanceof DbModel)
                            model.setId(generatedKeys.getInt(1));
                    } else {
                        throw new SQLException("Creating user failed, no ID obtained.");
                    }
                }

                return CompletableFuture.completedFuture(true);
            } catch (Exception ex) {
                try {
                    ex.initCause(originalException);
                } catch (IllegalStateException alreadySet) {
                    ex.addSuppressed(originalException);
                }
                throw ex;
            }
        }
    }

    /**
     * Runs synchronously despite returning a future. Errors are printed, and the result is false
     * both on error and when no row matched.
     */
    public CompletableFuture<Boolean> updateNow(T model) {
        Exception originalException = new Exception();
        boolean result = false;

        synchronized (model.getLock()) {
            try (Connection connection = this.getProvider().getDataSource().getConnection();
                 PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createUpdateQuery(provider, modelClass))) {

                int i = 1;

                // SET values are bound first, in declared-field order. The primary-key fields then
                // follow for the WHERE clause, so createUpdateQuery must put its placeholders in
                // exactly this order.
                for (Field field : this.modelClass.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(DatabaseField.class) || field.getAnnotation(DatabaseField.class).autoIncrement())
                        continue;
                    field.setAccessible(true);

                    stmt.setObject(i++, field.get(model));
                }

                for (Field field : this.modelClass.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(PrimaryKey.class))
                        continue;
                    field.setAccessible(true);

                    stmt.setObject(i++, field.get(model));
                }

                result = stmt.executeUpdate() != 0;
            } catch (Exception ex) {
                try {
                    ex.initCause(originalException);
                } catch (IllegalStateException alreadySet) {
                    ex.addSuppressed(originalException);
                }
                ex.printStackTrace();
            }
        }

        return CompletableFuture.completedFuture(result);
    }

    /**
     * Asynchronous form of updateNow. The future holds true only if at least one row changed, and
     * holds false on error or no match.
     */
    public CompletableFuture<Boolean> updateLater(T model) {
        Exception originalException = new Exception();
        return CompletableFuture.supplyAsync(() -> {
            synchronized (model.getLock()) {
                try (Connection connection = this.getProvider().getDataSource().getConnection();
                     PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createUpdateQuery(provider, modelClass))) {

                    int i = 1;

                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(DatabaseField.class) || field.getAnnotation(DatabaseField.class).autoIncrement())
                            continue;
                        field.setAccessible(true);

                        stmt.setObject(i++, field.get(model));
                    }

                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(PrimaryKey.class))
                            continue;
                        field.setAccessible(true);

                        stmt.setObject(i++, field.get(model));
                    }

                    return stmt.executeUpdate() != 0;
                } catch (Exception ex) {
                    try {
                        ex.initCause(originalException);
                    } catch (IllegalStateException alreadySet) {
                        ex.addSuppressed(originalException);
                    }
                    ex.printStackTrace();
                }

                return false;
            }
        }, THREAD_POOL);
    }

    /**
     * Updates all models in one transaction on a pool thread, locking each model only while its
     * own statement runs. An empty list commits nothing. On any failure the whole batch is rolled
     * back and the future completes exceptionally with a RuntimeException carrying the caller's
     * stack as a suppressed exception.
     */
    public CompletableFuture<Void> updateAllLater(List<T> models) {
        Exception originalException = new Exception();
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = this.getProvider().getDataSource().getConnection()) {
                connection.setAutoCommit(false);

                for (T model : models) {
                    synchronized (model.getLock()) {
                        try (PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createUpdateQuery(provider, modelClass))) {

                            int i = 1;

                            for (Field field : this.modelClass.getDeclaredFields()) {
                                if (!field.isAnnotationPresent(DatabaseField.class) || field.getAnnotation(DatabaseField.class).autoIncrement())
                                    continue;
                                field.setAccessible(true);

                                stmt.setObject(i++, field.get(model));
                            }

                            for (Field field : this.modelClass.getDeclaredFields()) {
                                if (!field.isAnnotationPresent(PrimaryKey.class))
                                    continue;
                                field.setAccessible(true);

                                stmt.setObject(i++, field.get(model));
                            }

                            stmt.executeUpdate();
                        } catch (Exception ex) {
                            // Rolls back before rethrowing so none of the earlier models' updates
                            // in this batch are kept.
                            connection.rollback();
                            connection.setAutoCommit(true);
                            throw ex;
                        }
                    }
                }

                connection.commit();
                connection.setAutoCommit(true);
            } catch (Exception ex) {
                RuntimeException toThrow = new RuntimeException("Error updating all models", ex);
                toThrow.addSuppressed(originalException);
                throw toThrow;
            }
            return null;
        }, THREAD_POOL);
    }

    /**
     * Binds only primary-key fields. On success the model's id is set to -1, and the future holds
     * false on error or when no row was deleted.
     */
    public CompletableFuture<Boolean> deleteLater(T model) {
        Exception originalException = new Exception();
        return CompletableFuture.supplyAsync(() -> {
            synchronized (model.getLock()) {
                try (Connection connection = this.getProvider().getDataSource().getConnection();
                     PreparedStatement stmt = connection.prepareStatement(DatabaseORM.createDeleteQuery(provider, modelClass))) {
                    int i = 1;

                    for (Field field : this.modelClass.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(PrimaryKey.class))
                            continue;
                        field.setAccessible(true);

                        stmt.setObject(i++, field.get(model));
                    }

                    boolean success = stmt.executeUpdate() != 0;

                    if (success)
                        model.setId(-1);

                    return success;
                } catch (Exception ex) {
                    try {
                        ex.initCause(originalException);
                    } catch (IllegalStateException alreadySet) {
                        ex.addSuppressed(originalException);
                    }
                    ex.printStackTrace();
                }

                return false;
            }
        }, THREAD_POOL);
    }

    /**
     * Runs synchronously. Unlike the fetch methods, the key is used as given without
     * capitalization, so it must already match the column name.
     */
    public boolean deleteBy(String key, Object value) {
        try (Connection connection = this.getProvider().getDataSource().getConnection();
             PreparedStatement stmt = connection.prepareStatement(String.format("DELETE FROM `%s` WHERE `%s` = ?", this.getTableName(), key))) {
            stmt.setObject(1, value);
            return stmt.executeUpdate() != 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Requires a no-argument constructor on the model. Each mapped field is read by its
     * capitalized column name, so a column missing from the result set makes the whole read throw.
     */
    private T read(ResultSet result) throws Exception {
        T object = getModelClass().getDeclaredConstructor().newInstance();

        for (Field field : this.modelClass.getDeclaredFields()) {
            if (!field.isAnnotationPresent(DatabaseField.class)) {
                continue;
            }

            field.setAccessible(true);

            Class<?> fieldType = Primitives.wrap(field.getType());
            String name = WordUtils.capitalize(field.getName());
            Object value = result.getObject(name);

            // Booleans are decoded separately because SQLite and MySQL return them as numbers,
            // bytes or text rather than as Boolean.
            if (Boolean.class.isAssignableFrom(fieldType)) {
                field.set(object, toBoolean(value));
            } else {
                field.set(object, safeValue(fieldType, value));
            }
        }

        return object;
    }

    /**
     * Accepts the common encodings. For example, 1 or "TRUE" give true, while 0, byte[]{0}, "yes"
     * and null give false.
     */
    private static boolean toBoolean(Object value) {
        if (value == null)
            return false;

        if (value instanceof Boolean)
            return (Boolean) value;

        if (value instanceof Number)
            return ((Number) value).intValue() != 0;

        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            return bytes.length > 0 && bytes[0] != 0;
        }

        String text = value.toString().trim();
        return text.equals("1") || text.equalsIgnoreCase("true");
    }

    /**
     * Replaces null with zero for int, double and long fields, so primitive fields can be set from
     * a NULL column. Non-null values and other types pass through unchanged.
     */
    private Object safeValue(Class<?> clazz, Object value) {
        if (clazz.equals(int.class) || clazz.equals(Integer.class))
            return value == null ? 0 : value;
        if (clazz.equals(double.class) || clazz.equals(Double.class))
            return value == null ? 0D : value;
        if (clazz.equals(long.class) || clazz.equals(Long.class))
            return value == null ? 0L : value;

        return value;
    }

}
