package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Discovers a concrete menu's editable content by walking its class fields.
 * <p>
 * Everything the menu declares with {@link ConfigField} is a candidate: a {@link SlotCompound} is
 * an element to reposition, an item field (has {@code material} and {@code displayName}) is a click
 * area to restyle and reposition, a {@code List<String>} is an editable text, and nested sections are
 * walked. The configuration's items map becomes the indexed decorations. Fields without
 * {@code @ConfigField} are ignored.
 */
public final class LayoutElements {
    private static final int MAX_DEPTH = 3;
    private static final String SETTINGS = "settings";
    private static final String DECORATION = "item-";

    private LayoutElements() {
    }

    /**
     * All repositionable slot owners of the menu: decorations first, in map order,
     * then the declared elements.
     */
    public static List<LayoutElement> of(final ContainerConfiguration configuration) {
        Scan scan = scan(configuration);
        List<LayoutElement> elements = new ArrayList<>(scan.decorations);
        elements.addAll(scan.elements);
        return elements;
    }

    /**
     * All {@code List<String>} fields of the menu, each individually editable.
     */
    public static List<LayoutText> texts(final ContainerConfiguration configuration) {
        return scan(configuration).texts;
    }

    /**
     * Item fields without a slot. They own no slot, but their style is edited like any element.
     */
    public static List<LayoutElement> templates(final ContainerConfiguration configuration) {
        return scan(configuration).templates;
    }

    /**
     * Adds a decoration at {@code slot} built from {@code item} - material, name, model-data,
     * item-model, stack size and lore - and returns it.
     */
    public static ContainerItemsConfiguration.ItemConfiguration addDecoration(final ContainerConfiguration configuration, final int slot, final ItemStack item) {
        return addDecoration(configuration, new ContainerItemsConfiguration.ItemConfiguration(
                new SlotCompound(slot), LayoutAppearance.materialOf(item),
                Math.max(1, item.getAmount()), LayoutAppearance.modelDataOf(item),
                LayoutAppearance.itemModelOf(item), false,
                LayoutAppearance.nameOf(item), LayoutAppearance.loreOf(item), new ArrayList<>()));
    }

    /**
     * Stores {@code item} under the next free {@code item-N} key and returns it.
     */
    public static ContainerItemsConfiguration.ItemConfiguration addDecoration(final ContainerConfiguration configuration, final ContainerItemsConfiguration.ItemConfiguration item) {
        // Starts at size + 1 and probes upward, so gaps left by removed keys are skipped rather
        // than reused; with item-1 and item-3 stored, size is 2 and the probe tries item-3, then
        // settles on item-4.
        int next = configuration.getItems().size() + 1;
        while (configuration.getItems().containsKey(DECORATION + next)) next++;
        configuration.getItems().put(DECORATION + next, item);
        return item;
    }

    /**
     * "central-toggle" becomes "Central Toggle" for display when no translation exists.
     */
    public static String humanize(final String path) {
        StringBuilder text = new StringBuilder();
        // Whitespace, dots, underscores and hyphens all split words, and runs of them count as
        // one; "main.close_button" becomes "Main Close Button".
        for (String word : path.split("[\\s._-]+")) {
            // A leading separator yields an empty first word from split.
            if (word.isEmpty()) continue;
            if (text.length() > 0) text.append(' ');
            text.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return text.toString();
    }

    private static Scan scan(final ContainerConfiguration configuration) {
        Scan scan = new Scan();
        for (Map.Entry<String, ContainerItemsConfiguration.ItemConfiguration> entry : configuration.getItems().entrySet()) {
            LayoutItem item = new LayoutItem(entry.getValue());
            String key = entry.getKey();
            // The key is captured so the remover deletes this exact map entry; the element itself
            // stores into the wrapped item object.
            scan.decorations.add(new LayoutElement(humanize(key), item, item::getSlot, item::setSlot, () -> configuration.getItems().remove(key)));
        }
        walk(configuration, "", scan, 0);
        return scan;
    }

    private static void walk(final Object owner, final String prefix, final Scan scan, final int depth) {
        // Depth 0 is the menu itself, so sections at most three levels deep are walked.
        if (depth > MAX_DEPTH) return;
        // Superclasses are walked too, so fields a base menu declares are found; Object stops the
        // climb.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                ConfigField annotation = field.getAnnotation(ConfigField.class);
                if (annotation == null || Modifier.isStatic(field.getModifiers())) continue;
                String name = annotation.path().isEmpty() ? field.getName() : annotation.path();
                // A top-level "settings" section is skipped; the same name deeper down is still
                // walked.
                if (depth == 0 && name.equals(SETTINGS)) continue;
                Object value = read(owner, field);
                if (value == null) continue;

                if (value instanceof Map) continue; // maps are not walked

                if (LayoutItem.isItem(value)) {
                    LayoutItem item = new LayoutItem(value);
                    if (item.hasSlot()) {
                        // Unlike the other branches, the element name here leaves out the section
                        // prefix.
                        scan.elements.add(new LayoutElement(humanize(name), item, item::getSlot, item::setSlot, null));
                    } else {
                        // Unbound item: style-editable, but it owns no slot.
                        scan.templates.add(new LayoutElement(humanize(prefix + name), item, () -> null, slot -> {}, null));
                    }
                } else if (value instanceof SlotCompound) {
                    // The field is read again on every access, so a compound replaced on the owner
                    // is seen at once.
                    scan.elements.add(new LayoutElement(humanize(prefix + name), null, () -> (SlotCompound) read(owner, field), slot -> write(owner, field, slot), null));
                } else if (value instanceof List && isStringList(field)) {
                    // Each read hands out a copy and each write stores a new list, so an edit only
                    // reaches the field through the writer.
                    scan.texts.add(new LayoutText(humanize(prefix + name), () -> new ArrayList<>(castList(read(owner, field))), lines -> write(owner, field, new ArrayList<>(lines))));
                } else if (isSection(value.getClass())) {
                    walk(value, prefix + name + ".", scan, depth + 1);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> castList(final Object value) {
        return value == null ? new ArrayList<>() : (List<String>) value;
    }

    private static boolean isStringList(final Field field) {
        Type type = field.getGenericType();
        // Raw List fields and lists of other types are not counted as text.
        return type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length == 1
                && ((ParameterizedType) type).getActualTypeArguments()[0] == String.class;
    }

    /**
     * A section is a non-JDK, non-enum class that declares at least one configuration field.
     */
    private static boolean isSection(final Class<?> type) {
        // JDK types and enums are never treated as sections, which keeps the walk out of strings,
        // boxed numbers and collections.
        if (type.getName().startsWith("java.") || type.isEnum()) return false;
        // Only fields declared on this class count; a class whose configuration fields all live in
        // a superclass is not a section.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigField.class)) return true;
        }
        return false;
    }

    private static Object read(final Object owner, final Field field) {
        try {
            // Menu fields are usually private, so access is forced before each read.
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot read menu field " + field.getName(), ex);
        }
    }

    private static void write(final Object owner, final Field field, final Object value) {
        try {
            field.setAccessible(true);
            field.set(owner, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot write menu field " + field.getName(), ex);
        }
    }

    private static final class Scan {
        private final List<LayoutElement> decorations = new ArrayList<>();
        private final List<LayoutElement> elements = new ArrayList<>();
        private final List<LayoutElement> templates = new ArrayList<>();
        private final List<LayoutText> texts = new ArrayList<>();
    }
}
