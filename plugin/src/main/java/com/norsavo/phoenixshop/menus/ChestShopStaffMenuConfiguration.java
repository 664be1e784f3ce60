/*
 * Holds the defaults for a six-row, paginated staff menu of a chest shop. Its list area, bottom
 * bar, back and logs buttons and entry templates are built through static helpers of
 * ChestShopEditMenuConfiguration, and getters expose back, logs, entry and add to the menu code.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.ItemConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.NonSlotItemConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

public class ChestShopStaffMenuConfiguration extends PaginatedContainerConfiguration {
    @Getter
    @ConfigField
    protected ItemConfiguration back;

    @Getter
    @ConfigField
    protected ItemConfiguration logs;

    @Getter
    @ConfigField
    protected NonSlotItemConfiguration entry;

    @Getter
    @ConfigField
    protected NonSlotItemConfiguration add;

    public ChestShopStaffMenuConfiguration() {
        settings.setType("CHEST_SHOP_STAFF");
        settings.setTitle("Your Shop > Staff");
        settings.setRows(6);

        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        ChestShopEditMenuConfiguration.list(pagination);

        items.put("item-1", ChestShopEditMenuConfiguration.bar(6));

        back = ChestShopEditMenuConfiguration.back(6);
        // Logs is placed at column 7 of row 6, the last row, and its lore ends with a %count%
        // placeholder for the number of kept entries.
        logs = ChestShopEditMenuConfiguration.button(7, 6, Material.BOOK, "Logs", "By clicking here, you will be able to see", "what your staff put in or took out.", "", "&7Entries kept: &f%count%");

        // entry and add take no coordinates, unlike back and logs, and entry's name carries
        // %player% for the listed staff member.
        entry = ChestShopEditMenuConfiguration.entry(Material.PLAYER_HEAD, "&a%player%", "&7Can open and restock this chest.");
        add = ChestShopEditMenuConfiguration.entry(Material.LIME_STAINED_GLASS_PANE, "&aAdd Staff", "By clicking here, you will be able to add", "an online player to the staff of this shop.");
    }

    @Override
    public ChestShopStaffMenuConfiguration clone() {
        return new ChestShopStaffMenuConfiguration();
    }
}
