/*
 * Defines the default four-row trade window that ChestShopTradeMenu renders for a chest shop: a
 * bottom pane bar, a close button, the chest's item in the centre, and buy and sell buttons on
 * either side. Placeholders in the texts, such as %item%, %price% and %amount%, are filled from
 * the chest by the menu's placeholders and side methods.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.ItemConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

public class ChestShopTradeMenuConfiguration extends ContainerConfiguration {
    @Getter
    @ConfigField
    protected ItemConfiguration close;

    @Getter
    @ConfigField
    protected ItemConfiguration item;

    @Getter
    @ConfigField
    protected ItemConfiguration buy;

    @Getter
    @ConfigField
    protected ItemConfiguration sell;

    @Getter
    @ConfigField(path = "buy-unavailable")
    protected ItemConfiguration buyUnavailable;

    @Getter
    @ConfigField(path = "sell-unavailable")
    protected ItemConfiguration sellUnavailable;

    public ChestShopTradeMenuConfiguration() {
        settings.setType("CHEST_SHOP_TRADE");
        settings.setTitle("Trade %item%");
        settings.setRows(4);

        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // Of the 36 slots (0 to 35), the ranges skip 31, the middle of the last row, where close
        // is set at (5, 4).
        ItemConfiguration bar = new ItemConfiguration(SlotCompound.fromRange(27, 30).with(SlotCompound.fromRange(32, 35)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        bar.setHideTooltip(true);
        items.put("item-1", bar);

        close = button(5, 4, Material.FEATHER, "&cClose", "", "&6Left-Click: &eClose the menu.");
        // The trade menu renders this paper with an empty name by passing in the chest's unit
        // item.
        item = button(5, 2, Material.PAPER, "");
        // For a chest that trades 16 at a time, the price line reads "Price: X per 16", where X is
        // the text from priceText and 16 comes from getTradeAmount.
        buy = button(3, 2, Material.GOLD_INGOT, "&cBuy",
                "&7Buy as many &f%item% &7as you like.", "", "&7Price: &c%price% &7per &f%amount%",
                "", "&6Left-Click: &eChoose how many to buy.");
        sell = button(7, 2, Material.EMERALD, "&aSell",
                "&7Sell as many &f%item% &7as you like.", "", "&7Price: &a%price% &7per &f%amount%",
                "", "&6Left-Click: &eChoose how many to sell.");
        // Each unavailable button shares its slot with its counterpart, and ChestShopTradeMenu's
        // onRender draws one or the other, depending on whether the shop's mode allows that side
        // and whether that side has a price.
        buyUnavailable = button(3, 2, Material.GRAY_DYE, "&7Buy", "&7This shop does not sell &f%item%&7.");
        sellUnavailable = button(7, 2, Material.GRAY_DYE, "&7Sell", "&7This shop does not buy &f%item%&7.");
    }

    private static ItemConfiguration button(int x, int y, Material material, String name, String... lore) {
        return new ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material), 1, 0, null, false, name, Lists.newArrayList(lore), Lists.newArrayList());
    }

    @Override
    public ChestShopTradeMenuConfiguration clone() {
        return new ChestShopTradeMenuConfiguration();
    }
}
