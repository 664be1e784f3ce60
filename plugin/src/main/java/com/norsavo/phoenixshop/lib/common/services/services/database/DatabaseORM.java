/*
 * Builds SQL statement strings by reflecting over model classes marked with DatabaseTable, turning
 * each DatabaseField-annotated field into a back-quoted column named by capitalizing the field
 * name. Every builder asks the provider for the formatted table name, and column types come from
 * getSqlDataType, which reads lookupMap, the field's size and its MediumText mark. Insert, update
 * and delete share one convention: auto-increment fields are left out of value lists and
 * PrimaryKey fields form the WHERE clause, so parameters must be bound following the same
 * getDeclaredFields order. needsColumnChange compares an existing SchemaColumn against that same
 * type string.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database;

import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseField;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.MediumText;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys.ForeignKey;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys.PrimaryKey;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys.Unique;
import com.norsavo.phoenixshop.lib.common.services.services.database.schema.SchemaColumn;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

public class DatabaseORM {
    /**
     * Maps the boxed Java type of a field to its SQL type name; primitive fields are boxed with
     * Primitives.wrap before lookup, so an int field finds the Integer entry. The create builders
     * reject a field whose type has no entry here.
     */
    public final static Map<Class<?>, String> lookupMap = Maps.newHashMap();

    static {
        lookupMap.put(Integer.class, "INTEGER");
        lookupMap.put(Short.class, "TINYINT");
        lookupMap.put(Double.class, "REAL");
        lookupMap.put(Float.class, "REAL");
        lookupMap.put(Long.class, "BIGINT");
        lookupMap.put(String.class, "VARCHAR");
        lookupMap.put(Boolean.class, "BOOLEAN");
    }

    /**
     * Builds the SQLite CREATE TABLE statement: column definitions first, then table constraints,
     * all comma-separated inside the parentheses, with IF NOT EXISTS only when the table
     * annotation's unique flag is set. Example for table shop: an auto-increment PrimaryKey
     * Integer id and a String name marked Unique give CREATE TABLE `shop` (`Id` INTEGER PRIMARY
     * KEY AUTOINCREMENT, `Name` VARCHAR(255), UNIQUE(`Name`)), plus NOT NULL on the name when it
     * is not nullable.
     */
    public static String createSqliteTableQuery(DatabaseProvider provider, Class<?> clazz) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a create query from a not-queryable class.");

        StringBuilder stringBuilder = new StringBuilder();
        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        stringBuilder.append("CREATE TABLE ");
        if(databaseTable.unique()) stringBuilder.append("IF NOT EXISTS ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("` (");
        int idx = 0;
        // Auto-increment primary keys already carry an inline PRIMARY KEY, so they are recorded
        // here to keep the constraint pass from emitting a second primary key clause for them.
        List<Field> ignoredFields = new ArrayList<>();

        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(DatabaseField.class)) {
                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
                // A type set on the annotation replaces the declared field type only for this
                // validity check; the column type itself comes from getSqlDataType, which reads
                // the declared type.
                Class<?> fieldType = databaseField.type().equals(Object.class) ? Primitives.wrap(
                        field.getType()) : databaseField.type();
                String typeLetter = lookupMap.get(fieldType);

                if(typeLetter == null)
                    throw new IllegalArgumentException("Field with a invalid type: " + fieldType);

                // Each definition after the first starts with a space, which together with the
                // previous trailing comma forms the ", " separator.
                if(idx > 0) stringBuilder.append(" ");
                stringBuilder.append("`").append(WordUtils.capitalize(field.getName())).append("` ");
                stringBuilder.append(getSqlDataType(provider, field));

                if(databaseField.unique()) stringBuilder.append(" UNIQUE");

                // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY column, so the key
                // is declared inline; NOT NULL is not written for auto-increment columns.
                if(databaseField.autoIncrement()) {
                    if(field.isAnnotationPresent(PrimaryKey.class)) {
                        ignoredFields.add(field);
                        stringBuilder.append(" PRIMARY KEY");
                    }
                    stringBuilder.append(" AUTOINCREMENT");
                } else {
                    if(!databaseField.nullable()) stringBuilder.append(" NOT NULL");
                }

                stringBuilder.append(",");
                idx++;
            }
        }

        // A second pass writes table constraints after all column definitions; each field
        // contributes at most one, checked in the order PrimaryKey, ForeignKey, Unique.
        for(Field field : clazz.getDeclaredFields()) {
            if(ignoredFields.contains(field)) continue;
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                stringBuilder.append(" PRIMARY KEY(`").append(WordUtils.capitalize(field.getName())).append("`),");
            } else if(field.isAnnotationPresent(ForeignKey.class)) {
                final ForeignKey foreignKey = field.getAnnotation(ForeignKey.class);

                if(!foreignKey.modelClass().isAnnotationPresent(DatabaseTable.class))
                    throw new IllegalArgumentException("Cannot create a foreign key from a non-table class.");

                final DatabaseTable databaseModel = foreignKey.modelClass().getAnnotation(DatabaseTable.class);
                // The referenced column is capitalized the same way as local column names so it
                // matches the other table's generated column; the referenced table name is not
                // back-quoted.
                stringBuilder.append(" FOREIGN KEY(`").append(WordUtils.capitalize(field.getName())).append("`) REFERENCES ")
                        .append(provider.formatTableName(databaseModel)).append(
                                "(`").append(WordUtils.capitalize(foreignKey.modelField())).append("`)")
                        .append(",");
            } else if(field.isAnnotationPresent(Unique.class)) {
                stringBuilder.append(" UNIQUE(`").append(WordUtils.capitalize(field.getName())).append("`),");
            }
        }

        // Drops the last trailing comma, whichever pass wrote it, before the closing parenthesis.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString().trim() + ")";
    }

    /**
     * Create a SQLite CREATE TABLE statement that also contains the given
     * legacy columns, placed after the model's column definitions and before
     * any table constraints.
     *
     * @param provider       database provider (used for table-name formatting)
     * @param clazz          the model class DatabaseTable
     * @param legacyColumns  extra columns to include in the statement
     * @return CREATE TABLE SQL including legacy columns
     */
    public static String createSqliteTableQuery(DatabaseProvider provider, Class<?> clazz,
                                                Map<String, SchemaColumn> legacyColumns) {
        // With nothing extra to add, the result is the plain model statement.
        if(legacyColumns == null || legacyColumns.isEmpty()) {
            return createSqliteTableQuery(provider, clazz);
        }

        StringBuilder legacySql = new StringBuilder();
        for(Map.Entry<String, SchemaColumn> entry : legacyColumns.entrySet()) {
            SchemaColumn col = entry.getValue();
            if(legacySql.length() > 0) legacySql.append(", ");
            // Legacy columns are written from their stored name and type as-is, without size,
            // nullability or key options, in the map's iteration order.
            legacySql.append("`").append(col.getName()).append("` ").append(col.getType());
        }

        String base = createSqliteTableQuery(provider, clazz);
        // Removes the closing parenthesis so text can be spliced in before it.
        String trimmed = base.substring(0, base.length() - 1);

        // Find the position of any constraint clause (PRIMARY KEY, FOREIGN KEY, UNIQUE)
        // that must stay AFTER all column defs, then insert legacy cols before it.
        int insertPoint = trimmed.length();
        // Searching with the opening parenthesis skips inline forms such as PRIMARY KEY
        // AUTOINCREMENT or a column's UNIQUE flag, so only separate constraint clauses match; the
        // earliest one found sets the split point.
        for(String constraint : new String[]{" PRIMARY KEY(", " FOREIGN KEY(", " UNIQUE("}) {
            int index = trimmed.indexOf(constraint);
            if(index != -1 && index < insertPoint) insertPoint = index;
        }

        String withoutConstraints = trimmed.substring(0, insertPoint);
        String constraints = trimmed.substring(insertPoint);
        // When constraints follow, the column part still ends with the comma that preceded them,
        // so a space suffices; otherwise that comma was already removed. Example: `Name`
        // VARCHAR(255), UNIQUE(`Name`) with legacy `Old` TEXT becomes `Name` VARCHAR(255), `Old`
        // TEXT, UNIQUE(`Name`)).
        String prefix = withoutConstraints.endsWith(",") ? " " : ", ";
        String after = constraints.isEmpty() ? "" : ",";
        return withoutConstraints + prefix + legacySql + after + constraints + ")";
    }

    /**
     * Builds the MySQL CREATE TABLE with the same two passes as the SQLite form, but every
     * PrimaryKey field becomes a separate PRIMARY KEY clause, NOT NULL is written even for
     * auto-increment columns, AUTO_INCREMENT is used and the InnoDB engine is named. Only the
     * declared field type is validated; the annotation's type override is not read.
     */
    public static String createMysqlTableQuery(DatabaseProvider provider, Class<?> clazz) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a create query from a not-queryable class.");

        StringBuilder stringBuilder = new StringBuilder();
        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        stringBuilder.append("CREATE TABLE ");
        if(databaseTable.unique()) stringBuilder.append("IF NOT EXISTS ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("` (");
        int idx = 0;
        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(DatabaseField.class)) {
                Class<?> fieldType = Primitives.wrap(field.getType());
                String typeLetter = lookupMap.get(fieldType);

                if(typeLetter == null)
                    throw new IllegalArgumentException("Field with a invalid type: " + fieldType);

                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);

                if(idx > 0) stringBuilder.append(" ");
                stringBuilder.append("`").append(WordUtils.capitalize(field.getName())).append("` ");
                stringBuilder.append(getSqlDataType(provider, field));

                if(databaseField.unique()) stringBuilder.append(" UNIQUE");
                if(!databaseField.nullable()) stringBuilder.append(" NOT NULL");
                if(databaseField.autoIncrement()) stringBuilder.append(" AUTO_INCREMENT");

                stringBuilder.append(",");
                idx++;
            }
        }

        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                stringBuilder.append(" PRIMARY KEY(`").append(WordUtils.capitalize(field.getName())).append("`),");
            } else if(field.isAnnotationPresent(ForeignKey.class)) {
                final ForeignKey foreignKey = field.getAnnotation(ForeignKey.class);

                if(!foreignKey.modelClass().isAnnotationPresent(DatabaseTable.class))
                    throw new IllegalArgumentException("Cannot create a foreign key from a non-table class.");

                final DatabaseTable databaseModel = foreignKey.modelClass().getAnnotation(DatabaseTable.class);
                stringBuilder.append(" FOREIGN KEY(`").append(WordUtils.capitalize(field.getName())).append("`) REFERENCES ")
                        .append(provider.formatTableName(databaseModel)).append(
                                "(`").append(WordUtils.capitalize(foreignKey.modelField())).append("`)")
                        .append(",");
            } else if(field.isAnnotationPresent(Unique.class)) {
                stringBuilder.append(" UNIQUE(`").append(WordUtils.capitalize(field.getName())).append("`),");
            }
        }

        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString().trim() + ") ENGINE=InnoDB;";
    }

    /**
     * Builds a parameterized INSERT listing every DatabaseField column except auto-increment ones,
     * with one placeholder per listed column. Example: fields id (auto-increment), name and price
     * give INSERT INTO `shop` (`Name`, `Price`) VALUES(?, ?);
     */
    public static String createInsertQuery(DatabaseProvider provider, Class<?> clazz) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a create query from a not-queryable class.");

        StringBuilder stringBuilder = new StringBuilder();
        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        stringBuilder.append("INSERT INTO ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("` (");
        int idx = 0;
        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(DatabaseField.class)) {
                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);

                if(databaseField.autoIncrement()) continue;
                if(idx > 0) stringBuilder.append(" ");
                stringBuilder.append("`").append(WordUtils.capitalize(field.getName())).append("`");
                stringBuilder.append(",");
                idx++;
            }
        }

        // Removes the trailing comma after the last column.
        stringBuilder.setLength(stringBuilder.length() - 1);
        stringBuilder.append(") VALUES(");
        String[] questionMarks = new String[idx];
        Arrays.fill(questionMarks, "?");
        stringBuilder.append(String.join(", ", questionMarks));
        return stringBuilder.toString().trim() + ");";
    }

    /**
     * Builds an UPDATE setting every non-auto-increment column and matching on all PrimaryKey
     * fields joined by AND; set values bind first, then keys. Example: UPDATE `shop` SET `Name`=?,
     * `Price`=? WHERE `Id`=?;
     */
    public static String createUpdateQuery(DatabaseProvider provider, Class<?> clazz) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a update query from a not-queryable class.");

        StringBuilder stringBuilder = new StringBuilder();
        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        stringBuilder.append("UPDATE ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("` ");

        stringBuilder.append("SET ");
        int idx = 0;
        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(DatabaseField.class)) {
                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);

                if(databaseField.autoIncrement()) continue;
                if(idx > 0) stringBuilder.append(" ");
                stringBuilder.append("`").append(WordUtils.capitalize(field.getName())).append("`");
                stringBuilder.append("=?,");
                idx++;
            }
        }
        stringBuilder.setLength(stringBuilder.length() - 1);

        stringBuilder.append(" WHERE");
        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                stringBuilder.append(" `").append(WordUtils.capitalize(field.getName())).append(
                        "`=? AND");
            }
        }

        // Cuts the trailing " AND", four characters, after the last key condition.
        stringBuilder.setLength(stringBuilder.length() - 4);
        return stringBuilder.toString().trim() + ";";
    }

    /**
     * Builds a DELETE matching all PrimaryKey fields, e.g. DELETE FROM `shop` WHERE `Id`=?; with
     * the same four-character cut removing the final " AND".
     */
    public static String createDeleteQuery(DatabaseProvider provider, Class<?> clazz) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a delete query from a not-queryable class.");

        StringBuilder stringBuilder = new StringBuilder();
        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        stringBuilder.append("DELETE FROM ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("`");
        stringBuilder.append(" WHERE");

        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                stringBuilder.append(" `").append(WordUtils.capitalize(field.getName())).append(
                        "`=? AND");
            }
        }
        stringBuilder.setLength(stringBuilder.length() - 4);
        return stringBuilder.toString().trim() + ";";
    }

    /**
     * Builds SELECT * with one equality placeholder per given column name, joined by AND; names
     * are used exactly as passed, not capitalized. With no names every row is selected: SELECT *
     * FROM `shop`;
     */
    public static String createSelectQuery(DatabaseProvider provider, Class<?> clazz, String... columnName) {
        if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a delete query from a not-queryable class.");

        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT * FROM ");
        stringBuilder.append("`").append(provider.formatTableName(databaseTable)).append("`");

        if(columnName.length > 0) {
            stringBuilder.append(" WHERE");
            for(String column : columnName) stringBuilder.append(" `").append(column).append("`=? AND");
            stringBuilder.setLength(stringBuilder.length() - 4);
        }
        return stringBuilder.toString().trim() + ";";
    }

    /**
     * Builds a MySQL ALTER TABLE ... MODIFY COLUMN that sets only the column's data type from
     * getSqlDataType; nullability, uniqueness and keys are not restated, and the table name is not
     * back-quoted.
     */
    public static String createMysqlModifyColumnQuery(DatabaseProvider provider, Class<?> clazz, Field field) {
       if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a delete query from a not-queryable class.");

        if(!field.isAnnotationPresent(DatabaseField.class))
            throw new IllegalArgumentException("This field is not a database field.");

        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ALTER TABLE ")
                .append(provider.formatTableName(databaseTable))
                .append(" MODIFY COLUMN `")
                .append(WordUtils.capitalize(field.getName()))
                .append("` ");

        Class<?> fieldType = Primitives.wrap(field.getType());
        stringBuilder.append(getSqlDataType(provider, field));
        return stringBuilder.toString().trim() + ";";
    }

    /**
     * Builds ALTER TABLE ... ADD for one field with only its data type, e.g. ALTER TABLE shop ADD
     * `Price` REAL;
     */
    public static String createAddColumnQuery(DatabaseProvider provider, Class<?> clazz, Field field) {
       if(!clazz.isAnnotationPresent(DatabaseTable.class))
            throw new IllegalArgumentException("Cannot create a delete query from a not-queryable class.");

        if(!field.isAnnotationPresent(DatabaseField.class))
            throw new IllegalArgumentException("This field is not a database field.");

        DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
        DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ALTER TABLE ")
                .append(provider.formatTableName(databaseTable))
                .append(" ADD `")
                .append(WordUtils.capitalize(field.getName()))
                .append("` ");

        stringBuilder.append(getSqlDataType(provider, field));
        return stringBuilder.toString().trim() + ";";
    }

    /** Type names the drivers report for the types of {@link #lookupMap}, read as those types. */
    private static final Map<String, String> TYPE_ALIASES = Map.of("INT", "INTEGER", "INT4", "INTEGER", "INT8", "BIGINT",
            "DOUBLE", "REAL", "FLOAT4", "REAL", "BOOL", "BOOLEAN", "BIT", "BOOLEAN");

    /**
     * Whether an existing column differs from what the field maps to: another type, or another
     * size where both give one (a size of -1 is not compared). A MediumText field over a CHAR,
     * VARCHAR, TINYTEXT or TEXT column differs by type.
     */
    public static boolean needsColumnChange(DatabaseProvider provider, Field field, SchemaColumn column) {
        // Splits the expected type into name and size: VARCHAR(64) gives VARCHAR and 64, while
        // TEXT or BIGINT gives a size of -1.
        String expected = getSqlDataType(provider, field);
        int bracket = expected.indexOf('(');
        String type = bracket < 0 ? expected : expected.substring(0, bracket);
        int size = bracket < 0 ? -1 : Integer.parseInt(expected.substring(bracket + 1, expected.length() - 1));
        // Reported names are upper-cased and passed through TYPE_ALIASES, so a reported int4
        // compares as INTEGER.
        String existing = column.getType().toUpperCase(Locale.ROOT);
        if (!type.equals(TYPE_ALIASES.getOrDefault(existing, existing)))
            return true;
        // Example: expected VARCHAR(64) against a VARCHAR column of size 255 needs a change;
        // against a reported size of 0 or less it does not.
        return size > 0 && column.getSize() > 0 && size != column.getSize();
    }

    /**
     * Returns the column type for the field's declared Java type, boxed first. Strings become
     * MEDIUMTEXT when marked MediumText on any engine but SQLite, TEXT when the size is at least
     * 65535, and otherwise VARCHAR with their size or 255. Other types take their lookupMap name,
     * with the size in parentheses only when positive. Examples: String size 0 gives VARCHAR(255),
     * String size 100 gives VARCHAR(100), Long size 0 gives BIGINT.
     */
    public static String getSqlDataType(DatabaseProvider provider, Field field) {
       if(!field.isAnnotationPresent(DatabaseField.class))
            throw new IllegalArgumentException("This field is not a database field.");

        DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
        Class<?> fieldType = Primitives.wrap(field.getType());
        if(fieldType.equals(String.class)) {
            // On SQLite the MediumText mark is not used, so such a field falls through to the size
            // check.
            if(provider.getType() != DatabaseType.SQLITE && field.getAnnotation(MediumText.class) != null) {
                return "MEDIUMTEXT";
            } else if(databaseField.size() >= 65535) {
                return "TEXT";
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        String typeLetter = lookupMap.get(fieldType);
        stringBuilder.append(typeLetter);
        if(databaseField.size() > 0) {
            // An INTEGER size goes through MathUtil.clamp with bounds 0 and 255, while other types
            // use the size unchanged; size 11 on an int field gives INTEGER(11).
            if(typeLetter.equalsIgnoreCase("INTEGER")) {
                stringBuilder.append("(")
                        .append(MathUtil.clamp(databaseField.size(), 0, 255))
                        .append(")");
            } else {
                stringBuilder.append("(").append(databaseField.size()).append(")");
            }
        } else {
            // Strings without a size default to 255 characters; other types get no size.
            if(typeLetter.equals("VARCHAR"))
                stringBuilder.append("(255)");
        }

        return stringBuilder.toString();
    }
}
