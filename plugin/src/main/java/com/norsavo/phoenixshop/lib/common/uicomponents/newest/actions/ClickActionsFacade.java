/*
 * Appends click-action hint lines to an item description. Duplicate click types are removed (the
 * first one is kept), and the rest are sorted in enum order. Hint lines rendered earlier are
 * removed, found by comparing each line against the colour-free prefix of every click-type
 * template. Trailing blank lines are trimmed, then one blank separator and one small-caps line per
 * action are added. Because old hints are stripped first, applying actions again replaces the
 * block instead of stacking a second one.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.Ui;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ClickActionsFacade {
    /**
     * Matches § or & followed by either #rrggbb or a single legacy code character,
     * case-insensitively, so that text can be compared ignoring colour.
     */
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[§&](#[0-9a-f]{6}|[0-9a-fk-or])");

    public static List<String> applyActions(ContainerLayout layout, List<String> description, ClickAction... actions) {
        return applyActions(layout, description, Lists.newArrayList(actions));
    }

    public static List<String> applyActions(ContainerLayout layout, List<String> description, Set<ClickAction> actions) {
        return applyActions(layout, description, Lists.newArrayList(actions));
    }

    public static List<String> applyActions(ContainerLayout layout, List<String> description, List<ClickAction> actions) {
        // With no actions, the same list instance is returned untouched and old hint lines are not
        // stripped. Otherwise a new list is built.
        if (actions.isEmpty()) return description;
        actions = normalizeActions(actions);
        List<String> copy = stripRenderedActions(layout, description);

        copy.add("");
        for (ClickAction action : actions) {
            // Only the first translated line of each action is used.
            copy.add(Ui.smallCaps(layout.getTranslationProvider().translate(action.format())[0]));
        }

        return copy;
    }

    private static List<String> stripRenderedActions(ContainerLayout layout, List<String> description) {
        Set<String> prefixes = collectActionPrefixes(layout);
        // With no usable prefixes, the description is copied as-is without trimming blanks.
        if (prefixes.isEmpty()) return new ArrayList<>(description);

        List<String> cleaned = new ArrayList<>(description.size());
        for (String line : description) {
            if (line != null && isActionLine(line, prefixes)) continue;
            cleaned.add(line);
        }
        while (!cleaned.isEmpty() && isBlank(cleaned.get(cleaned.size() - 1))) cleaned.remove(cleaned.size() - 1);
        return cleaned;
    }

    private static Set<String> collectActionPrefixes(ContainerLayout layout) {
        Set<String> prefixes = new HashSet<>();
        for (ClickAction.ClickType clickType : ClickAction.ClickType.values()) {
            String[] translated = layout.getTranslationProvider().translate(clickType.getFormat());
            if (translated == null || translated.length == 0 || translated[0] == null) continue;

            int placeholder = translated[0].indexOf("%action%");
            // Templates without %action% (-1) or starting with it (0) have no prefix to match, so
            // they are skipped.
            if (placeholder <= 0) continue;

            String prefix = translated[0].substring(0, placeholder);
            addPrefix(prefixes, prefix);
            // Both forms are stored because rendered hints pass through Ui.smallCaps.
            addPrefix(prefixes, Ui.smallCaps(prefix));
        }
        return prefixes;
    }

    private static void addPrefix(Set<String> prefixes, String prefix) {
        String normalized = normalize(prefix);
        // A prefix that is empty after normalizing would match every line through startsWith, so
        // it is dropped.
        if (!normalized.isEmpty()) prefixes.add(normalized);
    }

    private static boolean isActionLine(String line, Set<String> prefixes) {
        String normalized = normalize(line);
        if (normalized.isEmpty()) return false;
        for (String prefix : prefixes) {
            if (normalized.startsWith(prefix)) return true;
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || normalize(value).isEmpty();
    }

    private static String normalize(String value) {
        // Removes colour codes, then trims and lowercases. For example, "&aLeft " becomes "left".
        return COLOR_CODES.matcher(value).replaceAll("").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the first action of each click type and logs and drops later ones, then sorts by enum
     * order. For example, [RIGHT a, LEFT b, RIGHT c] becomes [LEFT b, RIGHT a].
     */
    private static List<ClickAction> normalizeActions(List<ClickAction> actions) {
        List<ClickAction> normalized = new ArrayList<>();
        Set<ClickAction.ClickType> usedClickTypes = new HashSet<>();
        for (ClickAction action : actions) {
            if (usedClickTypes.contains(action.getClickType())) {
                Utilities.getPluginInstance().getLogger().warn("Extra \"" + action.getClickType() + "\" action founded, ignoring");
                continue;
            }
            usedClickTypes.add(action.getClickType());
            normalized.add(action);
        }
        Collections.sort(normalized, Comparator.comparingInt(a -> a.getClickType().ordinal()));
        return normalized;
    }

    /**
     * Keeps the input order. With no types given, the result is empty.
     */
    public static List<ClickAction> filterActions(List<ClickAction> actions, ClickAction.ClickType... types) {
        HashSet<ClickAction.ClickType> set = Sets.newHashSet(types);
        return actions.stream().filter(a -> set.contains(a.getClickType())).collect(Collectors.toList());
    }

    /**
     * Builds only the hint block from an empty description: a blank line followed by one line per
     * action. With no actions it returns an empty list.
     */
    public static List<String> getActions(ContainerLayout layout, ClickAction... actions) {
        return applyActions(layout, Lists.newArrayList(), actions);
    }
}
