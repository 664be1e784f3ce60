package com.norsavo.phoenixshop.migration.impl;

import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ItemDefinition;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.migration.Migration;
import com.norsavo.phoenixshop.util.Materials;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Shared machinery for the per-plugin importers.
 *
 * Every migration reads its foreign files differently, but they all need the same handful of
 * lookups — resolving a material name, mapping a foreign currency onto a known one,
 * turning an item stack into a display name and lore. That vocabulary lives here so a subclass
 * only has to say where each value comes from, not how to translate it.
 */
public abstract class FileMigration extends Migration {

    // The names other shops write for experience.
    private static final List<String> EXPERIENCE_NAMES = Arrays.asList("exp", "xp", "experience");

    /** What the currency names other plugins use map to. */
    private static final Map<String, String> CURRENCY_NAMES = new HashMap<>();
    static {
        // The empty string stands for the default currency in every entry of this table.
        for (String vault : new String[]{"vault", "money", "eco", "economy", "dollars", "coins_vault", "default"})
            CURRENCY_NAMES.put(vault, "");                     // "" selects the default currency
        for (String points : new String[]{"playerpoints", "player_points", "points"})
            CURRENCY_NAMES.put(points, "points");
        for (String levels : new String[]{"level", "levels", "explevels", "exp_levels", "xp_level", "xp_levels"})
            CURRENCY_NAMES.put(levels, "levels");
        for (String experience : EXPERIENCE_NAMES)
            CURRENCY_NAMES.put(experience, "experience");
        for (String votes : new String[]{"vote", "votes", "votepoints", "vote_points", "votingplugin", "voting_plugin"})
            CURRENCY_NAMES.put(votes, "votepoints");
    }

    private static final Pattern PAIRED_GRADIENT   = Pattern.compile("<gradient:(#[0-9a-fA-F]{6})>(.*?)</gradient:(#[0-9a-fA-F]{6})>");
    private static final Pattern AMPERSAND_GRADIENT = Pattern.compile("&<(#[0-9a-fA-F]{6})>(.*?)&<(#[0-9a-fA-F]{6})>");
    private static final Pattern AMPERSAND_HEX     = Pattern.compile("&<(#[0-9a-fA-F]{6})>");
    private static final Pattern BRACED_HEX        = Pattern.compile("\\{#([0-9a-fA-F]{6})}");
    /**
     * The lookbehind skips hex codes that follow &, :, <, / or {. Those codes belong to forms
     * already converted or handled by the earlier patterns, so they are not converted a second
     * time.
     */
    private static final Pattern BARE_HEX          = Pattern.compile("(?<![&:</{])#([0-9a-fA-F]{6})");

    /** Older potion names, mapped onto the current ones. */
    private static final Map<String, String> POTION_ALIASES = new HashMap<>();
    static {
        POTION_ALIASES.put("speed", "swiftness");
        POTION_ALIASES.put("jump", "leaping");
        POTION_ALIASES.put("jump_boost", "leaping");
        POTION_ALIASES.put("instant_heal", "healing");
        POTION_ALIASES.put("instant_health", "healing");
        POTION_ALIASES.put("heal", "healing");
        POTION_ALIASES.put("instant_damage", "harming");
        POTION_ALIASES.put("harm", "harming");
        POTION_ALIASES.put("regen", "regeneration");
        POTION_ALIASES.put("slow", "slowness");
        POTION_ALIASES.put("increase_damage", "strength");
    }

    /** Named colours resolved to packed RGB values. */
    private static final Map<String, Integer> COLOR_NAMES = new HashMap<>();
    static {
        COLOR_NAMES.put("WHITE", 0xFFFFFF);
        COLOR_NAMES.put("SILVER", 0xC0C0C0);
        COLOR_NAMES.put("GRAY", 0x808080);
        COLOR_NAMES.put("BLACK", 0x000000);
        COLOR_NAMES.put("RED", 0xFF0000);
        COLOR_NAMES.put("MAROON", 0x800000);
        COLOR_NAMES.put("YELLOW", 0xFFFF00);
        COLOR_NAMES.put("OLIVE", 0x808000);
        COLOR_NAMES.put("LIME", 0x00FF00);
        COLOR_NAMES.put("GREEN", 0x008000);
        COLOR_NAMES.put("AQUA", 0x00FFFF);
        COLOR_NAMES.put("TEAL", 0x008080);
        COLOR_NAMES.put("BLUE", 0x0000FF);
        COLOR_NAMES.put("NAVY", 0x000080);
        COLOR_NAMES.put("FUCHSIA", 0xFF00FF);
        COLOR_NAMES.put("PURPLE", 0x800080);
        COLOR_NAMES.put("ORANGE", 0xFFA500);
    }

    /** Reports an entry that names no material. */
    protected void noMaterial(ConfigurationSection entry, File file, ImportReport report) {
        // The entry's full path in the yaml is recorded so that the report points at the exact
        // section.
        report.warnKey(path(file), "import.reasons.material-missing", "%path%", entry.getCurrentPath());
    }

    private final File pluginsFolder;

    public FileMigration(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** A file inside the plugins folder. */
    protected File file(String path) {
        return new File(pluginsFolder, path);
    }

    /** Where a file sits relative to the plugins folder, for the report. */
    protected String path(File file) {
        String full = file.getAbsolutePath();
        String root = pluginsFolder.getAbsolutePath();
        // The extra character skipped is the separator after the root. A file outside the plugins
        // folder is reported by its bare name.
        return full.startsWith(root) ? full.substring(root.length() + 1).replace('\\', '/') : file.getName();
    }

    protected String fileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Reads a yaml file, or null with a warning kept. A file that will not load must not abort the import. */
    protected YamlConfiguration load(File file, ImportReport report) {
        if (!file.isFile()) {
            report.warnKey(path(file), "import.reasons.no-shop-data");
            return null;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (Exception e) {
            // Any failure to parse is caught so that one broken file only skips itself.
            report.warnKey(path(file), "import.reasons.unreadable", "%error%", firstLine(e.getMessage()));
            return null;
        }
    }

    /** Resolves a material name, reporting one that is unknown. */
    protected Material material(String name, File file, ImportReport report) {
        if (name == null || name.isEmpty())
            return null;

        Material material = Materials.resolve(name);
        if (material == null)
            report.warnKey(path(file), "import.reasons.item-unknown", "%name%", name);

        return material;
    }

    /** Resolves a name that may refer to another plugin's item. */
    protected ComplexMaterial complexMaterial(String name, File file, ImportReport report) {
        if (name == null || name.isEmpty())
            return null;

        ComplexMaterial material = Materials.parse(name);
        // An unknown name is reported but still returns null, so the caller decides whether to
        // skip the entry.
        if (material == null)
            report.warnKey(path(file), "import.reasons.item-unknown", "%name%", name);
        else if (Materials.isCustom(material))
            // The reference is kept, but it only works on a server that has the owning plugin.
            report.warnKey(path(file), "import.reasons.item-needs-plugin", "%name%", name);

        return material;
    }

    /**
     * A name that must name a vanilla item and nothing else. Unlike {@link #complexMaterial} this
     * does not consult other plugins; a name that is not a vanilla material is reported.
     */
    protected ComplexMaterial vanillaMaterial(String name, File file, ImportReport report) {
        if (name == null || name.isEmpty())
            return null;

        ComplexMaterial material = Materials.vanilla(name);
        if (material == null)
            report.warnKey(path(file), "import.reasons.item-unknown", "%name%", name);

        return material;
    }

    /**
     * Runs one of an entry's readings and reports the entry and the problem when it fails,
     * returning null. Only runtime exceptions and linkage errors are caught.
     */
    protected <T> T guarded(String name, File file, ImportReport report, Supplier<T> reader) {
        try {
            return reader.get();
        } catch (RuntimeException | LinkageError e) {
            report.warnKey(path(file), "import.reasons.item-failed", "%name%", name,
                    "%error%", firstLine(e.getMessage() == null ? e.toString() : e.getMessage()));
            return null;
        }
    }

    /** Reads a non-negative price, reporting a value that is not a number instead of failing on it. */
    protected double price(ConfigurationSection section, String key, File file, ImportReport report) {
        Object value = section.get(key);
        if (value == null)
            return 0;

        if (value instanceof Number)
            return Math.max(0, ((Number) value).doubleValue());

        try {
            // Text is trimmed and parsed, so " 12.5 " reads as 12.5. Negative values become 0.
            // Text that is not a number is reported and also gives 0.
            return Math.max(0, Double.parseDouble(String.valueOf(value).trim()));
        } catch (NumberFormatException e) {
            report.warnKey(path(file), "import.reasons.not-a-number", "%name%", key);
            return 0;
        }
    }

    /** Whether the value under the key is a number equal to zero. */
    protected static boolean isZero(ConfigurationSection section, String key) {
        Object value = section.get(key);
        // A string "0" does not count; only a stored number does.
        return value instanceof Number && ((Number) value).doubleValue() == 0;
    }

    /** Carries a restock rule across when it is switched on. */
    protected static void restock(ShopItem item, String rule) {
        Restock parsed = Restock.parse(rule);
        if (parsed.isOn())
            item.setRestock(parsed.toConfig());
    }

    /** Opens a SQLite database file. */
    protected Connection sqlite(File database) throws SQLException {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("this server has no SQLite driver", e);
        }

        return DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
    }

    /** Opens a MySQL connection, loading whichever of the known drivers is present. */
    protected Connection mysql(String host, int port, String database, String username, String password, boolean ssl) throws SQLException {
        // The drivers are tried in this order, and the first one that loads ends the search.
        for (String driver : new String[]{"com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"}) {
            try {
                Class.forName(driver);
                break;
            } catch (ClassNotFoundException ignored) {
                // Try the next driver.
            }
        }

        // This is a DriverManager-wide setting, in seconds, so it applies to every later
        // getConnection in the process.
        DriverManager.setLoginTimeout(10);
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&connectTimeout=10000&socketTimeout=60000",
                username, password);
    }

    /** The table's name as the database spells it, matched without regard to case, or null. */
    protected static String table(Connection connection, String name) throws SQLException {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (tables.next()) {
                String found = tables.getString("TABLE_NAME");
                // The first table whose name matches regardless of case is returned, spelled as
                // the database has it.
                if (found.equalsIgnoreCase(name))
                    return found;
            }
        }

        return null;
    }

    /** The lower-cased column names of a table, read from a query that selects no rows. */
    protected static Set<String> columns(Connection connection, String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM "
                + quote(connection, table) + " WHERE 1 = 0"); ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.add(meta.getColumnLabel(i).toLowerCase(Locale.ENGLISH));
        }

        return columns;
    }

    /** Quotes an identifier with the connection's quote string, removing that quote string from inside it. */
    protected static String quote(Connection connection, String name) throws SQLException {
        String quote = connection.getMetaData().getIdentifierQuoteString();
        quote = quote == null || quote.trim().isEmpty() ? "" : quote.trim();
        // With no quote string, "\0" is the target instead of "". An empty target would match
        // between every character, while "\0" only strips NUL characters. With a quote string of
        // `"`, the name a"b becomes "ab", quoted.
        return quote + name.replace(quote.isEmpty() ? "\0" : quote, "") + quote;
    }

    /** Reports every key of the section that is not in the lower-cased set of keys that were read. */
    protected void reportUnread(ConfigurationSection section, Set<String> read, File file, ImportReport report) {
        for (String key : section.getKeys(false))
            if (!read.contains(key.toLowerCase(Locale.ENGLISH)))
                report.warnKey(path(file), "import.reasons.option-unsupported", "%option%", key);
    }

    /** Reports, under the plugin's name, that an entry carries slot or page positions. */
    protected void positions(ConfigurationSection entry, File file, ImportReport report) {
        for (String option : new String[]{"slot", "page", "slots", "pages", "Shop_View"}) {
            // One warning is given per entry, however many position options it has. It is filed
            // under the plugin's name, not the file.
            if (entry.contains(option)) {
                report.warnKey(getPluginName(), "import.reasons.positions");
                return;
            }
        }
    }

    protected Shop shop(String id, String displayName) {
        Shop shop = new Shop();
        shop.setIdentifier(id);
        shop.setDisplayName(displayName);
        shop.setCategories(new ArrayList<>());
        return shop;
    }

    protected Category category(String id, String displayName, Material icon) {
        Category category = new Category();
        category.setIdentifier(id);
        category.setDisplayName(displayName);
        category.setIcon(new RichItem(new ComplexMaterial(icon)));
        category.setItems(new ArrayList<>());
        return category;
    }

    /** The item a shop sells, with the id and the matching that follow from the material. */
    protected ShopItem item(Material material, int amount, double buyPrice, double sellPrice) {
        return item(new ComplexMaterial(material), amount, buyPrice, sellPrice);
    }

    /**
     * The item a shop sells, matched exactly when its material comes from another plugin and by
     * material otherwise.
     */
    protected ShopItem item(ComplexMaterial material, int amount, double buyPrice, double sellPrice) {
        ShopItem item = new ShopItem();
        item.setIdentifier(identifierOf(material));
        item.setMaterial(material);
        // An amount of zero or below still sells one item.
        item.setAmount(Math.max(1, amount));
        item.setBuyPrice(buyPrice);
        item.setSellPrice(sellPrice);
        item.setMatchRule(Materials.isCustom(material) ? MatchRule.EXACT : MatchRule.MATERIAL);
        return item;
    }

    private String identifierOf(ComplexMaterial material) {
        // "Custom:Item" becomes "custom_item". The same identifier is later made unique per
        // category by add().
        return Materials.name(material).replace(':', '_').toLowerCase(Locale.ENGLISH);
    }

    /**
     * Maps a shop's currency name onto a known one. Item and custom currencies cannot be carried
     * over; they are reported and fall back to the default currency.
     */
    protected String currency(String foreign, File file, ImportReport report) {
        if (foreign == null || foreign.isEmpty())
            return "";

        // The name is lower-cased and trimmed before lookup. An unknown name is returned in this
        // normalised form, not as written.
        String key = foreign.toLowerCase(Locale.ENGLISH).trim();
        if (CURRENCY_NAMES.containsKey(key))
            return CURRENCY_NAMES.get(key);

        if ("item".equals(key) || "custom".equals(key)) {
            report.warnKey(path(file), "import.reasons.currency-unavailable", "%currency%", foreign);
            return "";
        }

        // Any other name is kept as it is.
        return key;
    }

    /**
     * Copies the name, lore, model data, flags, glow, spawner type, armour trim and enchantments
     * a stack section sets onto the item.
     */
    protected void decorate(ItemDefinition item, ConfigurationSection stack) {
        if (stack == null)
            return;

        // Only the first key that holds an int is used. The same first-match rule holds for the
        // flag and spawner keys below.
        for (String key : new String[]{"model-data", "customModelData", "custom-model-data", "model"}) {
            if (stack.isInt(key)) {
                item.setModelData(stack.getInt(key));
                break;
            }
        }

        // Either "name" or "displayname".
        if (stack.isString("name"))
            item.setDisplayName(color(stack.getString("name")));
        else if (stack.isString("displayname"))
            item.setDisplayName(color(stack.getString("displayname")));

        if (stack.isList("lore"))
            item.setLore(color(stack.getStringList("lore")));

        for (String key : new String[]{"itemFlags", "item-flags", "flags"}) {
            if (stack.isList(key)) {
                item.setFlags(new ArrayList<>(stack.getStringList(key)));
                break;
            }
        }

        if (stack.getBoolean("glow", false))
            item.setGlow(true);

        // The mob a spawner spawns.
        for (String key : new String[]{"mob", "mobType", "spawner-type"}) {
            if (stack.isString(key)) {
                item.setSpawnerType(stack.getString(key).toUpperCase(Locale.ENGLISH));
                break;
            }
        }

        // A trim is a material and a pattern.
        if (stack.isConfigurationSection("armorTrim")) {
            item.setTrimMaterial(stack.getString("armorTrim.material", ""));
            item.setTrimPattern(stack.getString("armorTrim.pattern", ""));
        }

        enchants(item, stack);
    }

    /** The enchantments a slot carries, either as a list or as a section of levels. */
    private void enchants(ItemDefinition item, ConfigurationSection stack) {
        List<String> read = new ArrayList<>();
        if (stack.isList("enchantments")) {
            for (String given : stack.getStringList("enchantments"))
                read.add(given.replace(' ', ':'));
        } else if (stack.isConfigurationSection("enchantments")) {
            ConfigurationSection section = stack.getConfigurationSection("enchantments");
            for (String enchant : section.getKeys(false))
                read.add(enchant + ":" + section.getInt(enchant, 1));
        }

        if (!read.isEmpty())
            item.setEnchants(read);
    }

    /** Lands an item in its category, giving the shown item itself when it hands over nothing else. */
    protected void add(Category category, ShopItem item) {
        add(category, item, true);
    }

    /**
     * Lands an item in its category. When givesItem is set and the item hands over nothing, it is
     * seeded with its own purchase item.
     */
    protected void add(Category category, ShopItem item, boolean sold) {
        // Identifiers already taken in the category get a numeric suffix, starting at _2.
        String identifier = item.getIdentifier();
        // The suffix is always built from the original identifier, so a clash gives "stone_2",
        // then "stone_3", never "stone_2_3". The loop checks the identifier just set and stops at
        // the first free one.
        for (int free = 2; category.getItem(item.getIdentifier()) != null; free++)
            item.setIdentifier(identifier + "_" + free);

        // This runs before settle(), so a seeded purchase item takes part in deciding the match
        // rule.
        if (sold && !item.givesSomething())
            item.seedPurchaseItem();

        settle(item);
        category.getItems().add(item);
    }

    /** Whether a given item's name or lore should make it match exactly. */
    protected boolean comparesNames() {
        return false;
    }

    /**
     * Settles how an item is matched from the first item it hands over, and sells that item back
     * instead of the shown one when they differ.
     */
    private void settle(ShopItem item) {
        // A shown item with a custom material keeps the EXACT rule set in item(). An item that
        // hands over nothing has nothing to settle from.
        if (Materials.isCustom(item.getMaterial()) || item.getPurchaseItems().isEmpty())
            return;

        PurchaseItem given = item.getPurchaseItems().get(0);
        boolean named = !given.getDisplayName().isEmpty() || !given.getLore().isEmpty();
        // Matching is exact when the handed-over item carries a custom material, anything
        // intrinsic, or a name or lore that the subclass compares. Otherwise matching by material
        // is enough.
        if (Materials.isCustom(given.getMaterial()) || intrinsic(given) || (named && comparesNames())) {
            item.setMatchRule(MatchRule.EXACT);
            // The item sold back is the one given when it does not look like the one shown.
            if (!looksAlike(item, given))
                item.setSellItem((PurchaseItem) given.clone());
        } else {
            item.setMatchRule(MatchRule.MATERIAL);
        }
    }

    /** Whether the item carries anything that identifies it beyond its material. */
    private static boolean intrinsic(PurchaseItem item) {
        return !item.getEnchants().isEmpty()
                || !item.getPotionType().isEmpty()
                || !item.getPotionEffects().isEmpty()
                || !item.getInstrument().isEmpty()
                || !item.getSpawnerType().isEmpty()
                || !item.getTrimMaterial().isEmpty()
                || !item.getRgb().isEmpty()
                || !item.getBannerPatterns().isEmpty()
                || !item.getItemData().isEmpty()
                || item.getModelData() > 0
                || !item.getItemModel().isEmpty()
                || item.getMaterial().isTextureValid();
    }

    /** Whether the item shown looks the same as the item given. */
    private static boolean looksAlike(ShopItem shown, PurchaseItem given) {
        return shown.getDisplayName().equals(given.getDisplayName())
                && shown.getLore().equals(given.getLore())
                && shown.getModelData() == given.getModelData()
                && shown.getFlags().equals(given.getFlags())
                && shown.isGlow() == given.isGlow()
                && shown.getMaterial().getMaterial() == given.getMaterial().getMaterial()
                && Objects.equals(shown.getMaterial().getHookMaterial(), given.getMaterial().getHookMaterial());
    }

    /** An item a shop hands over: a material, an amount, and anything on it worth keeping. */
    protected PurchaseItem give(ShopItem item, ComplexMaterial material, int amount, ConfigurationSection stack) {
        PurchaseItem given = new PurchaseItem();
        // The material is cloned, so a later change to the purchase item's material does not reach
        // the one passed in.
        given.setMaterial(material.clone());
        given.setAmount(Math.max(1, amount));
        decorate(given, stack);
        item.getPurchaseItems().add(given);
        return given;
    }

    /**
     * Converts the gradient and hex colour forms other plugins write into `<gradient:a:b>` and
     * `&#RRGGBB` forms.
     */
    protected static String color(String text) {
        if (text == null || text.isEmpty())
            return text;

        // Gradients go first, before their hex codes would be rewritten on their own.
        text = replace(PAIRED_GRADIENT, text, m -> "<gradient:" + m.group(1) + ":" + m.group(3) + ">" + m.group(2) + "</gradient>");
        text = replace(AMPERSAND_GRADIENT, text, m -> "<gradient:" + m.group(1) + ":" + m.group(3) + ">" + m.group(2) + "</gradient>");
        // The output is "&" followed by the captured "#RRGGBB", which gives "&#RRGGBB". The later
        // patterns leave this alone because of the lookbehind in BARE_HEX.
        text = replace(AMPERSAND_HEX, text, m -> "&" + m.group(1));
        text = replace(BRACED_HEX, text, m -> "&#" + m.group(1));
        return replace(BARE_HEX, text, m -> "&#" + m.group(1));
    }

    protected static List<String> color(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines)
            out.add(color(line));
        return out;
    }

    /** Replaces every match with a computed text, quoted so `$` and `\` in it stay literal. */
    private static String replace(Pattern pattern, String text, Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement.apply(matcher)));
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Whether a name, once stripped of colour codes and tags, holds a letter or digit of a
     * readable script.
     */
    protected static boolean readable(String text) {
        if (text == null)
            return false;

        // Strip colour codes, tags and hex colours first.
        String plain = text
                .replaceAll("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])", "")
                .replaceAll("<[^<>]*>", "")
                .replaceAll("(?i)#[0-9a-f]{6}", "");

        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            // COMMON is included, so digits and other script-neutral letters or digits count as
            // readable.
            if (Character.isLetterOrDigit(c)
                    && READABLE_SCRIPTS.contains(Character.UnicodeScript.of(c)))
                return true;
        }

        return false;
    }

    // Scripts whose letters and digits count as readable.
    private static final Set<Character.UnicodeScript> READABLE_SCRIPTS = EnumSet.of(
            Character.UnicodeScript.LATIN, Character.UnicodeScript.COMMON,
            Character.UnicodeScript.CYRILLIC, Character.UnicodeScript.GREEK,
            Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW,
            Character.UnicodeScript.THAI, Character.UnicodeScript.DEVANAGARI,
            Character.UnicodeScript.ARMENIAN, Character.UnicodeScript.GEORGIAN);

    /** The preferred name when it is readable, otherwise the humanised identifier in green. */
    protected static String nameOr(String displayName, String plain) {
        // A display name that is missing or unreadable falls back to "&a" plus the humanised
        // identifier.
        return readable(displayName) ? color(displayName) : "&a" + StringUtil.humanize(plain);
    }

    /**
     * Turns a texture hash or skin URL into the encoded textures value; anything else is taken as
     * already encoded.
     */
    protected static String texture(String value) {
        if (value == null || value.trim().isEmpty())
            return null;

        value = value.trim();
        String url;
        // Only a run of 40 to 80 hex characters counts as a texture hash. A shorter or longer
        // value that is not a link is returned untouched as already encoded.
        if (value.matches("[0-9a-fA-F]{40,80}")) {
            url = "http://textures.minecraft.net/texture/" + value.toLowerCase(Locale.ENGLISH);
        } else if (value.startsWith("http://") || value.startsWith("https://")) {
            url = value;
        } else {
            // Already encoded; left as it is.
            return value;
        }

        // The JSON is encoded as UTF-8 and then as Base64, the same shape the textures value
        // holds.
        return Base64.getEncoder()
                .encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
    }

    protected static ComplexMaterial head(String texture) {
        String encoded = texture(texture);
        // A blank texture gives a plain player head instead of one with an empty texture value.
        return encoded == null
                ? new ComplexMaterial(Material.PLAYER_HEAD)
                : new ComplexMaterial(Material.PLAYER_HEAD, encoded);
    }

    /**
     * The potion key under its current name, prefixed with strong_ or long_ when upgraded or
     * extended; empty for no or an uncraftable potion.
     */
    protected static String potionKey(String type, boolean extended, boolean upgraded) {
        if (type == null || type.trim().isEmpty())
            return "";

        String key = type.trim().toLowerCase(Locale.ENGLISH)
                .replace("minecraft:", "").replace(' ', '_');
        // Aliases are applied before the checks below, so "speed" with upgraded set becomes
        // "strong_swiftness".
        key = POTION_ALIASES.getOrDefault(key, key);

        // An empty key is possible here when the type was only "minecraft:".
        if ("uncraftable".equals(key) || key.isEmpty())
            return "";

        // A key that already names its variant is kept as it is.
        if (key.startsWith("long_") || key.startsWith("strong_"))
            return key;

        // Upgraded wins over extended: a potion flagged as both becomes "strong_" + key.
        return upgraded ? "strong_" + key : extended ? "long_" + key : key;
    }

    /**
     * A colour as "r,g,b", read from a packed number, three channel values, a hex code or a colour
     * name; empty when it cannot be read.
     */
    protected static String rgb(Object value) {
        if (value instanceof Number) {
            int packed = ((Number) value).intValue();
            // Each channel is taken from one byte, so 0xFFA500 gives "255,165,0". Bits above the
            // low 24 are ignored.
            return ((packed >> 16) & 0xff) + "," + ((packed >> 8) & 0xff) + "," + (packed & 0xff);
        }

        if (value == null)
            return "";

        String text = String.valueOf(value).trim();

        // Three channel values separated by commas or semicolons.
        String[] channels = text.split("\\s*[,;]\\s*");
        // The whole text must be digits, spaces, commas and semicolons. "255; 0 ,10" becomes
        // "255,0,10", while "1,2,x" falls through to the hex and name checks.
        if (channels.length == 3 && text.matches("[\\d\\s,;]+"))
            return channels[0] + "," + channels[1] + "," + channels[2];

        // A leading "#", "0x" or "&#" is dropped, in any case, so "0xff0000", "#FF0000" and
        // "&#ff0000" all give "255,0,0".
        String hex = text.replaceFirst("^(?i)(#|0x|&#)", "");
        if (hex.matches("[0-9a-fA-F]{6}"))
            return rgb(Integer.parseInt(hex, 16));

        // A name is only tried after the hex check, so "ORANGE" resolves through the table to
        // "255,165,0".
        Integer named = COLOR_NAMES.get(text.toUpperCase(Locale.ENGLISH));
        return named == null ? "" : rgb(named);
    }

    protected static String bannerPattern(String value) {
        String[] parts = value.trim().split("\\s*[:;,]\\s*");
        if (parts.length != 2)
            return null;

        // Either order is accepted: dye first or pattern first.
        String first = parts[0].toUpperCase(Locale.ENGLISH);
        String second = parts[1].toUpperCase(Locale.ENGLISH);
        // When both parts are dyes, the first part is taken as the dye. "red:stripe_top" and
        // "stripe_top,red" both give "RED;STRIPE_TOP", and a value without exactly two parts gives
        // null.
        return isDye(first) ? first + ";" + second : isDye(second) ? second + ";" + first : null;
    }

    private static boolean isDye(String value) {
        try {
            DyeColor.valueOf(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Applies a button's name, lore and icon to the category, skipping whatever is missing. */
    protected void button(Category category, String displayName, List<String> lore, ComplexMaterial icon,
                               int modelData, boolean glow) {
        // A blank name leaves the category's current name in place. Empty lore and a null icon are
        // also skipped.
        if (displayName != null && !displayName.trim().isEmpty())
            category.setDisplayName(color(displayName));

        if (lore != null && !lore.isEmpty())
            category.setLore(color(lore));

        if (icon != null) {
            RichItem rich = new RichItem(icon);
            // A negative model data is stored as 0.
            rich.setModelData(Math.max(0, modelData));
            rich.setGlow(glow);
            category.setIcon(rich);
        }
    }

    /** Only the first line of a message, for the report. */
    protected static String firstLine(String message) {
        if (message == null)
            return "it could not be read";

        int newline = message.indexOf('\n');
        // Only the text before the first newline is kept, so a stack trace or multi-line message
        // fills one report line.
        return newline < 0 ? message : message.substring(0, newline);
    }
}
