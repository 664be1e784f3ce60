/*
 * Default layout of a shop's main menu: a four-row container titled with the shop name, a black
 * glass frame, a block of category slots, a chest template for category icons, and page, close and
 * deal buttons. Each field is bound to its configuration path by @ConfigField, and ShopMenu reads
 * the values through the Lombok getters.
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

/**
 * The icons of the category menu itself: the chrome around the categories and the page controls.
 */
@Getter
public class ShopMenuConfiguration extends ContainerConfiguration {

    /**
     * Slots the categories are dealt onto, in order, one page at a time.
     */
    @ConfigField(path = "category-slots")
    protected SlotCompound categorySlots;

    /**
     * Template shared by every category icon. It has no slot of its own, because each icon's slot
     * comes from categorySlots.
     */
    @ConfigField(path = "category")
    protected ContainerItemsConfiguration.NonSlotItemConfiguration categoryItem;

    @ConfigField(path = "close")
    protected ContainerItemsConfiguration.ItemConfiguration closeItem;

    @ConfigField(path = "previous-page")
    protected ContainerItemsConfiguration.ItemConfiguration previousPage;

    @ConfigField(path = "next-page")
    protected ContainerItemsConfiguration.ItemConfiguration nextPage;

    @ConfigField(path = "deal")
    protected ContainerItemsConfiguration.ItemConfiguration dealItem;

    /**
     * Sets only the defaults. Values loaded from configuration at the paths above replace them.
     */
    public ShopMenuConfiguration() {
        settings.setType("SHOP");
        settings.setTitle("%shop%");
        // Four rows of nine give slots 0 to 35.
        settings.setRows(4);
        // The container does not redraw on a timer, so the countdown redraws come from ShopMenu
        // instead.
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // Black glass panes frame the menu, with their tooltip hidden.
        ContainerItemsConfiguration.ItemConfiguration border = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange(0, 9)
                .with(SlotCompound.fromRange(17, 18))
                .with(SlotCompound.fromRange(26, 30))
                .with(SlotCompound.fromRange(32, 35)), new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        // Hides the tooltip so hovering the frame shows no name or lore.
        border.setHideTooltip(true);
        items.put("item-1", border);

        // Starts at slot 10, the second slot of the second row, just inside the frame.
        categorySlots = SlotCompound.fromGrid(10, 2, 7);

        categoryItem = new ContainerItemsConfiguration.NonSlotItemConfiguration(new ComplexMaterial(Material.CHEST), 0, null, false,
                "%category_colored%%sale%",
                Lists.newArrayList(
                        "%sale_ends%",
                        "%category_lore%",
                        "&7%items% %items_word%",
                        "",
                        "&6Left-Click: &eBrowse the category."
                ), Lists.newArrayList());

        previousPage = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(4, 4), new ComplexMaterial(Material.ARROW), 1, 0, null, false, "&aPrevious Page", Lists.newArrayList(
                "&7Page %page% of %pages%",
                "",
                "&6Left-Click: &eGo to the previous page."
        ), Lists.newArrayList());

        // %page% and %pages% are filled by ShopMenu, where %page% is the page the arrow leads to.
        nextPage = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(6, 4), new ComplexMaterial(Material.ARROW), 1, 0, null, false, "&aNext Page", Lists.newArrayList(
                "&7Page %page% of %pages%",
                "",
                "&6Left-Click: &eGo to the next page."
        ), Lists.newArrayList());

        closeItem = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(5, 4), new ComplexMaterial(Material.FEATHER), 1, 0, null, false, "&cClose", Lists.newArrayList(
                "",
                "&6Left-Click: &eClose the menu."
        ), Lists.newArrayList());

        // The %deal_...% placeholders are the ones ShopMenu.renderDeal supplies.
        dealItem = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(8, 4), new ComplexMaterial(Material.CLOCK), 1, 0, null, false, "&6Deal of the Day", Lists.newArrayList(
                "&7%deal_item% &8- &6%deal_discount%% off",
                "&7Now: %deal_price%",
                "&7Ends in &f%deal_ends%",
                "",
                "&6Left-Click: &eBuy the deal."
        ), Lists.newArrayList());
    }

    @Override
    public ShopMenuConfiguration clone() {
        // Builds a new instance holding the constructor's defaults.
        return new ShopMenuConfiguration();
    }

}
