/*
 * Parses YAML text into an unmodifiable snapshot of preview screens: a required root screen id, an
 * optional add-on text, and screens keyed by id, each holding a title, a row count and its entries
 * by slot. Only parse builds one; it hands each screen section to Screen.parse, which hands each
 * item section to Entry.parse, and any malformed part throws IllegalArgumentException with a
 * readable reason. After that, resolve and isLocked follow an entry's target id into the screen
 * map. The static helpers screenId and plain turn class names into screen ids and strip formatting
 * from labels.
 */
package com.norsavo.phoenixshop.editor.previews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class PreviewSnapshot {

    public static final String ADDON = "addon";
    public static final String ROOT = "root";
    public static final String SCREENS = "screens";
    public static final String TITLE = "title";
    public static final String ROWS = "rows";
    public static final String ITEMS = "items";
    public static final String MATERIAL = "material";
    public static final String NAME = "name";
    public static final String LORE = "lore";
    public static final String TARGET = "target";
    public static final String ITEM = "item";

    /**
     * Matches & or § followed by either '#' and six hex digits or one single code character,
     * ignoring case, so "&aHi" becomes "Hi".
     */
    private static final Pattern CODES = Pattern.compile("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])");
    /**
     * Matches one angle-bracket tag with no brackets inside, such as "<bold>".
     */
    private static final Pattern TAGS = Pattern.compile("<[^<>]*>");

    // Columns of the bottom row tried for the add-on button, in order of preference.
    private static final int[] BUTTON_COLUMNS = {6, 4, 7, 3, 8, 2};
    private static final int COLUMNS = 9;
    /**
     * With nine columns, six rows allow slots 0 to 53.
     */
    private static final int MAX_ROWS = 6;

    private final String addon;
    private final String root;
    private final Map<String, Screen> screens;

    public static PreviewSnapshot parse(String text) {
        Object loaded;
        try {
            // SafeConstructor builds only plain maps, lists and scalars from the text, never
            // arbitrary Java objects.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new IllegalArgumentException("it is not valid YAML: " + e.getMessage(), e);
        }

        // Empty text loads as null and, like a top-level list or scalar, fails here with "the file
        // is not a section".
        Map<?, ?> document = map(loaded, "the file");

        String root = text(document.get(ROOT));
        if (root.isEmpty()) {
            throw new IllegalArgumentException("it names no root screen");
        }

        // LinkedHashMap keeps screens in file order, and keys go through String.valueOf so a
        // numeric key such as 1 becomes the id "1".
        Map<String, Screen> screens = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map(document.get(SCREENS), SCREENS).entrySet()) {
            String id = String.valueOf(entry.getKey());
            screens.put(id, Screen.parse(id, map(entry.getValue(), "screen " + id)));
        }

        // Checked only after every screen has parsed, so a malformed screen reports its own error
        // first.
        if (!screens.containsKey(root)) {
            throw new IllegalArgumentException("its root screen " + root + " is missing");
        }

        // The add-on text is an empty string when the key is absent.
        return new PreviewSnapshot(text(document.get(ADDON)), root, Collections.unmodifiableMap(screens));
    }

    public Screen getRootScreen() {
        return screens.get(root);
    }

    public Screen getScreen(String id) {
        return id == null ? null : screens.get(id);
    }

    /** The screen an entry points at, or null when there is none in the snapshot. */
    public Screen resolve(Entry entry) {
        return getScreen(entry.getTarget());
    }

    /**
     * True for a labelled entry whose target screen is not in the snapshot.
     */
    public boolean isLocked(Entry entry) {
        // An unlabelled entry with no target counts as decoration, not as locked.
        return resolve(entry) == null && !entry.isDecoration();
    }

    /** Maps a layout class name to the id of the screen it becomes. */
    public static String screenId(String className) {
        // Example: "EditorShopItemLayout" loses its prefix and suffix to "ShopItem", then becomes
        // "shop-item"; a bare "EditorLayout" keeps "Layout" and gives "layout", since the suffix
        // is cut only when something remains.
        String name = className == null ? "" : className;
        if (name.startsWith("Editor") && name.length() > "Editor".length()) {
            name = name.substring("Editor".length());
        }
        if (name.endsWith("Layout") && name.length() > "Layout".length()) {
            name = name.substring(0, name.length() - "Layout".length());
        }

        StringBuilder id = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char current = name.charAt(i);
            if (!Character.isLetterOrDigit(current)) {
                continue;
            }
            // Each uppercase letter after the first kept character starts a new hyphenated part,
            // so "ABC" gives "a-b-c".
            if (Character.isUpperCase(current) && id.length() > 0 && id.charAt(id.length() - 1) != '-') {
                id.append('-');
            }
            id.append(Character.toLowerCase(current));
        }
        return id.length() == 0 ? "screen" : id.toString();
    }

    /** @return the given text with its colour codes and tags removed, trimmed */
    public static String plain(String text) {
        if (text == null) {
            return "";
        }
        // Codes go first, then tags: "&a<bold> Sale" becomes "<bold> Sale", then " Sale", then
        // "Sale".
        return TAGS.matcher(CODES.matcher(text).replaceAll("")).replaceAll("").trim();
    }

    private static Map<?, ?> map(Object value, String what) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(what + " is not a section");
        }
        return (Map<?, ?>) value;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Screen {

        private final String id;
        private final String title;
        private final int rows;
        private final Map<Integer, Entry> items;

        static Screen parse(String id, Map<?, ?> section) {
            // The row count is read first because it bounds which slots are kept.
            int rows = rows(id, section.get(ROWS));

            // TreeMap keeps entries ordered by slot number.
            Map<Integer, Entry> items = new TreeMap<>();
            Object listed = section.get(ITEMS);
            if (listed != null) {
                for (Map.Entry<?, ?> entry : map(listed, "the items of " + id).entrySet()) {
                    int slot = slot(id, entry.getKey());
                    // With 3 rows, slots 0 to 26 are kept and 27 is dropped, while a key that is
                    // not a number throws instead.
                    if (slot < 0 || slot >= rows * COLUMNS) {
                        // Slots outside the screen are skipped.
                        continue;
                    }
                    // Keys such as "5" and 5 both land on slot 5, and the later one replaces the
                    // earlier.
                    items.put(slot, Entry.parse(slot, map(entry.getValue(), "slot " + slot + " of " + id)));
                }
            }

            return new Screen(id, text(section.get(TITLE)), rows, Collections.unmodifiableMap(items));
        }

        /** @return a free or decoration slot in the bottom row for the add-on button to sit on. */
        public int getAddonButtonSlot() {
            // BUTTON_COLUMNS are counted from 1, hence the -1: with 3 rows the base is 18, so
            // column 6 is slot 23, and if a labelled entry sits there, column 4 (slot 21) is tried
            // next.
            int base = (rows - 1) * COLUMNS;
            for (int column : BUTTON_COLUMNS) {
                Entry taken = items.get(base + column - 1);
                if (taken != null && !taken.isDecoration()) {
                    continue;
                }
                return base + column - 1;
            }
            // Every one of them is taken: fall back to the last slot of the row.
            return base + COLUMNS - 1;
        }

        private static int rows(String id, Object value) {
            try {
                // A numeric value is truncated, so 3.7 gives 3; a missing value becomes "" and
                // fails parsing as "no row count".
                int rows = value instanceof Number
                        ? ((Number) value).intValue()
                        : Integer.parseInt(text(value).trim());

                if (rows < 1 || rows > MAX_ROWS) {
                    throw new IllegalArgumentException("screen " + id + " has " + rows + " rows, it needs 1 to " + MAX_ROWS);
                }
                return rows;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("screen " + id + " has no row count", e);
            }
        }

        private static int slot(String id, Object key) {
            try {
                // Keys may arrive as integers or strings, so both go through their text form.
                return Integer.parseInt(String.valueOf(key).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("screen " + id + " has an item at " + key + ", which is not a slot number", e);
            }
        }
    }

    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Entry {

        /** The slot this entry sits in. */
        private final int slot;
        private final String material;
        private final String name;
        private final List<String> lore;
        /** The id of the screen this entry opens. Null when it does not open one. */
        private final String target;
        /** The raw item section, if the entry has one. */
        private final Map<String, Object> item;

        static Entry parse(int slot, Map<?, ?> section) {
            // A blank or missing target is stored as null, which resolve then maps to no screen.
            String target = text(section.get(TARGET)).trim();
            Object item = section.get(ITEM);

            return new Entry(slot,
                    text(section.get(MATERIAL)).trim().toUpperCase(Locale.ROOT),
                    text(section.get(NAME)),
                    lines(section.get(LORE)),
                    target.isEmpty() ? null : target,
                    item instanceof Map ? copy((Map<?, ?>) item) : null);
        }

        /** An entry whose name shows no visible text. */
        public boolean isDecoration() {
            // A missing name or one made only of codes and tags, such as "&7", counts as
            // decoration.
            return plain(name).isEmpty();
        }

        private static List<String> lines(Object value) {
            if (value == null) {
                // No lore gives an empty list.
                return Collections.emptyList();
            }
            if (!(value instanceof List)) {
                // A lore written as a single line rather than a list of them.
                return Collections.singletonList(String.valueOf(value));
            }

            List<String> lines = new ArrayList<>();
            for (Object line : (List<?>) value) {
                // Null list elements become empty strings.
                lines.add(text(line));
            }
            return Collections.unmodifiableList(lines);
        }

        private static Map<String, Object> copy(Map<?, ?> source) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return Collections.unmodifiableMap(copy);
        }
    }
}
