package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Generated;

import org.bukkit.Material;

/** Parts shared by the auction house pages: paging, the close and back buttons and the empty notice. */
public abstract class AuctionListMenuConfiguration extends PaginatedContainerConfiguration {

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration close;
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration back;
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration empty;

    protected AuctionListMenuConfiguration(final String type, final String title,
                                           final String emptyName, final String emptyLore) {
        settings.setType(type);
        settings.setTitle(title);
        settings.setRows(6);

        settings.setRefreshEnabled(true);
        settings.setRefreshRate(20);

        pagination.setAlignItems(PaginationSettings.ItemsAlign.LEFT);
        pagination.setSlots(SlotCompound.fromGrid(10, 3, 7));
        pagination.setFillItem(new ContainerItemsConfiguration.NonSlotItemConfiguration(
                new ComplexMaterial(Material.AIR), 0, null, false,
                "", Lists.newArrayList(), Lists.newArrayList()
        ));

        pagination.setPreviousItem(button(1, 3, Material.ARROW, "&aPrevious Page",
                "&7Page %page%", "", "&6Left-Click: &eGo to the previous page."));
        pagination.setNextItem(button(9, 3, Material.ARROW, "&aNext Page",
                "&7Page %page%", "", "&6Left-Click: &eGo to the next page."));

        close = button(5, 6, Material.FEATHER, "&cClose", "", "&6Left-Click: &eClose the menu.");
        back = button(5, 6, Material.ARROW, "&cBack", "", "&6Left-Click: &eGo back to the auction house.");
        empty = button(5, 3, Material.GRAY_DYE, emptyName, emptyLore);
    }

    protected void bar(final SlotCompound slots) {
        final ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(
                slots, new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE),
                1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList()
        );
        bar.setHideTooltip(true);
        items.put("item-1", bar);
    }

    protected static ContainerItemsConfiguration.ItemConfiguration button(final int x, final int y,
                                                                          final Material material,
                                                                          final String name, final String... lore) {
        return new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.from(x, y), new ComplexMaterial(material), 1, 0, null, false,
                name, Lists.newArrayList(lore), Lists.newArrayList()
        );
    }

    @Generated public ContainerItemsConfiguration.ItemConfiguration getClose() { return close; }
    @Generated public ContainerItemsConfiguration.ItemConfiguration getBack() { return back; }
    @Generated public ContainerItemsConfiguration.ItemConfiguration getEmpty() { return empty; }
}
