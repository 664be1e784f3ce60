/*
 * Edits an ItemStack by letting the viewer drop the item on their cursor onto the slot. The
 * drag-drop action clones the cursor and stores it through safeSetValue, so modifiers, validators
 * and rollback all apply. onPrepare stops clicks in the player's own inventory from being
 * cancelled so they can pick up an item to drop. The slot shows the stored item, or a fillItem
 * placeholder when the value is null or air. The description is translated from the item's name
 * and lore.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.text.Text;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Accessors(chain = true)
public class EditableItem extends EditableObject<ItemStack> {

    @Getter @Setter private Material fillItem = Material.IRON_BARS;
    /**
     * When true, a drop with an empty cursor is ignored instead of clearing the value.
     */
    @Getter @Setter private boolean ignoreEmptyHand = true;

    @Deprecated
    public EditableItem(ComponentData data, Supplier<ItemStack> object) {
        // The supplier is evaluated once here, and the slot is built from the data's own slot.
        this(new SlotCompound(data.getSlot()), data, object.get());
    }

    public EditableItem(SlotCompound slot, ComponentData data, ItemStack object) {
        // No displayType is given, so it stays null.
        super(slot, data, null, object);
        prepareActions();
    }

    public EditableItem(SlotCompound slot, ComponentData data, MutableData<ItemStack> mutableData) {
        super(slot, data, null, mutableData);
        prepareActions();
    }

    private void prepareActions() {
        setClickAction(ClickAction.REPLACE(ClickAction.ClickType.DRAG_DROP, Translatable.key("labels.item")), ctx -> {
            // With ignoreEmptyHand false, an empty or null cursor is still accepted. A null cursor
            // is stored as a null value.
            if(!ignoreEmptyHand || (ctx.getCursor() != null && ctx.getCursor().getType() != Material.AIR)) {
                // Cloned so the stored value is a separate stack from the cursor.
                safeSetValue(ctx.getContainerView(), ctx.getCursor() == null ? null : ctx.getCursor().clone(), true);
            }
        });
    }

    @Override
    public void onPrepare(ContainerView containerView) {
        containerView.setCancelOnOtherInventoryClick(false);
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext ctx) {
        if(getValue().get() != null && getValue().get().getType() != Material.AIR) {
            RItemStack rItem = RItemStack.of(getValue().get());
            List<Text> lore = rItem.lore();
            // The populated template gets the plain display name and the lore as plain lines;
            // %lore_if_empty% holds the translated empty label only when there is no lore.
            return translate(Translatable.key("layout.displays.item.populated",
                    "%name%", rItem.displayName().toPlainText(),
                    "%lore_if_empty%", lore.isEmpty() ? _t("labels.empty") : "",
                    "%lore%", lore.stream().map(Text::toPlainText).collect(Collectors.toList())));
        }

        return translate(Translatable.key("layout.displays.item.empty"));
    }

    protected List<String> translate(Translatable key) {
        return Arrays.asList(super._t(key));
    }

    @Override
    public ComponentData getData() {
        // The data item is rewritten on each call so the slot icon follows the current value; an
        // AIR stack counts as empty and shows fillItem.
        super.getData().setItem((getValue().get() != null && getValue().get().getType() != Material.AIR)
                ? getValue().get() : new ItemStack(fillItem));
        return super.getData();
    }
}
