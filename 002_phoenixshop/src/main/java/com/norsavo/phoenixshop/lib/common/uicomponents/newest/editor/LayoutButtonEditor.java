/*
 * Builds the editing screen for one layout element's item: each component starts from a value read
 * from the item and writes user changes straight back with item.set under a fixed key. The layout
 * fields are always shown, while amount, hide-attributes, model data, actions, hide-tooltip and
 * tooltip-style appear only when the item already holds that key. Components are placed left to
 * right by next(), which walks a grid cursor kept in the x and y fields, so onPrepare resets the
 * cursor before placing anything. A delete button is added only for removable elements.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableIcon;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Edits one layout icon's appearance and actions. */
public class LayoutButtonEditor extends LayoutScreen {

    /**
     * Upper bound of the amount clamp; the lower bound is 1.
     */
    private static final int MAX_AMOUNT = 64;
    /**
     * Components fill columns 2 through 8, so each row holds seven of them.
     */
    private static final int FIRST_X = 2;
    private static final int LAST_X = 8;
    private static final int FIRST_ROW = 2;

    private final LayoutElement element;
    private final LayoutItem item;
    /**
     * Grid cursor shared by next() and onPrepare; it holds the slot the next component will get.
     */
    private int x = FIRST_X;
    private int y = FIRST_ROW;

    public LayoutButtonEditor(MenuLayoutEditor editor, LayoutElement element) {
        // The editor itself becomes the parent layout.
        this(editor, element, editor);
    }

    public LayoutButtonEditor(MenuLayoutEditor editor, LayoutElement element, ContainerLayout parent) {
        // The element name fills the %button% placeholder in the title.
        super(editor, Translatable.key("layout-editor.button-title", "%button%", element.getName()), parent);
        this.element = element;
        // Captured once, so every change handler below mutates this same item object.
        item = element.getItem();
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Without this reset a second prepare would keep advancing from where the last one stopped
        // and shift every component further down.
        x = FIRST_X;
        y = FIRST_ROW;
        addComponent(view, new EditableIcon(next(), data(Material.AIR, "look"), preview())
                .setOnValueChange(value -> {
                    // A null icon is ignored, so the stored material is not cleared.
                    if (value != null) {
                        // Writes the material, plus model data and item model only when the item
                        // already has those keys.
                        LayoutAppearance.apply(item, value);
                    }
                }));
        addComponent(view, new EditableString(next(), data(Material.NAME_TAG, "display-name"),
                Translatable.label("display-name"), item.getDisplayName())
                .setOnValueChange(value -> item.set("displayName", value)));
        addComponent(view, new EditableStringList(next(), data(Material.BOOK, "lore"), Translatable.label("lore"), item.getLore())
                .setOnValueChange(value -> item.set("lore", new ArrayList<>(value))));
        if (item.has("amount")) {
            // The value is clamped to 1..64, then narrowed with intValue before storing.
            addComponent(view, new EditableNumber<>(next(), data(Material.SLIME_BALL, "amount"),
                    Translatable.label("amount"), item.getInt("amount", 1))
                    .addModifier(ObjectModifiers.CLAMP(1, MAX_AMOUNT))
                    .setOnValueChange(value -> item.set("amount", value.intValue())));
        }
        addComponent(view, new EditableBoolean(next(), data(Material.GLOWSTONE_DUST, "glow"),
                Translatable.label("glow"), item.getBoolean("glow"))
                .setOnValueChange(value -> item.set("glow", value)));
        if (item.has("hideAttributes")) {
            addComponent(view, new EditableBoolean(next(), data(Material.LEATHER_CHESTPLATE, "hide-attributes"),
                    Translatable.label("hide-attributes"), item.getBoolean("hideAttributes"))
                    .setOnValueChange(value -> item.set("hideAttributes", value)));
        }
        if (item.has("customModelData")) {
            addComponent(view, new EditableNumber<>(next(), data(Material.ITEM_FRAME, "model-data"),
                    Translatable.label("model-data"), item.getInt("customModelData", 0))
                    .addModifier(ObjectModifiers.CLAMP(0, Integer.MAX_VALUE))
                    .setOnValueChange(value -> item.set("customModelData", value.intValue())));
        }
        if (item.has("actions")) {
            addComponent(view, new EditableStringList(next(), data(Material.COMMAND_BLOCK, "actions"),
                    Translatable.label("actions"), item.getActions())
                    .setOnValueChange(value -> item.set("actions", new ArrayList<>(value))));
        }
        if (item.has("hideTooltip")) {
            addComponent(view, new EditableBoolean(next(), data(Material.GLASS_BOTTLE, "hide-tooltip"),
                    Translatable.label("hide-tooltip"), item.getBoolean("hideTooltip"))
                    .setOnValueChange(value -> item.set("hideTooltip", value)));
        }
        if (item.has("tooltipStyle")) {
            addComponent(view, new EditableString(next(), data(Material.PAINTING, "tooltip-style"),
                    Translatable.label("tooltip-style"), item.getString("tooltipStyle"))
                    .setOnValueChange(value -> item.set("tooltipStyle", value)));
        }
        if (element.isRemovable()) {
            addComponent(view, createComponent(next(), data(Material.LAVA_BUCKET, "delete"),
                    Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, Translatable.key("layout-editor.button-word"))),
                    click -> {
                        // Removes the element, then reopens the main editor so the viewer sees the
                        // updated layout.
                        editor.removeElement(click.getViewer(), element);
                        editor.show(click.getViewer());
                    }));
        }
    }

    /**
     * Returns the current cursor slot, then advances it, wrapping to the next row after column 8.
     * For example, at (8,2) it returns (8,2) and moves the cursor to (2,3).
     */
    private SlotCompound next() {
        SlotCompound slot = SlotCompound.from(x, y);
        if (++x > LAST_X) {
            x = FIRST_X;
            y++;
        }
        return slot;
    }

    /**
     * Falls back to a stone icon when the item has no material or the material cannot be turned
     * into a stack.
     */
    private ItemStack preview() {
        ComplexMaterial material = item.getMaterial();
        ItemStack parsed = material == null ? null : material.parseItem();
        return parsed == null ? new ItemStack(Material.STONE) : parsed;
    }
}
