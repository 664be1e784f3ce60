/*
 * Supplies the default layout and texts for a three-row notifications menu: a black pane bar along
 * the bottom row, a close button, and five toggle buttons in row 2 for buy, sell, teleport,
 * out-of-stock and chest-full messages. Each field marked with ConfigField has a getter, and the
 * constructor fills every one of them with a default. The toggles share one lore shape built by
 * toggle, which delegates to button, and their %choices% line sits alongside the choice,
 * choiceSelected, enabled and disabled strings.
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

public class ChestShopNotificationsMenuConfiguration extends ContainerConfiguration {
    @Getter
    @ConfigField
    protected ItemConfiguration close;

    @Getter
    @ConfigField
    protected ItemConfiguration buy;

    @Getter
    @ConfigField
    protected ItemConfiguration sell;

    @Getter
    @ConfigField
    protected ItemConfiguration teleport;

    /**
     * Multi-word fields name their configuration key with an explicit dashed path, while
     * single-word fields give none.
     */
    @Getter
    @ConfigField(path = "out-of-stock")
    protected ItemConfiguration outOfStock;

    @Getter
    @ConfigField(path = "chest-full")
    protected ItemConfiguration chestFull;

    /**
     * choice and choiceSelected are line templates that hold a %choice% placeholder, the selected
     * one green instead of grey; enabled and disabled are plain labels.
     */
    @Getter
    @ConfigField
    protected String choice;

    @Getter
    @ConfigField(path = "choice-selected")
    protected String choiceSelected;

    @Getter
    @ConfigField
    protected String enabled;

    @Getter
    @ConfigField
    protected String disabled;

    public ChestShopNotificationsMenuConfiguration() {
        settings.setType("CHEST_SHOP_NOTIFICATIONS");
        settings.setTitle("Notifications");
        settings.setRows(3);

        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // Of the 27 slots (0 to 26), the two ranges stop at 21 and resume at 23, so slot 22 is
        // left out of the bar, and the close button is set at (5, 3), the middle of that row.
        ItemConfiguration bar = new ItemConfiguration(SlotCompound.fromRange(18, 21).with(SlotCompound.fromRange(23, 26)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        bar.setHideTooltip(true);
        items.put("item-1", bar);

        close = button(5, 3, Material.FEATHER, "&cClose", "", "&6Left-Click: &eClose the menu.");
        buy = toggle(3, Material.GOLD_INGOT, "&aBuy", "&7A message when a player buys", "&7from one of your shops.");
        sell = toggle(4, Material.EMERALD, "&aSell", "&7A message when a player sells", "&7to one of your shops.");
        teleport = toggle(5, Material.ENDER_PEARL, "&aTeleport", "&7A message when a player teleports", "&7to one of your shops.");
        outOfStock = toggle(6, Material.BARRIER, "&aOut of Stock", "&7A message when one of your shops", "&7runs out of its item.");
        chestFull = toggle(7, Material.CHEST, "&aChest Full", "&7A message when one of your shops", "&7has no room left.");

        choice = "&7▪ %choice%";
        choiceSelected = "&a▪ %choice%";
        enabled = "Enabled";
        disabled = "Disabled";
    }

    private static ItemConfiguration toggle(int x, Material material, String name, String first, String second) {
        // Every toggle sits in row 2 at the given column (3 to 7 here) and gets its two
        // description lines, a blank, the %choices% line, another blank and the click hint.
        return button(x, 2, material, name, first, second, "", "%choices%", "", "&6Left-Click: &eTurn it on or off.");
    }

    private static ItemConfiguration button(int x, int y, Material material, String name, String... lore) {
        return new ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material), 1, 0, null, false, name, Lists.newArrayList(lore), Lists.newArrayList());
    }

    /**
     * Returns a new instance built from the defaults rather than copying this one's fields.
     */
    @Override
    public ChestShopNotificationsMenuConfiguration clone() {
        return new ChestShopNotificationsMenuConfiguration();
    }
}
