package com.norsavo.phoenixshop.migration.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.util.Materials;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Essentials — {@code Essentials/worth.yml} becomes one free
 * shop, sorted into a category by the item's family (tools, armour, ...).
 * <p>
 * Keys are resolved by material name, through the aliases in
 * {@code Essentials/items.json} when present, or through the bundled
 * legacy name table. Legacy sections like {@code "5": {0: 45.0}} are
 * read per data value ({@link #byDataValue}).
 */
public class EssentialsWorthMigration extends FileMigration {
    private static final String FILE = "Essentials/worth.yml";
    private static final String ITEMS = "Essentials/items.json";
    private static final String SHOP = "essentials";
    private static final String LEGACY_ITEMS = "/migration/essentials-items.csv";
    private static Map<String, String> legacyItems;

    /**
     * The icon string is passed through unchanged by getIcon.
     */
    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDZhOTBjZDlkNzQ3ZWE1MTc4NDk3MzA1ODZhZTZmZDkxNjFkZWM0MzY4ZjFjYWJjNThjOTgxOTllYjJiMGNmZCJ9fX0=";

    public EssentialsWorthMigration(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPricing() {
        return "free";
    }

    @Override
    public List<String> getFiles() {
        return Arrays.asList(FILE, ITEMS);
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public String getPluginName() {
        return "Essentials";
    }

    @Override
    public boolean isAvailable() {
        return file(FILE).isFile();
    }

    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(getPluginName());
        File file = file(FILE);
        YamlConfiguration yaml = load(file, report);
        if (yaml == null) {
            return report;
        }
        // A worth file with no "worth" section is read from its root.
        ConfigurationSection worth = yaml.isConfigurationSection("worth")
                ? yaml.getConfigurationSection("worth") : yaml;
        Map<Family, Category> categories = new EnumMap<>(Family.class);
        Map<String, Material> names = new HashMap<>();
        for (Material material : Material.values()) {
            // LEGACY_ materials are left out so that a modern name is never shadowed by its legacy
            // copy.
            if (!material.name().startsWith("LEGACY_")) {
                // Names lose underscores and case, so "goldingot", "GOLD_INGOT" and "Gold_Ingot"
                // all find the same material.
                names.put(material.name().replace("_", "").toLowerCase(Locale.ENGLISH), material);
            }
        }
        Map<String, String> aliases = aliases(report);
        // Exact names, aliases and legacy entries are collected separately
        // so that none shadows the others. A material prices once; the first
        // key that names it keeps it.
        List<Priced> exact = new ArrayList<>();
        List<Priced> aliased = new ArrayList<>();
        List<Priced> older = new ArrayList<>();
        for (String key : worth.getKeys(false)) {
            if (worth.isConfigurationSection(key)) {
                // A legacy section entry: data value -> amount,
                // one per damage variant, or "*" for whatever remains.
                older.addAll(byDataValue(key, worth.getConfigurationSection(key), file, report));
                continue;
            }
            String plain = key.replace("_", "").toLowerCase(Locale.ENGLISH);
            // Alias lookup uses the raw lower-cased key, underscores kept, because the alias
            // file's keys are lower-cased in the same way.
            String alias = aliases.get(key.toLowerCase(Locale.ENGLISH));
            // The price is read before it is known whether the key resolves, so price warnings
            // show up even for keys that are then skipped.
            double price = price(worth, key, file, report);
            if (names.containsKey(plain)) {
                exact.add(new Priced(key, names.get(plain), price));
            } else {
                Material material = alias != null
                        ? names.get(alias.replace("_", "").toLowerCase(Locale.ENGLISH))
                        : legacyOrMaterial(key, file, report);
                // An unresolved key with no alias is skipped without a warning here; any warning
                // comes from material(key, ...).
                if (material == null) {
                    if (alias != null) {
                        report.warnKey(path(file), "import.reasons.item-unknown",
                                "%name%", key);
                    }
                    continue;
                }
                if (alias != null) {
                    aliased.add(new Priced(key, material, price));
                } else {
                    older.add(new Priced(key, material, price));
                }
            }
        }
        Set<Material> seen = new HashSet<>();
        // Exact names win over aliases, which win over the legacy entries,
        // independent of YAML key order.
        List<Priced> all = new ArrayList<>(exact);
        all.addAll(aliased);
        all.addAll(older);
        for (Priced priced : all) {
            // Zero or negative worths are skipped without a warning and do not take up the
            // material.
            if (priced.price <= 0) {
                continue;
            }
            if (priced.material == null || !priced.material.isItem()) {
                report.warnKey(path(file), "import.reasons.not-holdable",
                        "%name%", priced.key);
                continue;
            }
            // The first entry for a material wins. Because of the ordering above, an exact "stone"
            // beats an alias or legacy entry that also resolves to STONE.
            if (!seen.add(priced.material)) {
                report.warnKey(path(file), "import.reasons.name-repeated",
                        "%name%", priced.key, "%item%", priced.material.name());
                continue;
            }
            Family family = familyOf(priced.material);
            if (!categories.containsKey(family)) {
                categories.put(family, category(family.getIdentifier(),
                        family.getDisplayName(), family.getIcon()));
            }
            add(categories.get(family), item(priced.material, 1, 0, priced.price));
        }
        // With no priced items, no shop is added and the report carries only its warnings.
        if (categories.isEmpty()) {
            return report;
        }
        Shop shop = shop(SHOP, "&aShop");
        shop.getCategories().addAll(categories.values());
        report.add(shop);
        return report;
    }

    /**
     * Resolves a key through the bundled legacy name table first, falling
     * back to the regular material lookup.
     */
    private Material legacyOrMaterial(String key, File file, ImportReport report) {
        String legacy = legacyItems().get(key.toLowerCase(Locale.ENGLISH));
        Material material = legacy == null ? null : Materials.resolve(legacy);
        // The legacy table is tried first, so its entry wins over a plain material match for the
        // same key.
        return material != null ? material : material(key, file, report);
    }

    /**
     * The {@code name,MATERIAL_NAME} table shipped beside this migrator,
     * loaded once. A read error leaves the table empty.
     */
    private static Map<String, String> legacyItems() {
        // The table is loaded lazily into a static field with no locking, so concurrent first
        // calls may each build it.
        if (legacyItems == null) {
            Map<String, String> loaded = new HashMap<>();
            try (InputStream stream = EssentialsWorthMigration.class
                    .getResourceAsStream(LEGACY_ITEMS);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(
                         stream, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int comma = line.indexOf(',');
                    // A line with no comma, or one starting with a comma, is skipped. For a
                    // repeated name the first line wins.
                    if (comma > 0) {
                        loaded.putIfAbsent(line.substring(0, comma), line.substring(comma + 1));
                    }
                }
            } catch (IOException ignored) {
                // A read error part way through discards everything loaded so far, so the table is
                // either whole or empty.
                loaded.clear();
            }
            legacyItems = loaded;
        }
        return legacyItems;
    }

    /**
     * Essentials' {@code items.json} maps every alias to a material name,
     * directly or through other aliases, which are followed to their material.
     * Comment lines are stripped before parsing.
     */
    private Map<String, String> aliases(ImportReport report) {
        Map<String, String> aliases = new HashMap<>();
        File file = file(ITEMS);
        if (!file.isFile()) {
            return aliases;
        }
        JsonObject json;
        try {
            // Lines starting with '#' are comments and are not valid JSON.
            StringBuilder text = new StringBuilder();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Only whole lines whose first non-blank character is '#' are dropped; a '#' after
                // data on the same line stays.
                if (!line.trim().startsWith("#")) {
                    text.append(line).append('\n');
                }
            }
            json = JsonParser.parseString(text.toString()).getAsJsonObject();
        } catch (Exception error) {
            report.warnKey(path(file), "import.reasons.unreadable",
                    "%error%", firstLine(error.getMessage()));
            return aliases;
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Aliases whose chains end without a material, or run too deep, are left out.
            String material = materialOf(json, entry.getKey(), 0);
            if (material != null) {
                aliases.put(entry.getKey().toLowerCase(Locale.ENGLISH), material);
            }
        }
        return aliases;
    }

    /** Follows an entry through alias chains (up to depth 8) to its material name. */
    private static String materialOf(JsonObject json, String key, int depth) {
        JsonElement value = json.get(key);
        // Depth runs 0 to 8, so a chain of up to nine links resolves; deeper chains and cycles
        // return null instead of recursing forever.
        if (value == null || depth > 8) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return materialOf(json, value.getAsString(), depth + 1);
        }
        if (value.isJsonObject() && value.getAsJsonObject().has("material")) {
            return value.getAsJsonObject().get("material").getAsString();
        }
        return null;
    }

    /**
     * One item's worths from a legacy section
     * ({@code 1: {0: 750.0, 1: 450.0, 2: 0.01}}): one {@code Priced} per
     * damage variant actually named (a variant without a material is
     * dropped with a warning), and "*" fills in every variant 0-15 not
     * named by hand.
     */
    private List<Priced> byDataValue(String key, ConfigurationSection values,
                                     File file, ImportReport report) {
        List<Priced> priced = new ArrayList<>();
        Set<Material> named = new HashSet<>();
        String legacy = legacyName(key);
        for (String data : values.getKeys(false)) {
            // Non-numeric keys other than "*" are skipped silently; "*" is handled below.
            if (!data.matches("\\d+")) {
                continue;
            }
            Material variant = variant(legacy, Integer.parseInt(data));
            if (variant == null) {
                report.warnKey(path(file), "import.reasons.item-unknown",
                        "%name%", key + ":" + data);
                continue;
            }
            // A later data key that resolves to a variant already named is dropped without a
            // warning.
            if (named.add(variant)) {
                priced.add(new Priced(key + ":" + data, variant,
                        price(values, data, file, report)));
            }
        }
        if (values.contains("*")) {
            // The "*" price is read once, even when every variant 0-15 was already named by hand.
            double rest = price(values, "*", file, report);
            // The "*" wildcard only reaches data values 0 to 15 and never overrides a variant
            // named by hand.
            for (int data = 0; data < 16; data++) {
                Material variant = variant(legacy, data);
                if (variant != null && named.add(variant)) {
                    priced.add(new Priced(key + ":*", variant, rest));
                }
            }
        }
        return priced;
    }

    /**
     * The legacy material name for a section key: the key itself when a
     * {@code :0} probe matches, otherwise its entry in the legacy name table,
     * otherwise the upper-cased key.
     */
    private String legacyName(String key) {
        String upper = key.toUpperCase(Locale.ENGLISH);
        // A key that already matches a legacy material at data 0, such as "5" or "wool", is used
        // as is, ahead of the name table.
        if (com.norsavo.phoenixshop.sdk.compat.Materials.match(upper + ":0").isPresent()) {
            return upper;
        }
        String legacy = legacyItems().get(key.toLowerCase(Locale.ENGLISH));
        return legacy == null ? upper : legacy.toUpperCase(Locale.ENGLISH);
    }

    /**
     * One damage variant of a legacy material: the {@code name:data} match
     * first, then for data 0 the plain material lookup.
     */
    private static Material variant(String legacy, int data) {
        Optional<Material> matched =
                com.norsavo.phoenixshop.sdk.compat.Materials.match(legacy + ":" + data);
        if (matched.isPresent() && matched.get() != null) {
            return matched.get();
        }
        // Above data 0 there is no fallback, so a variant with no name:data match is treated as
        // missing.
        return data == 0 ? Materials.resolve(legacy) : null;
    }

    private Family familyOf(Material material) {
        String name = material.name();
        // Families are checked in order, so a name matching several suffixes gets the first family
        // listed here.
        if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || material == Material.FISHING_ROD || material == Material.SHEARS
                || material == Material.FLINT_AND_STEEL) {
            return Family.TOOLS;
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
            return Family.ARMOUR;
        }
        if (name.endsWith("_ORE") || name.endsWith("_INGOT") || name.endsWith("_NUGGET")
                || name.startsWith("RAW_")) {
            return Family.ORES;
        }
        // This null check cannot matter, because material.name() above would already have failed
        // on null.
        if (material != null && material.isEdible()) {
            return Family.FOOD;
        }
        return material != null && material.isBlock() ? Family.BLOCKS : Family.OTHER;
    }

    /** One category per family. */
    @Getter
    @RequiredArgsConstructor
    private enum Family {
        TOOLS("tools", "&aTools", Material.IRON_PICKAXE),
        ARMOUR("armour", "&aArmour", Material.IRON_CHESTPLATE),
        ORES("ores", "&aOres", Material.IRON_INGOT),
        FOOD("food", "&aFood", Material.BREAD),
        BLOCKS("blocks", "&aBlocks", Material.STONE),
        OTHER("other", "&aOther", Material.CHEST);

        private final String identifier;
        private final String displayName;
        private final Material icon;
    }

    /** One item read off the worth file, resolved (or not) but not yet placed. */
    private static final class Priced {
        private final String key;
        private final Material material;
        private final double price;

        private Priced(String key, Material material, double price) {
            this.key = key;
            this.material = material;
            this.price = price;
        }
    }
}
