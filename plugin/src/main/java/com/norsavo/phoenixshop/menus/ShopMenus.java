package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.ActionBarAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.ActionPlaceholders;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.CloseInventoryAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.SoundAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.TitleAction;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.ConfigurationWorker;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Keeps the menu containers of every shop, reads them from the menus folder and saves edits back
 * into the shop folders.
 */
public class ShopMenus {

    /**
     * Names of the built-in containers; each is also the file name, without ".yml", in a shop's
     * folder and a key accepted by get.
     */
    public static final String MAIN = "main";
    public static final String BUY = "buy";
    public static final String SELL = "sell";
    public static final String BULK_BUY = "bulk-buy";
    public static final String BULK_SELL = "bulk-sell";
    public static final String SELL_MENU = "sell-menu";
    public static final String CONFIRM = "confirm";
    public static final String CONFIRM_SELL = "confirm-sell";

    private static final String FOLDER = "menus";
    private static final String CATEGORIES = "categories";
    /**
     * Order matters only for names, which lists these before the category identifiers.
     */
    private static final List<String> BUILT_IN =
            Arrays.asList(MAIN, BUY, SELL, BULK_BUY, BULK_SELL, SELL_MENU, CONFIRM, CONFIRM_SELL);

    private final PhoenixShop plugin;
    /** The actions that menu buttons can run. */
    @Getter
    private final ActionsFactory actions;
    /** The menus of each shop, keyed by its identifier in lower case. */
    private final Map<String, Menus> menus = new HashMap<>();
    /** The containers that are not tied to a single shop. */
    private final Map<String, Configuration> globals = new HashMap<>();

    public ShopMenus(PhoenixShop plugin) {
        this.plugin = plugin;
        this.actions = new ActionsFactory();

        // Only colours the text; the player argument is ignored.
        ActionPlaceholders colors = (text, player) -> Text.color(text);
        actions.registerAction("ACTION_BAR", arguments -> new ActionBarAction(arguments, colors));
        actions.registerAction("CLOSE_INVENTORY", arguments -> new CloseInventoryAction());
        actions.registerAction("SOUND", SoundAction::new);
        actions.registerAction("TITLE", arguments -> new TitleAction(arguments, colors));

        OpenMenuAction.register(actions, plugin);
    }

    /** Loads the menus of every known shop. */
    public void load() {
        // Both caches are emptied before reading, so a shop that no longer exists keeps no menus
        // and every container is read again from disk.
        menus.clear();
        globals.clear();
        for (Shop shop : plugin.getShopsManager().getShops())
            menusOf(shop);
    }

    public void reload() {
        load();
    }

    /** Loads a shop's menus so that they are ready. */
    public void prepare(Shop shop) {
        menusOf(shop);
    }

    /** Reads and caches a container that several shops share, starting from these defaults. */
    @SuppressWarnings("unchecked")
    public <T extends Configuration> T global(String name, Supplier<T> defaults) {
        // Cached under the lower-cased name, so "Main" and "main" share one entry and one file;
        // defaults are built only on the first call.
        return (T) globals.computeIfAbsent(key(name),
                id -> read(defaults.get(), FOLDER + "/" + id + ".yml"));
    }

    /**
     * Reads a fresh, uncached copy of a container that several shops share.
     */
    public ContainerConfiguration copyGlobal(String name, Supplier<? extends ContainerConfiguration> defaults) {
        // Bypasses the globals cache and reads with silent set, so the caller can edit the result
        // without touching the shared instance.
        return read(defaults.get(), FOLDER + "/" + key(name) + ".yml", true);
    }

    /** Saves a container that several shops share and drops the cached copy. */
    public void replaceGlobal(String name, ContainerConfiguration configuration) {
        new ConfigurationWorker(plugin, configuration, null, FOLDER + "/" + key(name) + ".yml").save();
        // The next global call reads the saved file again instead of handing out the stale
        // instance.
        globals.remove(key(name));
    }

    public ShopMenuConfiguration main(Shop shop) {
        return menusOf(shop).main;
    }

    public CategoryMenuConfiguration category(Shop shop, Category category) {
        return category(shop, category, false);
    }

    /** The container of a category, read and cached on first use. */
    public CategoryMenuConfiguration category(Shop shop, Category category, boolean silent) {
        // Reading the shop first with the same silent flag keeps one Menus per shop; a category
        // added after the shop was cached is read here on first use.
        return menusOf(shop, silent).categories.computeIfAbsent(key(category.getIdentifier()),
                id -> read(new CategoryMenuConfiguration(), categoryPath(shop, category.getIdentifier()), silent));
    }

    public TransactionMenuConfiguration transaction(Shop shop, boolean buying) {
        Menus found = menusOf(shop);
        return buying ? found.buy : found.sell;
    }

    public BulkMenuConfiguration bulk(Shop shop, boolean buying) {
        Menus found = menusOf(shop);
        return buying ? found.bulkBuy : found.bulkSell;
    }

    public SellMenuConfiguration sellMenu(Shop shop) {
        return menusOf(shop).sellMenu;
    }

    public ConfirmMenuConfiguration confirm(Shop shop) {
        return menusOf(shop).confirm;
    }

    /** The confirmation of a sale, apart from the purchase one so each can be turned off alone. */
    public ConfirmMenuConfiguration confirmSell(Shop shop) {
        return menusOf(shop).confirmSell;
    }

    /** The names a container of this shop can be gotten by. */
    public List<String> names(Shop shop) {
        List<String> names = new ArrayList<>(BUILT_IN);
        for (Category category : shop.getCategories())
            names.add(category.getIdentifier());
        return names;
    }

    /** The container that is saved under this name, or null if the shop has none by it. */
    public ContainerConfiguration get(Shop shop, String menu) {
        // Silent, because get also serves copy and replace, which only look a container up by
        // name.
        Menus found = menusOf(shop, true);
        // Built-in names win over categories: a category whose identifier matches one of these
        // names is never returned here.
        switch (key(menu)) {
            case MAIN: return found.main;
            case BUY: return found.buy;
            case SELL: return found.sell;
            case BULK_BUY: return found.bulkBuy;
            case BULK_SELL: return found.bulkSell;
            case SELL_MENU: return found.sellMenu;
            case CONFIRM: return found.confirm;
            case CONFIRM_SELL: return found.confirmSell;
            default:
                // The lookup uses the name as given, not its lower-cased key; a null category
                // gives null rather than an exception.
                Category category = shop.getCategory(menu);
                return category == null ? null : category(shop, category, true);
        }
    }

    /**
     * Reads a fresh copy of a container from its file, or null if the shop has none by this name.
     */
    public ContainerConfiguration copy(Shop shop, String menu) {
        ContainerConfiguration live = get(shop, menu);
        if (live == null)
            return null;

        // The live container is cloned first so reading the file fills the clone and leaves the
        // cached one unchanged.
        ContainerConfiguration configuration = (ContainerConfiguration) live.clone();
        return read(configuration, pathOf(shop, menu), true);
    }

    /** Saves a container into the shop folder and drops the cached copy of it. */
    public void replace(Shop shop, String menu, ContainerConfiguration configuration) {
        new ConfigurationWorker(plugin, configuration, null, pathOf(shop, menu)).save();
        // Drops the whole shop entry, not just this container, so every menu of the shop is read
        // again on next use.
        menus.remove(key(shop.getIdentifier()));
    }

    private String pathOf(Shop shop, String menu) {
        // For a name that is neither built in nor a category, getCategory returns null and this
        // throws; callers are expected to check get first.
        return BUILT_IN.contains(key(menu))
                ? path(shop, key(menu))
                : categoryPath(shop, shop.getCategory(menu).getIdentifier());
    }

    /** Moves the folder of a shop that was renamed. */
    public void renamed(String previous, Shop shop) {
        // The old key is dropped before the move so the old folder's menus are not served under
        // the previous name.
        menus.remove(key(previous));
        File from = folder(previous);
        File to = folder(shop.getIdentifier());

        // Moves only when the old folder exists, the names differ and the target is free, so an
        // existing folder is never overwritten; the result of renameTo is not checked.
        if (from.exists() && !from.equals(to) && !to.exists())
            from.renameTo(to);

        // Reads, and caches, the menus from the new folder, or the defaults if the move did not
        // happen.
        menusOf(shop);
    }

    /** Copies the folder of a shop to the copy made of it. */
    public void copied(Shop source, Shop copy) {
        menus.remove(key(copy.getIdentifier()));
        File from = folder(source.getIdentifier());
        File to = folder(copy.getIdentifier());
        // As for a rename, an existing folder is never overwritten.
        if (from.exists() && !from.equals(to) && !to.exists())
            copy(from.toPath(), to.toPath());

        menusOf(copy);
    }

    /** Copies the file of a category to the copy made of it in the same shop. */
    public void copied(Shop shop, Category source, Category copy) {
        Menus found = menus.get(key(shop.getIdentifier()));
        if (found != null)
            found.categories.remove(key(copy.getIdentifier()));

        File from = new File(plugin.getDataFolder(), categoryPath(shop, source.getIdentifier()));
        File to = new File(plugin.getDataFolder(), categoryPath(shop, copy.getIdentifier()));
        if (from.exists() && !from.equals(to) && !to.exists())
            copy(from.toPath(), to.toPath());

        category(shop, copy);
    }

    /** Deletes the folder of a shop together with its menus. */
    public void deleted(Shop shop) {
        menus.remove(key(shop.getIdentifier()));
        delete(folder(shop.getIdentifier()));
    }

    /** Moves the file of a category that was renamed. */
    public void renamed(Shop shop, String previous, Category category) {
        // Only an already cached shop needs its category entry dropped; otherwise the next read
        // loads everything from disk.
        Menus found = menus.get(key(shop.getIdentifier()));
        if (found != null)
            found.categories.remove(key(previous));

        File from = new File(plugin.getDataFolder(), categoryPath(shop, previous));
        File to = new File(plugin.getDataFolder(), categoryPath(shop, category.getIdentifier()));
        if (from.exists() && !from.equals(to) && !to.exists())
            from.renameTo(to);

        // Warms the cache from the moved file under the new identifier.
        category(shop, category);
    }

    /** Removes the file of a category that was deleted. */
    public void deleted(Shop shop, Category category) {
        Menus found = menus.get(key(shop.getIdentifier()));
        if (found != null)
            found.categories.remove(key(category.getIdentifier()));

        // A missing file is not an error; delete just returns false.
        new File(plugin.getDataFolder(), categoryPath(shop, category.getIdentifier())).delete();
    }

    private Menus menusOf(Shop shop) {
        return menusOf(shop, false);
    }

    private Menus menusOf(Shop shop, boolean silent) {
        // All eight built-in containers plus one per known category are read together, the first
        // time any menu of the shop is asked for.
        return menus.computeIfAbsent(key(shop.getIdentifier()), id -> {
            Menus created = new Menus(
                    read(new ShopMenuConfiguration(), path(shop, MAIN), silent),
                    read(new TransactionMenuConfiguration(true), path(shop, BUY), silent),
                    read(new TransactionMenuConfiguration(false), path(shop, SELL), silent),
                    read(new BulkMenuConfiguration(true), path(shop, BULK_BUY), silent),
                    read(new BulkMenuConfiguration(false), path(shop, BULK_SELL), silent),
                    read(new SellMenuConfiguration(), path(shop, SELL_MENU), silent),
                    read(new ConfirmMenuConfiguration(), path(shop, CONFIRM), silent),
                    read(new ConfirmMenuConfiguration(true), path(shop, CONFIRM_SELL), silent));

            for (Category category : shop.getCategories()) {
                created.categories.put(key(category.getIdentifier()),
                        read(new CategoryMenuConfiguration(), categoryPath(shop, category.getIdentifier()), silent));
            }

            return created;
        });
    }

    /** Reads a configuration, falling back to its defaults when reading fails. */
    @SuppressWarnings("unchecked")
    private <T extends Configuration> T read(T configuration, String path) {
        return read(configuration, path, false);
    }

    /** Reads a configuration, falling back to its defaults when reading fails. */
    @SuppressWarnings("unchecked")
    private <T extends Configuration> T read(T configuration, String path, boolean silent) {
        try {
            // The worker fills the given configuration from the file; on any failure the passed-in
            // object with its defaults is returned instead.
            ConfigurationWorker worker = new ConfigurationWorker(plugin, configuration, null, path);
            worker.setSilent(silent);
            worker.validate();
            return (T) worker.getConfiguration();
        } catch (Exception ex) {
            // Logged even when silent is set; silent is only handed on to the worker.
            plugin.getLogger().error("Could not read " + path + ", using its defaults", ex);
            return configuration;
        }
    }

    private String path(Shop shop, String name) {
        // Uses the identifier as written, so on a case-sensitive file system the cache key and the
        // folder name can differ in case. Example: shop "Tools" gives "menus/Tools/main.yml".
        return FOLDER + "/" + shop.getIdentifier() + "/" + name + ".yml";
    }

    private String categoryPath(Shop shop, String category) {
        return FOLDER + "/" + shop.getIdentifier() + "/" + CATEGORIES + "/" + category + ".yml";
    }

    private File folder(String shop) {
        return new File(plugin.getDataFolder(), FOLDER + "/" + shop);
    }

    /** Copies a file, or a folder with everything in it. */
    private void copy(Path from, Path to) {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, to.resolve(from.relativize(path).toString()));
        } catch (IOException | UncheckedIOException ex) {
            plugin.getLogger().error("Could not copy " + from + " to " + to, ex);
        }
    }

    private void delete(File file) {
        // listFiles gives null for plain files and unreadable folders, which ends the recursion;
        // children are removed first because a folder must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }

    private static String key(String identifier) {
        // ROOT keeps keys stable under locales whose case rules differ, such as dotted and dotless
        // i.
        return identifier.toLowerCase(Locale.ROOT);
    }

    /** The menus of one shop. */
    @AllArgsConstructor
    private static final class Menus {
        private final ShopMenuConfiguration main;
        private final TransactionMenuConfiguration buy;
        private final TransactionMenuConfiguration sell;
        private final BulkMenuConfiguration bulkBuy;
        private final BulkMenuConfiguration bulkSell;
        private final SellMenuConfiguration sellMenu;
        private final ConfirmMenuConfiguration confirm;
        private final ConfirmMenuConfiguration confirmSell;
        private final Map<String, CategoryMenuConfiguration> categories = new HashMap<>();
    }
}
