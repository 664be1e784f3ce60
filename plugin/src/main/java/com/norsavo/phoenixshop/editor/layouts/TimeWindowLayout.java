/*
 * Edits a time window as two `HH:mm` strings, start and end, each through an embedded
 * TimePickerLayout field. Every change to a half stores the text and, only once both halves are
 * non-empty, reports "start-end" through onChange. A clear button reports an empty string and
 * returns to the parent screen. Static parse and normalize validate typed windows and rewrite them
 * in canonical form for the outer field.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.time.LocalTime;
import java.util.function.Consumer;

/** Start and end times are edited with the shared time picker, then joined as `HH:mm-HH:mm`. */
public class TimeWindowLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "picker";

    private final Consumer<String> onChange;
    private String start;
    private String end;

    public TimeWindowLayout(PhoenixShop plugin, Translatable field, ContainerLayout parent,
                            String value, Consumer<String> onChange) {
        super(plugin, Translatable.key("editor.titles." + SCREEN, "%field%", field), parent);
        this.onChange = onChange;
        LocalTime[] parsed = parse(value);
        // An empty or invalid initial value leaves both halves empty, so nothing is reported until
        // the user has set both.
        this.start = parsed == null ? "" : TimePickerLayout.write(parsed[0]);
        this.end = parsed == null ? "" : TimePickerLayout.write(parsed[1]);
    }

    /** The menu field for a `HH:mm-HH:mm` window. */
    public static EditableString field(ContainerLayout parent, SlotCompound slot, ComponentData data,
                                       String value, Consumer<String> onChange) {
        // Empty text passes even though there is no clearable flag. normalize turns " 9:00 -
        // 17:30" into "09:00-17:30", and empty text into "".
        return PickerLayout.field(slot, data, "time-window", "not-a-time-window", value,
                Translatable.key("labels.not-set"), text -> text.isEmpty() || parse(text) != null,
                TimeWindowLayout::normalize, onChange,
                context -> new TimeWindowLayout(EditorFacade.getPlugin(), data.getTitle(), parent, value,
                        onChange).open(context.getViewer()));
    }

    /** Parses `HH:mm-HH:mm`, or null. */
    public static LocalTime[] parse(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        // Exactly one hyphen is allowed. The order of the two times is not compared, so
        // "22:00-06:00" parses as written.
        String[] parts = value.trim().split("-");
        if (parts.length != 2) return null;
        LocalTime start = TimePickerLayout.parse(parts[0]);
        LocalTime end = TimePickerLayout.parse(parts[1]);
        return start == null || end == null ? null : new LocalTime[]{start, end};
    }

    private static String normalize(String value) {
        LocalTime[] parsed = parse(value);
        return parsed == null ? "" : TimePickerLayout.write(parsed[0]) + "-" + TimePickerLayout.write(parsed[1]);
    }

    @Override
    public void onPrepare(ContainerView view) {
        // clearable is false for both halves, so each inner picker only accepts a real time.
        addComponent(view, TimePickerLayout.field(this, SlotCompound.from(4, 2),
                createData(XMaterial.LIME_DYE, title(SCREEN, "start"), description(SCREEN, "start")),
                start, false, value -> {
                    // The inner field hands back its text, which becomes this half before the
                    // joined window is tried.
                    start = value;
                    save();
                }));
        addComponent(view, createComponent(SlotCompound.from(8, rows()),
                createData(XMaterial.BARRIER, title(SCREEN, "window-clear"), description(SCREEN, "window-clear")),
                Lists.newArrayList(new ClickAction(ClickAction.ClickType.LEFT,
                        Translatable.key("editor.picker.window-clear.action"))),
                context -> {
                    // Clearing reports straight to the caller and skips save. The start and end
                    // strings of this screen are left as they were.
                    onChange.accept("");
                    getParent().open(context.getViewer());
                }).setFixedPosition(true));
        addComponent(view, TimePickerLayout.field(this, SlotCompound.from(6, 2),
                createData(XMaterial.RED_DYE, title(SCREEN, "end"), description(SCREEN, "end")),
                end, false, value -> {
                    end = value;
                    save();
                }));
    }

    private void save() {
        // With either half empty nothing is sent, so the caller never receives a window with only
        // one time in it.
        if (!start.isEmpty() && !end.isEmpty()) onChange.accept(start + "-" + end);
    }
}
