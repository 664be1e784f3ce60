/*
 * Sets the defaults for a three-row preview menu. A grey pane filler covers every slot but one,
 * and a paper item sits at (5, 2). The constructor fills the inherited settings and items
 * directly. The preview item is kept in its own @ConfigField rather than in the items map.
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
 * The configuration for the chest item preview menu.
 */
@Getter
public class ChestPreviewMenuConfiguration extends ContainerConfiguration {
    @ConfigField protected ContainerItemsConfiguration.ItemConfiguration item;

    public ChestPreviewMenuConfiguration() {
        settings.setType("CHEST_PREVIEW");
        settings.setTitle("Item Preview");
        settings.setRows(3);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);
        // The ranges 0-12 and 14-26 leave only slot 13 uncovered, the middle of the 27 slots that
        // three rows of nine give.
        ContainerItemsConfiguration.ItemConfiguration filler = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.fromRange(0, 12)
                .with(SlotCompound.fromRange(14, 26)), new ComplexMaterial(Material.GRAY_STAINED_GLASS_PANE),
                1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        filler.setHideTooltip(true);
        items.put("item-1", filler);
        item = new ContainerItemsConfiguration.ItemConfiguration(SlotCompound.from(5, 2), new ComplexMaterial(Material.PAPER),
                1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
    }

    @Override
    public ChestPreviewMenuConfiguration clone() {
        return new ChestPreviewMenuConfiguration();
    }
}
