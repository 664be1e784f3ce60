/*
 * Builds an inventory screen for editing one layout button. Each property of the element's item
 * gets an editable component whose change callback writes the new value straight back into that
 * item. Properties the item does not declare get tooltip-less gray panes, so the remaining columns
 * keep their positions. The top row holds the common fields. A second row holds the optional flags
 * when any is declared, and removable elements also get a delete control that removes the element
 * through the parent editor and reopens it. Slot edits are checked against the size of the edited
 * menu before they reach the element.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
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
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Editor screen for a single layout button.
 *
 * <p>The first row holds the common properties (appearance, name, lore,
 * slots, glow, amount, actions); a second row is only added when the
 * button declares at least one of the optional flags.</p>
 */
public class LayoutButtonEditor extends LayoutScreen {

    /**
     * Upper bound for the amount editor, the usual maximum stack size.
     */
    private static final int MAX_AMOUNT = 64;
    /**
     * Row indexes passed as the second argument of SlotCompound.from; rows() adds two to the last
     * used one to place the delete control.
     */
    private static final int TOP_ROW = 2;
    private static final int SECOND_ROW = 3;
    private final LayoutElement element;
    private final LayoutItem item;

    /**
     * Uses the menu editor as both the owner and the parent layout.
     */
    public LayoutButtonEditor(MenuLayoutEditor editor, LayoutElement element) {
        this(editor, element, editor);
    }

    public LayoutButtonEditor(MenuLayoutEditor editor, LayoutElement element, ContainerLayout parent) {
        super(editor, Translatable.key("layout-editor.button-title", "%button%", element.getName()), parent);
        this.element = element;
        // Caches the element's item; every component below reads from and writes to this one
        // object.
        this.item = element.getItem();
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Top row: the fields every button has.
        addComponent(
                view,
                new EditableIcon(SlotCompound.from(2, TOP_ROW), data(Material.AIR, "look"), preview())
                        .setOnValueChange(value -> {
                            // The icon editor may report null, which is ignored so the current
                            // appearance is kept.
                            if (value != null) {
                                LayoutAppearance.apply(item, value);
                            }
                        })
        );
        addComponent(
                view,
                new EditableString(SlotCompound.from(3, TOP_ROW), data(Material.NAME_TAG, "display-name"), Translatable.label("display-name"), item.getDisplayName())
                        .setOnValueChange(value -> item.set("displayName", value))
        );
        // Stores a new list copied from the value rather than the component's own list instance.
        addComponent(
                view,
                new EditableStringList(SlotCompound.from(4, TOP_ROW), data(Material.BOOK, "lore"), Translatable.label("lore"), item.getLore())
                        .setOnValueChange(value -> item.set("lore", new ArrayList<>(value)))
        );
        // Slot editing goes through the element's slot accessors instead of the item, so it is
        // built separately.
        addSlots(view, SlotCompound.from(5, TOP_ROW));
        addComponent(
                view,
                new EditableBoolean(SlotCompound.from(6, TOP_ROW), data(Material.GLOWSTONE_DUST, "glow"), Translatable.label("glow"), item.getBoolean("glow"))
                        .setOnValueChange(value -> item.set("glow", value))
        );

        // Optional properties the button does not declare are replaced by a gap.
        if (item.has("amount")) {
            // Reads with 1 as the fallback and is bounded by the clamp modifier between 1 and
            // MAX_AMOUNT.
            addComponent(
                    view,
                    new EditableNumber<>(SlotCompound.from(7, TOP_ROW), data(Material.SLIME_BALL, "amount"), Translatable.label("amount"), item.getInt("amount", 1))
                            .addModifier(ObjectModifiers.CLAMP(1, MAX_AMOUNT))
                            .setOnValueChange(value -> item.set("amount", value.intValue()))
            );
        } else {
            addGap(view, SlotCompound.from(7, TOP_ROW));
        }
        if (item.has("actions")) {
            addComponent(
                    view,
                    new EditableStringList(SlotCompound.from(8, TOP_ROW), data(Material.COMMAND_BLOCK, "actions"), Translatable.label("actions"), item.getActions())
                            .setOnValueChange(value -> item.set("actions", new ArrayList<>(value)))
            );
        } else {
            addGap(view, SlotCompound.from(8, TOP_ROW));
        }

        // Flags only claim a row when the button declares one of them.
        if (hasSecondRow()) {
            // Must run after the top row so both rows are added in order before the delete
            // control.
            addSecondRow(view);
        }

        // Removable elements get a delete button in the last column of the last row.
        if (element.isRemovable()) {
            // The delete control sits in column 8 of the row rows() gives: row 4 when only the top
            // row exists (2 + 2) and row 5 when the flag row exists (3 + 2).
            addComponent(
                    view,
                    createComponent(SlotCompound.from(8, rows()), data(Material.LAVA_BUCKET, "delete"), Lists.newArrayList(
                            ClickAction.DELETE(ClickAction.ClickType.LEFT, Translatable.key("layout-editor.button-word"))
                    ), click -> {
                        // Removal happens before show, so the reopened editor is drawn without the
                        // element.
                        editor.removeElement(click.getViewer(), element);
                        editor.show(click.getViewer());
                    }).setFixedPosition(true)
            );
        }
    }

    /**
     * The optional flags, only added as a second row on buttons that
     * declare at least one of them.
     */
    private void addSecondRow(ContainerView view) {
        // Only columns 2, 3, 5, 7 and 8 are filled on this row; 4 and 6 get no component or gap.
        if (item.has("hideAttributes")) {
            addComponent(
                    view,
                    new EditableBoolean(SlotCompound.from(2, SECOND_ROW), data(Material.LEATHER_CHESTPLATE, "hide-attributes"), Translatable.label("hide-attributes"), item.getBoolean("hideAttributes"))
                            .setOnValueChange(value -> item.set("hideAttributes", value))
            );
        } else {
            addGap(view, SlotCompound.from(2, SECOND_ROW));
        }
        if (item.has("customModelData")) {
            // Falls back to 0 and is bounded below by 0 through the clamp modifier.
            addComponent(
                    view,
                    new EditableNumber<>(SlotCompound.from(3, SECOND_ROW), data(Material.ITEM_FRAME, "model-data"), Translatable.label("model-data"), item.getInt("customModelData", 0))
                            .addModifier(ObjectModifiers.CLAMP(0, Integer.MAX_VALUE))
                            .setOnValueChange(value -> item.set("customModelData", value.intValue()))
            );
        } else {
            addGap(view, SlotCompound.from(3, SECOND_ROW));
        }
        // Column 5 always holds a gap on this row.
        addGap(view, SlotCompound.from(5, SECOND_ROW));
        if (item.has("hideTooltip")) {
            addComponent(
                    view,
                    new EditableBoolean(SlotCompound.from(7, SECOND_ROW), data(Material.GLASS_BOTTLE, "hide-tooltip"), Translatable.label("hide-tooltip"), item.getBoolean("hideTooltip"))
                            .setOnValueChange(value -> item.set("hideTooltip", value))
            );
        } else {
            addGap(view, SlotCompound.from(7, SECOND_ROW));
        }
        if (item.has("tooltipStyle")) {
            addComponent(
                    view,
                    new EditableString(SlotCompound.from(8, SECOND_ROW), data(Material.PAINTING, "tooltip-style"), Translatable.label("tooltip-style"), item.getString("tooltipStyle"))
                            .setOnValueChange(value -> item.set("tooltipStyle", value))
            );
        } else {
            addGap(view, SlotCompound.from(8, SECOND_ROW));
        }
    }

    /**
     * Places the slot editor at {@code slot}, or an entry showing an error
     * when the element has no slots.
     */
    private void addSlots(ContainerView view, SlotCompound slot) {
        // An element whose reader yields no slot compound cannot be edited here, so a placeholder
        // carrying an error message is placed instead.
        if (!element.hasSlots()) {
            addComponent(
                    view,
                    createComponent(slot, data(Material.HOPPER, "slots"))
                            .addError(Translatable.key("layout-editor.slots.template"))
            );
            return;
        }
        // Menu size in slots: six editor rows give 54, so valid slots are 0 to 53 and %last% in
        // the error shows 53.
        int size = editor.rows() * 9;
        // The validator and assignSlots both call parseSlots with the same size and single-slot
        // flag, so any value that passes validation is also written.
        addComponent(
                view,
                new EditableString(slot, data(Material.HOPPER, "slots"), Translatable.key("layout-editor.slots.label"), element.describeSlots())
                        .addValidator(
                                value -> LayoutElement.parseSlots(value, size, element.isSingleSlot()) != null,
                                Translatable.key(element.isSingleSlot() ? "layout-editor.slots.invalid-single" : "layout-editor.slots.invalid", "%last%", size - 1)
                        )
                        .setOnValueChange(value -> element.assignSlots(value, size))
        );
    }

    /**
     * Must check the same four keys addSecondRow does, or a declared flag could be left off the
     * screen or an all-gap row shown.
     */
    private boolean hasSecondRow() {
        return item.has("hideAttributes") || item.has("customModelData") || item.has("hideTooltip") || item.has("tooltipStyle");
    }

    private int rows() {
        // Gives 4 without the flag row and 5 with it; used only to place the delete control.
        return (hasSecondRow() ? SECOND_ROW : TOP_ROW) + 2;
    }

    /**
     * Reserves a slot with a gray pane without tooltip so the other
     * components keep their place in the row.
     */
    private void addGap(ContainerView view, SlotCompound slot) {
        // An empty literal name and empty lore keep the pane blank.
        ComponentData gap = new ComponentData(Material.GRAY_STAINED_GLASS_PANE, Translatable.literal(""), Translatable.empty());
        // Rebuilt through RItemStack to set hide-tooltip, so hovering the pane shows nothing at
        // all.
        gap.setItem(RItemStack.of(gap.getItem()).hideTooltip(true).bukkit());
        addComponent(view, createComponent(slot, gap));
    }

    private ItemStack preview() {
        ComplexMaterial material = item.getMaterial();
        // Falls back to stone when the item has no material or it cannot be turned into a stack,
        // so the icon editor always gets a preview.
        ItemStack stack = material == null ? null : material.parseItem();
        return stack == null ? new ItemStack(Material.STONE) : stack;
    }

}
