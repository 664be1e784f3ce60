/*
 * Keeps an EnumSet of chosen days and draws one button per DayOfWeek. In single mode a click
 * reports that day and reopens the parent. Otherwise a click toggles the day, and the all and none
 * buttons fill or empty the set; each change reports the whole set and redraws the screen. Static
 * helpers convert between text and days: day matches a prefix, split breaks comma-separated text,
 * parse gives an ordered list without duplicates or null on any bad entry, and names and write
 * turn days back into enum names. field and single wrap these helpers in text-entry fields that
 * can also open this screen.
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

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The weekday toggle table. A single-choice variant picks one day and returns to the parent;
 * the multi-select one toggles a set of days, also editable as text via {@link #field}.
 */
public class WeekdaysLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "picker";

    /** Fewest leading letters of a day name that are accepted. */
    private static final int MINIMUM_PREFIX = 3;

    private final boolean single;
    private final Consumer<List<DayOfWeek>> onChange;
    /**
     * As an EnumSet it keeps days in Monday-to-Sunday order and holds each day once, so every list
     * passed to onChange follows that order.
     */
    private final Set<DayOfWeek> selected;

    public WeekdaysLayout(PhoenixShop plugin, Translatable field, ContainerLayout parent,
                          Collection<DayOfWeek> value, boolean single, Consumer<List<DayOfWeek>> onChange) {
        super(plugin, Translatable.key("editor.titles." + SCREEN, "%field%", field), parent);
        this.single = single;
        this.onChange = onChange;
        // The incoming collection is copied into this set, so toggles never touch the caller's
        // collection.
        this.selected = EnumSet.noneOf(DayOfWeek.class);
        this.selected.addAll(value);
    }

    /** A menu field for a full set of days, written back as a list of day names. */
    public static EditableString field(ContainerLayout parent, SlotCompound slot, ComponentData data,
                                       List<String> value, Consumer<List<String>> onChange) {
        // A bad stored entry makes days null. write(null) then shows "", and the screen opens with
        // no day selected.
        List<DayOfWeek> days = parse(value);
        // Empty text passes, and otherwise every comma-separated part must name a day. The
        // normalizer rewrites "fri, mon, mon" as "MONDAY, FRIDAY".
        return PickerLayout.field(slot, data, "days", "not-weekdays", write(days),
                Translatable.key("editor.picker.every-day"), text -> text.isEmpty() || parse(split(text)) != null,
                text -> write(parse(split(text))), text -> onChange.accept(split(text)),
                context -> new WeekdaysLayout(EditorFacade.getPlugin(), data.getTitle(), parent,
                        days == null ? new ArrayList<>() : days, false,
                        set -> onChange.accept(names(set))).open(context.getViewer()));
    }

    /** A menu field for a single day. */
    public static EditableString single(ContainerLayout parent, SlotCompound slot, ComponentData data,
                                        DayOfWeek value, Consumer<DayOfWeek> onChange) {
        // There is no clearing here: text is valid only if it names a day, and the formatter shows
        // that day's localized short name.
        return (EditableString) PickerLayout.field(slot, data, "weekday", "not-a-weekday", value.name(),
                Translatable.key("labels.not-set"), text -> day(text) != null, text -> day(text).name(),
                text -> onChange.accept(day(text)),
                context -> new WeekdaysLayout(EditorFacade.getPlugin(), data.getTitle(), parent,
                        Lists.newArrayList(value), true,
                        set -> onChange.accept(set.get(0))).open(context.getViewer()))
                .setFormatter(text -> day(text) == null ? Translatable.key("labels.not-set") : name(day(text)));
    }

    /** The localized three-letter name of a day. */
    public static Translatable name(DayOfWeek day) {
        // The key uses the first three letters in lower case, so WEDNESDAY maps to "wed".
        return Translatable.key("editor.restock.weekdays." + day.name().substring(0, 3).toLowerCase(Locale.ROOT));
    }

    /** The day an entry names, given at least its first three letters. */
    public static DayOfWeek day(String value) {
        // Matching is case-insensitive against the enum names: "thu" gives THURSDAY and "Satur"
        // gives SATURDAY. "we" is too short and "mondays" matches nothing, so both give null. No
        // two days share their first three letters, so the first match is the only one.
        if (value == null || value.trim().length() < MINIMUM_PREFIX) return null;
        String wanted = value.trim().toUpperCase(Locale.ROOT);
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().startsWith(wanted)) return day;
        }
        return null;
    }

    private static List<DayOfWeek> parse(List<String> values) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        // A null list means no days. This differs from the null result, which marks a bad entry.
        if (values == null) return new ArrayList<>(days);
        for (String value : values) {
            DayOfWeek day = day(value);
            // A single unrecognized entry rejects the whole list.
            if (day == null) return null;
            days.add(day);
        }
        return new ArrayList<>(days);
    }

    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        // Blank parts are dropped, so "mon,,tue, " gives [mon, tue] and empty text gives an empty
        // list, which parse accepts as no days.
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    private static List<String> names(Collection<DayOfWeek> days) {
        // Copying into an EnumSet sorts the days and removes duplicates before they are turned
        // into names.
        Set<DayOfWeek> sorted = EnumSet.noneOf(DayOfWeek.class);
        List<String> out = new ArrayList<>();
        sorted.addAll(days);
        for (DayOfWeek day : sorted) out.add(day.name());
        return out;
    }

    private static String write(Collection<DayOfWeek> days) {
        return days == null ? "" : String.join(", ", names(days));
    }

    @Override
    protected int rows() {
        // Single mode has no all or none buttons, so it needs one row fewer.
        return single ? 4 : 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The seven days fill slots 2 to 8 of row 2, one slot each.
        int slot = 2;
        for (DayOfWeek day : DayOfWeek.values()) {
            boolean on = selected.contains(day);
            addComponent(view, createComponent(SlotCompound.from(slot++, 2),
                    createData(on ? XMaterial.LIME_DYE : XMaterial.GRAY_DYE, name(day),
                            description(SCREEN, single ? "weekday" : "toggle-day", "%state%",
                                    Translatable.key(on ? "labels.yes-word" : "labels.no-word"))),
                    Lists.newArrayList(action(single ? "weekday" : "toggle-day")), context -> {
                if (single) {
                    // Single mode reports the clicked day without changing selected and then
                    // leaves the screen.
                    onChange.accept(Lists.newArrayList(day));
                    getParent().open(context.getViewer());
                    return;
                }
                // remove returns false when the day is absent, in which case it is added, so one
                // click flips membership.
                if (!selected.remove(day)) selected.add(day);
                changed(view);
            }));
        }
        if (single) return;
        addComponent(view, createComponent(SlotCompound.from(4, 3),
                createData(XMaterial.LIME_STAINED_GLASS_PANE, title(SCREEN, "all"), description(SCREEN, "all")),
                Lists.newArrayList(action("all")), context -> {
            selected.addAll(EnumSet.allOf(DayOfWeek.class));
            changed(view);
        }));
        addComponent(view, createComponent(SlotCompound.from(6, 3),
                createData(XMaterial.GRAY_STAINED_GLASS_PANE, title(SCREEN, "none"), description(SCREEN, "none")),
                Lists.newArrayList(action("none")), context -> {
            selected.clear();
            changed(view);
        }));
    }

    private void changed(ContainerView view) {
        // A fresh list is sent so the receiver never holds the live set that later clicks change.
        onChange.accept(new ArrayList<>(selected));
        refresh(view);
    }

    private static ClickAction action(String name) {
        return new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("editor.picker." + name + ".action"));
    }
}
