/*
 * Extends the container settings with a pagination block. The block sets how page items flow
 * (direction and alignment), which slots hold them, the filler for unused page positions, and the
 * previous and next page buttons. The outer class is abstract, so a concrete container
 * configuration must extend it.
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

/**
 * Adds pagination settings to the container by default. If you don't intend to use pagination, please, use the
 * {@link ContainerConfiguration} instead.
 */
@Getter @Setter
public abstract class PaginatedContainerConfiguration extends ContainerConfiguration {

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PaginationConfiguration {

        @ConfigField
        protected PaginationSettings.ItemsDirection directionItems = PaginationSettings.ItemsDirection.HORIZONTAL;

        @ConfigField
        protected PaginationSettings.ItemsAlign alignItems = PaginationSettings.ItemsAlign.LEFT;

        @ConfigField
        private SlotCompound slots = new SlotCompound(10, 16);

        /**
         * Defaults to AIR, which Bukkit treats as an empty slot, with no name or lore.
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
         * Default button is an ARROW in slot 9, with a name holding a %page% token and one lore
         * line of alternating &a/&2 color codes and '<' marks.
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
                Lists.newArrayList(
                        "&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<&a<&2<"
                ),
                Lists.newArrayList()
        );

        /**
         * Mirrors previousItem, but in slot 17 with '>' marks.
         */
        @ConfigField
        protected ItemConfiguration nextItem = new ItemConfiguration(
                new SlotCompound(17),
                new ComplexMaterial(Material.ARROW),
                1,
                0,
                null,
                false,
                "&aNext page - Page %page%",
                Lists.newArrayList(
                        "&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>&a>&2>"
                ),
                Lists.newArrayList()
        );

        /**
         * Takes every setting but the direction, so directionItems keeps its HORIZONTAL default.
         */
        public PaginationConfiguration(PaginationSettings.ItemsAlign alignItems, SlotCompound slots, NonSlotItemConfiguration fillItem, ItemConfiguration previousItem, ItemConfiguration nextItem) {
            this.directionItems = this.directionItems;
            this.alignItems = alignItems;
            this.slots = slots;
            this.fillItem = fillItem;
            this.previousItem = previousItem;
            this.nextItem = nextItem;
        }

    }

    /**
     * Built with the no-argument constructor, so every pagination field starts at the defaults
     * above.
     */
    @ConfigField
    protected PaginationConfiguration pagination = new PaginationConfiguration();

}
