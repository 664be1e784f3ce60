/*
 * Holds the bundle menu's configurable layout, with each field read from the config path named by
 * @ConfigField and the constructor supplying only the defaults. By default the container has 5
 * rows: the top 27 slots take the bundle, a glass bar fills the bottom row, and three buttons sit
 * in its gaps. BundleLayout asks slots() which top slots belong to the bundle. It also builds the
 * duration button's %choices% lines from choice and choiceSelected, one line per duration.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Lombok generates the getters that BundleLayout calls, such as getDuration(), getCancel(),
 * getConfirm(), getChoice() and getChoiceSelected().
 */
@Getter
public class BundleMenuConfiguration extends ContainerConfiguration {

    /** Where the items going up for sale sit, picked up and laid down like any other inventory. */
    @ConfigField(path = "drop-slots")
    protected SlotCompound dropSlots;

    /** Cycles between the selectable durations. */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration duration;

    /**
     * Closing through this button never marks the viewer as confirmed, so BundleLayout.onClose
     * gives the items back instead of listing them.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration cancel;

    /**
     * Its lore uses the placeholders that BundleLayout.placeholders supplies: %type%,
     * %price_label%, %price%, %duration% and %fee%.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration confirm;

    /**
     * The line for each duration that is not selected, with %choice% replaced by the duration
     * text; choiceSelected is used for the one currently chosen.
     */
    @ConfigField
    protected String choice;

    @ConfigField(path = "choice-selected")
    protected String choiceSelected;

    public BundleMenuConfiguration() {
        this.settings.setType("AUCTION_BUNDLE");
        this.settings.setTitle("Make A Bundle");
        this.settings.setRows(5);
        this.settings.setRefreshEnabled(false);
        this.settings.setRefreshRate(20);

        // The bar covers 36, 37, 39, 41, 43 and 44 of the bottom row (36–44), leaving 38, 40 and
        // 42 free.
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromRange(36, 37).with(SlotCompound.fromRange(39, 39)).with(SlotCompound.fromRange(41, 41)).with(SlotCompound.fromRange(43, 44)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE),
                1, 0, null,
                false, "",
                Lists.newArrayList(), Lists.newArrayList()
        );
        bar.setHideTooltip(true);
        this.items.put("item-1", bar);

        // fromRange includes both ends, as fromRange(39, 39) naming a single slot shows, so 0–26
        // is the top three rows, 27 slots.
        this.dropSlots = SlotCompound.fromRange(0, 26);
        // BundleLayout swaps the "%choices%" lore line for one line per configured duration
        // through withLines.
        this.duration = button(3, 5, Material.CLOCK, "&aDuration",
                "&7How long it stays listed.", "", "%choices%", "", "&6Left-Click: &eNext duration.", "&6Right-Click: &ePrevious duration.");
        this.cancel = button(5, 5, Material.BARRIER, "&cCancel", "", "&6Left-Click: &eClose and get your items back.");
        this.confirm = button(7, 5, Material.LIME_DYE, "&aList It",
                "&7Type: &f%type%", "&7%price_label%: &a%price%", "&7Duration: &f%duration%",
                "&7Listing fee: &c%fee%", "", "&7Put the items you want to sell", "&7together in the slots above.",
                "", "&6Left-Click: &eList the bundle.");
        this.choice = "&7\u25aa %choice%";
        this.choiceSelected = "&a\u25aa %choice%";
    }

    /** The drop slot list as plain slots. */
    public List<Integer> slots() {
        // A fresh list on each call; if drop-slots is unset it is empty, so isDropSlot is false
        // for every slot and the bundle takes nothing.
        List<Integer> slots = new ArrayList<>();
        if (this.dropSlots != null) {
            for (Integer slot : this.dropSlots) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * Builds a one-slot button at column x, row y with the given name and lore.
     */
    private static ContainerItemsConfiguration.ItemConfiguration button(int x, int y, Material material,
                                                                        String name, String... lore) {
        return new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.from(x, y), new ComplexMaterial(material), 1, 0, null,
                false, name, Lists.newArrayList(lore), Lists.newArrayList());
    }

    @Override
    public BundleMenuConfiguration clone() {
        return new BundleMenuConfiguration();
    }
}
