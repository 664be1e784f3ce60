/*
 * Wraps the library's editable item slot so the item it reports in its component data always comes
 * back passed through EditorFacade.hideTooltips with true.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import org.bukkit.inventory.ItemStack;

/**
 * An editable item slot that shows its item with tooltips hidden (see
 * {@link EditorFacade#hideTooltips}).
 */
public class ItemSlotField extends EditableItem {

    public ItemSlotField(SlotCompound slot, ComponentData data, ItemStack current) {
        super(slot, data, current);
    }

    @Override
    public ComponentData getData() {
        // Runs on every call: the item inside the data object the parent returned is replaced, and
        // that same object is handed back.
        ComponentData data = super.getData();
        data.setItem(EditorFacade.hideTooltips(data.getItem(), true));
        return data;
    }
}
