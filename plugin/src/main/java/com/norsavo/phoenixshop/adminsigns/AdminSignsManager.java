package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.storage.RecordSync;
import com.norsavo.phoenixshop.util.Signs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the admin signs, writes them to disk, paints them onto the real blocks and repairs
 * the lines as the shop changes.
 */
public class AdminSignsManager {

    /** The folder the old release stored one yml file per sign in. */
    private static final String FOLDER = "admin_signs";

    /**
     * Ids are this prefix plus a random four-digit number, for example sign_4821.
     */
    private static final String ID_PREFIX = "sign_";

    /** The block itself and its six neighbours. */
    private static final BlockFace[] AROUND = {
            BlockFace.SELF, BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /** Only files ending in .yml, in any case. */
    private static final FilenameFilter YAML =
            (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml");

    private final PhoenixShop plugin;
    /**
     * Holds the stored entries and the ones held back by the edition's limit, keyed by id.
     */
    private final RecordSync<AdminSign> records;
    /** Attached blocks, by block coordinates. */
    private final Map<String, AdminSign> signs = new LinkedHashMap<>();

    public AdminSignsManager(PhoenixShop plugin) {
        this.plugin = plugin;
        this.records = new RecordSync<>(plugin, "admin-signs", AdminSign.class, AdminSign::getId);
    }

    /** Reads the stored entries and repaints every sign. */
    public void load() throws Exception {
        // Past the edition's limit a sign is held rather than loaded: it stays saved unchanged.
        int limit = Limits.adminSigns(plugin.getEdition());
        // Entries come from the records store, with the legacy folder passed as a reader for the
        // old per-file layout.
        for (AdminSign sign : records.load(new File(plugin.getDataFolder(), FOLDER), this::readLegacy)) {
            // Signs are taken in the order the store returns them, so the first ones up to the
            // limit load and the rest are held.
            if (signs.size() >= limit) {
                records.hold(sign);
                plugin.getLogger().warn("Not loading the sign shop \"" + sign.getId() + "\": " +
                        "the Lite edition holds " + limit + " sign shops, Premium loads all of them. " +
                        "It is still saved and was not changed.");
                continue;
            }
            signs.put(sign.getKey(), sign);
        }
        render();
    }

    /** Repaints the blocks. The entries are kept. */
    public void reload() {
        render();
    }

    /** Stores the entries and forgets them. The blocks keep the lines they have. */
    public void unload() {
        save();
        signs.clear();
    }

    public AdminSign get(Block block) {
        // Keyed by block coordinates, so only the exact block that was attached finds its entry.
        return signs.get(AdminSign.keyOf(block));
    }

    public AdminSign byId(String id) {
        // Linear search with a case-insensitive match, so "Sign_1234" and "sign_1234" count as one
        // id.
        for (AdminSign sign : signs.values())
            if (sign.getId().equalsIgnoreCase(id))
                return sign;
        return null;
    }

    /**
     * True when {@code id} belongs to another entry: a sign shop held back by the limit
     * keeps its id too and must never be handed to a new one.
     */
    public boolean isIdTaken(String id, AdminSign except) {
        AdminSign found = byId(id);
        if (found != null && found != except)
            return true;
        return records.isHeld(id);
    }

    /** True when this entry is still the one stored for its block. */
    public boolean exists(AdminSign sign) {
        // Compares identity, not equality: a stale entry replaced or deleted for the same block
        // reports false.
        return signs.get(sign.getKey()) == sign;
    }

    /** Every entry, in menu order. */
    public List<AdminSign> all() {
        List<AdminSign> ordered = new ArrayList<>(signs.values());
        // Ties on order fall back to the id, ignoring case, so the menu order stays stable.
        ordered.sort(Comparator.comparingInt(AdminSign::getOrder)
                .thenComparing(AdminSign::getId, String.CASE_INSENSITIVE_ORDER));
        return ordered;
    }

    public boolean isAtLimit() {
        return signs.size() >= Limits.adminSigns(plugin.getEdition());
    }

    /**
     * Creates an entry for the sign just placed. Returns null when the edition's limit
     * is already reached.
     */
    public AdminSign create(Block block) {
        // Fails before any id is drawn, so a refused create leaves nothing stored.
        if (isAtLimit()) {
            return null;
        }
        AdminSign sign = new AdminSign();
        sign.setBlock(block);
        sign.setId(nextId());
        // Only the first translated line is used; section signs become ampersands so the name is
        // stored in the editable colour form.
        sign.setDisplayName(Translations.t("adminsigns.default-name")[0].replace('§', '&'));
        sign.setOrder(nextOrder());
        signs.put(sign.getKey(), sign);
        save(sign);
        return sign;
    }

    /** Takes the entry off the list and stores the rest. */
    public void delete(AdminSign sign) {
        signs.remove(sign.getKey());
        save();
    }

    /** Stores the entries. All of them are written, not only {@code sign}. */
    public void save(AdminSign sign) {
        save();
    }

    /** Swaps the menu positions of the two entries and renumbers the order. */
    public void swap(AdminSign first, AdminSign second) {
        // Positions come from the current menu order, not from the raw order values, which may
        // have gaps or ties.
        List<AdminSign> ordered = all();
        int from = indexOf(ordered, first);
        int to = indexOf(ordered, second);
        if (from < 0 || to < 0 || from == to) {
            return;
        }
        Collections.swap(ordered, from, to);
        // Renumbers every entry to 0..n-1, which also closes gaps left by deletions; only changed
        // entries trigger a save.
        for (int i = 0; i < ordered.size(); i++) {
            AdminSign sign = ordered.get(i);
            if (sign.getOrder() != i) {
                sign.setOrder(i);
                save(sign);
            }
        }
    }

    private static int indexOf(List<AdminSign> ordered, AdminSign sign) {
        for (int i = 0; i < ordered.size(); i++)
            if (ordered.get(i) == sign)
                return i;
        return -1;
    }

    private int nextOrder() {
        int next = 0;
        for (AdminSign sign : signs.values())
            next = Math.max(next, sign.getOrder() + 1);
        return next;
    }

    /** Whether any configured sign line shows the stock placeholder. */
    public boolean usesStock() {
        SettingsFile settings = plugin.getSettingsFile();
        return mentionsStock(settings.getSignBuyLines())
                || mentionsStock(settings.getSignSellLines())
                || mentionsStock(settings.getSignBothLines());
    }

    /** Repaints every sign that sells the item. */
    public void renderItem(String shop, String item) {
        // Iterates a copy because rendering can delete an entry whose block is gone.
        for (AdminSign sign : new ArrayList<>(signs.values()))
            if (sign.getShop().equalsIgnoreCase(shop) && sign.getItem().equalsIgnoreCase(item))
                render(sign);
    }

    /** Repaints every sign that sits in the chunk. */
    public void renderChunk(Chunk chunk) {
        String world = chunk.getWorld().getName();
        for (AdminSign sign : new ArrayList<>(signs.values()))
            if (sign.getWorld().equals(world)
                    && (sign.getX() >> 4) == chunk.getX()
                    && (sign.getZ() >> 4) == chunk.getZ())
                render(sign);
    }

    /**
     * A block changed and may have affected a sign shop on it or next to it.
     * Repaints any such sign.
     */
    public void checkAround(Block block) {
        // Cheap exit for the common case, since this runs on every block change.
        if (signs.isEmpty()) {
            return;
        }
        for (BlockFace face : AROUND) {
            AdminSign sign = get(block.getRelative(face));
            if (sign != null) {
                // A tick later, after the block change is done.
                plugin.getScheduler().runSync(block, () -> render(sign), 1L);
            }
        }
    }

    private static boolean mentionsStock(List<String> lines) {
        if (lines == null) {
            return false;
        }
        for (String line : lines)
            if (line != null && line.contains("%stock%")) {
                return true;
            }
        return false;
    }

    /** Once the block is gone the entry has nowhere to paint. */
    private void removeGone(AdminSign sign) {
        delete(sign);
        plugin.getLogger().warn("Removed the sign shop \"" + sign.getId() + "\" at "
                + sign.getWorld() + " " + sign.getX() + ", " + sign.getY() + ", " + sign.getZ()
                + ": there is no sign there any more.");
    }

    public Shop shopOf(AdminSign sign) {
        return plugin.getShopsManager().get(sign.getShop());
    }

    public Category categoryOf(AdminSign sign) {
        Shop shop = shopOf(sign);
        return shop == null ? null : shop.getCategory(sign.getCategory());
    }

    public ShopItem itemOf(AdminSign sign) {
        Category category = categoryOf(sign);
        return category == null ? null : category.getItem(sign.getItem());
    }

    /**
     * The lines this sign shows right now: the configured sign formatting, substituted
     * with this entry, the item it sells and its live stock.
     */
    public String[] linesOf(AdminSign sign) {
        Shop shop = shopOf(sign);
        ShopItem item = itemOf(sign);
        return SignLines.of(plugin.getSettingsFile(), sign, shop, categoryOf(sign), item,
                item == null ? null : plugin.getShopFacade().currencyOf(shop, item),
                item == null ? -1 : plugin.getShopFacade().stockOf(shop, item));
    }

    /** Repaints every loaded sign. */
    public void render() {
        for (AdminSign sign : new ArrayList<>(signs.values()))
            render(sign);
    }

    public void render(AdminSign sign) {
        paint(sign, false);
    }

    /** Writes empty lines onto the block. */
    public void clear(AdminSign sign) {
        paint(sign, true);
    }

    /**
     * Reads the `admin_signs` folder the old release wrote. Every yml file is one sign,
     * named after its id.
     */
    private List<AdminSign> readLegacy(File folder) {
        List<AdminSign> found = new ArrayList<>();
        File[] files = folder.listFiles(YAML);
        if (files == null) {
            return found;
        }
        // Sorted so the import, and which signs fall under the limit, is the same on every run.
        Arrays.sort(files);
        for (File file : files) {
            // The id is the file name without its .yml extension.
            String id = file.getName().substring(0, file.getName().length() - 4);
            try {
                AdminSign sign = new ConfigurationReader().readConfiguration(
                        YamlConfiguration.loadConfiguration(file), AdminSign.class);
                sign.setId(id);
                found.add(sign);
            } catch (Exception ex) {
                plugin.getLogger().warn("Not importing the sign shop \"" + id
                        + "\" from " + FOLDER + "/" + id + ".yml: " + ex.getMessage());
            }
        }
        return found;
    }

    /**
     * Synchronized because saves can come from scheduled tasks as well as commands; the whole list
     * is written each time.
     */
    private synchronized void save() {
        records.sync(all());
    }

    private void paint(AdminSign sign, boolean blank) {
        Location location = sign.getLocation();
        // Unloaded chunks are skipped rather than loaded; renderChunk repaints them when they
        // load.
        if (location == null
                || !location.getWorld().isChunkLoaded(sign.getX() >> 4, sign.getZ() >> 4)) {
            return;
        }
        plugin.getScheduler().execute(location, () -> {
            Block block = location.getBlock();
            if (!(block.getState() instanceof Sign)) {
                // The sign is no longer there.
                if (!blank && exists(sign)) {
                    removeGone(sign);
                }
                return;
            }
            Signs.write(block, blank ? SignLines.blank() : linesOf(sign));
        });
    }

    private String nextId() {
        String id;
        do {
            int number = ThreadLocalRandom.current().nextInt(1000, 10000);
            id = ID_PREFIX + number;
        } while (byId(id) != null || records.isHeld(id));
        return id;
    }
}
