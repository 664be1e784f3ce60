/*
 * Keeps the plugin's registry of currencies, keyed by lower-case identifier, and translates
 * between stored identifiers and the CurrencyConfig objects that describe them. Five built-in
 * currencies are added at construction. Custom item and placeholder currencies are kept as
 * settings in definitions and turned into Currency objects by register(). ExcellentEconomy,
 * PhoenixCurrencies and inline "item:" currencies are added lazily, the first time get() resolves
 * them. A change to definitions shows up in byId only after register(), load() or changed() runs,
 * and persist() writes only the placeholder definitions to the settings file.
 */
package com.norsavo.phoenixshop.economy;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Currencies {

    public static final String DEFAULT = "money";
    private static final String ITEM_PREFIX = "item:";
    private final PhoenixShop plugin;

    private static final String VOTE_POINTS = "votepoints";
    public static final String EXPERIENCE = "experience";
    public static final String LEVELS = "levels";

    /**
     * Alternate identifiers mapped to canonical ones; get() applies them after lower-casing, so
     * "XP" resolves to the experience currency.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        ALIASES.put("votingplugin", VOTE_POINTS);
        ALIASES.put("xp", EXPERIENCE);
    }

    /**
     * Every registered currency by lower-case identifier; insertion order keeps the built-ins
     * first in all() and names().
     */
    private final Map<String, Currency> byId = new LinkedHashMap<>();

    /**
     * Identifiers that register() added from definitions. reload() and changed() remove only these
     * from byId, so built-in and lazily added currencies survive a rebuild.
     */
    private final Set<String> custom = new HashSet<>();
    /**
     * Custom currency settings by identifier, whether or not they are currently registered; in
     * lite mode placeholder entries stay here even though register() skips them.
     */
    private final Map<String, CurrencySettings> definitions = new LinkedHashMap<>();
    /**
     * Makes register() log the lite-mode warning once per reload instead of once per placeholder
     * currency.
     */
    private boolean lockedWarned;

    /**
     * Registers the built-in currencies; they are never added to custom, so they stay in byId
     * across reload().
     */
    public Currencies(PhoenixShop plugin) {
        this.plugin = plugin;
        add(new Currency(DEFAULT, "Money", "Vault", "Vault and an economy plugin such as EssentialsX", new com.norsavo.phoenixshop.economy.providers.VaultProvider(plugin)));
        add(new Currency("points", "Points", "PlayerPoints", "PlayerPoints", new com.norsavo.phoenixshop.economy.providers.PlayerPointsProvider(plugin)));
        add(new Currency(EXPERIENCE, "Experience", "Vanilla", "the server itself", new com.norsavo.phoenixshop.economy.providers.ExperienceProvider(plugin.getScheduler())));
        add(new Currency(LEVELS, "Levels", "Vanilla", "the server itself", new com.norsavo.phoenixshop.economy.providers.LevelProvider(plugin.getScheduler())));
        add(new Currency(VOTE_POINTS, "Vote Points", "VotingPlugin", "VotingPlugin", new com.norsavo.phoenixshop.economy.providers.VotingPluginProvider(plugin)));
    }

    /**
     * Eagerly registers every currency the two hooks report; identifiers already in byId are
     * skipped, so repeated calls add only new ones.
     */
    public void refresh() {
        registerExcellentEconomy();
        registerPhoenixCurrencies();
    }

    /**
     * Custom registrations are dropped before definitions are cleared, because once the map is
     * empty nothing records which byId entries came from it.
     */
    public void reload() {
        for (String id : custom) {
            byId.remove(id);
        }
        custom.clear();
        definitions.clear();
        lockedWarned = false;
        restore();
        load();
    }

    /**
     * Lower-cases saved keys and keeps the first entry for each. For example, if "Gems" and "gems"
     * were both saved, the later one is ignored. Null values are skipped.
     */
    public void restore() {
        Map<String, CurrencySettings> saved = plugin.getSettingsFile().getCurrencies();
        if (saved == null) {
            return;
        }
        for (Map.Entry<String, CurrencySettings> entry : saved.entrySet()) {
            String id = entry.getKey().toLowerCase(Locale.ENGLISH);
            if (entry.getValue() != null && !definitions.containsKey(id)) {
                definitions.put(id, entry.getValue());
                register(id, entry.getValue());
            }
        }
    }

    /**
     * Only placeholder definitions are written to the settings file; item definitions are left out
     * of this map. The save itself is queued, not performed here.
     */
    private void persist() {
        LinkedHashMap<String, CurrencySettings> saved = new LinkedHashMap<>();
        for (Map.Entry<String, CurrencySettings> entry : definitions.entrySet()) {
            if (entry.getValue().isPlaceholder()) {
                saved.put(entry.getKey(), entry.getValue());
            }
        }
        plugin.getSettingsFile().setCurrencies(saved);
        plugin.getSettingsWorker().queueSave();
    }

    /**
     * Returns the live map, not a copy; edits made through it reach byId only after changed()
     * re-registers.
     */
    public Map<String, CurrencySettings> definitions() {
        return definitions;
    }

    /**
     * Blank or null identifiers are not premium; otherwise the kind comes from describe(), which
     * may lazily register the currency while resolving it.
     */
    public boolean isPremium(String id) {
        if (id == null || id.trim().isEmpty()) {
            return false;
        }
        CurrencyKind type = describe(id.trim()).getType();
        return type != null && type.isPremium();
    }

    /**
     * Removes placeholder entries from definitions only; their registered currencies stay in byId
     * until changed() or reload() rebuilds it. Persists only when at least one entry was removed,
     * and returns how many were.
     */
    public int forgetPlaceholders() {
        int before = definitions.size();
        definitions.values().removeIf(CurrencySettings::isPlaceholder);
        int forgotten = before - definitions.size();
        if (forgotten > 0) {
            persist();
        }
        return forgotten;
    }

    /**
     * Rebuilds every custom registration from the current definitions, then saves both the
     * definitions and all shops.
     */
    public void changed() {
        for (String id : custom) {
            byId.remove(id);
        }
        custom.clear();
        for (Map.Entry<String, CurrencySettings> entry : definitions.entrySet()) {
            register(entry.getKey(), entry.getValue());
        }
        persist();
        plugin.getShopsManager().saveAll();
    }

    /**
     * Both identifiers are lower-cased, so references in shops, categories and items are matched
     * case-insensitively. An unknown oldId changes nothing, and an existing definition under newId
     * is replaced. changed() then drops the old registration and registers the new one.
     */
    public void rename(String oldId, String newId) {
        oldId = oldId.toLowerCase(Locale.ENGLISH);
        newId = newId.toLowerCase(Locale.ENGLISH);
        CurrencySettings settings = definitions.remove(oldId);
        if (settings == null) {
            return;
        }
        definitions.put(newId, settings);
        for (com.norsavo.phoenixshop.managers.shop.Shop shop : plugin.getShopsManager().getShops()) {
            if (oldId.equalsIgnoreCase(shop.getCurrency())) {
                shop.setCurrency(newId);
            }
            for (com.norsavo.phoenixshop.managers.shop.Category category : shop.getCategories()) {
                if (oldId.equalsIgnoreCase(category.getCurrency())) {
                    category.setCurrency(newId);
                }
                for (com.norsavo.phoenixshop.managers.shop.ShopItem item : category.getItems()) {
                    if (oldId.equalsIgnoreCase(item.getCurrency())) {
                        item.setCurrency(newId);
                    }
                }
            }
        }
        changed();
    }

    /**
     * Turns a config into the identifier stored on shops; the empty string stands for the SHOP
     * kind, and describe() maps it back.
     */
    public String resolve(CurrencyConfig config) {
        if (config == null || config.getType() == null || config.getType() == CurrencyKind.SHOP) {
            return "";
        }
        CurrencyKind type = config.getType();
        // Experience and levels share one kind; the levels flag picks the identifier.
        if (type == CurrencyKind.EXPERIENCE) {
            return config.isLevels() ? LEVELS : EXPERIENCE;
        }
        if (!type.isMulti()) {
            return type.getFixedId();
        }
        // Trimmed and lower-cased, so " Gems " becomes "gems".
        String id = config.getIdentifier() == null ? "" : config.getIdentifier().trim().toLowerCase(Locale.ENGLISH);
        // Hook-backed identifiers are returned as given, even when empty; they are not added to
        // definitions.
        if (type == CurrencyKind.EXCELLENTECONOMY || type == CurrencyKind.PHOENIXCURRENCIES) {
            return id;
        }
        // Item and placeholder configs without an identifier fall back to "item" or "placeholder".
        if (id.isEmpty()) {
            id = type == CurrencyKind.ITEM ? "item" : "placeholder";
        }
        // An existing definition is not overwritten, so a config that reuses a defined identifier
        // returns it unchanged. A new one is registered but not persisted here.
        if (!definitions.containsKey(id)) {
            CurrencySettings settings = settingsOf(config);
            definitions.put(id, settings);
            register(id, settings);
        }
        return id;
    }

    /**
     * Inverse of resolve(). Definitions take precedence over built-in identifiers, and anything
     * unrecognised is described as an ExcellentEconomy currency with that identifier.
     */
    public CurrencyConfig describe(String id) {
        if (id == null || id.isEmpty()) {
            return new CurrencyConfig(CurrencyKind.SHOP);
        }
        id = id.toLowerCase(Locale.ENGLISH);
        CurrencySettings defined = definitions.get(id);
        if (defined != null) {
            // Placeholder buy and sell map to the stored take and give commands; settingsOf()
            // applies the same mapping in reverse.
            CurrencyConfig config = new CurrencyConfig(defined.isPlaceholder() ? CurrencyKind.PLACEHOLDER : CurrencyKind.ITEM);
            config.setIdentifier(id);
            if (defined.isPlaceholder()) {
                config.getPlaceholder().setDisplayName(defined.getDisplayName());
                config.getPlaceholder().setBalance(defined.getBalance());
                config.getPlaceholder().setBuy(defined.getTake());
                config.getPlaceholder().setSell(defined.getGive());
            } else {
                config.getItem().setDisplayName(defined.getDisplayName());
                config.getItem().setMaterial(defined.getItem());
                config.getItem().setItemData(defined.getItemData());
                config.getItem().setMatch(defined.getMatch());
            }
            return config;
        }
        // Handled before the fixed-id scan so "levels" yields the EXPERIENCE kind with the levels
        // flag set.
        if (EXPERIENCE.equals(id) || LEVELS.equals(id)) {
            CurrencyConfig config = new CurrencyConfig(CurrencyKind.EXPERIENCE);
            config.setLevels(LEVELS.equals(id));
            return config;
        }
        for (CurrencyKind kind : CurrencyKind.values()) {
            if (!kind.isMulti() && kind.getFixedId().equalsIgnoreCase(id)) {
                return new CurrencyConfig(kind);
            }
        }
        // kindOf() goes through get(), so this may register the currency. For example,
        // "item:diamond" creates an inline item currency, its kind comes back as ITEM, and the
        // material is set to "diamond".
        CurrencyKind kind = kindOf(id);
        CurrencyConfig config = new CurrencyConfig(kind == null ? CurrencyKind.EXCELLENTECONOMY : kind);
        config.setIdentifier(id);
        if (kind == CurrencyKind.ITEM && id.startsWith(ITEM_PREFIX)) {
            config.getItem().setMaterial(id.substring(ITEM_PREFIX.length()));
        }
        return config;
    }

    /**
     * Any kind other than PLACEHOLDER is stored as an item definition.
     */
    private CurrencySettings settingsOf(CurrencyConfig config) {
        CurrencySettings settings = new CurrencySettings();
        if (config.getType() == CurrencyKind.PLACEHOLDER) {
            settings.setType("placeholder");
            settings.setDisplayName(config.getPlaceholder().getDisplayName());
            settings.setBalance(config.getPlaceholder().getBalance());
            settings.setTake(config.getPlaceholder().getBuy());
            settings.setGive(config.getPlaceholder().getSell());
        } else {
            settings.setType("item");
            settings.setDisplayName(config.getItem().getDisplayName());
            settings.setItem(config.getItem().getMaterial());
            settings.setItemData(config.getItem().getItemData());
            settings.setMatch(config.getItem().getMatch());
        }
        return settings;
    }

    /**
     * In lite mode placeholder settings are neither added to byId nor marked custom. Otherwise the
     * currency replaces any byId entry under the same identifier.
     */
    private void register(String identifier, CurrencySettings settings) {
        if (plugin.isLite() && settings.isPlaceholder()) {
            if (!lockedWarned) {
                lockedWarned = true;
                plugin.getLogger()
                        .warn("Placeholder currencies are not loaded: they need PhoenixShop Premium.");
            }
            return;
        }
        add(settings.isPlaceholder() ? placeholder(identifier, settings) : item(identifier, settings));
        custom.add(identifier);
    }

    public boolean isCustom(String identifier) {
        return identifier != null && custom.contains(identifier.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Read-only live view; it reflects later additions and removals.
     */
    public Collection<Currency> all() {
        return Collections.unmodifiableCollection(byId.values());
    }

    /**
     * Resolves through get(), which may add an inline, ExcellentEconomy or PhoenixCurrencies
     * currency. Fixed-id kinds are matched first, with LEVELS folded into EXPERIENCE. Otherwise
     * the kind is inferred from the source names this class assigns. Null means the currency or
     * its kind is unknown.
     */
    public CurrencyKind kindOf(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        Currency currency = get(identifier);
        if (currency == null) {
            return null;
        }
        for (CurrencyKind kind : CurrencyKind.values()) {
            if (!kind.isMulti() && kind.getFixedId().equalsIgnoreCase(currency.getIdentifier())) {
                return kind == CurrencyKind.LEVELS ? CurrencyKind.EXPERIENCE : kind;
            }
        }
        switch (currency.getSource()) {
            case "ExcellentEconomy":
                return CurrencyKind.EXCELLENTECONOMY;

            case "PhoenixCurrencies":
                return CurrencyKind.PHOENIXCURRENCIES;

            case "Item":
                return CurrencyKind.ITEM;

            case "PlaceholderAPI":
                return CurrencyKind.PLACEHOLDER;

            default:
                return null;
        }
    }

    /**
     * Kinds with their own hook check that hook; any other kind counts as installed only if its
     * built-in currency's provider reports itself available.
     */
    public boolean isInstalled(CurrencyKind kind) {
        switch (kind) {
            case SHOP:
            case EXPERIENCE:
            case LEVELS:
            case ITEM:
                return true;

            case EXCELLENTECONOMY:
                return plugin.getHookRegistry().isHookEnabled(ExcellentEconomyHookProvider.class);

            case PHOENIXCURRENCIES:
                return CurrencyKind.PHOENIXCURRENCIES.isOffered()
                        && plugin.getHookRegistry().isHookEnabled(PhoenixCurrenciesHookProvider.class);

            case PLACEHOLDER:
                return plugin.getHookRegistry().isHookEnabled(PlaceholderHookProvider.class);

            default:
                Currency currency = byId.get(kind.getFixedId());
                return currency != null && currency.getProvider().isAvailable();
        }
    }

    /**
     * Linear scan of byId that classifies each currency with kindOf().
     */
    public List<Currency> ofKind(CurrencyKind kind) {
        List<Currency> matches = new ArrayList<>();
        for (Currency currency : byId.values()) {
            if (kindOf(currency.getIdentifier()) == kind) {
                matches.add(currency);
            }
        }
        return matches;
    }

    /**
     * Picks the first free numeric suffix checked against both maps. For example, type "gems" with
     * gems_1 taken yields gems_2.
     */
    public String create(String type, CurrencySettings settings) {
        int n = 1;
        while (definitions.containsKey(type + "_" + n) || byId.containsKey(type + "_" + n)) {
            n++;
        }
        String identifier = type + "_" + n;
        definitions.put(identifier, settings);
        register(identifier, settings);
        persist();
        return identifier;
    }

    /**
     * Returns false without changes when the lower-cased identifier is already defined or
     * registered, including built-in identifiers.
     */
    public boolean define(String identifier, CurrencySettings settings) {
        identifier = identifier.toLowerCase(Locale.ENGLISH);
        if (definitions.containsKey(identifier) || byId.containsKey(identifier)) {
            return false;
        }
        definitions.put(identifier, settings);
        register(identifier, settings);
        persist();
        return true;
    }

    /**
     * Stores a one-item copy so the caller's stack is untouched. An existing definition keeps its
     * display name and match rule. Full item data is serialized only when the stack has meta;
     * otherwise just the material name is kept.
     */
    public void putItem(String identifier, ItemStack stack) {
        ItemStack copy = stack.clone();
        copy.setAmount(1);
        CurrencySettings settings = new CurrencySettings();
        identifier = identifier.toLowerCase(Locale.ENGLISH);
        CurrencySettings previous = definitions.get(identifier);
        settings.setType("item");
        settings.setItem(com.norsavo.phoenixshop.util.Materials.name(copy));
        if (previous != null) {
            settings.setDisplayName(previous.getDisplayName());
            settings.setMatch(previous.getMatch());
        }
        if (copy.hasItemMeta()) {
            settings.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(copy)));
        }
        // Cleared first so register() builds a fresh currency from the new settings.
        byId.remove(identifier);
        custom.remove(identifier);
        definitions.put(identifier, settings);
        register(identifier, settings);
        plugin.getShopsManager().saveAll();
    }

    /**
     * Returns null when the identifier is undefined. Without serialized data the item is rebuilt
     * from the material name; null is returned when the name is empty or does not parse, or when
     * the data holds no stacks.
     */
    public ItemStack itemOf(String identifier) {
        CurrencySettings settings = definitions.get(identifier.toLowerCase(Locale.ENGLISH));
        if (settings == null) {
            return null;
        }
        if (settings.getItemData().isEmpty()) {
            com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial material =
                    settings.getItem().isEmpty() ? null
                            : com.norsavo.phoenixshop.util.Materials.parse(settings.getItem());
            return material == null ? null : material.parseItem();
        }
        List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(settings.getItemData());
        return stored == null || stored.isEmpty() ? null : stored.get(0);
    }

    /**
     * Formats as display name and source, for example "Money (Vault)", with " - not installed"
     * appended when the provider is unavailable. Unknown identifiers are returned as given.
     */
    public String label(String identifier) {
        Currency currency = get(identifier);
        if (currency == null) {
            return identifier;
        }
        String label = currency.getDisplayName() + " (" + currency.getSource() + ")";
        return currency.getProvider().isAvailable() ? label : label + " - not installed";
    }

    /**
     * Re-registering an identifier replaces its byId entry, so calling this again is harmless.
     */
    public void load() {
        for (Map.Entry<String, CurrencySettings> entry : definitions.entrySet()) {
            register(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The configured symbol is looked up under the canonical identifier, so an alias finds the
     * same entry. It falls back to the display name, or to "" when nothing resolves.
     * PlaceholderAPI expansion runs only with a viewer, a '%' in the symbol and the hook enabled.
     */
    public String symbol(String currency, Player viewer) {
        Currency resolved = get(currency);
        String identifier = resolved == null ? String.valueOf(currency).toLowerCase(Locale.ENGLISH)
                : resolved.getIdentifier().toLowerCase(Locale.ENGLISH);
        Map<String, String> configured = plugin.getConfiguration().getCurrencySymbols();
        String symbol = configured == null ? null : configured.get(identifier);
        if (symbol == null) {
            symbol = resolved == null ? "" : resolved.getDisplayName();
        }
        if (viewer != null && symbol.contains("%")
                && plugin.getHookRegistry().isHookEnabled(PlaceholderHookProvider.class)) {
            return plugin.getHookRegistry().getHook(PlaceholderHook.class).setPlaceholders(symbol, viewer);
        }
        return symbol;
    }

    public boolean isLocked(CurrencyKind kind) {
        return kind != null && kind.isPremium() && plugin.isLite();
    }

    /**
     * Null means the default currency. The lookup order is: aliases, then registered currencies,
     * then inline "item:" identifiers, then ExcellentEconomy, then PhoenixCurrencies. An
     * identifier both hooks report therefore becomes an ExcellentEconomy currency.
     */
    public Currency get(String identifier) {
        identifier = identifier == null ? DEFAULT : identifier.toLowerCase(Locale.ENGLISH);
        identifier = ALIASES.getOrDefault(identifier, identifier);
        Currency currency = byId.get(identifier);
        if (currency != null) {
            return currency;
        }
        if (identifier.startsWith(ITEM_PREFIX)) {
            return inlineItem(identifier);
        }
        Currency excellent = excellentEconomy(identifier);
        return excellent != null ? excellent : phoenixCurrencies(identifier);
    }

    /**
     * Read-only live view of the registered identifiers.
     */
    public Set<String> names() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /**
     * The currency falls back to the identifier as its name, but the provider receives the stored
     * display name as is, possibly empty.
     */
    private Currency placeholder(String identifier, CurrencySettings settings) {
        String display = settings.getDisplayName().isEmpty() ? identifier : settings.getDisplayName();
        return new Currency(identifier, display, "PlaceholderAPI", "PlaceholderAPI",
                new com.norsavo.phoenixshop.economy.providers.PlaceholderCurrencyProvider(plugin, settings.getBalance(), settings.getTake(), settings.getGive(), settings.getDisplayName()));
    }

    private Currency item(String identifier, CurrencySettings settings) {
        com.norsavo.phoenixshop.economy.providers.ItemCurrencyProvider provider = new com.norsavo.phoenixshop.economy.providers.ItemCurrencyProvider(plugin.getScheduler(), settings.getItemData(),
                settings.getItem(), settings.getMatchRule(), settings.getDisplayName());
        return new Currency(identifier, provider.name(), "Item", "the item it was set from", provider);
    }

    /**
     * Works for any defined currency, item or placeholder; unknown identifiers are ignored.
     */
    public void setItemDisplay(String currency, String display) {
        CurrencySettings settings = definitions.get(currency.toLowerCase(Locale.ENGLISH));
        if (settings == null) {
            return;
        }
        settings.setDisplayName(display);
        changed();
    }

    public String itemDisplay(String currency) {
        CurrencySettings settings = definitions.get(currency.toLowerCase(Locale.ENGLISH));
        return settings == null ? "" : settings.getDisplayName();
    }

    /**
     * Returns null for an empty or unparseable material. The created currency is added to byId but
     * not to custom or definitions, so later lookups find it directly and reload() keeps it.
     */
    private Currency inlineItem(String identifier) {
        String material = identifier.substring(ITEM_PREFIX.length());
        if (material.isEmpty() || com.norsavo.phoenixshop.util.Materials.parse(material) == null) {
            return null;
        }
        // Materials that Materials.isHooked() accepts use the EXACT match rule; all others match
        // by material.
        MatchRule rule = com.norsavo.phoenixshop.util.Materials.isHooked(material) ? MatchRule.EXACT : MatchRule.MATERIAL;
        Currency currency = new Currency(identifier, material, "Item", "the item it names",
                new com.norsavo.phoenixshop.economy.providers.ItemCurrencyProvider(plugin.getScheduler(), "", material, rule, ""));
        add(currency);
        return currency;
    }

    private void registerExcellentEconomy() {
        if (!plugin.getHookRegistry().isHookEnabled(ExcellentEconomyHookProvider.class)) {
            return;
        }
        for (String currency : hook().getCurrencyIds()) {
            excellentEconomy(currency.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * When the identifier is already registered, the hook is off or the hook lacks the currency,
     * whatever byId holds is returned, possibly null.
     */
    private Currency excellentEconomy(String identifier) {
        if (byId.containsKey(identifier)
                || !plugin.getHookRegistry().isHookEnabled(ExcellentEconomyHookProvider.class)
                || !hook().hasCurrency(identifier)) {
            return byId.get(identifier);
        }
        Currency currency = new Currency(identifier, com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil.humanize(identifier),
                "ExcellentEconomy", "ExcellentEconomy",
                new com.norsavo.phoenixshop.economy.providers.ExcellentEconomyProvider(plugin, identifier));
        add(currency);
        return currency;
    }

    private com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHook hook() {
        return plugin.getHookRegistry().getHook(
                com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHook.class);
    }

    private void registerPhoenixCurrencies() {
        if (!com.norsavo.phoenixshop.economy.CurrencyKind.PHOENIXCURRENCIES.isOffered()
                || !plugin.getHookRegistry().isHookEnabled(
                com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHookProvider.class)) {
            return;
        }
        for (String currency : phoenixCurrenciesHook().getCurrencyIds()) {
            phoenixCurrencies(currency.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Same lazy registration as excellentEconomy(), but also requires the PhoenixCurrencies kind
     * to be offered.
     */
    private Currency phoenixCurrencies(String identifier) {
        if (byId.containsKey(identifier)
                || !com.norsavo.phoenixshop.economy.CurrencyKind.PHOENIXCURRENCIES.isOffered()
                || !plugin.getHookRegistry().isHookEnabled(
                com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHookProvider.class)
                || !phoenixCurrenciesHook().hasCurrency(identifier)) {
            return byId.get(identifier);
        }
        Currency currency = new Currency(identifier,
                com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil.humanize(identifier),
                "PhoenixCurrencies", "PhoenixCurrencies",
                new com.norsavo.phoenixshop.economy.providers.PhoenixCurrenciesProvider(plugin, identifier));
        add(currency);
        return currency;
    }

    private com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHook phoenixCurrenciesHook() {
        return plugin.getHookRegistry().getHook(
                com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHook.class);
    }

    /**
     * Null is ignored, so an unresolved currency can be passed straight through; keys are
     * lower-cased to match every lookup in this class.
     */
    private void add(Currency currency) {
        if (currency != null) {
            byId.put(currency.getIdentifier().toLowerCase(Locale.ENGLISH), currency);
        }
    }
}
