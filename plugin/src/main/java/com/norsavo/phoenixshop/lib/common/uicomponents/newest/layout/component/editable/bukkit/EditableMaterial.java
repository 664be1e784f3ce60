/*
 * Popup-list editor for choosing a Material: options are shown as items of that material, and the
 * component's own icon follows the current value. It drops unusable options, supplies the parser
 * that turns each Material into a list entry, and overrides setValue so a change applies
 * modifiers, stores the value and notifies the change callback.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class EditableMaterial extends EditablePopupList<Material> {

    /**
     * @deprecated Use {@link EditableMaterial#EditableMaterial(SlotCompound, ComponentData, List, Material)} instead.
     */
    @Deprecated
    public EditableMaterial(ComponentData data, List<Material> options, Supplier<Material> object) {
        this(new SlotCompound(data.getSlot()), data, options, object.get());
    }

    public EditableMaterial(SlotCompound slot, ComponentData data, List<Material> options, Material object) {
        super(slot, data, Translatable.key("labels.material"), options, object);

        // Null and AIR are dropped because each option becomes an ItemStack of that material.
        // removeIf needs the options list held by the parent to be mutable.
        this.options.removeIf(m -> m == null || m == Material.AIR);

        // Each entry carries the material, an item icon of it, a humanized name from StringUtil
        // and an empty extra list.
        setParser((material) -> new ListItem<>(
                material,
                new ItemStack(material),
                StringUtil.humanize(material),
                Lists.newArrayList()
        ));
    }

    @Override
    public ComponentData getData() {
        // The icon is rebuilt from the current value on every call, so the slot always shows the
        // selected material.
        super.getData().setItem(new ItemStack(getValue().get()));
        return super.getData();
    }

    @Override
    public void setValue(Material object) throws Exception {
        // The single-argument form always applies the value modifiers.
        setValue(object, true);
    }

    @Override
    public void setValue(Material object, boolean applyModifiers) throws Exception {
        // Modifiers may replace the value; the stored result, read back through getValue(), is
        // what onValueChange receives, not the original argument.
        object = applyModifiers ? applyValueModifiers(object) : object;
        setRawValue(object);
        if (onValueChange != null)
            onValueChange.accept(getValue().get());
    }
}
