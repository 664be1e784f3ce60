/*
 * Keeps one LocalTime for the picker screen and converts it to and from the `HH:mm` text that the
 * field stores. field builds a text-entry field: its validator and normalizer go through parse and
 * write, and its click handler opens a new picker seeded from the value string given to field. The
 * overrides supply the picker with its text, its reset to the current time, its preview line and
 * the hour and minute step buttons, each of which replaces value with a stepped copy.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

/** The value `HH:mm` chooser reached through a text field. */
public class TimePickerLayout extends PickerLayout {

    private LocalTime value;

    public TimePickerLayout(PhoenixShop plugin, Translatable field, ContainerLayout parent,
                            String value, boolean clearable, Consumer<String> onChange) {
        super(plugin, field, parent, clearable, onChange);
        LocalTime parsed = parse(value);
        // A missing or invalid value defaults to the next whole hour: at 14:37 truncation gives
        // 14:00 and adding one gives 15:00, while 23:10 wraps to 00:00.
        this.value = parsed != null ? parsed : LocalTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1);
    }

    /** The menu field for a `HH:mm` value. */
    public static EditableString field(ContainerLayout parent, SlotCompound slot, ComponentData data,
                                       String value, boolean clearable, Consumer<String> onChange) {
        // Because && binds tighter than ||, empty text passes only when clearable; anything else
        // must parse. The normalizer rewrites "9:5" as "09:05", and empty text becomes "" because
        // parse returns null.
        return PickerLayout.field(slot, data, "time", "not-a-time", value, Translatable.key("labels.not-set"),
                text -> clearable && text.isEmpty() || parse(text) != null, text -> write(parse(text)), onChange,
                context -> new TimePickerLayout(EditorFacade.getPlugin(), data.getTitle(), parent, value,
                        clearable, onChange).open(context.getViewer()));
    }

    /** Parses `HH:mm`, or null. */
    public static LocalTime parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        // String.split drops trailing empty parts, so "12:" yields one part and is rejected, and
        // "12:30:00" yields three. For ":30" the empty hour makes parseInt throw.
        String[] parts = text.trim().split(":");
        if (parts.length != 2) return null;
        try {
            // Each part is trimmed, so " 9 : 05 " parses as 09:05.
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
            return LocalTime.of(hour, minute);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Writes `HH:mm`, or an empty string. */
    public static String write(LocalTime value) {
        if (value == null) return "";
        return DateTimePickerLayout.pad(value.getHour()) + ":"
                + DateTimePickerLayout.pad(value.getMinute());
    }

    @Override
    protected String write() {
        return write(value);
    }

    @Override
    protected void now() {
        // Seconds are dropped so that the stored value equals what its `HH:mm` text parses back
        // to.
        value = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
    }

    @Override
    protected Translatable preview() {
        return description("picker", "preview-time", "%value%", write(value));
    }

    @Override
    protected void addSteps(ContainerView view) {
        // Each button lambda stores the result of PickerSteps, so the shown time and later writes
        // use the stepped value.
        step(view, XMaterial.CLOCK, "hour", DateTimePickerLayout.pad(value.getHour()), 1, 6,
                amount -> value = PickerSteps.hour(value, amount));
        step(view, XMaterial.CLOCK, "minute", DateTimePickerLayout.pad(value.getMinute()), 1, 5,
                amount -> value = PickerSteps.minute(value, amount));
    }
}
