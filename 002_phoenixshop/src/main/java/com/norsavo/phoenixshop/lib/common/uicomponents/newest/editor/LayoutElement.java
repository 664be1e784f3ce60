package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * One editable slot owner in a menu: a decoration, a content element, or an unbound template.
 * <p>
 * Slot edits are written back through the element's writer. A filler (a negative first slot) is
 * never reported as occupying a slot. Templates read no slots and ignore writes.
 */
public class LayoutElement {
    @Getter
    private final String name;
    @Getter
    private final LayoutItem item; // null for a slot-compound-only element
    private final Supplier<SlotCompound> reader;
    private final Consumer<SlotCompound> writer;
    private final Runnable remover; // null unless the element can be removed
    public LayoutElement(final String name, final LayoutItem item, final Supplier<SlotCompound> reader, final Consumer<SlotCompound> writer, final Runnable remover) {
        this.name = name;
        this.item = item;
        this.reader = reader;
        this.writer = writer;
        this.remover = remover;
    }

    /**
     * Two elements match by name, and by the identity of the wrapped item object; two groups with
     * the same name match each other.
     */
    public boolean sameAs(final LayoutElement other) {
        if (other == null || !name.equals(other.name)) return false;
        return item == null ? other.item == null : item.isSame(other.item);
    }

    public boolean isGroup() {
        return item == null;
    }

    public boolean isRemovable() {
        return remover != null;
    }

    public void remove() {
        if (remover != null) remover.run();
    }

    /**
     * Returns a fresh copy, so edits to the list change nothing until handed to the writer. A null
     * compound gives an empty list.
     */
    public List<Integer> getSlots() {
        SlotCompound slots = reader.get();
        List<Integer> list = new ArrayList<>();
        if (slots == null) return list;
        for (int slot : slots.asArray()) list.add(slot);
        return list;
    }

    /**
     * Only the first slot decides; a compound read as null or empty is never a filler.
     */
    public boolean isFiller() {
        List<Integer> slots = getSlots();
        return !slots.isEmpty() && slots.get(0) < 0;
    }

    /**
     * A filler reports no slot, even one listed in its compound.
     */
    public boolean occupies(final int slot) {
        return !isFiller() && getSlots().contains(slot);
    }

    /**
     * A {@code slot: N} element keeps a single integer; it can move to another slot, never be extended.
     */
    public boolean isSingleSlot() {
        return item != null && item.has("slot") && item.get("slot") instanceof Integer;
    }

    /**
     * Replaces the slot {@code from} with {@code to}; a no-op unless the element occupies {@code from}.
     */
    public void move(final int from, final int to) {
        List<Integer> slots = getSlots();
        // Only the first occurrence of from is replaced when a slot appears twice.
        int index = slots.indexOf(from);
        if (index < 0) return;
        slots.set(index, to);
        writer.accept(new SlotCompound(slots));
    }

    /**
     * Adds {@code slot} to the element. A {@code slot: N} element never extends - to use another
     * slot, move the element instead - and an already occupied slot is ignored. Only a
     * list-owned slot may grow into a pattern.
     *
     * @return true when the set changed
     */
    public boolean add(final int slot) {
        List<Integer> slots = getSlots();
        if (isSingleSlot() || slots.contains(slot)) return false;
        slots.add(slot);
        writer.accept(new SlotCompound(slots));
        return true;
    }

    /**
     * Removes {@code slot}, refusing to empty the element - without one slot it would vanish
     * from the menu.
     */
    public boolean remove(final int slot) {
        List<Integer> slots = getSlots();
        // The size check runs first, so a single-slot element keeps its slot even when asked to
        // drop it. The argument is boxed so that List.remove(Object) matches by value, not by
        // index.
        if (slots.size() <= 1 || !slots.remove(Integer.valueOf(slot))) return false;
        writer.accept(new SlotCompound(slots));
        return true;
    }
}
