/*
 * Assembles the lore lines of a menu item in a fixed order: description lines, one blank spacer,
 * attribute and block lines, active warnings, then click hints applied through ClickActionsFacade,
 * then active errors. The builder methods only record state. Warning and error conditions are
 * Suppliers evaluated inside build, so the lore reflects the state at build time, not at setup.
 * Instances come only from builder(layout) because the constructor is private, and the layout is
 * only used when the click actions are applied.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

/** Builds item lore from a description, attributes, conditional warnings, click hints and conditional errors. */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class LoreBuilder {

    private final ContainerLayout layout;
    /**
     * Starts as an empty literal, so build writes no description lines when none is set.
     */
    private Translatable description = Translatable.literal(new ArrayList<>());
    private final List<Attribute> attributes = new ArrayList<>();
    /**
     * Each actions call replaces the list rather than appending; the varargs overload stores the
     * fixed-size list from Arrays.asList.
     */
    private List<ClickAction> actions = new ArrayList<>();
    /**
     * Keyed by the condition supplier in insertion order; putting the same supplier instance again
     * replaces its message but keeps its original position.
     */
    private final Map<Supplier<Boolean>, Translatable> warnings = new LinkedHashMap<>();
    private final Map<Supplier<Boolean>, Translatable> errors = new LinkedHashMap<>();

    public static LoreBuilder builder(ContainerLayout layout) {
        return new LoreBuilder(layout);
    }

    public LoreBuilder description(Translatable description) {
        this.description = description;
        return this;
    }

    public LoreBuilder description(String... description) {
        this.description = Translatable.literal(description);
        return this;
    }

    public LoreBuilder description(Collection<String> description) {
        this.description = Translatable.literal(new ArrayList<>(description));
        return this;
    }

    public LoreBuilder attribute(Translatable type, Object value) {
        return attribute(type, value, false);
    }

    /**
     * With breakLine true, build writes a blank line just before this entry.
     */
    public LoreBuilder attribute(Translatable type, Object value, boolean breakLine) {
        this.attributes.add(new Attribute(type, value, breakLine, null));
        return this;
    }

    /**
     * A block is stored as an Attribute with no type or value, and build copies all of its
     * translated lines as they are instead of writing a type and value line.
     */
    public LoreBuilder block(Translatable lines, boolean breakLine) {
        this.attributes.add(new Attribute(null, null, breakLine, lines));
        return this;
    }

    public LoreBuilder actions(ClickAction... actions) {
        this.actions = Arrays.asList(actions);
        return this;
    }

    public LoreBuilder actions(List<ClickAction> actions) {
        this.actions = actions;
        return this;
    }

    /** Adds a conditional warning line (rendered in yellow). */
    public LoreBuilder warning(Supplier<Boolean> when, Translatable message) {
        this.warnings.put(when, Translatable.concatenate("§e", message));
        return this;
    }

    /** Adds a conditional error line (rendered in red). */
    public LoreBuilder error(Supplier<Boolean> when, Translatable message) {
        this.errors.put(when, Translatable.concatenate("§c", message));
        return this;
    }

    public List<String> build() {
        List<String> lore = new ArrayList<>();
        for (String line : Translations.t(this.description)) {
            // Lines with no section-sign colour code get the gray prefix, so "Sells items" becomes
            // "§7Sells items", while "§aReady" and empty lines are kept unchanged.
            lore.add(!line.isEmpty() && !line.contains("§") ? "§7" + line : line);
        }

        // One spacer separates the description from the attribute section, added only when at
        // least one attribute or block exists.
        if (!this.attributes.isEmpty()) {
            lore.add(" ");
        }

        for (Attribute attribute : this.attributes) {
            if (attribute.breakLine) {
                lore.add(" ");
            }

            if (attribute.block != null) {
                lore.addAll(Arrays.asList(Translations.t(attribute.block)));
                continue;
            }

            // Boolean values go through the state template with the yes or no word; any other
            // value, including null, goes through the value template. Only the first translated
            // line of either template is kept.
            lore.add(attribute.value instanceof Boolean
                            ? Translations.t(
                            "layout.displays.state",
                            "%type%",
                            attribute.type,
                            "%state%",
                            Boolean.TRUE.equals(attribute.value) ?
                                    Translatable.key("labels.yes-word") :
                                    Translatable.key("labels.no-word")
                    )[0]
                            : Translations.t("layout.displays.value", "%type%", attribute.type, "%value%", attribute.value)[0]
            );
        }

        // Warnings are appended before the click hints are applied, and errors only after.
        this.add(lore, warnings);
        // applyActions returns the list that is used from here on, so the errors go into that
        // result and not into the earlier list.
        if (!this.actions.isEmpty()) lore = ClickActionsFacade.applyActions(this.layout, lore, this.actions);
        this.add(lore, errors);

        return lore;
    }

    private void add(List<String> lore, Map<Supplier<Boolean>, Translatable> lines) {
        for (Map.Entry<Supplier<Boolean>, Translatable> entry : lines.entrySet()) {
            // Boolean.TRUE.equals treats a supplier that returns null as false, so that line is
            // skipped.
            if (Boolean.TRUE.equals(entry.getKey().get())) {
                lore.addAll(Arrays.asList(Translations.t(entry.getValue())));
            }
        }
    }

    @AllArgsConstructor
    private static class Attribute {
        private final Translatable  type;
        private final Object        value;
        private final boolean       breakLine;
        private final Translatable  block;
    }

}
