/*
 * An item editor with the same drag-and-drop handling and slot icon as EditableItem, but it
 * renders no description lines.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

public class EditableIcon extends EditableItem {

    /**
     * The supplier is read once, during construction in EditableItem.
     */
    @Deprecated
    public EditableIcon(ComponentData data, Supplier<ItemStack> object) {
        super(data, object);
    }

    public EditableIcon(SlotCompound slot, ComponentData data, ItemStack object) {
        super(slot, data, object);
    }

    public EditableIcon(SlotCompound slot, ComponentData data, MutableData<ItemStack> mutableData) {
        super(slot, data, mutableData);
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext ctx) {
        return Collections.emptyList();
    }
}
