/*
 * Default settings for the own-listings menu. It passes type, title and empty-state text to
 * ListingEntriesMenuConfiguration, marks the bar slots, and defines three buttons as ConfigField
 * items. Their lore uses %waiting% and %watching%, which MyListingsLayout fills from the manager,
 * and Lombok's @Getter gives that layout access to each button.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

@Getter
public class MyListingsMenuConfiguration extends ListingEntriesMenuConfiguration {

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration collection;

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration history;

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration watchlist;

    public MyListingsMenuConfiguration() {
        super("AUCTION_LISTINGS", "My Auctions", "&cNo Listings Yet",
                "&7Hold an item and use the sell button.");

        // Ranges with equal ends pick a single slot, so the combined bar covers slots 45, 46, 48,
        // 50, 52 and 53.
        bar(SlotCompound.fromRange(45, 46).with(SlotCompound.fromRange(48, 48))
                .with(SlotCompound.fromRange(50, 50)).with(SlotCompound.fromRange(52, 53)));

        // %waiting% in this lore is replaced by the number of claims waiting for the viewer.
        collection = button(3, 6, Material.ENDER_CHEST, "&aCollection Bin",
                "&7Items and money waiting: &f%waiting%",
                "", "&6Left-Click: &eOpen your collection bin.");
        history = button(7, 6, Material.BOOK, "&aHistory",
                "&7What you bought and sold.",
                "", "&6Left-Click: &eSee your history.");
        // The lite edition does not render this button; the layout calls fillGap with it instead.
        watchlist = button(5, 1, Material.ENDER_EYE, "&aWatchlist",
                "&7Listings you are watching: &f%watching%",
                "", "&6Left-Click: &eOpen your watchlist.");
    }

    @Override
    public MyListingsMenuConfiguration clone() {
        // clone builds a new instance with these defaults rather than copying the current field
        // values.
        return new MyListingsMenuConfiguration();
    }
}
