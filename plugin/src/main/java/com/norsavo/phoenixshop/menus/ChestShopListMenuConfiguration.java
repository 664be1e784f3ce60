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
 * Default layout of the chest shop list menu.
 */
@Getter
public class ChestShopListMenuConfiguration extends PaginatedContainerConfiguration {

    /**
     * Kept so that clone() can rebuild the defaults with the same title.
     */
    private final String defaultTitle;

    // --- Fixed chrome ---------------------------------------------------------

    /** Closes the menu. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration close;

    /** Changes the sell/buy/both filter. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration filter;

    /** Changes the order of the shops. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration order;

    /**
     * Toggles "own shops only". The two variants swap with the current state.
     */
    @ConfigField(path = "own-only.on")
    protected ContainerItemsConfiguration.ItemConfiguration ownOnlyOn;

    /**
     * Shares slot (2, 6) with ownOnlyOn, so only one of the two should be drawn at a time.
     */
    @ConfigField(path = "own-only.off")
    protected ContainerItemsConfiguration.ItemConfiguration ownOnlyOff;

    /** Shown when the filter matches no shop at all. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration empty;

    /** The price overview of the current item. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration stats;

    /** Shown in place of a figure that has no value. */
    @ConfigField(path = "stats-none")
    protected String statsNone;

    // --- Labels ---------------------------------------------------------------

    /** One line of a filter/order menu; {@code %choice%} is replaced. */
    @ConfigField
    protected String choice;

    /** The choice that is currently active. */
    @ConfigField(path = "choice-selected")
    protected String choiceSelected;

    // --- Shop entry -----------------------------------------------------------

    /** Name of an entry; {@code %item%} is the stock display name. */
    @ConfigField(path = "entry.name")
    protected String entryName;

    /** Name of an entry showing the name the shopkeeper gave the stock. */
    @ConfigField(path = "entry.named")
    protected String entryNamed;

    /** Lore of an entry. */
    @ConfigField(path = "entry.lore")
    protected List<String> entryLore;

    /** Stock line; {@code %stock%} is the amount left in the chest. */
    @ConfigField(path = "entry.stock")
    protected String entryStock;

    /** Room line; {@code %room%} is the amount the chest still accepts. */
    @ConfigField(path = "entry.room")
    protected String entryRoom;

    /** What {@code %stock%} and {@code %room%} show when the amount is unknown. */
    @ConfigField(path = "entry.unknown")
    protected String entryUnknown;

    /** Extra lore added when the shop can be teleported to. */
    @ConfigField(path = "entry.teleport-lore")
    protected List<String> teleportLore;

    /** Extra lore added when the shop can be traded with from the menu. */
    @ConfigField(path = "entry.trade-lore")
    protected List<String> tradeLore;

    /** Price line. */
    @ConfigField(path = "prices.buy")
    protected String buyPrice;

    /**
     * Used when the shop only sells; %price% is replaced.
     */
    @ConfigField(path = "prices.sell")
    protected String sellPrice;

    /**
     * Used when the shop both buys and sells; takes %buy% and %sell% instead of %price%.
     */
    @ConfigField(path = "prices.both")
    protected String bothPrices;

    public ChestShopListMenuConfiguration(String defaultTitle) {
        this.defaultTitle = defaultTitle;

        // Six rows give 54 slots, 0 to 53. The bottom row is 45 to 53, which holds the bar and the
        // row-6 buttons.
        settings.setType("CHEST_SHOP_LIST");
        settings.setTitle(defaultTitle);
        settings.setRows(6);
        // With refresh off, the menu redraws only when something asks it to. The rate of 20 stays
        // as a default in case refresh is switched on in the config.
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // With LEFT alignment a partly filled page fills the grid from its first slots. The 7x3
        // grid holds 21 shops per page.
        pagination.setAlignItems(PaginationSettings.ItemsAlign.LEFT);
        // A 7x3 grid.
        pagination.setSlots(SlotCompound.fromGrid(10, 3, 7));

        // The bar covers 45, 48, 50, 52 and 53 and leaves 46, 47, 49 and 51 open. Those open slots
        // are where the row-6 buttons at columns 2, 3, 7 and 5 are placed. Moving a button onto a
        // bar slot makes the two items collide.
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange(45, 45)
            .with(SlotCompound.fromRange(48, 48))
            .with(SlotCompound.fromRange(50, 50))
            .with(SlotCompound.fromRange(52, 53)),
            new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        // The panes are only decoration, so they show no tooltip.
        bar.setHideTooltip(true);
        items.put("item-1", bar);

        // AIR leaves the unused grid slots of the last page empty.
        pagination.setFillItem(new ContainerItemsConfiguration.NonSlotItemConfiguration(new ComplexMaterial(Material.AIR),
            0, null, false, "", Lists.newArrayList(), Lists.newArrayList()));
        // Columns 1 and 9 of row 3 sit on either side of the grid, which spans columns 2 to 8.
        pagination.setPreviousItem(button(1, 3, Material.ARROW,
            "&aPrevious Page", "&7Page %page%", "", "&6Left-Click: &eGo to the previous page."));
        pagination.setNextItem(button(9, 3, Material.ARROW,
            "&aNext Page", "&7Page %page%", "", "&6Left-Click: &eGo to the next page."));

        close = button(5, 6, Material.FEATHER, "&cClose", "", "&6Left-Click: &eClose the menu.");
        // %choices% is expanded into one line per filter value, each formatted with choice or
        // choiceSelected.
        filter = button(3, 6, Material.HOPPER, "&aFilter",
            "&7Show the shops that sell, buy or both.", "", "%choices%", "", "&6Left-Click: &eChange the filter.");
        order = button(7, 6, Material.COMPARATOR, "&aOrder",
            "&7Sort the shops by their price for one item.", "", "%choices%", "", "&6Left-Click: &eChange the order.");
        // ownOnlyOn and ownOnlyOff share a slot and swap with the current state.
        ownOnlyOn = button(2, 6, Material.LIME_DYE, "&aShow Only My Own",
            "&7Only your own chest shops are listed.", "", "&6Left-Click: &eShow every chest shop.");
        ownOnlyOff = button(2, 6, Material.GRAY_DYE, "&7Show Only My Own",
            "&7Every chest shop is listed.", "", "&6Left-Click: &eShow only your own chest shops.");
        // Any figure here that has no value is shown as statsNone.
        stats = button(5, 1, Material.KNOWLEDGE_BOOK, "&aPrice Overview",
            "&7Prices for one item, in %currency%.", "",
            "&7Shops selling: &f%sellers%",
            "&7Lowest price: &c%lowest-buy%",
            "&7Average price: &c%average-buy%",
            "",
            "&7Shops buying: &f%buyers%",
            "&7Best offer: &a%highest-sell%",
            "&7Average offer: &a%average-sell%",
            "",
            "&7Recent trades: &f%trades%",
            "&7Average traded price: &e%average-traded%");
        statsNone = "&8-";
        choice = "&7\u25aa %choice%";
        choiceSelected = "&a\u25aa %choice%";
        // (5, 3) is a slot inside the shop grid, so this item shows where the list would be.
        empty = button(5, 3, Material.BARRIER, "&cNo Shops Found",
            "&7No chest shop matches this filter.");

        entryName = "&f%item%";
        entryNamed = "&f%name% &7(%item%)";
        entryLore = Lists.newArrayList(
            "&7Owner: &e%owner%",
            "&7Amount: &e%amount%",
            "&7Price: %prices%"
        );
        entryStock = "&7In stock: &a%stock%";
        entryRoom = "&7Room left: &e%room%";
        entryUnknown = "&8?";
        teleportLore = Lists.newArrayList("&6Left-Click: &eTeleport to the shop.");
        tradeLore = Lists.newArrayList("&6Right-Click: &eTrade from here.");
        buyPrice = "&fBuy &c%price%";
        sellPrice = "&fSell &a%price%";
        bothPrices = "&fBuy &c%buy%&7, &fSell &a%sell%";
    }

    /**
     * Builds a single-slot item at column x of row y with amount 1 and the given name and lore.
     * The lore array is copied into a new list.
     */
    private static ContainerItemsConfiguration.ItemConfiguration button(int x, int y, Material material, String displayName, String... lore) {
        return new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material),
            1, 0, null, false, displayName, Lists.newArrayList(lore), Lists.newArrayList());
    }

    /**
     * Builds a fresh default layout rather than copying fields; only defaultTitle carries over.
     */
    @Override
    public ChestShopListMenuConfiguration clone() {
        return new ChestShopListMenuConfiguration(defaultTitle);
    }
}
