/*
 * Offers a popup choice among entity types that can be spawned, are alive and have a spawn-egg
 * item. Each entry is shown as its egg with tooltips hidden and as its humanized enum name. A null
 * value renders as the none label, and a right click clears the value.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * A popup list of spawnable mob types, rendered as their spawn eggs.
 */
public class SpawnerTypeField extends EditablePopupList<EntityType> {

    public SpawnerTypeField(SlotCompound slot, ComponentData data, Translatable label,
                            EntityType current, BooleanSupplier spawner) {
        // types() runs anew for each field built, scanning every EntityType value.
        super(slot, data, label, types(), current);

        // Each entry pairs the type with its egg icon, its humanized name and an empty list; egg()
        // is looked up again here for every entry.
        setParser(value -> new EditablePopupList.ListItem<>(
                value,
                EditorFacade.hideTooltips(new ItemStack(egg(value)), false),
                StringUtil.humanize(value.name()),
                Lists.newArrayList()));
        // Non-null values show the same humanized name the popup entries use.
        setFormatter(value -> value == null
                ? Translatable.key("labels.none")
                : Translatable.literal(StringUtil.humanize(value.name())));
        // Right click sets the value to null, which the formatter above then shows as labels.none.
        setClickAction(
                ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label),
                (component, ctx) -> component.safeSetValue(ctx.getContainerView(), null, true));

        // Flag the field while the item is not a spawner.
        addError(() -> !spawner.getAsBoolean(),
                Translatable.key("editor.item-display.errors.not-a-spawner"));
    }

    private static List<EntityType> types() {
        List<EntityType> types = new ArrayList<>();
        for (EntityType type : EntityType.values()) {
            // A type is listed only when all three checks pass, so a type with no egg item never
            // appears, even if it can be spawned.
            if (type.isSpawnable() && type.isAlive() && egg(type) != null) {
                types.add(type);
            }
        }
        return types;
    }

    private static Material egg(EntityType type) {
        // The name is formed by suffixing _SPAWN_EGG, e.g. ZOMBIE gives ZOMBIE_SPAWN_EGG; no
        // match, or a material that is not an item, yields null.
        Material egg = Materials.match(type.name() + "_SPAWN_EGG").orElse(null);
        return egg != null && egg.isItem() ? egg : null;
    }
}
