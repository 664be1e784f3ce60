/*
 * Edits an item's look rather than the stack itself: a drop from the cursor stores a clone with
 * its amount forced to 1, through safeSetValue so modifiers and rollback apply. onPrepare stops
 * clicks in the player's own inventory from being cancelled so an item can be picked up. The
 * description lists the material, a positive custom model data and a non-empty item model in fixed
 * English text. With no value, the slot shows fillItem and the text "None".
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Accessors(chain = true)
public class EditableItemAppearance extends EditableObject<ItemStack> {

    /**
     * Placeholder shown in the slot while the value is null or air.
     */
    @Getter @Setter private Material fillItem = Material.BLACK_STAINED_GLASS_PANE;

    public EditableItemAppearance(SlotCompound slot, ComponentData data, ItemStack object) {
        super(slot, data, null, object);
        prepareActions();
    }

    public EditableItemAppearance(SlotCompound slot, ComponentData data, MutableData<ItemStack> mutableData) {
        super(slot, data, null, mutableData);
        prepareActions();
    }

    private void prepareActions() {
        setClickAction(ClickAction.REPLACE(ClickAction.ClickType.DRAG_DROP, Translatable.key("labels.material")), ctx -> {
            // Empty or null cursors are always ignored, so a drag can replace the appearance but
            // never clear it.
            if(ctx.getCursor() == null || ctx.getCursor().getType() == Material.AIR) return;
            safeSetValue(ctx.getContainerView(), extractAppearance(ctx.getCursor()), true);
        });
    }

    /**
     * Example: a stack of 64 is stored as a single item; everything else copied by the clone is
     * kept.
     */
    private static ItemStack extractAppearance(ItemStack source) {
        ItemStack clone = source.clone();
        clone.setAmount(1);
        return clone;
    }

    @Override
    public void onPrepare(ContainerView containerView) {
        containerView.setCancelOnOtherInventoryClick(false);
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext ctx) {
        List<String> display = new ArrayList<>();
        ItemStack value = getValue().get();
        if(value == null || value.getType() == Material.AIR) {
            display.add("§7None");
            return display;
        }

        // The material enum name is humanized for display.
        display.add("§fMaterial: §7" + StringUtil.humanize(value.getType().name()));

        ItemBuilder builder = ItemBuilder.of(value);
        // Only a positive value is listed; zero or less is treated as having no custom model data.
        int cmd = builder.getCustomModelData();
        if(cmd > 0) display.add("§fCustom Model Data: §7" + cmd);

        String itemModel = builder.getItemModel();
        // Listed only when the item model is non-null and non-empty.
        if(itemModel != null && !itemModel.isEmpty()) display.add("§fItem Model: §7" + itemModel);
        return display;
    }

    @Override
    public ComponentData getData() {
        ItemStack value = getValue().get();
        // The data item is rewritten on each call so the slot mirrors the current appearance,
        // falling back to fillItem when the value is empty.
        super.getData().setItem((value != null && value.getType() != Material.AIR)
                ? value : new ItemStack(fillItem));
        return super.getData();
    }
}
