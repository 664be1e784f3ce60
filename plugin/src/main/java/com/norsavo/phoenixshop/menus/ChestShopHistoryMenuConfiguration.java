/*
 * Sets the defaults for a six-row paginated trade history menu. list sets up the inherited
 * pagination, bar(6) fills slots 45 to 53, and back sits at (5, 6). empty is a single item at (5,
 * 3). bought and sold are slotless entry templates whose text carries the %player%, %amount%,
 * %item%, %price% and %time% tokens.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

/**
 * The configuration for the chest shop history menu.
 */
@Getter
public class ChestShopHistoryMenuConfiguration extends PaginatedContainerConfiguration {
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration back;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration empty;
    @ConfigField protected ContainerItemsConfiguration.NonSlotItemConfiguration bought;
    @ConfigField protected ContainerItemsConfiguration.NonSlotItemConfiguration sold;

    public ChestShopHistoryMenuConfiguration() {
        settings.setType("CHEST_SHOP_HISTORY");
        settings.setTitle("Your Shop > History");
        settings.setRows(6);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        // list sets the slots, alignment and page arrows on the inherited pagination field but
        // adds nothing to items.
        ChestShopEditMenuConfiguration.list(pagination);
        items.put("item-1", ChestShopEditMenuConfiguration.bar(6));
        back = ChestShopEditMenuConfiguration.back(6);
        empty = ChestShopEditMenuConfiguration.button(5, 3, Material.GRAY_DYE, "No Trades Yet",
                "&7Trades on this shop show up here.");
        bought = ChestShopEditMenuConfiguration.entry(Material.LIME_DYE, "&a%player% bought",
                "&7Amount: &e%amount%x &f%item%", "&7Paid: &a%price%", "&7When: &f%time%");
        sold = ChestShopEditMenuConfiguration.entry(Material.RED_DYE, "&c%player% sold",
                "&7Amount: &e%amount%x &f%item%", "&7Paid: &c%price%", "&7When: &f%time%");
    }

    @Override
    public ChestShopHistoryMenuConfiguration clone() {
        return new ChestShopHistoryMenuConfiguration();
    }
}
