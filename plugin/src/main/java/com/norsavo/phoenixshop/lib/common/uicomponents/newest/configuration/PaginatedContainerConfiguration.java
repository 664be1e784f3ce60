/*
 * Adds a pagination block to the container settings. The block holds how paged items flow and
 * align, the slots they occupy, an item used to pad unused positions, and the previous and next
 * page buttons. Defaults put paged items on a slot compound built from 10 and 16, with the arrow
 * buttons at 9 and 17 on either side. The five-argument constructor lets callers replace every
 * pagination setting except the direction, which always stays horizontal.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Material;

@Getter
@Setter
public abstract class PaginatedContainerConfiguration extends ContainerConfiguration {

    @ConfigField
    protected PaginationConfiguration pagination = new PaginationConfiguration();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PaginationConfiguration {

        /**
         * Only the no-argument and all-argument constructors can set a direction other than the
         * default; the five-argument constructor cannot.
         */
        @ConfigField
        protected PaginationSettings.ItemsDirection directionItems = PaginationSettings.ItemsDirection.HORIZONTAL;

        @ConfigField
        protected PaginationSettings.ItemsAlign alignItems = PaginationSettings.ItemsAlign.LEFT;

        @ConfigField
        private SlotCompound slots = new SlotCompound(10, 16);

        /**
         * Air as material means the padding item shows as an empty slot unless the configuration
         * overrides it.
         */
        @ConfigField
        protected NonSlotItemConfiguration fillItem = new NonSlotItemConfiguration(
                new ComplexMaterial(Material.AIR),
                0,
                "",
                false,
                "",
                Lists.newArrayList(),
                Lists.newArrayList()
        );

        /**
         * The name carries a %page% placeholder, and the slot is given as a single-slot compound.
         */
        @ConfigField
        protected ItemConfiguration previousItem = new ItemConfiguration(
                new SlotCompound(9),
                new ComplexMaterial(Material.ARROW),
                1,
                0,
                null,
                false,
                "&aPrevious page - Page %page%",
                Lists.newArrayList("&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<"),
                Lists.newArrayList()
        );

        @ConfigField
        protected ItemConfiguration nextItem = new ItemConfiguration(
                new SlotCompound(17),
                new ComplexMaterial(Material.ARROW),
                1,
                0,
                null,
                false,
                "&aNext page - Page %page%",
                Lists.newArrayList("&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>"),
                Lists.newArrayList()
        );

        /**
         * First resets every field to the same defaults the initializers use, then overwrites all
         * but the direction with the arguments as given. Arguments are stored without null checks
         * or copies, so a null argument replaces its default with null.
         */
        public PaginationConfiguration(PaginationSettings.ItemsAlign alignItems, SlotCompound slots, NonSlotItemConfiguration fillItem, ItemConfiguration previousItem, ItemConfiguration nextItem) {
            directionItems = PaginationSettings.ItemsDirection.HORIZONTAL;
            this.alignItems = PaginationSettings.ItemsAlign.LEFT;
            this.slots = new SlotCompound(10, 16);
            this.fillItem = new NonSlotItemConfiguration(
                    new ComplexMaterial(Material.AIR),
                    0,
                    "",
                    false,
                    "",
                    Lists.newArrayList(),
                    Lists.newArrayList()
            );
            this.previousItem = new ItemConfiguration(
                    new SlotCompound(9),
                    new ComplexMaterial(Material.ARROW),
                    1,
                    0,
                    null,
                    false,
                    "&aPrevious page - Page %page%",
                    Lists.newArrayList("&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<"),
                    Lists.newArrayList()
            );
            this.nextItem = new ItemConfiguration(
                    new SlotCompound(17),
                    new ComplexMaterial(Material.ARROW),
                    1,
                    0,
                    null,
                    false,
                    "&aNext page - Page %page%",
                    Lists.newArrayList("&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>"),
                    Lists.newArrayList()
            );
            // No parameter is named directionItems, so this assigns the field to itself and
            // HORIZONTAL from the reset stands.
            this.directionItems = directionItems;
            this.alignItems = alignItems;
            this.slots = slots;
            this.fillItem = fillItem;
            this.previousItem = previousItem;
            this.nextItem = nextItem;
        }
    }

}
