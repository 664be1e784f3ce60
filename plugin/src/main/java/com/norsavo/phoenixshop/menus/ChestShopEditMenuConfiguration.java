/*
 * Holds the defaults for the five-row shop edit menu and the static item builders that the other
 * shop menus reuse. create chooses the class from the lite flag. The protected constructor lays
 * out the same buttons in two arrangements, shifting several columns when lite is false. The
 * discount, history and limit menu constructors call button, bar, back, entry and list. Changing
 * their slot maths or default arguments therefore changes those menus too.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

/**
 * The configuration for the chest shop edit menu.
 */
@Getter
public class ChestShopEditMenuConfiguration extends ContainerConfiguration {
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration close;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration item;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration amount;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration mode;
    /**
     * The explicit path attributes give these two fields the hyphenated keys buy-price and
     * sell-price.
     */
    @ConfigField(path = "buy-price") protected ContainerItemsConfiguration.ItemConfiguration buyPrice;
    @ConfigField(path = "sell-price") protected ContainerItemsConfiguration.ItemConfiguration sellPrice;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration glow;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration display;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration hologram;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration teleport;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration enabled;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration name;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration admin;
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration history;

    /**
     * Returns this class when lite is true and the PremiumChestShopEditMenuConfiguration subclass
     * otherwise, so callers pick the layout with one flag.
     */
    public static ChestShopEditMenuConfiguration create(boolean lite) {
        return lite ? new ChestShopEditMenuConfiguration() : new PremiumChestShopEditMenuConfiguration();
    }

    /**
     * The public no-argument constructor always yields the lite layout.
     */
    public ChestShopEditMenuConfiguration() {
        this(true);
    }

    protected ChestShopEditMenuConfiguration(boolean lite) {
        settings.setType("CHEST_SHOP_EDIT");
        settings.setTitle("Your Shop");
        settings.setRows(5);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        // Slots 36 to 44 are the last row of the 45 slots that five rows give, the same range that
        // bar(5) would produce.
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange(36, 44),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false,
                "", Lists.newArrayList(), Lists.newArrayList());
        bar.setHideTooltip(true);
        items.put("item-1", bar);
        // In the lite layout, row 3 holds glow, display, teleport and hologram at columns 3 to 6.
        // This pane fills column 7, so that row spans the same columns 3 to 7 as the five price
        // buttons above it.
        if (lite) {
            ContainerItemsConfiguration.ItemConfiguration gap = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(7, 3),
                    new ComplexMaterial(Material.GRAY_STAINED_GLASS_PANE), 1, 0, null, false,
                    "", Lists.newArrayList(), Lists.newArrayList());
            gap.setHideTooltip(true);
            items.put("item-2", gap);
        }
        close = button(5, 5, Material.FEATHER, "&cClose");
        // Each lite ? a : b column moves a row-2 button one step left when lite is false. For
        // example, item goes from column 3 to 2 and sellPrice from 7 to 6.
        item = button(lite ? 3 : 2, 2, Material.AIR, "Item",
                "By dropping an item here, you will be able to", "choose the item this sign sells or buys.");
        amount = button(lite ? 4 : 3, 2, Material.HOPPER, "Amount",
                "By clicking here, you will be able to set", "how many change hands in one click.");
        mode = button(lite ? 5 : 4, 2, Material.COMPARATOR, "Mode",
                "By clicking here, you will be able to choose", "whether players buy, sell or both on this sign.",
                "", "&cBuy: &7players buy out of your chest.", "&aSell: &7players sell into it and you pay.",
                "&6Buy & Sell: &7players can buy and sell.");
        buyPrice = button(lite ? 6 : 5, 2, Material.GOLD_INGOT, "Buy Price",
                "By clicking here, you will be able to set", "what a player pays you.", "",
                "&eAccepts 100, 1.5k or 2m.");
        sellPrice = button(lite ? 7 : 6, 2, Material.EMERALD, "Sell Price",
                "By clicking here, you will be able to set", "what you pay a player.", "",
                "&eAccepts 100, 1.5k or 2m.");
        glow = button(3, 3, Material.GLOW_ITEM_FRAME, "Mode Glow",
                "By clicking here, you will be able to make", "the item glow in the colour of its mode.", "",
                "&cRed: &7players buy here.", "&aGreen: &7players sell here.",
                "&6Gold: &7players buy and sell here.");
        display = button(4, 3, Material.ITEM_FRAME, "Display",
                "By clicking here, you will be able to choose", "how the item is shown on the chest.", "",
                "&fFloating: &7spins and bobs above the chest.", "&fLarge: &7the same, only bigger.",
                "&fGlass Case: &7turns slowly inside a glass case.", "&fFlat: &7lies still on the chest, like a frame.",
                "&fOrbit: &7copies circle above the chest.");
        // Without lite, hologram and teleport both sit in column 8, on rows 3 and 2. With lite
        // they move to (6, 3) and (5, 3).
        hologram = button(lite ? 6 : 8, 3, Material.OAK_SIGN, "Price Hologram",
                "By clicking here, you will be able to show", "the prices and stock above the item.");
        teleport = button(lite ? 5 : 8, lite ? 3 : 2, Material.ENDER_PEARL, "Allow Teleport",
                "By clicking here, you will be able to choose", "whether players can teleport to this shop",
                "from the shop list and the find menu.");
        enabled = button(2, 5, Material.LIME_DYE, "Enabled",
                "By clicking here, you will be able to stop", "every trade on this shop without removing it.");
        name = button(3, 5, Material.NAME_TAG, "Shop Name",
                "By clicking here, you will be able to give", "this shop a name for the shop list.", "",
                "&eUp to %max% characters, colour codes are removed.", "&eType - to clear it.");
        admin = button(7, 5, Material.COMMAND_BLOCK, "Admin Shop",
                "By clicking here, you will be able to turn", "this into a server-owned shop.", "",
                "&eIts stock never runs out or fills up.", "&eIt pays and takes no player's money.", "",
                "&eYou see this because you are op", "&e(phoenixshop.sign.admin).");
        history = button(8, 5, Material.WRITABLE_BOOK, "History",
                "By clicking here, you will be able to see", "the latest trades on this shop.", "",
                "&7Trades kept: &f%count%");
    }

    /**
     * Builds one item at the (x, y) slot pair with amount 1 and the given material and name. It
     * copies the lore varargs into a new mutable list, so a call with no lore lines gives an empty
     * lore list.
     */
    protected static ContainerItemsConfiguration.ItemConfiguration button(int x, int y, Material material, String name, String... loreLines) {
        return new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material), 1, 0, null, false,
                name, Lists.newArrayList(loreLines), Lists.newArrayList());
    }

    /**
     * Fills one whole row of nine with a black pane whose tooltip is hidden. Rows count from 1, so
     * row 4 gives slots 27 to 35 and row 6 gives 45 to 53. A row of 0 would give -9 to -1.
     */
    protected static ContainerItemsConfiguration.ItemConfiguration bar(int row) {
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange((row - 1) * 9, row * 9 - 1),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "",
                Lists.newArrayList(), Lists.newArrayList());
        bar.setHideTooltip(true);
        return bar;
    }

    /**
     * Places a feather back button at column 5 of the given row. With row 5 this is the same spot
     * as close in the edit menu.
     */
    protected static ContainerItemsConfiguration.ItemConfiguration back(int row) {
        return button(5, row, Material.FEATHER, "&6Go Back");
    }

    /**
     * Like button but with no slot, so nothing here fixes where the item appears; the history menu
     * builds its bought and sold entries this way.
     */
    protected static ContainerItemsConfiguration.NonSlotItemConfiguration entry(Material material, String name, String... loreLines) {
        return new ContainerItemsConfiguration.NonSlotItemConfiguration(new ComplexMaterial(material), 0, null, false, name,
                Lists.newArrayList(loreLines), Lists.newArrayList());
    }

    /**
     * Changes the given pagination settings in place. Items align left over the slots from
     * fromGrid(10, 3, 7), and the previous and next arrows sit at (1, 3) and (9, 3) with the
     * %page% token in their names.
     */
    protected static void list(PaginatedContainerConfiguration.PaginationConfiguration pagination) {
        pagination.setAlignItems(PaginationSettings.ItemsAlign.LEFT);
        pagination.setSlots(SlotCompound.fromGrid(10, 3, 7));
        pagination.setPreviousItem(button(1, 3, Material.ARROW, "&aPrevious page - Page %page%",
                "&7Go back a page."));
        pagination.setNextItem(button(9, 3, Material.ARROW, "&aNext page - Page %page%",
                "&7Go forward a page."));
    }

    @Override
    public ChestShopEditMenuConfiguration clone() {
        return new ChestShopEditMenuConfiguration();
    }
}
