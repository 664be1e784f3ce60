/*
 * Wraps any object and reads or writes its fields by name through reflection, searching the
 * object's class and then its superclasses. A field that does not exist reads as null, and a write
 * to it is dropped. Access failures are rethrown as IllegalStateException. Slot access converts
 * between int and SlotCompound fields, so callers always work with a SlotCompound. Lore and action
 * lists are returned as copies.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Uniform editing access to one menu item: the declared clickable areas and the indexed
 * decorations alike are field containers with slot, material, name, lore, actions and
 * behaviour flags, all accessed reflectively by field name.
 */
public class LayoutItem {
    private final Object target;

    public LayoutItem(final Object target) {
        this.target = target;
    }

    /**
     * An object counts as an item when it declares both {@code material} and {@code displayName} fields.
     */
    public static boolean isItem(final Object value) {
        // The field lookup also searches superclasses, so inherited fields count toward being an
        // item.
        return value != null
                && field(value.getClass(), "material") != null
                && field(value.getClass(), "displayName") != null;
    }

    public boolean isSame(final LayoutItem other) {
        // Compares by identity: two wrappers match only when they wrap the same instance, not
        // merely objects with equal contents.
        return other != null && other.target == target;
    }

    public boolean has(final String name) {
        return field(target.getClass(), name) != null;
    }

    public Object get(final String name) {
        Field field = field(target.getClass(), name);
        // A missing field returns null, the same result as a field whose value is null.
        if (field == null) return null;
        try {
            return field.get(target);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot read " + name + " of a menu item", ex);
        }
    }

    public void set(final String name, final Object value) {
        Field field = field(target.getClass(), name);
        if (field == null) return;
        try {
            field.set(target, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot write " + name + " of a menu item", ex);
        }
    }

    // Slot.

    public boolean hasSlot() {
        Field field = field(target.getClass(), "slot");
        // Only a SlotCompound or a primitive int counts; a slot field of any other type, including
        // Integer, does not.
        return field != null && (field.getType() == SlotCompound.class || field.getType() == int.class);
    }

    public SlotCompound getSlot() {
        Object slot = get("slot");
        // An int slot of 5 comes back as a fresh SlotCompound(5), so changing that compound does
        // not change the target; use setSlot instead.
        if (slot instanceof Integer) return new SlotCompound((int) slot);
        return (SlotCompound) slot;
    }

    /**
     * An {@code int} slot keeps its single integer shape - only the first slot is stored.
     */
    public void setSlot(final SlotCompound slot) {
        // This assumes the target declares a slot field, which hasSlot confirms.
        if (field(target.getClass(), "slot").getType() == int.class) {
            set("slot", slot.getFirst());
        } else {
            set("slot", slot);
        }
    }

    // Style.

    public ComplexMaterial getMaterial() {
        return (ComplexMaterial) get("material");
    }

    public String getDisplayName() {
        Object name = get("displayName");
        // A null name becomes "", so callers need no null check.
        return name == null ? "" : (String) name;
    }

    public List<String> getLore() {
        return list("lore");
    }

    public List<String> getActions() {
        return list("actions");
    }

    public int getInt(final String name, final int fallback) {
        Object value = get(name);
        // A missing or null value, or a non-Integer such as a Long, returns the fallback.
        return value instanceof Integer ? (Integer) value : fallback;
    }

    public boolean getBoolean(final String name) {
        Object value = get(name);
        // A missing or null flag counts as false.
        return value instanceof Boolean && (boolean) value;
    }

    public String getString(final String name) {
        Object value = get(name);
        // Null stays null; any other value, such as an enum, is turned into text with
        // String.valueOf.
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private List<String> list(final String name) {
        Object value = get(name);
        // Returns a copy, so changes to the returned list must be written back with set.
        return value == null ? new ArrayList<>() : new ArrayList<>((List<String>) value);
    }

    private static Field field(final Class<?> type, final String name) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                // Makes private fields accessible. The first match from the most specific class
                // wins, which hides fields of the same name in superclasses.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
