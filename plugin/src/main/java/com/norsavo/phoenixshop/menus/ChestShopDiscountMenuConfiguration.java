/*
 * Sets the defaults for a four-row discount menu: a black pane bar, a back button, two value
 * buttons and a start/stop toggle. Every item is built with the static helpers of
 * ChestShopEditMenuConfiguration, so it shares their slot scheme and defaults. The constructor
 * fills settings and fields in one pass and reads no stored data.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

/**
 * The configuration for the chest shop discount menu.
 */
@Getter
public class ChestShopDiscountMenuConfiguration extends ContainerConfiguration {
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration back;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration percent;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration length;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration running;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration stopped;

    public ChestShopDiscountMenuConfiguration() {
        settings.setType("CHEST_SHOP_DISCOUNT");
        settings.setTitle("Your Shop > Discount");
        settings.setRows(4);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        // bar(4) covers slots 27 to 35, the last row of the 36 slots that setRows(4) gives.
        items.put("item-1", ChestShopEditMenuConfiguration.bar(4));
        back = ChestShopEditMenuConfiguration.back(4);
        // The %max% token in this lore is left as literal text by this class.
        percent = ChestShopEditMenuConfiguration.button(4, 2, Material.GOLD_NUGGET, "Percent Off",
                "By clicking here, you will be able to set", "how much cheaper your buy price gets",
                "while the discount runs.", "", "&eFrom 1 to %max%.");
        length = ChestShopEditMenuConfiguration.button(6, 2, Material.CLOCK, "Length",
                "By clicking here, you will be able to set", "how long the discount runs once started.", "",
                "&eWrite it like 30m, 12h or 1d.");
        // running and stopped both come from toggle, so they share the slot (2, 4), the name and
        // the lore, and differ only in the dye material.
        running = toggle(Material.LIME_DYE);
        stopped = toggle(Material.GRAY_DYE);
    }

    /**
     * Each toggle button ends its lore with the %status% token, which this class does not fill in.
     */
    private static ContainerItemsConfiguration.ItemConfiguration toggle(Material material) {
        return ChestShopEditMenuConfiguration.button(2, 4, material, "Discount",
                "Start or stop the discount. The sign and", "hologram show the lowered price, and it",
                "ends by itself when the time is up.", "", "%status%");
    }

    @Override
    public ChestShopDiscountMenuConfiguration clone() {
        return new ChestShopDiscountMenuConfiguration();
    }
}
