/*
 * Holds the default layout and text for a five-row auction sell menu whose fields, marked with
 * ConfigField, map to configuration keys, with Lombok generating getters. The constructor sets the
 * menu settings, a filler bar along the bottom row, eight single-slot buttons and short text
 * fragments. Lore lines carry %name% tokens for values filled in when the menu is drawn.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.ItemConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

/** Listing creation. */
@Getter
public class SellMenuConfiguration extends ContainerConfiguration {

    @ConfigField protected ItemConfiguration item;
    @ConfigField(path = "listing-type") protected ItemConfiguration listingType;
    @ConfigField protected ItemConfiguration price;
    @ConfigField protected ItemConfiguration duration;
    @ConfigField protected ItemConfiguration currency;
    @ConfigField protected ItemConfiguration cancel;
    @ConfigField protected ItemConfiguration confirm;
    @ConfigField protected ItemConfiguration guide;

    /**
     * Text fragments for the buttons: choice and choiceSelected wrap a %choice% token, and the two
     * labels are the alternatives for the price button's %price_label% token.
     */
    @ConfigField(path = "guide-none") protected String guideNone;
    @ConfigField protected String choice;
    @ConfigField(path = "choice-selected") protected String choiceSelected;
    @ConfigField(path = "price-label") protected String priceLabel;
    @ConfigField(path = "starting-label") protected String startingLabel;
    @ConfigField(path = "no-price") protected String noPrice;

    public SellMenuConfiguration() {
        settings.setType("AUCTION_SELL");
        settings.setTitle("Sell An Item");
        // Five rows give slots 0 to 44, so the bottom row is slots 36 to 44.
        settings.setRows(5);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // The filler covers slots 36, 37, 39, 41, 43 and 44. This leaves 38, 40 and 42 open, in
        // line with the guide, cancel and confirm buttons in columns 3, 5 and 7 of row 5.
        ItemConfiguration bar = new ItemConfiguration(
                SlotCompound.fromRange(36, 37).with(SlotCompound.fromRange(39, 39))
                        .with(SlotCompound.fromRange(41, 41)).with(SlotCompound.fromRange(43, 44)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null, false, "",
                Lists.newArrayList(), Lists.newArrayList());
        // The glass panes show no tooltip, so they act as plain background.
        bar.setHideTooltip(true);
        items.put("item-1", bar);

        this.item = button(5, 2, Material.PAPER, "",
                "", "&7Amount: &f%amount%", "", "&6Left-Click: &eChange the amount.");
        this.listingType = button(2, 3, Material.GOLD_INGOT, "&aListing Type",
                "&7How players get the item.", "", "%choices%", "", "&6Left-Click: &eChange the type.");
        // Because the name and lore use %price_label% rather than fixed text, one button can read
        // "Price" or "Starting Bid".
        this.price = button(4, 3, Material.GOLD_NUGGET, "&a%price_label%",
                "&7%price_label%: &a%price%", "", "&6Left-Click: &eSet the %price_label_lower%.");
        this.duration = button(6, 3, Material.CLOCK, "&aDuration",
                "&7How long it stays listed.", "", "%choices%", "",
                "&6Left-Click: &eNext duration.", "&6Right-Click: &ePrevious duration.");
        this.currency = button(8, 3, Material.SUNFLOWER, "&aCurrency",
                "&7What buyers pay with.", "", "%choices%", "", "&6Left-Click: &eChange the currency.");
        this.cancel = button(5, 5, Material.BARRIER, "&cCancel",
                "", "&6Left-Click: &eClose without listing.");
        // Once %tax% is replaced, the extra % stays after the value as a percent sign.
        this.confirm = button(7, 5, Material.LIME_DYE, "&aList It",
                "&7%price_label%: &a%price%", "&7Duration: &f%duration%", "&7Listing fee: &c%fee%",
                "&7Sales tax: &f%tax%%", "", "&6Left-Click: &eList the item.");
        this.guide = button(3, 5, Material.SPYGLASS, "&aPrice Guide",
                "&7What one of these sold for", "&7in the last &f%guide_days%&7 days.", "",
                "&7Average: &a%guide_average%", "&7Last sale: &a%guide_last%",
                "&7Sales: &f%guide_count%", "", "&6Left-Click: &eUse the average for your %amount%.");

        this.guideNone = "&8no sales yet";
        this.choice = "&7▪ %choice%";
        this.choiceSelected = "&a▪ %choice%";
        this.priceLabel = "Price";
        this.startingLabel = "Starting Bid";
        this.noPrice = "&cnot set";
    }

    /**
     * Builds a one-slot button with amount 1, using the same fixed arguments as the filler bar.
     * The varargs lore is turned into a new list.
     */
    private static ItemConfiguration button(int column, int row, Material material, String name, String... lore) {
        return new ItemConfiguration(SlotCompound.from(column, row),
                new ComplexMaterial(material), 1, 0, null, false, name,
                Lists.newArrayList(lore), Lists.newArrayList());
    }

    /**
     * Returns a fresh instance holding the constructor defaults, so values loaded into this object
     * are not carried into the result.
     */
    @Override
    public SellMenuConfiguration clone() {
        return new SellMenuConfiguration();
    }
}
