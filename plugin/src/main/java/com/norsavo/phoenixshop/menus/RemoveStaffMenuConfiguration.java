/*
 * Configures the confirm dialog for removing a staff member from a chest shop. It sets the
 * inherited type and title, then replaces the inherited `decline`, `accept` and `item` entries
 * with a red Cancel pane, a green Remove pane and a player head named by `%player%`.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import org.bukkit.Material;

public class RemoveStaffMenuConfiguration extends ConfirmMenuConfiguration {

    public RemoveStaffMenuConfiguration() {
        settings.setType("REMOVE_STAFF");
        settings.setTitle("Remove Staff");

        // Red pane with left-click lore saying the player stays on the staff.
        decline = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromGrid(0, 3, 3),
                new ComplexMaterial(Material.RED_STAINED_GLASS_PANE), 1, 0, null, false,
                "&cCancel", Lists.newArrayList("", "&6Left-Click: &eKeep them as staff."),
                Lists.newArrayList());

        // Green pane, built the same way as `decline` apart from its position, colour and text.
        accept = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.fromGrid(6, 3, 3),
                new ComplexMaterial(Material.GREEN_STAINED_GLASS_PANE), 1, 0, null, false,
                "&aRemove", Lists.newArrayList("", "&6Left-Click: &eRemove them from the staff."),
                Lists.newArrayList());

        // Placed with `SlotCompound.from` rather than `fromGrid`, unlike the two panes.
        item = new ContainerItemsConfiguration.ItemConfiguration(
                SlotCompound.from(5, 2),
                new ComplexMaterial(Material.PLAYER_HEAD), 1, 0, null, false,
                "&a%player%", Lists.newArrayList("&7They can no longer open or restock this shop."),
                Lists.newArrayList());
    }

    /**
     * Returns a new default instance, so the copy carries the constructor's values and none
     * changed later.
     */
    @Override
    public RemoveStaffMenuConfiguration clone() {
        return new RemoveStaffMenuConfiguration();
    }
}
