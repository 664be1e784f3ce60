/*
 * Default settings for the preview menu. It is four rows tall, its title comes from the %item%
 * placeholder, and refreshing is turned off. A black glass-pane bar with its tooltip hidden is
 * stored in the generic items map. A back arrow is exposed as a ConfigField, so PreviewLayout can
 * fetch it through the Lombok getter and attach its click handler.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.Getter;

import org.bukkit.Material;

@Getter
public class PreviewMenuConfiguration extends ContainerConfiguration {

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration back;

    public PreviewMenuConfiguration() {
        settings.setType("AUCTION_PREVIEW");
        settings.setTitle("%item%");
        // Four rows give 36 slots; PreviewLayout fills the first 27 with items and the last row is
        // left to the bar and the back button.
        settings.setRows(4);
        settings.setRefreshEnabled(false);
        settings.setRefreshRate(20);

        // Slots 27 to 30 and 32 to 35 cover the fourth row except slot 31.
        ContainerItemsConfiguration.ItemConfiguration bar = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromRange(27, 30).with(SlotCompound.fromRange(32, 35)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE),
                1, 0, null, false, "", Lists.newArrayList(), Lists.newArrayList());
        bar.setHideTooltip(true);
        // Unlike back, the bar has no field of its own; it exists only in items under the key
        // item-1.
        items.put("item-1", bar);

        back = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.from(5, 4), new ComplexMaterial(Material.ARROW),
                1, 0, null, false, "&cBack",
                Lists.newArrayList("", "&6Left-Click: &eGo back."), Lists.newArrayList());
    }

    @Override
    public PreviewMenuConfiguration clone() {
        // Like the listings configuration, clone returns a new instance with defaults instead of
        // copying fields.
        return new PreviewMenuConfiguration();
    }
}
