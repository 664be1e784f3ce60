/*
 * Shows a Boolean as a yes or no state and flips it on left click. When the icon is one of two
 * known dye or pane pairs, getData swaps it to match the value each time it is read.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class EditableBoolean extends EditableObject<Boolean> {

    @Deprecated
    public EditableBoolean(ComponentData data, Translatable displayType, Supplier<Boolean> object) {
        this(new SlotCompound(data.getSlot()), data, displayType, object.get());
    }

    public EditableBoolean(SlotCompound slot, ComponentData data, Translatable displayType, Boolean object) {
        super(slot, data, displayType, object);
        // The formatter unboxes the value, so it expects a non-null Boolean.
        setFormatter(value -> value ? Translatable.key("labels.yes-word") : Translatable.key("labels.no-word"));
        setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("labels.switch-state")), context ->
                safeSetValue(context.getContainerView(), !getValue().get(), true));
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        return Arrays.asList(_t(Translatable.key("layout.displays.state",
                "%type%", displayType,
                "%state%", formatter.apply(getValue().get())
        )));
    }

    @Override
    public ComponentData getData() {
        Material currentMaterial = super.getData().getItem().getType();
        switch (currentMaterial) {
            case LIME_DYE:
            case GRAY_DYE: {
                super.getData().setItem(new ItemStack(getValue().get() ? Material.LIME_DYE : Material.GRAY_DYE));
                break;
            }
            case RED_STAINED_GLASS_PANE:
            case LIME_STAINED_GLASS_PANE: {
                super.getData().setItem(new ItemStack(getValue().get() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE));
                break;
            }
        }
        return super.getData();
    }
}
