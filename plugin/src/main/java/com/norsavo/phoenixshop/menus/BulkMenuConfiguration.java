/*
 * Default layout for a bulk buy or bulk sell screen, read by BulkMenu: a three-row container with
 * a glass border, one option item repeated over optionSlots, and a back button. The constructor's
 * direction picks the type, title, text and colours.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

public class BulkMenuConfiguration extends ContainerConfiguration {
    /**
     * The direction this configuration was built for; clone() uses it to rebuild the same
     * defaults.
     */
    @Getter
    private final boolean buying;
    @Getter
    @ConfigField(path = "option-slots")
    protected SlotCompound optionSlots;
    /**
     * One template for every bulk option. BulkMenu fills %stacks%, %amount% and %price% for each
     * option and places each copy at its own slot, so the template holds no slot.
     */
    @Getter
    @ConfigField
    protected ContainerItemsConfiguration.NonSlotItemConfiguration option;
    @Getter
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration back;

    public BulkMenuConfiguration(boolean buying) {
        this.buying = buying;
        settings.setType(buying ? "BULK_BUY" : "BULK_SELL");
        settings.setTitle(buying ? "Bulk Buy %item%" : "Bulk Sell %item%");
        settings.setRows(3);
        // Refresh is off because BulkMenu redraws the view itself after a direct trade.
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // The border covers the whole top row and the bottom row except slot 22.
        ContainerItemsConfiguration.ItemConfiguration border = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromRange(0, 8).with(SlotCompound.fromRange(18, 21)).with(SlotCompound.fromRange(23, 26)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        border.setHideTooltip(true);
        items.put("item-1", border);

        optionSlots = SlotCompound.fromGrid(9, 1, 9);
        option = new ContainerItemsConfiguration.NonSlotItemConfiguration(
                new ComplexMaterial(Material.CHEST), 0, null, false,
                buying ? "&cBuy %amount%x" : "&aSell %amount%x",
                Lists.newArrayList(
                        "&7Stacks: &f%stacks%",
                        buying ? "&7for &c%price%" : "&7for &a%price%",
                        "",
                        buying ? "&6Left-Click: &eBuy." : "&6Left-Click: &eSell."
                ), Lists.newArrayList());
        back = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(5, 3), new ComplexMaterial(Material.FEATHER), 1, 0,
                null, false, "&cBack", Lists.newArrayList("", "&6Left-Click: &eGo back."), Lists.newArrayList());
    }

    /**
     * Builds fresh defaults for the same direction; values loaded into this instance are not
     * carried over.
     */
    @Override
    public BulkMenuConfiguration clone() {
        return new BulkMenuConfiguration(buying);
    }
}
