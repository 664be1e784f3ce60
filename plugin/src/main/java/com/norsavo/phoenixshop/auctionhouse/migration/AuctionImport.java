package com.norsavo.phoenixshop.auctionhouse.migration;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Reads auction data from a foreign auction plugin into PhoenixShop's format.
 */
public abstract class AuctionImport {

    /**
     * Positive values below this are taken as epoch seconds, anything else as milliseconds.
     */
    private static final long SECONDS_BELOW = 100_000_000_000L;
    private static final long MILLIS = 1_000L;
    /**
     * Suffixes of SQLite's sidecar files; the empty one is the main database file itself.
     */
    private static final String[] DATABASE_PARTS = {"", "-wal", "-shm", "-journal"};
    private static final String DEFAULT_MYSQL_OPTIONS =
        "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=10000&socketTimeout=60000";

    /**
     * Cached lookup shared by all importers; volatile so other threads see a finished lookup.
     */
    private static volatile Method paperDecoder;
    private static volatile boolean paperChecked;

    private final File pluginsFolder;

    protected AuctionImport(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** The plugin this importer reads from. */
    public abstract String getPluginName();

    /** The icon shown for this importer. */
    public abstract String getIcon();

    /** Human names of everything the importer needs from disk. */
    public abstract List<String> getFiles();

    /** What the report calls a bid, since every plugin says something different. */
    public abstract String getBids();

    /** True when the source files are on disk and the drivers it reads with are present. */
    public abstract boolean isAvailable();

    /**
     * Reads every listing and every archived sale into the report.
     */
    public abstract void read(AuctionImportReport report) throws Exception;

    /** The importer's id: the plugin name in lower case. */
    public String getId() {
        return getPluginName().toLowerCase(Locale.ROOT);
    }


    // ---------------------------------------------------------------------
    //  Files
    // ---------------------------------------------------------------------

    /** A file in the plugins folder. */
    protected File file(String name) {
        return new File(pluginsFolder, name);
    }

    /**
     * The server directory, the parent of the plugins folder, or the plugins
     * folder itself when it has no parent.
     */
    protected File serverFolder() {
        // Absolute path first, since a relative folder like "plugins" has no parent of its own.
        File folder = pluginsFolder.getAbsoluteFile().getParentFile();
        return folder == null ? pluginsFolder : folder;
    }

    protected static YamlConfiguration yaml(File file) throws Exception {
        // A missing file gives null rather than an exception; callers must check.
        if (!file.isFile()) return null;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        return yaml;
    }

    protected static JsonElement json(File file) throws Exception {
        if (!file.isFile()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** Database files directly inside a folder, in a stable order. */
    protected static List<File> databases(File folder) {
        List<File> result = new ArrayList<>();
        File[] children = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, so this yields an empty
        // list.
        if (children == null) return result;
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (!child.isFile() || !(name.endsWith(".db") || name.endsWith(".sqlite"))) continue;
            result.add(child);
        }
        // Case-insensitive name order keeps the import order the same across file systems.
        result.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        return result;
    }

    protected static boolean hasDatabase(File folder) {
        return !databases(folder).isEmpty();
    }


    // ---------------------------------------------------------------------
    //  SQLite
    // ---------------------------------------------------------------------

    /**
     * Runs a reader against a scratch copy of the database and its journal files,
     * so the server's own files are never opened.
     */
    protected static boolean withCopy(File database, DatabaseReader reader) throws Exception {
        Path scratch = Files.createTempDirectory("phoenixshop-auction-import");
        try {
            // The journal files are copied too, since committed data may still sit in a WAL file
            // that a lone main file would lose.
            for (String part : DATABASE_PARTS) {
                File source = new File(database.getPath() + part);
                if (!source.isFile()) continue;
                // Each copy keeps the database name plus its suffix, so SQLite finds its sidecars
                // next to the main file.
                Files.copy(source.toPath(), scratch.resolve(database.getName() + part),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            try (Connection connection = sqlite(scratch.resolve(database.getName()))) {
                return reader.read(connection);
            }
        } finally {
            // Runs whether reading succeeded or threw, so scratch folders do not pile up.
            delete(scratch);
        }
    }

    private static void delete(Path folder) {
        File[] files = folder.toFile().listFiles();
        if (files != null) for (File file : files) {
            // Files still held open are left for JVM exit instead of failing the import.
            if (!file.delete()) file.deleteOnExit();
        }
        if (!folder.toFile().delete()) folder.toFile().deleteOnExit();
    }

    private static Connection sqlite(Path database) throws SQLException {
        try {
            // Loading the class registers the driver with DriverManager; without it the URL is not
            // recognised.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new SQLException("this server has no SQLite driver", ex);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + database.toAbsolutePath());
    }


    // ---------------------------------------------------------------------
    //  MySQL
    // ---------------------------------------------------------------------

    /**
     * Opens a MySQL connection with the first driver the server already ships.
     * Null options fall back to the defaults; options without a leading '?' get one.
     */
    protected static Connection mysql(String host, int port, String database, String user,
                                      String password, String options) throws SQLException {
        // Stops at the first driver that loads; if none loads, getConnection below reports no
        // suitable driver.
        for (String driver : new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"}) {
            try {
                Class.forName(driver);
                break;
            } catch (ClassNotFoundException ignored) {
                // the next driver may be here
            }
        }
        // This timeout is global to DriverManager, so it also applies to every other connection
        // opened afterwards.
        DriverManager.setLoginTimeout(10);
        String parameters = options == null ? DEFAULT_MYSQL_OPTIONS : options;
        // An empty string is kept as is, giving a URL with no parameters at all.
        if (!parameters.isEmpty() && !parameters.startsWith("?")) parameters = "?" + parameters;
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + parameters;
        return DriverManager.getConnection(url, user, password);
    }


    // ---------------------------------------------------------------------
    //  JDBC reading
    // ---------------------------------------------------------------------

    /** The names of every table in the database. Case is whatever the dialect used. */
    protected static List<String> tables(Connection connection) throws SQLException {
        List<String> result = new ArrayList<>();
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet found = metadata.getTables(connection.getCatalog(), null, null, new String[]{"TABLE"})) {
            while (found.next()) result.add(found.getString("TABLE_NAME"));
        }
        return result;
    }

    /** The exact table name, or null. */
    protected static String table(Connection connection, String name) throws SQLException {
        for (String candidate : tables(connection)) {
            if (candidate.equalsIgnoreCase(name)) return candidate;
        }
        return null;
    }

    /**
     * The first table whose name ends with the suffix and that has every one of
     * the given columns, preferring the wanted name when it qualifies.
     */
    protected static String tableEndingWith(Connection connection, String suffix, String wanted,
                                            Collection<String> columns) throws SQLException {
        String fallback = null;
        for (String candidate : tables(connection)) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(suffix)) continue;
            Set<String> present = columns(connection, candidate);
            // Column names from columns() are lowercased, so the wanted columns must be passed in
            // lower case.
            if (!present.containsAll(columns)) continue;
            // An exact match wins at once; otherwise the first qualifying table is kept.
            if (candidate.equalsIgnoreCase(wanted)) return candidate;
            if (fallback == null) fallback = candidate;
        }
        return fallback;
    }

    protected static Set<String> columns(Connection connection, String table) throws SQLException {
        Set<String> result = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT * FROM " + quote(connection, table) + " WHERE 1 = 0");
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData metadata = rows.getMetaData();
            for (int i = 1; i <= metadata.getColumnCount(); i++) {
                result.add(metadata.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /** Every row, with column names lowercased so versions agree on spelling. */
    protected static List<Map<String, Object>> rows(Connection connection, String table) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + quote(connection, table));
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData metadata = rows.getMetaData();
            while (rows.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= metadata.getColumnCount(); i++) {
                    Object value = rows.getObject(i);
                    // Clobs are read into a String, since they may not be readable after the
                    // result set closes.
                    if (value instanceof Clob clob) value = clob.getSubString(1, (int) clob.length());
                    row.put(metadata.getColumnLabel(i).toLowerCase(Locale.ROOT), value);
                }
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The identifier quote character is stripped from the name so it cannot end the quoting early.
     */
    private static String quote(Connection connection, String identifier) throws SQLException {
        String quote = connection.getMetaData().getIdentifierQuoteString();
        quote = quote == null || quote.trim().isEmpty() ? "" : quote.trim();
        // With no quote character, only NUL is removed and the name is used bare.
        String escaped = identifier.replace(quote.isEmpty() ? "\0" : quote, "");
        return quote + escaped + quote;
    }


    // ---------------------------------------------------------------------
    //  Rows
    // ---------------------------------------------------------------------

    /** The first of the named columns that carries a value. */
    protected static Object first(Map<String, Object> row, String... columns) {
        for (String column : columns) {
            Object value = row.get(column);
            // Earlier column names take precedence; a column holding SQL NULL counts as absent.
            if (value != null) return value;
        }
        return null;
    }

    protected static String text(Map<String, Object> row, String... columns) {
        Object value = first(row, columns);
        // Byte arrays are read as UTF-8 text instead of printing the array reference.
        if (value instanceof byte[] bytes) return new String(bytes, StandardCharsets.UTF_8);
        return value == null ? null : String.valueOf(value);
    }

    protected static double number(Map<String, Object> row, String... columns) {
        Object value = first(row, columns);
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof Boolean bool) return bool ? 1.0D : 0.0D;
        try {
            // Missing or unparseable values become 0, so a price of 0 may mean no data.
            return value == null ? 0.0D : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return 0.0D;
        }
    }

    protected static boolean flag(Map<String, Object> row, String... columns) {
        Object value = first(row, columns);
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.intValue() != 0;
        if (value instanceof byte[] bytes) {
            for (byte b : bytes) if (b != 0) return true;
            return false;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        // Only "true" in any case or exactly "1" count; "yes" or "2" as text are false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * A timestamp in epoch milliseconds, whatever the database called it.
     *
     * <p>Seconds and milliseconds are told apart by size: a positive number below
     * 100,000,000,000 is read as seconds, which as seconds reaches past the year
     * 5000 and as milliseconds only to 1973, so nothing of this era is ambiguous.
     *
     * @return the instant, or -1 when nothing usable was there
     */
    protected static long millis(Object value) {
        if (value == null) return -1L;
        if (value instanceof Date date) return date.getTime();
        // Zero and negatives are passed through unscaled; 1,700,000,000 becomes 1,700,000,000,000
        // ms.
        if (value instanceof Number number) return scaled(number.longValue());
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) return -1L;
        try {
            return scaled(Long.parseLong(text));
        } catch (NumberFormatException ignored) {
            // not a number, may be a formatted date
        }
        try {
            // Expects the JDBC form yyyy-mm-dd hh:mm:ss[.f...] in the server's default zone.
            return Timestamp.valueOf(text).getTime();
        } catch (IllegalArgumentException ignored) {
            // not a SQL timestamp either
        }
        try {
            // ISO-8601 instants such as 2020-01-01T00:00:00Z, always UTC.
            return Instant.parse(text).toEpochMilli();
        } catch (RuntimeException ignored) {
            return -1L;
        }
    }

    private static long scaled(long value) {
        return value > 0 && value < SECONDS_BELOW ? value * MILLIS : value;
    }

    protected static UUID uuid(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** The name as stored, or who they are today. */
    protected static String nameOr(UUID uuid, String stored) {
        // A blank name or the literal "none" counts as no name.
        if (stored != null && !stored.trim().isEmpty() && !"none".equalsIgnoreCase(stored.trim())) {
            return stored.trim();
        }
        try {
            // May return null for a player the server has never seen.
            return Bukkit.getOfflinePlayer(uuid).getName();
        } catch (RuntimeException ex) {
            return null;
        }
    }


    // ---------------------------------------------------------------------
    //  Items
    // ---------------------------------------------------------------------

    protected static boolean usable(ItemStack item) {
        return item != null && item.getType() != Material.AIR && item.getAmount() > 0;
    }

    /** A Paper base64 payload. */
    protected static ItemStack paperBytes(String base64) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        try {
            return paperBytes(Base64.getDecoder().decode(base64.trim()));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Paper's own item serialization, reached by reflection so the plugin still
     * runs on Spigot, where the method does not exist.
     */
    protected static ItemStack paperBytes(byte[] data) {
        Method method = paperDecoder();
        if (method == null || data == null) return null;
        try {
            Object result = method.invoke(null, data);
            return result instanceof ItemStack ? (ItemStack) result : null;
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    private static Method paperDecoder() {
        // The lookup runs once; a racing thread may repeat it, which gives the same result.
        if (!paperChecked) {
            try {
                paperDecoder = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            } catch (NoSuchMethodException ex) {
                paperDecoder = null;
            }
            // Set after the field so a reader seeing true also sees the looked-up method.
            paperChecked = true;
        }
        return paperDecoder;
    }

    /** True when the server can read a Paper item payload. */
    protected static boolean decodesPaperBytes() {
        return paperDecoder() != null;
    }

    /** A Bukkit serialization stream, optionally gzipped. */
    protected static ItemStack bukkitStream(byte[] data, boolean gzipped) {
        if (data == null) return null;
        // Both streams are closed by try-with-resources, the wrapper first.
        try (InputStream raw = gzipped ? new GZIPInputStream(new ByteArrayInputStream(data))
                : new ByteArrayInputStream(data);
             BukkitObjectInputStream stream = new BukkitObjectInputStream(raw)) {
            Object result = stream.readObject();
            return result instanceof ItemStack ? (ItemStack) result : null;
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /**
     * An item stored under the given key in YAML written by Bukkit.
     */
    protected static ItemStack yamlItem(String yaml, String key) {
        if (yaml == null || yaml.trim().isEmpty()) return null;
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.loadFromString(yaml);
            return configuration.getItemStack(key);
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    protected static String firstLine(Throwable error) {
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        int end = message.indexOf('\n');
        // Only the first line is kept so multi-line driver messages fit a single report entry.
        return end < 0 ? message : message.substring(0, end);
    }


    // ---------------------------------------------------------------------

    /** Reads one open database. */
    protected interface DatabaseReader {

        boolean read(Connection connection) throws Exception;
    }

    protected static List<String> files(String... names) {
        // A mutable copy, so subclasses may append to the list.
        return new ArrayList<>(Arrays.asList(names));
    }
}
