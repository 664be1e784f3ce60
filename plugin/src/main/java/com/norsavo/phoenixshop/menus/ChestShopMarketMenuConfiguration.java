/*
 * Supplies the default layout of the six-row market menu: a paginated entry grid, a bottom bar of
 * glass panes, close and order buttons, an empty-state item, and the text templates for each
 * market entry. Each configurable member is tagged with @ConfigField, and the constructor assigns
 * a default to every one of them, so a new instance is complete without loading anything.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.List;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Default layout of the market menu.
 */
@Getter
public class ChestShopMarketMenuConfiguration extends PaginatedContainerConfiguration {

    // --- Fixed chrome ---------------------------------------------------------

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration close;

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration order;

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration empty;

    // --- Labels ---------------------------------------------------------------

    /** One line of a menu; {@code %choice%} is replaced. */
    @ConfigField
    protected String choice;

    /**
     * Same template as choice but coloured &a instead of &7, so the selected option stands out
     * from the others.
     */
    @ConfigField(path = "choice-selected")
    protected String choiceSelected;

    // --- Entry ----------------------------------------------------------------

    /** Name of an entry; {@code %item%} is the stock display name. */
    @ConfigField(path = "entry.name")
    protected String entryName;

    /**
     * The %seller% and %buyer% placeholders each stand alone on a line, leaving room for a full
     * line such as the seller or no-seller template.
     */
    @ConfigField(path = "entry.lore")
    protected List<String> entryLore;

    /** Best price to buy the item from, with the shop that offers it. */
    @ConfigField(path = "entry.seller")
    protected String seller;

    /**
     * Counterpart to seller, without the %price% or %owner% placeholders.
     */
    @ConfigField(path = "entry.no-seller")
    protected String noSeller;

    /** Best price to be paid for the item, with the shop that pays it. */
    @ConfigField(path = "entry.buyer")
    protected String buyer;

    /**
     * Counterpart to buyer, likewise without placeholders.
     */
    @ConfigField(path = "entry.no-buyer")
    protected String noBuyer;

    public ChestShopMarketMenuConfiguration() {
        settings.setType("CHEST_SHOP_MARKET");
        settings.setTitle("Market");
        settings.setRows(6);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        pagination.setAlignItems(PaginationSettings.ItemsAlign.LEFT);
        // Uses the same grid arguments as the chest shop list menu, so entries in both menus
        // occupy the same slots.
        pagination.setSlots(SlotCompound.fromGrid(10, 3, 7));

        // Covers slots 45 to 48, 50, 52 and 53. Unlike the list menu's bar, 46 and 47 are covered
        // too because this menu has no filter or own-only button, which leaves only 49 and 51
        // open.
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange(45, 48)
            .with(SlotCompound.fromRange(50, 50))
            .with(SlotCompound.fromRange(52, 53)),
            new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        // The panes are decoration only, so their tooltip is hidden.
        bar.setHideTooltip(true);
        items.put("item-1", bar);

        // An air fill item keeps unused grid slots empty.
        pagination.setFillItem(new ContainerItemsConfiguration.NonSlotItemConfiguration(new ComplexMaterial(Material.AIR),
            0, null, false, "", Lists.newArrayList(), Lists.newArrayList()));
        // The previous and next arrows take columns 1 and 9 of row 3, the same spots as in the
        // list menu, and %page% appears in their lore.
        pagination.setPreviousItem(button(1, 3, Material.ARROW,
            "&aPrevious Page", "&7Page %page%", "", "&6Left-Click: &eGo to the previous page."));
        pagination.setNextItem(button(9, 3, Material.ARROW,
            "&aNext Page", "&7Page %page%", "", "&6Left-Click: &eGo to the next page."));

        close = button(5, 6, Material.FEATHER, "&cClose", "", "&6Left-Click: &eClose the menu.");
        order = button(7, 6, Material.COMPARATOR, "&aOrder",
            "&7Sort the items on the market.", "", "%choices%", "", "&6Left-Click: &eChange the order.");

        choice = "&7\u25aa %choice%";
        choiceSelected = "&a\u25aa %choice%";
        empty = button(5, 3, Material.BARRIER, "&cNothing On The Market",
            "&7No chest shop trades an item yet.");

        entryName = "&f%item%";
        entryLore = Lists.newArrayList("&7Prices for one item.",
            "",
            "%seller%",
            "%buyer%",
            "",
            "&7Shops selling: &f%sellers%",
            "&7Shops buying: &f%buyers%",
            "",
            "&6Left-Click: &eSee every shop for this item.");
        // Both templates fill %price% and %owner%. Prices to pay are shown in &c and offers
        // received in &a, matching the buy and sell colours of the list menu.
        seller = "&7Cheapest: &c%price% &7from &e%owner%";
        noSeller = "&7Cheapest: &8nobody sells it";
        buyer = "&7Best offer: &a%price% &7from &e%owner%";
        noBuyer = "&7Best offer: &8nobody buys it";
    }

    /**
     * Places a single item at column x and row y through SlotCompound.from, with amount 1. The
     * lore varargs are copied into a new mutable list.
     */
    private static ContainerItemsConfiguration.ItemConfiguration button(int x, int y, Material material, String displayName, String... lore) {
        return new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material),
            1, 0, null, false, displayName, Lists.newArrayList(lore), Lists.newArrayList());
    }

    @Override
    public ChestShopMarketMenuConfiguration clone() {
        // Builds a new instance from the constructor defaults; no field value of this object is
        // carried over.
        return new ChestShopMarketMenuConfiguration();
    }
}
