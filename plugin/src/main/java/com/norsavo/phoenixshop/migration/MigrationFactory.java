package com.norsavo.phoenixshop.migration;

import com.norsavo.phoenixshop.migration.impl.ChestShopMigration;
import com.norsavo.phoenixshop.migration.impl.EconomyShopGuiMigration;
import com.norsavo.phoenixshop.migration.impl.EssentialsWorthMigration;
import com.norsavo.phoenixshop.migration.impl.ShopGuiPlusMigration;
import com.norsavo.phoenixshop.migration.impl.SnowgearsShopMigration;
import com.norsavo.phoenixshop.migration.impl.UltimateShopMigration;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shop plugins that can be migrated from, in the order the editor lists them.
 */
public final class MigrationFactory {

    private MigrationFactory() {
    }

    /**
     * A fresh migration for every supported plugin, each reading from the server's plugins folder.
     */
    public static List<Migration> values() {
        File plugins = JavaPlugin.getProvidingPlugin(MigrationFactory.class).getDataFolder().getParentFile();
        return Arrays.asList(
                new EconomyShopGuiMigration(plugins),
                new ShopGuiPlusMigration(plugins),
                new UltimateShopMigration(plugins),
                new SnowgearsShopMigration(plugins),
                new EssentialsWorthMigration(plugins),
                new ChestShopMigration(plugins));
    }
}
