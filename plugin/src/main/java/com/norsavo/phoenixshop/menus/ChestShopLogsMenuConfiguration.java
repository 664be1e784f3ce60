package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Default layout of the chest shop logs menu.
 */
@Getter
public class ChestShopLogsMenuConfiguration extends PaginatedContainerConfiguration {

    /** Returns to the edit menu. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration back;

    /** Shown in place of the list when there are no logs yet. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration empty;

    /** Shows a stock that entered the chest. */
    @ConfigField
    protected ContainerItemsConfiguration.NonSlotItemConfiguration added;

    /** Shows a stock that left the chest. */
    @ConfigField
    protected ContainerItemsConfiguration.NonSlotItemConfiguration removed;

    /**
     * The layout helpers come from ChestShopEditMenuConfiguration, so this menu keeps the same
     * grid, bar and back button as the edit menu.
     */
    public ChestShopLogsMenuConfiguration() {
        settings.setType("CHEST_SHOP_LOGS");
        settings.setTitle("Your Shop > Logs");
        settings.setRows(6);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // Applies the shared list grid and pagination settings to this menu's pagination.
        ChestShopEditMenuConfiguration.list(pagination);

        // Bottom-row bar in row 6, stored under the same "item-1" key the other menus use.
        items.put("item-1", ChestShopEditMenuConfiguration.bar(6));

        back = ChestShopEditMenuConfiguration.back(6);
        empty = ChestShopEditMenuConfiguration.button(5, 3, Material.GRAY_DYE, "No Logs Yet",
            "&7Items your staff put in or take out", "&7of this shop show up here.");
        // added and removed differ only in the title. Both are NonSlotItemConfiguration because
        // each log entry is placed by the pagination, not at a fixed slot.
        added = ChestShopEditMenuConfiguration.entry(Material.CHEST, "&a%player% put in",
            "&7Amount: &e%amount%x &f%item%", "&7When: &f%time%");
        removed = ChestShopEditMenuConfiguration.entry(Material.CHEST, "&c%player% took out",
            "&7Amount: &e%amount%x &f%item%", "&7When: &f%time%");
    }

    /**
     * Builds a fresh default layout; nothing from this instance is carried over.
     */
    @Override
    public ChestShopLogsMenuConfiguration clone() {
        return new ChestShopLogsMenuConfiguration();
    }
}
