package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;

import lombok.Generated;

/**
 * The layout of a {@link SellMenu}.
 */
public class SellMenuConfiguration extends ContainerConfiguration {

    /** Slots where the player puts the items to sell. */
    @ConfigField(path = "drop-slots")
    protected SlotCompound dropSlots;

    /** The button that confirms the sale. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration confirm;

    public SellMenuConfiguration() {
        this.settings.setType("SELL_MENU");
        this.settings.setTitle("Sell Items");
        this.settings.setRows(6);
        this.settings.setRefreshEnabled(false);
        this.settings.setRefreshRate(20);

        ContainerItemsConfiguration.ItemConfiguration filter = new ContainerItemsConfiguration.ItemConfiguration(
            SlotCompound.fromRange(45, 48).with(SlotCompound.fromRange(50, 53)),
            new ComplexMaterial(XMaterial.BLACK_STAINED_GLASS_PANE.get()),
            1, 0, null, false,
            "",
            Lists.newArrayList(),
            Lists.newArrayList()
        );
        filter.setHideTooltip(true);
        this.items.put("item-1", filter);

        // The first five rows take the items to sell.
        this.dropSlots = SlotCompound.fromRange(0, 44);

        this.confirm = new ContainerItemsConfiguration.ItemConfiguration(
            SlotCompound.from(5, 6), new ComplexMaterial(XMaterial.LIME_CONCRETE.get()), 1, 0, null, false,
            "&aSell Items",
            Lists.newArrayList(
                "&7Worth: &a%total%",
                "",
                "&7Sells everything above that",
                "&7the shop buys. Anything else",
                "&7is given back to you.",
                "",
                "&6Left-Click: &eSell the items.",
                "%close_hint%"
            ),
            Lists.newArrayList()
        );
    }

    @Override
    public SellMenuConfiguration clone() {
        return new SellMenuConfiguration();
    }

    @Generated
    public SlotCompound getDropSlots() {
        return dropSlots;
    }

    @Generated
    public ContainerItemsConfiguration.ItemConfiguration getConfirm() {
        return confirm;
    }
}
