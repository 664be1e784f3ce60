/*
 * Database engines a DatabaseProvider reports through getType.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database;

public enum DatabaseType {
    SQLITE,
    MYSQL,
    MARIADB,
    POSTGRESQL,
}
