package com.norsavo.phoenixshop.editor.layouts;

import com.cryptomorin.xseries.XMaterial;
import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.bukkit.Material;

/**
 * A picker screen for one editable value.
 *
 * <p>One centred row holds a preview, the field's steps and a "now" button; the bottom row
 * holds the confirm button and, if the field is clearable, a clear button.
 *
 * <p>Each field supplies its own steps ({@link #addSteps}). The field is the
 * {@code %field%} of the title.
 */
public abstract class PickerLayout extends EditorFacade.EditorLayout {

    protected static final String SCREEN = "picker";

    private final boolean clearable;
    private final Consumer<String> onConfirm;

    // The components of the coming render, in layout order.
    private final List<Function<SlotCompound, ClickableComponent<?>>> row = new ArrayList<>();

    protected PickerLayout(PhoenixShop plugin, Translatable field,
                           ContainerLayout parent,
                           boolean clearable, Consumer<String> onConfirm) {
        super(plugin, Translatable.key("editor.titles.picker", "%field%", field), parent);
        this.clearable = clearable;
        this.onConfirm = onConfirm;
    }

    /** The picked value as text, handed to the confirm callback. */
    protected abstract String write();

    /** Set the value to the present moment. */
    protected abstract void now();

    /** The current value, ready to show. */
    protected abstract Translatable preview();

    /** Add the field's steps with {@link #step}; they appear left to right in the order added. */
    protected abstract void addSteps(ContainerView v);

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView v) {
        // Cleared first, or every refresh would append a second copy of each component.
        row.clear();
        row.add(slot -> createComponent(slot,
                createData(Material.NAME_TAG, title(SCREEN, "preview"), preview())));
        addSteps(v);
        row.add(slot -> button(slot, Material.COMPASS, "now", click -> {
            now();
            refresh(v);
        }));

        // Row 2 holds preview, steps, then "now"; with 3 steps that is 5 components in columns 3
        // to 7.
        int[] columns = centered(row.size());
        for (int i = 0; i < columns.length; i++) {
            addComponent(v, row.get(i).apply(SlotCompound.from(columns[i], 2)));
        }

        // Fixed in place on the bottom row.
        if (clearable) {
            // Bottom row is rows(), i.e. 4; clearing confirms an empty string.
            addComponent(v, button(SlotCompound.from(4, rows()), Material.BARRIER, "clear",
                    click -> finish(click, "")).setFixedPosition(true));
        }

        addComponent(v, createComponent(SlotCompound.from(6, rows()),
                createData(Material.LIME_DYE, title(SCREEN, "confirm"), description(SCREEN, "confirm")),
                Lists.newArrayList(action(ClickAction.ClickType.LEFT, "confirm")),
                click -> finish(click, write()))
                .setFixedPosition(true));
    }

    /**
     * One step button: left/right click moves the value up/down by {@code fine}, shift-click
     * by {@code coarse}.
     */
    protected void step(ContainerView v, XMaterial icon, String unit, String value,
                        int fine, int coarse, IntConsumer by) {
        row.add(slot -> createComponent(slot,
                createData(icon, title(SCREEN, unit), description(SCREEN, unit, "%value%", value)),
                Lists.newArrayList(
                        new ClickAction(ClickAction.ClickType.LEFT, amount("up", fine, unit)),
                        new ClickAction(ClickAction.ClickType.RIGHT, amount("down", fine, unit)),
                        new ClickAction(ClickAction.ClickType.SHIFT_LEFT, amount("up", coarse, unit)),
                        new ClickAction(ClickAction.ClickType.SHIFT_RIGHT, amount("down", coarse, unit))),
                click -> {
                    ClickAction.ClickType action = ClickAction.ClickType.from(click.getClick());
                    // Shift selects coarse and right click negates, so shift-right with coarse 10
                    // passes -10.
                    int magnitude = action.isShiftClick() ? coarse : fine;
                    by.accept(action.isRightClick() ? -magnitude : magnitude);
                    refresh(v);
                }));
    }

    /**
     * The columns to use, left to right, for {@code n} components centred on column 5.
     * An even {@code n} leaves column 5 itself empty.
     */
    private static int[] centered(int n) {
        int[] columns = new int[n];
        // For n = 4, first is 3, giving 3, 4, 6, 7; column 5 is skipped and the rest shift right
        // one. For n = 3, 4, 5, 6.
        int first = 5 - n / 2;
        for (int i = 0; i < n; i++) {
            int column = first + i;
            columns[i] = (n % 2 == 0 && column >= 5) ? column + 1 : column;
        }
        return columns;
    }

    private ClickableComponent<?> button(SlotCompound slot, Material icon, String key,
                                         Consumer<ClickViewContext> onClick) {
        return createComponent(slot, createData(icon, title(SCREEN, key), description(SCREEN, key)),
                Lists.newArrayList(action(ClickAction.ClickType.LEFT, key)), onClick);
    }

    private void finish(ClickViewContext click, String source) {
        onConfirm.accept(source);
        // The callback runs before the parent opens, so the parent renders the confirmed value.
        getParent().open(click.getViewer());
    }

    // ---- action labels ----

    private static ClickAction action(ClickAction.ClickType click, String key) {
        return new ClickAction(click, Translatable.key("editor.picker." + key + ".action"));
    }

    private static Translatable amount(String direction, int amount, String unit) {
        return Translatable.key("editor.picker." + direction,
                "%amount%", amount, "%unit%", Translatable.key(
                        "editor.picker.units." + unit + (amount == 1 ? ".one" : ".many")));
    }

    /**
     * A text field whose left click opens a picker; a right click types the value as usual.
     *
     * <p>{@code empty} is shown while the field has no value.
     */
    protected static EditableString field(SlotCompound slot, ComponentData data, String label,
                                          String invalid, String value,
                                          Translatable empty, Predicate<String> valid,
                                          UnaryOperator<String> canonicalise, Consumer<String> onChange,
                                          Consumer<ClickViewContext> openPicker) {
        Translatable type = Translatable.label(label);
        // The stored value is trimmed; validators and onChange also see trimmed text, null read as
        // "".
        EditableString field = new EditableString(slot, data, type, value == null ? "" : value.trim());
        field.setFormatter(text -> text == null || text.trim().isEmpty()
                ? empty
                : Translatable.literal(text));
        field.addValidator(text -> valid.test(text == null ? "" : text.trim()),
                Translatable.key("editor.validation." + invalid));
        field.setOnValueChange(text -> onChange.accept(canonicalise.apply(text == null ? "" : text.trim())));

        // Typing moves to the right click, so the left click is free for the picker.
        field.swapClickAction(ClickAction.ClickType.LEFT, ClickAction.ClickType.RIGHT);
        field.replaceDisplayAction(ClickAction.ClickType.RIGHT,
                ClickAction.CUSTOM("type", ClickAction.ClickType.RIGHT, type).getDisplayAction());

        field.setClickAction(ClickAction.CUSTOM("pick", ClickAction.ClickType.LEFT, type),
                openPicker);
        return field;
    }
}
