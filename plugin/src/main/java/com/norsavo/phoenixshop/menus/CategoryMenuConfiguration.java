/*
 * Holds the default layout and text for a paginated category menu. That layout is a six-row
 * container with a black glass border, a paged item area, previous, next and back buttons, and
 * lore templates for buy, sell, stock and hint lines. Fields marked with ConfigField are bound to
 * the named config paths. The constructor fills both those fields and the inherited settings,
 * pagination and items objects with their starting values.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;

import java.util.List;

import lombok.Getter;

/**
 * Lombok generates a getter for each field declared here, including the lore templates and the
 * back button.
 */
@Getter
public class CategoryMenuConfiguration extends PaginatedContainerConfiguration {

    // Lore sections for the listed items
    @ConfigField(path = "item-lore.buy") protected List<String> buyLore;
    @ConfigField(path = "item-lore.sell") protected List<String> sellLore;
    @ConfigField(path = "item-lore.stock") protected List<String> stockLore;
    @ConfigField(path = "item-lore.hint") protected String hint;

    // The back button on the bottom row
    @ConfigField(path = "back") protected ContainerItemsConfiguration.ItemConfiguration backItem;

    /**
     * Refresh is switched off, but a refresh rate of 20 is still stored alongside the flag.
     */
    public CategoryMenuConfiguration() {
        settings.setType("CATEGORY");
        settings.setTitle("%shop% > %category%");
        settings.setRows(6);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        pagination.setAlignItems(PaginationSettings.ItemsAlign.LEFT);
        pagination.setSlots(SlotCompound.fromGrid(10, 4, 7));

        // The whole border is a single item entry spread across the chained slot ranges, using a
        // black glass pane with an empty name and no lore.
        ContainerItemsConfiguration.ItemConfiguration border = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromRange(0, 9)
                        .with(SlotCompound.fromRange(17, 18))
                        .with(SlotCompound.fromRange(26, 27))
                        .with(SlotCompound.fromRange(35, 36))
                        .with(SlotCompound.fromRange(44, 48))
                        .with(SlotCompound.fromRange(50, 53)),
                new ComplexMaterial(XMaterial.BLACK_STAINED_GLASS_PANE.get()),
                1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        border.setHideTooltip(true);
        // Stored under the key item-1 in the inherited items map.
        items.put("item-1", border);

        // The fill item is air with an amount of 0.
        pagination.setFillItem(new ContainerItemsConfiguration.NonSlotItemConfiguration(new ComplexMaterial(XMaterial.AIR.get()), 0, null, false, "", Lists.newArrayList(), Lists.newArrayList()));
        // Previous, back and next all use y 6, at x 4, 5 and 6, so the back button sits between
        // the two page buttons.
        pagination.setPreviousItem(button(4, 6, XMaterial.ARROW, "&aPrevious Page",
                "&7Page %page%", "", "&6Left-Click: &eGo to the previous page."));
        pagination.setNextItem(button(6, 6, XMaterial.ARROW, "&aNext Page",
                "&7Page %page%", "", "&6Left-Click: &eGo to the next page."));

        // In the buy template, %deal%, %hot% and %sale% follow the price with no separators
        // between them.
        buyLore = Lists.newArrayList("&7Buy: &c%buy_price%%deal%%hot%%sale%");
        sellLore = Lists.newArrayList("&7Sell: &a%sell_price%");
        stockLore = Lists.newArrayList("&7Stock: &f%stock%");
        hint = "&6%click%: &e%action%.";

        backItem = button(5, 6, XMaterial.FEATHER, "&cBack", "", "&6Left-Click: &eGo back.");
    }

    /**
     * Builds a one-slot item at the given coordinates with an amount of 1. Guava copies the
     * varargs lore into a new mutable list, so a call with only a name gets an empty lore list.
     */
    private static ContainerItemsConfiguration.ItemConfiguration button(int x, int y, XMaterial material, String name, String... lore) {
        return new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material.get()), 1, 0, null, false, name, Lists.newArrayList(lore), Lists.newArrayList());
    }

    @Override
    public CategoryMenuConfiguration clone() {
        // Returns a fresh instance holding the constructor defaults, not a copy of this object's
        // current field values.
        return new CategoryMenuConfiguration();
    }

}
