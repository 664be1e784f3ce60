package com.norsavo.phoenixshop.lib.common.services.services.database;

import com.norsavo.phoenixshop.sdk.api.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Helpers for creating and converting tables on MySQL in {@code utf8mb4}, so that user text, including
 * emoji and other four byte characters, is stored intact. Other databases are left as they are.
 */
public final class DatabaseCharset {

    /** MySQL's full four byte UTF-8 character set. */
    public static final String CHARSET = "utf8mb4";

    /** MySQL error code for a key that is too long to be indexed. */
    private static final int KEY_TOO_LONG = 1071;

    private DatabaseCharset() {
    }

    /**
     * @return {@code true} when the connection is to a MySQL (or MariaDB) server, and therefore worth
     *         converting tables to {@code utf8mb4}.
     */
    public static boolean isMysql(Connection connection) throws SQLException {
        // Matching the product name covers both MySQL and MariaDB, which report different names.
        String product = connection.getMetaData().getDatabaseProductName();
        if (product == null) {
            return false;
        }
        String lower = product.toLowerCase(Locale.ROOT);
        return lower.contains("mysql") || lower.contains("mariadb");
    }

    /**
     * Creates a table in {@code utf8mb4} on MySQL (and falls back to the database default on servers
     * that cannot index long {@code utf8mb4} columns). Outside MySQL the statement runs verbatim.
     *
     * @param createStatement the {@code CREATE TABLE} statement, without a charset clause; trailing
     *                        {@code ;} are stripped here.
     */
    public static void createTable(Connection connection, String table, String createStatement, Logger logger) throws SQLException {
        // On other databases the statement runs unchanged, including any trailing semicolons.
        try (Statement statement = connection.createStatement()) {
            if (!isMysql(connection)) {
                statement.executeUpdate(createStatement);
                return;
            }
            // An existing table would be left untouched by "CREATE TABLE IF NOT EXISTS", so convert it first.
            convertTable(connection, table, logger);

            // Trailing semicolons are stripped so the charset clause lands inside the statement:
            // "CREATE TABLE x (...);;" becomes "CREATE TABLE x (...) DEFAULT CHARSET=utf8mb4".
            String body = createStatement.trim().replaceAll(";+$", "").trim();
            try {
                statement.executeUpdate(body + " DEFAULT CHARSET=" + CHARSET);
            } catch (SQLException ex) {
                // Only the key too long error falls back; any other failure reaches the caller.
                if (ex.getErrorCode() != KEY_TOO_LONG) {
                    throw ex;
                }
                // The server cannot index the columns in utf8mb4: create the table with the default
                // character set instead and say what was lost.
                warn(logger, "Created table " + table + " with the database's default character set because this"
                        + " MySQL server cannot index " + CHARSET + " text this long (" + ex.getMessage() + ")."
                        + " Emoji and some symbols cannot be saved in it.");
                // The retry uses the same statement object and the trimmed body without a charset
                // clause.
                statement.executeUpdate(body);
            }
        }
    }

    /**
     * Converts an existing table on MySQL to {@code utf8mb4}, see {@link #CHARSET}. Tables that already
     * use {@code utf8mb4} are skipped. A failure leaves the table in its old charset.
     *
     * @return {@code true} when the table was converted, {@code false} when it was left alone because it
     *         is not MySQL, does not exist, is already {@code utf8mb4}, or could not be converted.
     */
    public static boolean convertTable(Connection connection, String table, Logger logger) throws SQLException {
        // A missing table, a non MySQL server or a table already in utf8mb4 returns false without
        // running any ALTER.
        if (!isMysql(connection) || !needsConversion(connection, table)) {
            return false;
        }
        try (Statement statement = connection.createStatement()) {
            // Backticks in the name are doubled so the quoted identifier cannot be closed early.
            statement.executeUpdate("ALTER TABLE `" + table.replace("`", "``") + "` CONVERT TO CHARACTER SET " + CHARSET);
        } catch (SQLException ex) {
            // Not fatal: warn and leave the table in its old charset.
            warn(logger, "Could not convert table " + table + " to " + CHARSET + " (" + ex.getMessage()
                    + "). Emoji and some symbols cannot be saved in it until it is converted.");
            // A failed ALTER returns false instead of throwing, so table creation still proceeds.
            return false;
        }
        info(logger, "Converted table " + table + " to " + CHARSET + " so it can store emoji and every symbol.");
        return true;
    }

    private static boolean needsConversion(Connection connection, String table) throws SQLException {
        // The table charset comes from its default collation; the name is compared without case to
        // match servers that store names in lower case.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT c.CHARACTER_SET_NAME"
                + " FROM information_schema.TABLES t"
                + " JOIN information_schema.COLLATION_CHARACTER_SET_APPLICABILITY c"
                + " ON c.COLLATION_NAME = t.TABLE_COLLATION"
                + " WHERE t.TABLE_SCHEMA = DATABASE() AND LOWER(t.TABLE_NAME) = LOWER(?)")) {
            statement.setString(1, table);
            try (ResultSet resultSet = statement.executeQuery()) {
                // No row means the table is absent in the current schema.
                if (!resultSet.next()) {
                    // The table does not exist yet: nothing to convert.
                    return false;
                }
                if (!CHARSET.equalsIgnoreCase(resultSet.getString(1))) {
                    return true;
                }
            }
        }
        // The table default is utf8mb4, but a single column may still be in another charset.
        // Check the columns as well before declaring the table converted.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND LOWER(TABLE_NAME) = LOWER(?)"
                + " AND CHARACTER_SET_NAME IS NOT NULL AND CHARACTER_SET_NAME <> ?"
                + " LIMIT 1")) {
            statement.setString(1, table);
            statement.setString(2, CHARSET);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * With no logger given, messages go to java.util.logging under this class name.
     */
    private static void info(Logger logger, String message) {
        if (logger == null) {
            java.util.logging.Logger.getLogger(DatabaseCharset.class.getName()).info(message);
        } else {
            logger.info(message);
        }
    }

    private static void warn(Logger logger, String message) {
        if (logger == null) {
            java.util.logging.Logger.getLogger(DatabaseCharset.class.getName()).warning(message);
        } else {
            logger.warn(message);
        }
    }
}
