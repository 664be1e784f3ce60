/*
 * Sets the defaults for a four-row player limit menu. A bar covers slots 27 to 35 and a back
 * button sits at (5, 4). Three buttons on row 2, at columns 3, 5 and 7, hold the buy limit, the
 * time window and the sell limit. Every item comes from the static helpers of
 * ChestShopEditMenuConfiguration, so it follows the same slot scheme as the other shop menus.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

/**
 * The configuration for the chest shop player limit menu.
 */
@Getter
public class ChestShopLimitMenuConfiguration extends ContainerConfiguration {
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration back;
    /**
     * buyLimit and sellLimit use explicit hyphenated keys, while window has no path attribute.
     */
    @ConfigField(path = "buy-limit") protected ContainerItemsConfiguration.ItemConfiguration buyLimit;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration window;
    @ConfigField(path = "sell-limit") protected ContainerItemsConfiguration.ItemConfiguration sellLimit;

    public ChestShopLimitMenuConfiguration() {
        settings.setType("CHEST_SHOP_LIMIT");
        settings.setTitle("Your Shop > Player Limits");
        settings.setRows(4);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        items.put("item-1", ChestShopEditMenuConfiguration.bar(4));
        back = ChestShopEditMenuConfiguration.back(4);
        // The rule that 0 means no limit appears here only as lore text for players; nothing in
        // this class checks it.
        buyLimit = ChestShopEditMenuConfiguration.button(3, 2, Material.GOLD_INGOT, "Buy Limit",
                "By clicking here, you will be able to set", "how many items one player can buy here",
                "within the time window.", "", "&e0 means no limit.");
        window = ChestShopEditMenuConfiguration.button(5, 2, Material.CLOCK, "Time Window",
                "By clicking here, you will be able to set", "how long a player's count lasts. It starts",
                "with their first trade and resets when the", "window is over.", "", "&eWrite it like 30m, 12h or 1d.");
        sellLimit = ChestShopEditMenuConfiguration.button(7, 2, Material.EMERALD, "Sell Limit",
                "By clicking here, you will be able to set", "how many items one player can sell here",
                "within the time window.", "", "&e0 means no limit.");
    }

    @Override
    public ChestShopLimitMenuConfiguration clone() {
        return new ChestShopLimitMenuConfiguration();
    }
}
