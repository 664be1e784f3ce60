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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

/**
 * Picks a date and time to the minute, moving year, month, day, hour and minute by their own steps.
 * <p>
 * The stored form is {@link #FORMAT} in the server's timezone, read strictly by {@link #parse(String)}.
 */
public class DateTimePickerLayout extends PickerLayout {

    /** The stored form: `yyyy-MM-dd HH:mm` in the server's timezone. */
    public static final String FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * The writer uses the same pattern as the strict parser, so written text always parses back.
     */
    private static final DateTimeFormatter WRITER = DateTimeFormatter.ofPattern(FORMAT);

    private LocalDateTime value;

    public DateTimePickerLayout(PhoenixShop shop, Translatable title, ContainerLayout owner, String current, boolean clearable,
                                Consumer<String> setter) {
        super(shop, title, owner, clearable, setter);
        LocalDateTime seeded = parse(current);
        // With nothing valid to seed from, it starts at the next full hour. For example, 14:37
        // becomes 15:00.
        this.value = seeded != null ? seeded : LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1);
    }

    /**
     * A field that shows the timestamp under edit and opens the picker on a click. It accepts any parseable
     * timestamp, and empty text only when clearable.
     */
    public static EditableString field(ContainerLayout owner, SlotCompound position, ComponentData component, String current,
                                       boolean clearable, Consumer<String> setter) {
        return field(position, component, "date", "not-a-date", current, Translatable.key("labels.not-set"),
                value -> clearable && value.isEmpty() || parse(value) != null, DateTimePickerLayout::normalize, setter,
                context -> new DateTimePickerLayout(EditorFacade.getPlugin(), component.getTitle(), owner, current, clearable, setter)
                        .open(context.getViewer()));
    }

    /** The timestamp {@code text} names, or {@code null} when it is not one - strict, so no calendar rolls over. */
    public static LocalDateTime parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made on each call, because instances are not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(FORMAT);
            // Non-lenient parsing rejects values such as 2024-02-30 or 25:00 instead of rolling
            // them into the next month or day.
            format.setLenient(false);
            // The Date is read back in the same default zone it was parsed in, so the wall-clock
            // fields come back unchanged.
            return LocalDateTime.ofInstant(format.parse(text.trim()).toInstant(), ZoneId.systemDefault());
        } catch (ParseException ex) {
            return null;
        }
    }

    /** {@code value} in the stored form. */
    public static String write(LocalDateTime value) {
        return value == null ? "" : value.format(WRITER);
    }

    /** {@code text} rewritten in the stored form, or empty when it is not a timestamp. */
    private static String normalize(String text) {
        return write(parse(text));
    }

    @Override
    protected String write() {
        return write(value);
    }

    @Override
    protected void now() {
        // The value is truncated to minutes, because the stored form has no seconds.
        value = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    }

    @Override
    protected Translatable preview() {
        return description("picker", "preview", "%value%", write(value), "%weekday%", WeekdaysLayout.name(value.getDayOfWeek()));
    }

    @Override
    protected void addSteps(ContainerView container) {
        // Each row passes the small and large step sizes, for example 1 and 10 years, or 1 and 5
        // minutes. The arithmetic itself is left to PickerSteps.
        step(container, XMaterial.BOOK, "year", String.valueOf(value.getYear()), 1, 10, direction -> value = PickerSteps.year(value, direction));
        step(container, XMaterial.MAP, "month", pad(value.getMonthValue()), 1, 6, direction -> value = PickerSteps.month(value, direction));
        step(container, XMaterial.PAPER, "day", pad(value.getDayOfMonth()), 1, 7, direction -> value = PickerSteps.day(value, direction));
        step(container, XMaterial.CLOCK, "hour", pad(value.getHour()), 1, 6, direction -> value = PickerSteps.hour(value, direction));
        step(container, XMaterial.CLOCK, "minute", pad(value.getMinute()), 1, 5, direction -> value = PickerSteps.minute(value, direction));
    }

    /** {@code value} two places, zero-filled - the form the stored text itself uses. */
    static String pad(int value) {
        // A single digit gains a leading zero, so 7 becomes "07".
        return String.format("%02d", value);
    }
}
