/*
 * Holds the configurable buttons and texts of the auction house browser, together with their
 * defaults. The constructor passes the type, title and empty notice to the parent, lays a bar over
 * four bottom slots, and places each button through button(). The layout fills the %choices% line
 * of the category, type and order buttons from its option lists, using choice and choiceSelected
 * as the formats. clone returns a new default instance.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

/** The auction house browser: filters on the bottom bar, the listings above it, your own auctions at the top. */
@Getter
public class AuctionHouseMenuConfiguration extends ListingEntriesMenuConfiguration {

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration search;
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration category;
    @ConfigField(path = "listing-type")
    protected ContainerItemsConfiguration.ItemConfiguration listingType;
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration order;
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration listings;
    @ConfigField
    protected String choice;
    @ConfigField(path = "choice-selected")
    protected String choiceSelected;
    @ConfigField(path = "no-search")
    protected String noSearch;

    public AuctionHouseMenuConfiguration() {
        super("AUCTION_HOUSE", "Auction House", "&cNothing For Sale", "&7No listing matches right now.");
        // Four single-slot ranges, 45, 48, 50 and 53, are joined into one bar item; with 9 slots
        // per row they lie on the sixth row.
        bar(SlotCompound.fromRange(45, 45).with(SlotCompound.fromRange(48, 48))
                .with(SlotCompound.fromRange(50, 50)).with(SlotCompound.fromRange(53, 53)));

        search = button(3, 6, Material.OAK_SIGN, "&aSearch",
                "&7Find listings by item", "&7or seller name.", "",
                "&7Searching: &f%search%", "", "&6Left-Click: &eSearch.", "&6Right-Click: &eClear the search.");
        category = button(2, 6, Material.CHEST, "&aCategory",
                "&7Show one kind of item.", "", "%choices%", "",
                "&6Left-Click: &eNext category.", "&6Right-Click: &ePrevious category.");
        listingType = button(7, 6, Material.GOLD_INGOT, "&aListing Type",
                "&7Buy it now, auctions or both.", "", "%choices%", "", "&6Left-Click: &eChange the type.");
        order = button(8, 6, Material.COMPARATOR, "&aOrder",
                "&7Sort the listings.", "", "%choices%", "", "&6Left-Click: &eChange the order.");
        listings = button(5, 1, Material.WRITABLE_BOOK, "&aMy Auctions",
                "&7Your listings, collection bin", "&7and history.", "",
                "&7Your items on sale: &f%listings%&7/&f%limit%",
                "&7Items and money waiting: &f%waiting%", "", "&6Left-Click: &eOpen your auctions.");

        // %choice% is the per-option placeholder; the selected option uses the &a form.
        choice = "&7▪ %choice%";
        choiceSelected = "&a▪ %choice%";
        // This text is shown in place of %search% when no search is set.
        noSearch = "nothing";
    }

    @Override
    public AuctionHouseMenuConfiguration clone() {
        // Returns the defaults, not a copy of any loaded values.
        return new AuctionHouseMenuConfiguration();
    }
}
