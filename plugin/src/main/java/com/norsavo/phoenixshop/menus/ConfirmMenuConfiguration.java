/*
 * Describes a three-row accept-or-decline screen whose title and lore switch between sale and
 * purchase wording by the selling flag, and the no-argument constructor gives the purchase
 * version. ConfirmMenu renders decline and accept with its decide callbacks and shows item only
 * when it has a subject, filling %amount%, %item% and %price% from the values it was given.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.ItemConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.LoadFirst;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

/**
 * What the menu looks like by default.
 */
public class ConfirmMenuConfiguration extends ContainerConfiguration {
    @LoadFirst
    @Getter
    @ConfigField
    protected boolean disable;

    @Getter
    @ConfigField
    protected ItemConfiguration decline;

    @Getter
    @ConfigField
    protected ItemConfiguration accept;

    @Getter
    @ConfigField
    protected ItemConfiguration item;

    // Whether this confirms a sale rather than a purchase; kept so clone() builds the same texts.
    @Getter
    private final boolean selling;

    public ConfirmMenuConfiguration() {
        this(false);
    }

    public ConfirmMenuConfiguration(boolean selling) {
        this.selling = selling;

        settings.setType("CONFIRM");
        settings.setTitle(selling ? "Confirm Sale" : "Confirm Purchase");
        settings.setRows(3);

        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        disable = false;

        // The decline block starts at slot 0 and the accept block at slot 6, each with 3 and 3 as
        // its grid size, so in a nine-column, three-row chest they sit at the left and right
        // edges, apart from item at (5, 2).
        decline = new ItemConfiguration(SlotCompound.fromGrid(0, 3, 3),
                new ComplexMaterial(Material.RED_STAINED_GLASS_PANE),
                1, 0, null, false, "&cCancel",
                Lists.newArrayList("", selling ? "&6Left-Click: &eCancel the sale." : "&6Left-Click: &eCancel the purchase."),
                Lists.newArrayList());

        accept = new ItemConfiguration(SlotCompound.fromGrid(6, 3, 3),
                new ComplexMaterial(Material.GREEN_STAINED_GLASS_PANE),
                1, 0, null, false, "&aConfirm",
                Lists.newArrayList("", selling ? "&6Left-Click: &eSell them." : "&6Left-Click: &eBuy it."),
                Lists.newArrayList());

        // When selling, the lore shows what the player gets, in green, and when buying it shows
        // what they pay, in red.
        item = new ItemConfiguration(SlotCompound.from(5, 2),
                new ComplexMaterial(Material.PAPER),
                1, 0, null, false, "&e%amount%x &f%item%",
                Lists.newArrayList(selling ? "&7You get: &a%price%" : "&7Price: &c%price%"),
                Lists.newArrayList());
    }

    @Override
    public ConfirmMenuConfiguration clone() {
        return new ConfirmMenuConfiguration(selling);
    }
}
