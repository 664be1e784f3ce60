/*
 * Configures paginated layouts: how items are aligned and directed, plus the previous-page and
 * next-page controllers with their slots, material, custom model data, optional item model and
 * translatable name and lore. Defaults are left alignment, horizontal direction, and arrow
 * controllers whose text comes from translation keys and whose slot compounds are empty. Three of
 * the explicit constructors keep the default controllers and replace only their slot compounds.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.data;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.bukkit.Material;

/**
 * The generated all-args constructor takes align, direction, previous and next controller in field
 * order; the no-args one keeps every default.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class PagingData {
    private PaginationSettings.ItemsAlign itemsAlign = PaginationSettings.ItemsAlign.LEFT;
    private PaginationSettings.ItemsDirection itemsDirection = PaginationSettings.ItemsDirection.HORIZONTAL;

    /**
     * Field initializers run before any constructor body, so each instance gets its own controller
     * objects, and the slot changes made in the constructors below never touch another instance.
     */
    private PaginationController previousPageController = new PaginationController(new SlotCompound(), new ComplexMaterial(Material.ARROW), 0, Translatable.key("layout.extras.previous-page.title"), Translatable.key("layout.extras.previous-page.description"));
    private PaginationController nextPageController = new PaginationController(new SlotCompound(), new ComplexMaterial(Material.ARROW), 0, Translatable.key("layout.extras.next-page.title"), Translatable.key("layout.extras.next-page.description"));


    /**
     * Each int slot is wrapped in a SlotCompound; direction stays horizontal.
     */
    public PagingData(PaginationSettings.ItemsAlign align, int previousPageControllerSlot, int nextPageControllerSlot) {
        this.itemsAlign = align;
        // slotsCompound is private to the nested class but writable here, because Java lets an
        // outer class reach its nested class's private members; it is also the only non-final
        // controller field.
        this.previousPageController.slotsCompound = new SlotCompound(previousPageControllerSlot);
        this.nextPageController.slotsCompound = new SlotCompound(nextPageControllerSlot);
    }

    public PagingData(PaginationSettings.ItemsAlign align, SlotCompound previousPageControllerSlot, SlotCompound nextPageControllerSlot) {
        this.itemsAlign = align;
        this.previousPageController.slotsCompound = previousPageControllerSlot;
        this.nextPageController.slotsCompound = nextPageControllerSlot;
    }

    /**
     * Replaces both controllers outright, so their default material and text are dropped too.
     */
    public PagingData(PaginationSettings.ItemsAlign align, PaginationController previousPageController, PaginationController nextPageController) {
        this.itemsAlign = align;
        this.previousPageController = previousPageController;
        this.nextPageController = nextPageController;
    }

    /**
     * Apart from the all-args constructor, this is the only constructor that sets the item
     * direction.
     */
    public PagingData(PaginationSettings.ItemsAlign align, PaginationSettings.ItemsDirection direction, SlotCompound previousPageControllerSlot, SlotCompound nextPageControllerSlot) {
        this.itemsAlign = align;
        this.itemsDirection = direction;
        this.previousPageController.slotsCompound = previousPageControllerSlot;
        this.nextPageController.slotsCompound = nextPageControllerSlot;
    }

    /**
     * Settings for one page-turn button. The generated all-args constructor takes slots, material,
     * custom model data, item model, name and lore in that order. The deprecated constructors wrap
     * literal strings with Translatable.literal or omit the item model, which is then null.
     */
    @Getter
    @AllArgsConstructor
    public static class PaginationController {
        private SlotCompound slotsCompound;
        private final ComplexMaterial material;
        private final int customModelData;
        private final String itemModel;
        private final Translatable name;
        private final Translatable lore;

        @Deprecated
        public PaginationController(SlotCompound slots, ComplexMaterial material, int customModelData, String itemModel, String name, List<String> lore) {
            this.slotsCompound = slots;
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = itemModel;
            this.name = Translatable.literal(name);
            this.lore = Translatable.literal(lore);
        }

        @Deprecated
        public PaginationController(SlotCompound slots, ComplexMaterial material, int customModelData, String name, List<String> lore) {
            this.slotsCompound = slots;
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = null;
            this.name = Translatable.literal(name);
            this.lore = Translatable.literal(lore);
        }

        @Deprecated
        public PaginationController(SlotCompound slots, ComplexMaterial material, int customModelData, Translatable name, Translatable lore) {
            this.slotsCompound = slots;
            this.material = material;
            this.customModelData = customModelData;
            this.itemModel = null;
            this.name = name;
            this.lore = lore;
        }
    }

}
