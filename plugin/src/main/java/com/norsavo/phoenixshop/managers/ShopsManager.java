package com.norsavo.phoenixshop.managers;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncQueueMultiWorker;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.ConfigurationWorker;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.migration.PremiumOnly;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the shops from the {@code shops} folder, each shop file keeping its categories in the
 * folder of the same name, one file each.
 */
public class ShopsManager implements com.norsavo.phoenixshop.api.managers.ShopsManager {

    private static final String FOLDER = "shops";
    private static final String SHOP_TEMPLATE = "templates/shop.yml";
    private static final String CATEGORY_TEMPLATE = "templates/category.yml";
    private static final String[] SHOP_ASSETS = {
            "shops/shop.yml",
            "shops/shop/building-blocks.yml",
            "shops/shop/woods.yml",
            "shops/shop/nature.yml",
            "shops/shop/garden.yml",
            "shops/shop/colors.yml",
            "shops/shop/ores-and-gems.yml",
            "shops/shop/farming.yml",
            "shops/shop/food.yml",
            "shops/shop/mob-drops.yml",
            "shops/shop/redstone.yml",
            "shops/shop/nether.yml",
            "shops/shop/the-end.yml",
            "menus/shop/main.yml",
    };

    private static final FilenameFilter YAML = (dir, name) -> name.toLowerCase().endsWith(".yml");

    private final PhoenixShop plugin;
    private final AsyncQueueMultiWorker filesWorker;
    private final Map<Shop, ConfigurationWorker> workers = new java.util.LinkedHashMap<>();
    private final Map<Category, ConfigurationWorker> categoryWorkers = new java.util.LinkedHashMap<>();

    /**
     * The loaded shops. Anything indexed over them can notice changes through {@link #getRevision()}.
     */
    @Getter
    private final List<Shop> shops = new ArrayList<>();

    /**
     * The identifiers of the shop and category files that could not be loaded. Those files are left
     * on disk untouched.
     */
    @Getter
    private final List<String> broken = new ArrayList<>();

    @Getter
    private volatile int revision;
    
    public ShopsManager(PhoenixShop plugin) {
        this.plugin = plugin;
        this.filesWorker = new AsyncQueueMultiWorker(plugin);
    }

    public void load() throws Exception {
        this.filesWorker.open();

        File shopsFolder = new File(this.plugin.getDataFolder(), FOLDER);

        // The example shops.
        if (!shopsFolder.exists()) {
            shopsFolder.mkdirs();
            for (String asset : SHOP_ASSETS)
                this.plugin.getPlatform().saveResource(asset, false);
        }

        File[] files = shopsFolder.listFiles(YAML);
        if (files == null)
            return;

        int allowed = Limits.shops(this.plugin.getEdition());
        for (File file : files) {
            String identifier = nameOf(file);
            // Files beyond the edition limit are skipped in listing order and left on disk; the
            // limit counts loaded shops, so broken files do not use up a slot.
            if (this.shops.size() >= allowed) {
                this.plugin.getLogger().warn(
                        "Not loading shop \"" + identifier + "\": the free version holds " + allowed + (allowed == 1 ? " shop" : " shops")
                                + ", Premium loads all of them. The file is still there and was not changed."
                );
                continue;
            }
            read(identifier, file);
        }

        // Premium-only settings are stripped after all shops and categories are read, so each
        // changed file is saved through its registered worker.
        stripPremium();
        // The revision is bumped once after loading so indexes rebuild against the new list.
        changed();
    }

    /** Mark the shops as changed, so anything indexed over them knows to rebuild. */
    public void changed() {
        this.revision++;
    }

    /**
     * In the free version, remove what belongs to Premium from the shops and save the files that
     * changed.
     */
    private void stripPremium() {
        if (!this.plugin.isLite())
            return;
        int stripped = 0;
        for (Shop shop : this.shops) {
            // Strip returns how many settings it removed; a shop file is saved only when that is
            // above zero.
            int atShop = PremiumOnly.strip(shop, currency -> this.plugin.getCurrencies().isPremium(currency));
            if (atShop > 0) {
                save(shop);
                stripped += atShop;
            }
            for (Category category : shop.getCategories()) {
                int atCategory = PremiumOnly.strip(category);
                if (atCategory > 0) {
                    save(category);
                    stripped += atCategory;
                }
            }
        }
        stripped += this.plugin.getCurrencies().forgetPlaceholders();
        if (stripped > 0)
            this.plugin.getLogger().info("Removed " + stripped + " Premium-only settings from the shop files: the free version does not use them.");
    }

    public void unload() {
        this.filesWorker.close();
        this.workers.clear();
        this.categoryWorkers.clear();
        this.shops.clear();
        this.broken.clear();
        // Bumped on unload too, so anything indexed over the now empty list rebuilds.
        changed();
    }

    public void reload() throws Exception {
        unload();
        load();
    }

    /**
     * The outcome of reloading a single shop.
     */
    public enum SingleReload {
        /** The shop was loaded, or loaded again. */
        RELOADED,
        /** The file is there, but it does not read, so the loaded shop was taken off. */
        BROKEN,
        /** There is no file for that shop. */
        MISSING,
        /** The free version does not make room for another shop. */
        AT_LIMIT,
    }

    /**
     * Reload a single shop and its categories from its file, keeping its place in the list.
     *
     * @param identifier the shop's identifier, in any case
     * @return what happened, so the command can say so
     */
    public SingleReload reload(String identifier) {
        Shop current = get(identifier);
        // An existing shop keeps its stored case for the file name; a new one uses the identifier
        // as given.
        String id = current == null ? identifier : current.getIdentifier();
        File folder = new File(this.plugin.getDataFolder(), FOLDER);
        File file = new File(folder, id + ".yml");

        if (!file.isFile())
            return SingleReload.MISSING;

        int index = this.shops.size();
        if (current != null) {
            // Workers are flushed, not discarded, so edits queued before the reload reach disk
            // before the file is read again.
            index = this.shops.indexOf(current);
            ConfigurationWorker worker = this.workers.remove(current);
            if (worker != null)
                this.filesWorker.flush(worker);
            for (Category old : current.getCategories()) {
                ConfigurationWorker oldWorker = this.categoryWorkers.remove(old);
                if (oldWorker != null)
                    this.filesWorker.flush(oldWorker);
            }
            this.shops.remove(current);
        } else if (isAtLimit()) {
            return SingleReload.AT_LIMIT;
        }

        // The identifier is cleared from broken first, so a file that reads now is not listed
        // twice and one that still fails is listed once by read.
        this.broken.removeIf(id::equalsIgnoreCase);
        read(id, file);

        Shop shop = get(id);
        if (shop == null)
            return SingleReload.BROKEN;

        this.shops.remove(shop);
        // The shop was re-read into the end of the list; putting it back at its old index keeps
        // the order. Min guards the case where the shop was new and index equals the old size.
        this.shops.add(Math.min(index, this.shops.size()), shop);
        stripPremium();
        changed();
        return SingleReload.RELOADED;
    }

    /** The loaded shop with this identifier, ignoring character case. */
    @Override
    public Shop get(String identifier) {
        for (Shop shop : this.shops) {
            if (shop.getIdentifier().equalsIgnoreCase(identifier))
                return shop;
        }
        return null;
    }

    /**
     * The shop that holds {@code category}, or {@code null}.
     * <p>Looked up by object and not by name, because category identifiers are only unique inside
     * their own shop.
     */
    public Shop ownerOf(Category category) {
        if (category == null)
            return null;

        for (Shop shop : this.shops) {
            if (shop.getCategories().contains(category))
                return shop;
        }
        return null;
    }

    @Override
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (Shop shop : this.shops)
            names.add(shop.getIdentifier());
        return names;
    }

    public void save(Shop shop) {
        // The revision changes even when no worker exists and the save is skipped.
        changed();
        describe(shop);
        queue(this.workers.get(shop), "shop \"" + shop.getIdentifier() + "\"");
    }

    public void save(Category category) {
        changed();
        describe(category);
        queue(this.categoryWorkers.get(category),
                category == null ? "a missing category" : "category \"" + category.getIdentifier() + "\"");
    }

    /**
     * Queue a save of every shop and every category.
     */
    public void saveAll() {
        for (Shop shop : this.shops) {
            save(shop);
            for (Category category : shop.getCategories())
                save(category);
        }
    }

    /** Store the shop's currency in the form that is written to its file. */
    private void describe(Shop shop) {
        shop.setCurrencyConfig(this.plugin.getCurrencies().describe(shop.getCurrency()));
    }

    private void describe(Category category) {
        if (category == null)
            return;
        category.setCurrencyConfig(this.plugin.getCurrencies().describe(category.getCurrency()));
        for (ShopItem item : category.getItems())
            item.setCurrencyConfig(this.plugin.getCurrencies().describe(item.getCurrency()));
    }

    /** Resolve the currencies read from the file for the category and its items. */
    private void resolve(Category category) {
        category.setCurrency(this.plugin.getCurrencies().resolve(category.getCurrencyConfig()));
        for (ShopItem item : category.getItems()) {
            item.setCurrency(this.plugin.getCurrencies().resolve(item.getCurrencyConfig()));
        }
    }

    /**
     * Whether the edition's shop limit has been reached. The same limit as {@link #register(Shop)}.
     */
    public boolean isAtLimit() {
        return this.shops.size() >= Limits.shops(this.plugin.getEdition());
    }

    /**
     * Register a shop that was created in memory, so it is saved to disk.
     * Does nothing when the identifier is already taken, to avoid overwriting an existing shop.
     * The free version also stops when it is at its limit.
     */
    public void register(Shop shop) throws Exception {
        // Registering is skipped silently for a taken identifier or at the limit; callers tell by
        // looking the shop up afterwards, as duplicate does.
        if (get(shop.getIdentifier()) != null)
            return;
        if (isAtLimit())
            return;

        ConfigurationWorker worker = createWorker(shop);
        // The worker is mapped before the shop is listed and saved, so a save queued by the name
        // finds it.
        this.workers.put(shop, worker);
        this.shops.add(shop);
        worker.save();

        for (Category category : shop.getCategories()) {
            ConfigurationWorker categoryWorker = createWorker(shop, category);
            this.categoryWorkers.put(category, categoryWorker);
            categoryWorker.save();
        }

        this.plugin.getShopMenus().prepare(shop);
        changed();
        syncCommands();
    }

    /**
     * Give a shop a new identifier, moving its file and its folder of categories to match.
     */
    public void rename(Shop shop, String identifier) throws Exception {
        String previous = shop.getIdentifier();

        ConfigurationWorker oldWorker = this.workers.remove(shop);
        File oldFile = oldWorker == null ? null : oldWorker.getConfigurationFile();
        File oldDirectory = directoryOf(shop);

        // Discarding a pending save returns whether one was waiting; those categories are
        // remembered so their save can be queued again at the new path instead of being lost.
        Set<Category> stillWriting = new HashSet<>();
        discard(oldWorker);
        for (Category category : shop.getCategories()) {
            if (discard(this.categoryWorkers.get(category)))
                stillWriting.add(category);
        }

        // The identifier changes only after the old workers are taken out, because createWorker
        // and directoryOf build paths from it.
        shop.setIdentifier(identifier);

        ConfigurationWorker worker = createWorker(shop);
        this.workers.put(shop, worker);
        worker.save();
        // The new file is written before the old one is deleted, so a failed write never leaves
        // the shop with no file. The equals check stops deleting the file just written when only
        // the case changed on a case-insensitive disk.
        if (oldFile != null && oldFile.exists() && !oldFile.equals(worker.getConfigurationFile()))
            oldFile.delete();
        // The old folder is captured before the identifier changes; afterwards directoryOf gives
        // the new path.
        if (oldDirectory.exists() && !oldDirectory.equals(directoryOf(shop)))
            oldDirectory.renameTo(directoryOf(shop));

        // Categories whose saves were still pending are queued again under the new path.
        for (Category category : shop.getCategories()) {
            ConfigurationWorker categoryWorker = createWorker(shop, category);
            this.categoryWorkers.put(category, categoryWorker);
            if (stillWriting.contains(category))
                this.filesWorker.queueSave(categoryWorker);
        }

        this.plugin.getShopMenus().renamed(previous, shop);
        replaceInSettings(previous, identifier);
        this.plugin.getShopRenames().shopRenamed(previous, identifier);
        syncCommands();
    }

    /**
     * Delete a shop: its file, its categories and its folder of them.
     */
    public void delete(Shop shop) {
        ConfigurationWorker worker = this.workers.remove(shop);
        discard(worker);
        this.shops.remove(shop);
        for (Category category : shop.getCategories())
            discard(this.categoryWorkers.remove(category));

        // The folder of categories is emptied and removed after their pending saves are discarded,
        // so no queued write recreates it.
        forget(directoryOf(shop));
        this.plugin.getShopMenus().deleted(shop);

        replaceInSettings(shop.getIdentifier(), null);

        // The shop file is deleted last, after its queued saves were discarded.
        if (worker != null)
            worker.getConfigurationFile().delete();

        changed();
        syncCommands();
    }

    /**
     * A copy of a shop, saved under an identifier that is not in use.
     *
     * @return the copy, already saved, or {@code null} when it could not be registered
     */
    public Shop duplicate(Shop shop) throws Exception {
        if (isAtLimit())
            return null;

        // Shop.freeId is given a test for identifiers already loaded, so the copy never takes one
        // in use.
        Shop copy = shop.copy(Shop.freeId(shop.getIdentifier(), id -> get(id) != null));
        this.plugin.getShopMenus().copied(shop, copy);
        register(copy);

        // The copy is returned only if register really added this object; at the limit or on a
        // taken id it returns null.
        return get(copy.getIdentifier()) == copy ? copy : null;
    }

    /**
     * A copy of a category, saved in the same shop under an identifier that is not in use.
     *
     * @return the copy, already saved, or {@code null} when it could not be registered
     */
    public Category duplicate(Shop shop, Category category) throws Exception {
        Category copy = category.copy(shop.freeCategoryId(category.getIdentifier()));
        this.plugin.getShopMenus().copied(shop, category, copy);
        register(shop, copy);
        return shop.getCategory(copy.getIdentifier()) == copy ? copy : null;
    }

    /**
     * Write copies of the given categories to a timestamped folder under
     * {@code backups/editor/<shop>}, in the background.
     *
     * @return the folder they are written to, under the data folder
     */
    public String backup(Shop shop, Category... categories) {
        // The stamp has second resolution; two backups of the same shop in one second share a
        // folder.
        String folder = "backups/editor/" + shop.getIdentifier() + "/"
                + new java.text.SimpleDateFormat(BACKUP_STAMP, Locale.ROOT).format(new Date());
        List<ConfigurationWorker> copies = new ArrayList<>();
        for (Category category : categories) {
            if (category == null)
                continue;
            // Categories are copied and described now, on the calling thread, so the background
            // write sees the state at the time of the call even if they are edited later.
            Category frozen = category.copy(category.getIdentifier());
            describe(frozen);
            copies.add(new ConfigurationWorker(this.plugin, frozen, null, folder + "/" + category.getIdentifier() + ".yml"));
        }

        this.plugin.getScheduler().runAsync(() -> {
            for (ConfigurationWorker copy : copies) {
                try {
                    copy.save();
                } catch (RuntimeException e) {
                    this.plugin.getLogger().error("Could not write the editor backup " + copy.getConfigurationFile().getPath(), e);
                }
            }
        });
        return folder;
    }

    private static final String BACKUP_STAMP = "yyyy-MM-dd_HH-mm-ss";

    /** Keep the shop command registry in step with the loaded shops. */
    public void syncCommands() {
        if (this.plugin.getShopCommands() != null)
            this.plugin.getShopCommands().sync();
    }

    public void register(Shop shop, Category category) throws Exception {
        // A category whose identifier is already used in the shop is not added.
        if (shop.getCategory(category.getIdentifier()) != null)
            return;

        ConfigurationWorker worker = createWorker(shop, category);
        this.categoryWorkers.put(category, worker);
        shop.getCategories().add(category);
        worker.save();

        changed();
        this.plugin.getShopMenus().category(shop, category);
    }

    /**
     * Give a category a new identifier, moving its file to match and updating the categories that
     * name it as their parent.
     */
    public void rename(Shop shop, Category category, String identifier) throws Exception {
        String previous = category.getIdentifier();

        ConfigurationWorker oldWorker = this.categoryWorkers.remove(category);
        File oldFile = oldWorker == null ? null : oldWorker.getConfigurationFile();
        discard(oldWorker);

        category.setIdentifier(identifier);

        ConfigurationWorker worker = createWorker(shop, category);
        this.categoryWorkers.put(category, worker);
        worker.save();
        if (oldFile != null && oldFile.exists() && !oldFile.equals(worker.getConfigurationFile()))
            oldFile.delete();

        // Children are matched on the old identifier, ignoring case, and each is saved with its
        // new parent.
        for (Category child : shop.getCategories()) {
            if (child == category || !previous.equalsIgnoreCase(child.getParent()))
                continue;
            child.setParent(identifier);
            save(child);
        }

        this.plugin.getShopMenus().renamed(shop, previous, category);
        this.plugin.getShopRenames().categoryRenamed(shop.getIdentifier(), previous, identifier);
        syncCommands();
    }

    /**
     * Delete a category and its file, after discarding its pending saves. Its children move to the
     * top level.
     */
    public void delete(Shop shop, Category category) {
        ConfigurationWorker worker = this.categoryWorkers.remove(category);
        discard(worker);

        shop.getCategories().remove(category);

        for (Category child : shop.getCategories()) {
            // Matched after the category is removed, so it is not compared with itself; its
            // children become top-level.
            if (!category.getIdentifier().equalsIgnoreCase(child.getParent()))
                continue;
            child.setParent("");
            save(child);
        }

        changed();
        syncCommands();
        this.plugin.getShopMenus().deleted(shop, category);

        // The file is deleted after the saves were discarded and menus told.
        if (worker != null)
            worker.getConfigurationFile().delete();
    }

    private void read(String identifier, File file) {
        // Invalid YAML is reported and the file left alone, rather than loaded as an empty shop.
        if (!isReadable(identifier, file))
            return;

        // The worker path uses the identifier from the file name, so the shop is saved back to the
        // same file.
        Shop shop = new Shop();
        ConfigurationWorker worker = new ConfigurationWorker(this.plugin, shop, SHOP_TEMPLATE, "shops/" + identifier + ".yml");

        // Sounds and unstarted sales are read from the raw file before the worker loads it,
        // because loading may rewrite the file and the typed objects do not keep the old sounds
        // section.
        Map<String, String> sounds = soundsIn(file);
        boolean active = hasUnstartedSale(file);

        if (!load(identifier, file, worker))
            return;

        shop.setIdentifier(identifier);
        shop.setCurrency(this.plugin.getCurrencies().resolve(shop.getCurrencyConfig()));

        if (sounds != null)
            migrateSounds(shop, file, worker, sounds);
        if (active)
            start(shop.getSale(), worker);

        this.workers.put(shop, worker);
        this.shops.add(shop);
        readCategories(shop);
        checkItemIds(shop);
    }

    /**
     * Whether the file sets a sale percent above zero without a {@code sale.started} entry.
     */
    private static boolean hasUnstartedSale(File file) {
        org.bukkit.configuration.file.YamlConfiguration document = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        // A sale with a percent above zero but no started entry is marked started and saved once,
        // so it is only treated as new the first time it is seen.
        return document.getInt(SALE_PERCENT) > 0 && !document.contains(SALE_STARTED);
    }

    private static final String SALE_PERCENT = "sale.percent";
    private static final String SALE_STARTED = "sale.started";

    private static void start(com.norsavo.phoenixshop.managers.shop.CategorySale sale, ConfigurationWorker worker) {
        sale.setStarted(true);
        worker.save();
    }

    /** The key of the old sounds section. */
    private static final String SOUNDS = "sounds";

    /**
     * The setter of the actions for each old sound key.
     */
    private static final java.util.Map<String, java.util.function.BiConsumer<Shop, List<String>>> SOUND_EVENTS = new java.util.LinkedHashMap<>();

    static {
        SOUND_EVENTS.put("buy", Shop::setBuyActions);
        SOUND_EVENTS.put("sell", Shop::setSellActions);
        SOUND_EVENTS.put("deny", Shop::setDenyActions);
        SOUND_EVENTS.put("click", Shop::setClickActions);
        SOUND_EVENTS.put("next-page", Shop::setNextPageActions);
        SOUND_EVENTS.put("previous-page", Shop::setPreviousPageActions);
        SOUND_EVENTS.put("add", Shop::setAddActions);
        SOUND_EVENTS.put("remove", Shop::setRemoveActions);
        SOUND_EVENTS.put("fill", Shop::setFillActions);
        SOUND_EVENTS.put("back", Shop::setBackActions);
    }

    /** The shop's sounds by lower-case key, or null when the file has no sounds section. */
    private static java.util.Map<String, String> soundsIn(File file) {
        org.bukkit.configuration.file.YamlConfiguration document = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        if (!document.contains(SOUNDS))
            return null;
        java.util.Map<String, String> sounds = new java.util.LinkedHashMap<>();
        org.bukkit.configuration.ConfigurationSection section = document.getConfigurationSection(SOUNDS);
        if (section != null)
            for (String key : section.getKeys(false))
                sounds.put(key.toLowerCase(Locale.ROOT), section.getString(key));
        return sounds;
    }

    /**
     * Move a shop's old sounds into sound actions, and remove the sounds section from its file.
     */
    private void migrateSounds(Shop shop, File file, ConfigurationWorker worker, java.util.Map<String, String> sounds) {
        int moved = 0;
        for (java.util.Map.Entry<String, String> sound : sounds.entrySet()) {
            java.util.function.BiConsumer<Shop, List<String>> event = SOUND_EVENTS.get(sound.getKey());
            if (event == null)
                continue;
            event.accept(shop, Shop.soundActions(sound.getValue()));
            moved++;
        }

        // The sounds section is removed from the raw file first; if that write fails the worker is
        // not saved, so the migration runs again on the next load.
        org.bukkit.configuration.file.YamlConfiguration document = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        document.set(SOUNDS, null);
        try {
            document.save(file);
        } catch (java.io.IOException e) {
            this.plugin.getLogger().error("Could not move the sounds of shop \"" + shop.getIdentifier() + "\" to its actions", e);
            return;
        }
        worker.save();
        this.plugin.getLogger().info("Shop \"" + shop.getIdentifier() + "\": moved " + moved + (moved == 1 ? " sound" : " sounds") + " from \"" + SOUNDS + "\" to sound actions under \"actions\".");
    }

    private void readCategories(Shop shop) {
        File folder = directoryOf(shop);
        File[] files = folder.listFiles(YAML);
        if (files == null)
            return;

        for (File file : files) {
            String identifier = nameOf(file);
            // Category path is relative to the data folder, like the worker paths built in
            // createWorker.
            String path = "shops/" + shop.getIdentifier() + "/" + file.getName();
            if (!isReadable(identifier, file))
                continue;

            Category category = new Category();
            ConfigurationWorker worker = new CategoryWorker(this.plugin, category, path);
            boolean active = hasUnstartedSale(file);
            if (!load(identifier, file, worker))
                continue;

            if (active)
                start(category.getSale(), worker);
            category.setIdentifier(identifier);
            resolve(category);
            this.categoryWorkers.put(category, worker);
            shop.getCategories().add(category);
        }

        // Categories sort by order, then identifier, so equal orders still give the same sequence
        // on every load.
        shop.getCategories().sort(java.util.Comparator.comparingInt(Category::getOrder).thenComparing(Category::getIdentifier));
        checkParents(shop);
    }

    /**
     * Move the categories whose parent is missing, or would make them their own ancestor, to the
     * top level, with a warning.
     */
    private void checkParents(Shop shop) {
        for (Category category : shop.getCategories()) {
            if (category.isTopLevel())
                continue;

            String parent = category.getParent();
            // A missing parent moves the category to the top level with a warning; nothing is
            // saved, so the file keeps the old parent.
            if (shop.getCategory(parent) == null) {
                this.plugin.getLogger().warn("Shop \"" + shop.getIdentifier() + "\", category \"" + category.getIdentifier()
                        + "\": its parent \"" + parent + "\" does not exist, so it is shown at the top level.");
                category.setParent("");
                continue;
            }

            // The parent is cleared before canParent is asked, so the category's own current link
            // is not counted while testing for a loop; it is set back only when the check passes.
            category.setParent("");
            if (!shop.canParent(category, parent)) {
                this.plugin.getLogger().warn("Shop \"" + shop.getIdentifier() + "\", category \"" + category.getIdentifier()
                        + "\": its parent \"" + parent + "\" would make it its own ancestor, so it is shown at the top level.");
                continue;
            }
            category.setParent(parent);
        }
    }

    /**
     * Whether the file is valid YAML. When it is not, it is recorded as broken and left as it is.
     */
    private boolean isReadable(String identifier, File file) {
        try {
            new YamlConfiguration().load(file);
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            // Only the first line of a YAML error is logged; other errors log the whole message,
            // with null printed as text.
            broken(identifier, file, firstLine(e.getMessage()));
            return false;
        } catch (Exception e) {
            broken(identifier, file, String.valueOf(e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Load the file into the worker, warning when the load rewrote it and left a {@code .backup}
     * copy of what was there.
     *
     * @return whether it loaded
     */
    private boolean load(String identifier, File file, ConfigurationWorker worker) {
        // A backup that appears only during this load means the worker rewrote the file; one that
        // was already there is not reported again.
        File snapshot = new File(file.getParentFile(), file.getName() + ".backup");
        boolean existed = snapshot.exists();

        try {
            worker.load();
        } catch (Exception e) {
            broken(identifier, file, String.valueOf(e.getMessage()));
            return false;
        }

        if (!existed && snapshot.exists())
            this.plugin.getLogger().warn("\"" + identifier + "\" was missing settings, so it was rewritten. What you had is in " + snapshot.getName() + ".");
        return true;
    }

    /**
     * Warn about items with a missing or repeated id in each category. Nothing is changed.
     */
    private void checkItemIds(Shop shop) {
        for (Category category : shop.getCategories()) {
            Set<String> seen = new HashSet<>();
            int missing = 0;
            int repeated = 0;
            for (ShopItem item : category.getItems()) {
                String identifier = item.getIdentifier();
                if (identifier == null || identifier.isEmpty())
                    missing++;
                else if (!seen.add(identifier.toLowerCase()))
                    repeated++;
            }

            // Only warns; two items whose ids differ only in case count as repeated, since ids are
            // compared lower-cased.
            if (missing <= 0 && repeated <= 0)
                continue;
            this.plugin.getLogger().warn("Shop \"" + shop.getIdentifier() + "\", category \"" + category.getIdentifier()
                    + "\": " + missing + " items have no id and " + repeated + " share one. Stock and admin signs cannot tell those apart.");
        }
    }

    private void broken(String identifier, File file, String cause) {
        this.broken.add(identifier);
        this.plugin.getLogger().warn("\"" + identifier + "\" was not loaded: " + cause);
        this.plugin.getLogger().warn("  file: " + file.getPath() + " - it was left exactly as it is. Fix it and run /pshop reload.");
    }

    /** The first line of a YAML error message. */
    private String firstLine(String message) {
        // Null means the parser gave no message.
        if (message == null)
            return "it is not valid YAML";
        int end = message.indexOf('\n');
        return end < 0 ? message : message.substring(0, end);
    }

    /**
     * Delete the files in a folder, then the folder itself.
     */
    private void forget(File folder) {
        // Only the files directly inside are deleted; a subfolder would stop the folder from being
        // removed.
        File[] remaining = folder.listFiles();
        if (remaining == null)
            return;
        for (File file : remaining)
            file.delete();
        folder.delete();
    }

    /**
     * Queue a save through the worker, or warn when there is no worker because the object is no
     * longer loaded.
     */
    private void queue(ConfigurationWorker worker, String what) {
        if (worker == null) {
            this.plugin.getLogger().warn("Did not save " + what + ": it is no longer loaded, so the change was made to an old copy. "
                    + "It was reloaded, renamed or deleted while it was being edited.");
            return;
        }
        this.filesWorker.queueSave(worker);
    }

    /**
     * Replace a shop identifier in the settings' sell shops and search-excluded shops.
     * {@code null} removes it, for when the shop is deleted.
     */
    private void replaceInSettings(String previous, String identifier) {
        com.norsavo.phoenixshop.configurations.SettingsConfiguration settings = this.plugin.getConfiguration();
        // A single bar so both lists are always updated, not just the first that changed.
        boolean changed = replace(settings.getSellShops(), previous, identifier) | replace(settings.getSearchExcludedShops(), previous, identifier);
        if (changed)
            this.plugin.getPlatform().getConfigurationWorker().queueSave();
    }

    /** Replace an identifier in a list, in any case. */
    private static boolean replace(List<String> identifiers, String previous, String identifier) {
        if (identifiers == null)
            return false;
        boolean changed = false;
        ListIterator<String> iterator = identifiers.listIterator();
        while (iterator.hasNext()) {
            // Comparison ignores case, so every spelling of the old identifier is replaced or
            // removed.
            if (!iterator.next().equalsIgnoreCase(previous))
                continue;
            if (identifier == null)
                iterator.remove();
            else
                iterator.set(identifier);
            changed = true;
        }
        return changed;
    }

    /** Discard queued saves, returning whether there was anything waiting to be written. */
    private boolean discard(ConfigurationWorker worker) {
        // A null worker counts as nothing waiting.
        return worker != null && this.filesWorker.discard(worker);
    }

    private File directoryOf(Shop shop) {
        return new File(this.plugin.getDataFolder(), FOLDER + "/" + shop.getIdentifier());
    }

    private String nameOf(File file) {
        // Drops the last four characters, the .yml suffix the YAML filter matched in any case.
        return file.getName().substring(0, file.getName().length() - 4);
    }

    private ConfigurationWorker createWorker(Shop shop) {
        // Currencies are turned into their file form before the worker is built, so the first save
        // writes them.
        describe(shop);
        return new ConfigurationWorker(this.plugin, shop, SHOP_TEMPLATE, "shops/" + shop.getIdentifier() + ".yml");
    }

    private ConfigurationWorker createWorker(Shop shop, Category category) {
        describe(category);
        return new CategoryWorker(this.plugin, category, "shops/" + shop.getIdentifier() + "/" + category.getIdentifier() + ".yml");
    }

    /**
     * Writes a category to its file keeping the items section last.
     */
    private static final class CategoryWorker extends ConfigurationWorker {

        private static final String ITEMS = "items";

        private final PhoenixShop shop;

        CategoryWorker(PhoenixShop shop, Category category, String path) {
            super(shop, category, CATEGORY_TEMPLATE, path);
            this.shop = shop;
        }

        @Override
        public void load() throws Exception {
            super.load();
            // Rewrite the file when its items are not the last section.
            File file = getConfigurationFile();
            if (file.exists()) {
                YamlConfiguration document = new YamlConfiguration();
                document.load(file);
                // The file is rewritten only when the items section had to move, so files already
                // in order are not touched.
                if (moveItemsLast(document))
                    document.save(file);
            }
        }

        @Override
        public void save() {
            // Saves share the base class lock, so two writes to the same path do not interleave.
            synchronized (lastSavedPaths) {
                try {
                    File file = getConfigurationFile();
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();

                    // The existing file is loaded first, so keys the writer does not set are kept.
                    YamlConfiguration document = YamlConfiguration.loadConfiguration(file);
                    this.writer.writeConfiguration(document);
                    moveItemsLast(document);
                    document.save(file);
                } catch (IOException e) {
                    this.shop.getLogger().error("Could not save " + getTargetFileName(), e);
                }
            }
        }

        /**
         * Move the items section to the end of the document, copying a section out as plain maps
         * before it is set again.
         *
         * @return whether it was moved
         */
        private static boolean moveItemsLast(YamlConfiguration document) {
            // The last top-level key is found by walking all keys; an empty document or items
            // already last needs no move.
            String last = null;
            for (String key : document.getKeys(false))
                last = key;
            if (last == null || last.equals(ITEMS) || !document.contains(ITEMS))
                return false;

            Object items = document.get(ITEMS);
            // Setting to null removes the key, so setting it again appends it at the end.
            document.set(ITEMS, null);
            if (items instanceof org.bukkit.configuration.ConfigurationSection)
                document.createSection(ITEMS, valuesOf((org.bukkit.configuration.ConfigurationSection) items));
            else
                document.set(ITEMS, items);
            return true;
        }

        private static java.util.Map<String, Object> valuesOf(org.bukkit.configuration.ConfigurationSection section) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                // Nested sections are converted recursively so the whole items tree becomes plain
                // maps in the same key order.
                values.put(key, value instanceof org.bukkit.configuration.ConfigurationSection
                        ? valuesOf((org.bukkit.configuration.ConfigurationSection) value) : value);
            }
            return values;
        }
    }
}
