/*
 * Parses slot specifications into a SlotCompound and writes them back as compact text. Input may
 * be an Integer, a comma-separated String or a List, and each element is either a single integer
 * or a range "a-b", expanded inclusively whichever bound comes first. Negative values collapse to
 * -1 instead of being rejected, and an empty string gives an empty compound. serialize sorts the
 * slots and merges consecutive runs back into ranges.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.google.common.primitives.Ints;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapts to and from the {@link SlotCompound} data type.
 */
public class SlotCompoundAdapter extends ConfigAdapter<SlotCompound, String> {

    /**
     * Matches two optionally signed integers joined by a hyphen across the whole token: "3-7"
     * gives groups 3 and 7, and "-2-5" gives -2 and 5.
     */
    private static final Pattern RANGE = Pattern.compile("^([+-]?\\d+)-([+-]?\\d+)$");

    @Override
    public SlotCompound deserialize(ConfigurationReader reader, Type expectedType, Object object)
            throws ErrorException, WarningException {
        if (!(object instanceof String) && !(object instanceof Integer) && !(object instanceof List<?>)) {
            Class<?> c = object.getClass();
            String className = c.getSimpleName();
            // getSimpleName is empty for anonymous classes, so the full name is used there
            // instead.
            if (className.isEmpty())
                className = c.getName();
            throw new WarningException("Expected \"String\" or \"Integer\"  or \"List\", found \"" + className + "\"");
        }

        if (object instanceof String && ((String) object).isEmpty())
            return new SlotCompound(new int[] {});

        Object[] rawSlots;

        if (object instanceof List<?>) {
            rawSlots = ((List<?>) object).toArray();
        } else {
            // Spaces are stripped before splitting, so "1, 3-5" yields the tokens "1" and "3-5";
            // an Integer becomes a single token through toString.
            rawSlots = object.toString().replace(" ", "").split(",");
        }

        List<Integer> slots = new ArrayList<>();

        for (Object rawSlot : rawSlots) {
            // List elements go through String.valueOf, so both numeric and text items are
            // accepted; blank tokens, such as the gap in "1,,2", are skipped.
            String stringRawSlot = String.valueOf(rawSlot).replace(" ", "");
            if (stringRawSlot.isEmpty()) {
                continue;
            }

            // A null matcher marks a token that StringUtil.isInteger accepted as a plain slot
            // number.
            Matcher range = StringUtil.isInteger(stringRawSlot) ? null : RANGE.matcher(stringRawSlot);

            if (range == null) {
                int slot = Integer.valueOf(stringRawSlot);
                // Any negative single slot becomes -1, so "-5" adds -1.
                if (slot < 0)
                    slot = -1;
                slots.add(slot);
            } else {
                if (range.matches()) {
                    int first = Integer.valueOf(range.group(1));
                    int second = Integer.valueOf(range.group(2));
                    // The bounds are ordered first, so "7-3" expands to 3, 4, 5, 6, 7.
                    int start = Math.min(first, second);
                    int end = Math.max(first, second);

                    // If either bound is negative, the whole range is replaced by one -1; for
                    // example, "-2-4" adds only -1.
                    if (start < 0 || end < 0) {
                        slots.add(-1);
                    } else {
                        for (int i = start; i <= end; i++) {
                            slots.add(i);
                        }
                    }

                    continue;
                }

                // A token that is neither an integer nor a range, such as "a", aborts the whole
                // parse.
                throw new WarningException("Expected \"Range\" or \"Integer\", founded \"" + stringRawSlot + "\"");
            }
        }

        // Duplicates and the written order are kept as they are.
        return new SlotCompound(Ints.toArray(slots));
    }

    @Override
    @Deprecated
    public String serialize(ConfigurationWriter writer, SlotCompound object) {
        int[] slots = object.asArray();

        if (slots.length == 0) {
            return "";
        }

        // Sorting places consecutive slots next to each other; a repeated slot breaks a run
        // because it is not end + 1, so [1, 1, 2] gives "1, 1-2".
        Arrays.sort(slots);

        List<String> serializedSlots = new ArrayList<>();
        int start = slots[0];
        int end = slots[0];

        // Extends the current run while each slot is one more than the last; for example, [1, 2,
        // 3, 5, 7, 8] becomes "1-3, 5, 7-8".
        for (int i = 1; i < slots.length; i++) {
            if (slots[i] == end + 1) {
                end = slots[i];
            } else {
                if (start == end) {
                    serializedSlots.add(Integer.toString(start));
                } else {
                    serializedSlots.add(start + "-" + end);
                }

                start = slots[i];
                end = slots[i];
            }
        }

        // Flushes the final run, which the loop never writes.
        if (start == end)
            serializedSlots.add(Integer.toString(start));
        else
            serializedSlots.add(start + "-" + end);

        return String.join(", ", serializedSlots);
    }

}
