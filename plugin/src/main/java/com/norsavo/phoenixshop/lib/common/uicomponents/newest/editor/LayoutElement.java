package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.SlotCompoundAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ConfigurationException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * An element of a menu layout, with accessors to read, write and remove
 * its slots.
 */
public class LayoutElement {

    private static final SlotCompoundAdapter SLOT_ADAPTER = new SlotCompoundAdapter();
    @Getter
    private final String name;
    @Getter
    private final LayoutItem item;
    private final Supplier<SlotCompound> reader;
    private final Consumer<SlotCompound> writer;
    private final Runnable remover;

    public LayoutElement(String name, LayoutItem item, Supplier<SlotCompound> reader, Consumer<SlotCompound> writer, Runnable remover) {
        this.name = name;
        this.item = item;
        this.reader = reader;
        this.writer = writer;
        this.remover = remover;
    }

    /**
     * Elements match by name and by item; two groups with the same name are the same.
     */
    public boolean sameAs(LayoutElement other) {
        return other != null
                && name.equals(other.name)
                && (item == null ? other.item == null : item.isSame(other.item));
    }

    public boolean isGroup() {
        return item == null;
    }

    /**
     * Whether this element may be removed from the menu.
     */
    public boolean isRemovable() {
        // Elements built without a remover can never be deleted, and remove() does nothing for
        // them.
        return remover != null;
    }

    public void remove() {
        if (remover != null) {
            remover.run();
        }
    }

    /**
     * The slots this element renders at.
     */
    public List<Integer> getSlots() {
        // A null reader value yields an empty list rather than null; the list returned is a new
        // one each call, so callers may change it.
        SlotCompound slots = reader.get();
        List<Integer> list = new ArrayList<>();
        if (slots == null) {
            return list;
        }
        for (int slot : slots.asArray()) {
            list.add(slot);
        }
        return list;
    }

    public boolean isFiller() {
        List<Integer> slots = getSlots();
        // A negative first slot marks a filler, which occupies() treats as occupying no slot.
        return !slots.isEmpty() && slots.get(0) < 0;
    }

    /**
     * Whether this element renders at the given slot (false for fillers).
     */
    public boolean occupies(int slot) {
        return !isFiller() && getSlots().contains(slot);
    }

    /**
     * Whether the item declares its slot as a single integer.
     */
    public boolean isSingleSlot() {
        // Only an Integer value counts; a list or string slot value makes this false even if it
        // holds one slot.
        return item != null && item.has("slot") && item.get("slot") instanceof Integer;
    }

    public boolean hasSlots() {
        return reader.get() != null;
    }

    /**
     * The slots as the value field shows them.
     */
    public String describeSlots() {
        SlotCompound slots = reader.get();
        // Null or empty slots are shown as an empty string.
        return slots == null || slots.length() == 0 ? "" : SLOT_ADAPTER.serialize(null, slots);
    }

    /**
     * Replaces this element's slots from a typed value. Returns whether the
     * value was written.
     */
    public boolean assignSlots(String input, int size) {
        SlotCompound slots = parseSlots(input, size, isSingleSlot());
        if (slots == null) {
            return false;
        }
        writer.accept(slots);
        return true;
    }

    /**
     * Parses a typed slot value with the configuration adapter. Every slot
     * must lie below {@code size}, and {@code single} allows exactly one
     * distinct slot; returns null when the value is invalid.
     */
    public static SlotCompound parseSlots(String input, int size, boolean single) {
        // Blank input is invalid, not a request to clear the slots.
        if (input == null || input.trim().isEmpty()) {
            return null;
        }
        SlotCompound parsed;
        try {
            parsed = SLOT_ADAPTER.deserialize(null, SlotCompound.class, input.trim());
        } catch (ConfigurationException | RuntimeException exception) {
            return null;
        }
        // Duplicates are dropped, keeping the typed order.
        Set<Integer> unique = new LinkedHashSet<>();
        for (int slot : parsed.asArray()) {
            // One slot outside 0..size-1 rejects the whole value; with size 27, slot 27 is
            // invalid.
            if (slot < 0 || slot >= size) {
                return null;
            }
            unique.add(slot);
        }
        // Single-slot elements need exactly one distinct slot, so the same slot typed twice still
        // passes.
        if (unique.isEmpty() || (single && unique.size() != 1)) {
            return null;
        }
        return new SlotCompound(new ArrayList<>(unique));
    }

    /**
     * Moves one of this element's slots to another slot.
     */
    public void move(int from, int to) {
        List<Integer> slots = getSlots();
        int index = slots.indexOf(from);
        // A slot the element does not hold is ignored and nothing is written.
        if (index < 0) {
            return;
        }
        slots.set(index, to);
        writer.accept(new SlotCompound(slots));
    }

    /**
     * Adds a slot to this element, skipping slots already present and
     * single-slot buttons.
     */
    public boolean add(int slot) {
        List<Integer> slots = getSlots();
        // Single-slot elements never gain a second slot here, and an existing slot is not added
        // twice.
        if (isSingleSlot() || slots.contains(slot)) {
            return false;
        }
        slots.add(slot);
        writer.accept(new SlotCompound(slots));
        return true;
    }

    /**
     * Removes one of this element's slots, refusing to empty the element.
     */
    public boolean remove(int slot) {
        List<Integer> slots = getSlots();
        // The cast makes this remove by value, not by index. An element with one slot keeps it.
        if (slots.size() <= 1 || !slots.remove((Integer) slot)) {
            return false;
        }
        writer.accept(new SlotCompound(slots));
        return true;
    }

}
