package com.norsavo.phoenixshop.migration.impl;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.migration.ImportReport;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopDisplayStyle;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.SignText;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Imports ChestShop shops: accounts and stored items from its SQLite databases, aliases and settings
 * from its YAML files, and the shop signs themselves from the worlds' region files.
 */
public class ChestShopMigration extends FileMigration {

    private static final String NAME = "ChestShop";
    private static final String FOLDER = "ChestShop";
    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWNhODViNTIwZGE1MTE2OTY4M2FhYzg5ZWJlOTBhMWQxYzk2YTc3Nzg4YzZmNzFjZjgwMzI1Y2RkYjkyYzAzIn19fQ==";

    /** The name the administrative shop signs by when {@code config.yml} does not say. */
    private static final String DEFAULT_ADMIN = "Admin Shop";

    /** A written-out quantity line: a whole number from 1, up to six digits. */
    private static final Pattern QUANTITY = Pattern.compile("[1-9][0-9]{0,5}");

    /** A counter line, {@code Q <quantity> : C <number>}, whose quantity is up to five digits. */
    private static final Pattern COUNTER = Pattern.compile("Q ([1-9][0-9]{0,4}) : C [0-9]{1,5}");

    /** A damage value on a sign's item line. */
    private static final Pattern DAMAGE = Pattern.compile(":(\\d+)");

    /** The base62 id of an item stored in items.db. */
    private static final Pattern CODE = Pattern.compile("#([0-9a-zA-Z]+)");

    private static final String BASE62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** priceLimits.yml's example entries, which say nothing about an installation's own limits. */
    private static final Set<String> EXAMPLE_LIMITS = new HashSet<>(Arrays.asList("item_type", "piston_head", "placed_banner"));

    /** Abbreviated words expanded when matching a material name. */
    private static final Map<String, String> SHORTENED = new HashMap<>();
    static {
        SHORTENED.put("CHESTPLT", "CHESTPLATE");
        SHORTENED.put("CHSTPLT", "CHESTPLATE");
        SHORTENED.put("CHSTPL", "CHESTPLATE");
        SHORTENED.put("ENDMITE", "ENDERMITE");
        SHORTENED.put("ENDMIT", "ENDERMITE");
        SHORTENED.put("WAYFNDR", "WAYFINDER");
        SHORTENED.put("WF", "WAYFINDER");
        SHORTENED.put("HRTBR", "HEARTBREAK");
        SHORTENED.put("HRTB", "HEARTBREAK");
    }

    /** Offsets from a sign searched for its container: the sign's own block, below, above, then the four sides. */
    private static final int[][] FACES = { {0, 0, 0}, {0, -1, 0}, {0, 1, 0}, {1, 0, 0}, {0, 0, -1}, {-1, 0, 0}, {0, 0, 1} };

    /** Examples of each reason kept for quoting - a plugin may hold thousands of shops and signs. */
    private static final int SAMPLES = 5;

    /** Chunks held while looking for containers outside the chunk a sign was found in. */
    private static final int CHUNK_CACHE = 64;

    /** The other half of a double chest, per imported shop. */
    private final Map<PlayerShop, String> partners = new IdentityHashMap<>();

    /** UUIDs of accounts that ignore shop messages. */
    private final Set<String> muted = new HashSet<>();

    private long scanMillis;
    private int scannedChunks;

    public ChestShopMigration(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public List<String> getFiles() {
        return Arrays.asList(FOLDER + "/users.db", FOLDER + "/items.db", FOLDER + "/config.yml", FOLDER + "/itemAliases.yml", "<world>/region/*.mca");
    }

    @Override
    public String getPricing() {
        return "free";
    }

    @Override
    public boolean isDatabaseMigrated() {
        return true;
    }

    @Override
    public List<String> getConflictingPlugins() {
        return Collections.singletonList(FOLDER);
    }

    @Override
    public boolean isAvailable() {
        return file(FOLDER + "/users.db").isFile();
    }

    long getScanMillis() {
        return scanMillis;
    }

    int getScannedChunks() {
        return scannedChunks;
    }

    @Override
    public ImportReport read() {
        ImportReport report = new ImportReport(FOLDER);
        Tally tally = new Tally();

        partners.clear();
        muted.clear();
        scannedChunks = 0;

        // The signs are read from region files, so the worlds should be saved first.
        report.warnKey(FOLDER, "import.reasons.save-worlds");

        YamlConfiguration config = yaml(report, FOLDER + "/config.yml");
        Map<String, Account> accounts = accounts(report);
        if (accounts == null) {
            return report;
        }

        for (Account account : accounts.values()) {
            if (account.isMuted()) {
                muted.add(account.getUuid().toString());
            }
        }

        // Admin stock is tracked unless the config forces admin shops unlimited; with no config it
        // is tracked.
        Context context = new Context(report, tally, accounts, items(report), aliases(report),
                adminName(config), containers(config),
                config == null || !config.getBoolean("FORCE_UNLIMITED_ADMIN_SHOP", false));

        leftovers(config, report);

        long started = System.currentTimeMillis();
        for (ScanTarget target : worlds(report)) {
            scan(target, context);
        }
        scanMillis = System.currentTimeMillis() - started;

        tally.report(report);
        return report;
    }

    /** Every world on the server whose regions we can reach. A ChestShop sign can stand in any of them. */
    protected List<ScanTarget> worlds(ImportReport report) {
        List<ScanTarget> targets = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            File regions = regionFolder(world);
            if (regions == null) {
                report.warnKey(world.getName(), "import.reasons.world-no-regions", "%world%", world.getName());
                continue;
            }
            targets.add(new ScanTarget(world.getName(), regions));
        }
        return targets;
    }

    /** Where a world keeps its region files, or null when none of the known folders exists. */
    static File regionFolder(World world) {
        File folder = world.getWorldFolder();
        List<File> candidates = new ArrayList<>();
        String[] key = key(world);
        // Newer servers keep dimensions under a namespaced folder, so that path is tried before
        // the older DIM folders and the plain region folder.
        if (key != null) {
            candidates.add(new File(folder, "dimensions/" + key[0] + "/" + key[1] + "/region"));
        }
        if (world.getEnvironment() == World.Environment.NETHER) {
            candidates.add(new File(folder, "DIM-1/region"));
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            candidates.add(new File(folder, "DIM1/region"));
        }
        candidates.add(new File(folder, "region"));
        for (File candidate : candidates) {
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return null;
    }

    /** A world's namespaced key, split at the colon, read reflectively since not every server has {@code getKey}. */
    private static String[] key(World world) {
        try {
            // Reflection failures of any kind, including a missing method on older servers, just
            // skip the namespaced path.
            Object key = world.getClass().getMethod("getKey").invoke(world);
            String text = key == null ? null : key.toString();
            int colon = text == null ? -1 : text.indexOf(':');
            return colon < 0 ? null : new String[]{text.substring(0, colon), text.substring(colon + 1)};
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    private void scan(ScanTarget target, Context context) {
        RegionScanner scanner = new RegionScanner(target.getRegions());
        List<Candidate> candidates = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        RegionScanner.Stats stats;

        try {
            stats = scanner.scan(chunk -> {
                for (Map<String, Object> entity : chunk.getBlockEntities()) {
                    Candidate candidate = candidate(entity, chunk);
                    if (candidate == null) {
                        continue;
                    }
                    // Look for the container now when every block around the sign lies in this
                    // chunk; otherwise it is looked up after the walk.
                    if (candidate.within(chunk)) {
                        // Resolved here while the chunk is in hand, so most signs need no second
                        // read of their chunk.
                        candidate.resolve((x, y, z) -> chunk.getBlock(x, y, z), context.containers);
                    }
                    candidates.add(candidate);
                }
            }, "sign", "Sign");

            scannedChunks += stats.getChunks();

            // Chunks read for signs whose surroundings reach past their own chunk.
            Map<Long, RegionScanner.Chunk> cache = new LinkedHashMap<Long, RegionScanner.Chunk>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, RegionScanner.Chunk> eldest) {
                    return size() > CHUNK_CACHE;
                }
            };
            List<String> errors = new ArrayList<>();
            Blocks blocks = (x, y, z) -> {
                // Packs the chunk coordinates into one key: chunk X in the high 32 bits, chunk Z
                // masked to the low 32 so a negative Z does not smear its sign bits over X.
                long id = ((long) (x >> 4) << 32) | ((z >> 4) & 0xffffffffL);
                if (!cache.containsKey(id)) {
                    try {
                        cache.put(id, scanner.read(x >> 4, z >> 4));
                    } catch (IOException | RuntimeException ex) {
                        errors.add(ex.getMessage());
                        // A chunk that failed to read is cached as null, so it is tried only once;
                        // containsKey rather than get keeps such a null entry from being read
                        // again.
                        cache.put(id, null);
                    }
                }
                RegionScanner.Chunk chunk = cache.get(id);
                return chunk == null ? null : chunk.getBlock(x, y, z);
            };

            // Resolve the remaining candidates, then turn each into a shop.
            for (Candidate candidate : candidates) {
                if (!candidate.resolved) {
                    candidate.resolve(blocks, context.containers);
                }
                settle(candidate, target, taken, context);
            }
            if (!errors.isEmpty()) {
                context.report.warnKey(target.getWorld(), "import.reasons.chunks-unreadable",
                        "%count%", String.valueOf(errors.size()), "%world%", target.getWorld(),
                        "%error%", firstLine(errors.get(0)));
            }
        } catch (IOException ex) {
            context.report.warnKey(target.getWorld(), "import.reasons.chunks-unreadable", "%count%",
                    "?", "%world%", target.getWorld(), "%error%", firstLine(ex.getMessage()));
            return;
        }

        // Stats is only reached when the scan succeeded; failures inside it are reported apart
        // from those of later lookups.
        if (stats.getFailed() > 0) {
            context.report.warnKey(target.getWorld(), "import.reasons.chunks-unreadable",
                    "%count%", String.valueOf(stats.getFailed()), "%world%", target.getWorld(),
                    "%error%", firstLine(stats.getFirstError()));
        }
    }

    /** A shop sign at a block entity, with its position and the side it hangs from, or null when it is none. */
    private static Candidate candidate(Map<String, Object> entity, RegionScanner.Chunk chunk) {
        String[] lines = RegionScanner.signLines(entity, chunk.getDataVersion());
        Sign sign = lines == null ? null : Sign.parse(lines);
        Integer x = Nbt.integer(entity, "x");
        Integer y = Nbt.integer(entity, "y");
        Integer z = Nbt.integer(entity, "z");
        if (sign == null || x == null || y == null || z == null) {
            return null;
        }
        return new Candidate(sign, x, y, z, attached(chunk.getBlock(x, y, z)));
    }

    /** The offset from a wall sign to the block it hangs on, or null for any other sign. */
    static int[] attached(RegionScanner.BlockState state) {
        if (state == null) {
            return null;
        }
        String path = state.getPath();
        // Hanging wall signs end in "wall_sign" too but hang under a block rather than against
        // one, so they get no attached offset.
        if (!path.endsWith("wall_sign") || path.contains("hanging")) {
            return null;
        }
        String facing = state.getProperty("facing");
        if ("north".equals(facing)) {
            // A wall sign faces away from its block, so north-facing means the block lies one step
            // south, at +Z.
            return new int[]{0, 0, 1};
        }
        if ("south".equals(facing)) {
            return new int[]{0, 0, -1};
        }
        if ("east".equals(facing)) {
            return new int[]{-1, 0, 0};
        }
        if ("west".equals(facing)) {
            return new int[]{1, 0, 0};
        }
        return null;
    }

    /** The offset from one half of a double chest to the other, or null for a single chest. */
    static int[] partner(RegionScanner.BlockState chest) {
        String type = chest.getProperty("type");
        String facing = chest.getProperty("facing");
        List<String> around = Arrays.asList("north", "east", "south", "west");
        int at = facing == null ? -1 : around.indexOf(facing);
        // Single chests have type "single", and any other value or a missing facing also yields no
        // partner.
        if (at < 0 || type == null || !type.equals("left") && !type.equals("right")) {
            return null;
        }
        // The other half lies clockwise of a left half's facing, counter-clockwise of a right half's.
        String side = around.get((at + (type.equals("left") ? 1 : 3)) % 4);
        switch (side) {
            case "north":
                return new int[]{0, 0, -1};
            case "south":
                return new int[]{0, 0, 1};
            case "east":
                return new int[]{1, 0, 0};
            default:
                return new int[]{-1, 0, 0};
        }
    }

    /** Looks up the block state at a position. */
    @FunctionalInterface
    private interface Blocks {
        RegionScanner.BlockState at(int x, int y, int z) throws IOException;
    }

    /** A sign the walk found, held until {@link #settle}. */
    private static final class Candidate {
        private final Sign sign;
        private final int x;
        private final int y;
        private final int z;
        private final int[] attached;

        private boolean resolved;

        private int[] found;
        private RegionScanner.BlockState container;

        private Candidate(Sign sign, int x, int y, int z, int[] attached) {
            this.sign = sign;
            this.x = x;
            this.y = y;
            this.z = z;
            this.attached = attached;
        }

        /** Whether every block this sign could back onto lies inside the chunk in hand. */
        private boolean within(RegionScanner.Chunk chunk) {
            // Checks only the two opposite corners of the 3x3 column; if both lie in the chunk,
            // every side block does too.
            return chunk.contains(x - 1, z - 1) && chunk.contains(x + 1, z + 1);
        }

        /** Finds the first container next to the sign, trying the block it hangs on first. */
        private void resolve(Blocks blocks, Set<String> allowed) throws IOException {
            List<int[]> order = new ArrayList<>();
            // Marked resolved before the search, so a sign with no container is not searched
            // again.
            resolved = true;
            if (attached != null) {
                order.add(attached);
            }
            for (int[] face : FACES) {
                // The attached side is tried first and left out of the later faces, so no block is
                // read twice.
                if (attached == null || !Arrays.equals(face, attached)) {
                    order.add(face);
                }
            }
            for (int[] face : order) {
                int blockX = x + face[0];
                int blockY = y + face[1];
                int blockZ = z + face[2];
                RegionScanner.BlockState state = blocks.at(blockX, blockY, blockZ);
                String type = state == null ? null : state.getPath().toUpperCase(Locale.ENGLISH);
                // A block counts as a container when the config lists it or this plugin supports
                // it; settle then drops any listed type it cannot run a shop on.
                if (type != null && (allowed.contains(type) || supported(type))) {
                    found = new int[]{blockX, blockY, blockZ};
                    container = state;
                    return;
                }
            }
        }
    }

    /** The state shared by every sign of one import, kept together rather than threaded through. */
    private static final class Context {
        private final ImportReport report;
        private final Tally tally;
        private final Map<String, Account> accounts;
        private final Map<String, Account> folded = new HashMap<>();
        private final Map<Integer, String> items;
        private final Map<String, String> aliases;
        private final String adminName;
        private final Set<String> containers;
        private final boolean adminStocked;

        private Context(ImportReport report, Tally tally, Map<String, Account> accounts, Map<Integer, String> items,
                        Map<String, String> aliases, String adminName, Set<String> containers, boolean adminStocked) {
            this.report = report;
            this.tally = tally;
            this.accounts = accounts;
            this.items = items;
            this.aliases = aliases;
            this.adminName = adminName;
            this.containers = containers;
            this.adminStocked = adminStocked;

            // Case-folded names shared by more than one account are left out of the fallback.
            Set<String> clashes = new HashSet<>();
            for (Account account : accounts.values()) {
                String key = account.getShortName().toLowerCase(Locale.ENGLISH);
                // put returns the earlier account for that key, which marks a clash.
                if (folded.put(key, account) != null) {
                    clashes.add(key);
                }
            }
            folded.keySet().removeAll(clashes);
        }

        /** Resolves a declared owner, against an exact match first and a case-folded one after. */
        private Account owner(String shortName) {
            Account exact = accounts.get(shortName);
            return exact != null ? exact : folded.get(shortName.toLowerCase(Locale.ENGLISH));
        }

        /**
         * The account for administrative shops: one stored under or named after the admin name, or
         * else one with the offline-mode UUID of that name.
         */
        private Account admin() {
            Account stored = owner(adminName);
            if (stored != null) {
                return stored;
            }
            for (Account account : accounts.values()) {
                if (isAdmin(account.getName(), adminName)) {
                    return account;
                }
            }
            // Builds the UUID the way an offline-mode server derives one from a name, so an admin
            // shop still has an owner UUID when no stored account matches.
            return new Account(adminName, adminName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + adminName).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Turns one found sign into a shop, or accounts for why it did not. */
    private void settle(Candidate candidate, ScanTarget target, Set<String> taken, Context context) {
        Sign sign = candidate.sign;
        boolean admin = isAdmin(sign.getOwner(), context.adminName);
        // The admin owner line is checked first, so an account that happens to be named like the
        // admin shop is still treated as the admin.
        Account owner = admin ? context.admin() : context.owner(sign.getOwner());
        if (owner == null) {
            context.tally.add("unknown-owner", sign.getOwner());
            return;
        }

        ItemStack item = item(sign.getItem(), context);
        if (item == null) {
            return;
        }

        // A shop needs a container next to its sign; only an administrative shop may stand without one.
        int[] found = candidate.found;
        RegionScanner.BlockState state = candidate.container;
        if (found == null || state == null) {
            if (!admin) {
                context.tally.add("no-container", null);
                return;
            }
            // An administrative shop without a container keeps an empty container string; convert
            // relies on that to skip the shared-container check.
            context.report.add(shop(target.getWorld(), candidate, owner, item, true, "", context));
            return;
        }

        String type = state.getPath().toUpperCase(Locale.ENGLISH);
        if (!supported(type)) {
            context.tally.add("container-unsupported", type.toLowerCase(Locale.ENGLISH).replace('_', ' '));
            return;
        }

        String world = target.getWorld();
        String container = position(world, found[0], found[1], found[2]);

        // A double chest's other half counts as taken too, so no two shops share one chest.
        int[] pair = type.endsWith("CHEST") ? partner(state) : null;
        String partner = pair == null ? null : position(world, found[0] + pair[0], found[1] + pair[1], found[2] + pair[2]);

        // Both halves are checked, so a second sign on either half of a double chest is refused.
        if (taken.contains(container) || partner != null && taken.contains(partner)) {
            context.tally.add("container-shared", null);
            return;
        }
        taken.add(container);
        if (partner != null) {
            taken.add(partner);
        }

        // Admin shops are counted here only when ChestShop did not force them unlimited, since
        // their stock would then differ after import.
        if (admin && context.adminStocked) {
            context.tally.add("admin-stock", null);
        }

        PlayerShop shop = shop(world, candidate, owner, item, admin, container, context);
        if (partner != null) {
            partners.put(shop, partner);
        }
        context.report.add(shop);
    }

    private static PlayerShop shop(String world, Candidate candidate, Account owner, ItemStack item, boolean admin, String container, Context context) {
        Sign sign = candidate.sign;

        if (sign.isCounter()) {
            context.tally.add("stock-counter", null);
        }
        // A zero price on either side makes that side free.
        if (sign.getBuy() == 0 || sign.getSell() == 0) {
            context.tally.add("free-shops", null);
        }

        PlayerShop shop = new PlayerShop();
        shop.setOwner(owner.getUuid().toString());
        shop.setOwnerName(admin ? context.adminName : owner.getName());
        shop.setSign(position(world, candidate.x, candidate.y, candidate.z));
        shop.setContainer(container);
        shop.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(item)));
        shop.setAmount(sign.getQuantity());
        shop.setAdmin(admin);
        shop.setMode(sign.mode());
        // Clamps the -1 "not dealt" marker to zero; the mode records which sides trade.
        shop.setBuyPrice(Math.max(0, sign.getBuy()));
        shop.setSellPrice(Math.max(0, sign.getSell()));
        return shop;
    }

    /** The upper-case block types this plugin can run a shop on. */
    static boolean supported(String type) {
        // Expects upper case; endsWith takes in every coloured shulker box variant.
        return type.equals("CHEST") || type.equals("TRAPPED_CHEST") || type.equals("BARREL") || type.endsWith("SHULKER_BOX");
    }

    /** Whether an owner line names the administrative shop, ignoring spaces and case. */
    static boolean isAdmin(String owner, String adminName) {
        // Spaces are removed on both sides, so "AdminShop" and "Admin Shop" match.
        return owner.replace(" ", "").equalsIgnoreCase(adminName.replace(" ", ""));
    }

    private static String position(String world, int x, int y, int z) {
        return world + ";" + x + ";" + y + ";" + z;
    }

    /**
     * The stack a sign trades, read through an alias from a stored item code or a material name, with
     * any damage value on the line applied.
     */
    private ItemStack item(String line, Context context) {
        if ("?".equals(line)) {
            context.tally.add("no-item", null);
            return null;
        }
        // Aliases are keyed lower-cased, so the sign line is lowered to look up; with no alias the
        // line itself is parsed.
        String code = context.aliases.getOrDefault(line.toLowerCase(Locale.ENGLISH), line);

        Matcher meta = CODE.matcher(code);
        Matcher damage = DAMAGE.matcher(code);
        // The material name is whatever comes before the first ':' or '#'. For example "Diamond
        // Sword:5" gives "Diamond Sword" and damage 5.
        String name = code.split("[:#]")[0].trim();

        ItemStack item;
        if (meta.find()) {
            // An unreadable code gives -1, which no row id should match, so it lands in the
            // unreadable tally.
            String stored = context.items.get(base62(meta.group(1)));
            if (stored == null) {
                context.tally.add("item-unreadable", "#" + meta.group(1));
                return null;
            }
            item = stack(stored);
            if (item == null) {
                context.tally.add("item-unreadable", line);
                return null;
            }
        } else {
            Material material = material(name);
            if (material == null) {
                context.tally.add("item-unreadable", line);
                return null;
            }
            item = new ItemStack(material);
        }

        item.setAmount(1); // The sign's quantity is kept on the shop.
        if (damage.find()) {
            // DAMAGE allows any length of digits, so a value past int range leaves the item
            // unreadable.
            try {
                damage(item, Integer.parseInt(damage.group(1)));
            } catch (NumberFormatException ex) {
                context.tally.add("item-unreadable", line);
                return null;
            }
        }
        return item;
    }

    /** Applies a damage value where the item takes one. */
    private static void damage(ItemStack item, int value) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof Damageable) {
            ((Damageable) meta).setDamage(value);
            item.setItemMeta(meta);
        }
    }

    /**
     * Resolves a material name, abbreviated words allowed: an exact match first, otherwise the
     * shortest non-legacy name that starts with it or whose words each start with the given ones.
     */
    static Material material(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        List<String> words = words(text.trim());
        if (words.isEmpty()) {
            return null;
        }
        String joined = String.join("_", words);

        Material exact = Material.getMaterial(joined);
        // Legacy material names are skipped even on an exact hit, so old numeric-era names never
        // match.
        if (exact != null && !exact.name().startsWith("LEGACY_")) {
            return exact;
        }
        Material best = null;
        for (Material material : Material.values()) {
            String name = material.name();
            if (name.startsWith("LEGACY_")) {
                continue;
            }
            if (name.startsWith(joined) || partsMatch(name.split("_"), words)) {
                // The shortest match wins. For example "DIAMOND" matches every name starting with
                // it, and DIAMOND itself, being shortest, is kept.
                if (best == null || name.length() < best.name().length()) {
                    best = material;
                }
            }
        }
        return best;
    }

    private static boolean partsMatch(String[] parts, List<String> words) {
        // Word counts must agree, so "DIA SW" matches DIAMOND_SWORD but not DIAMOND_SWORD_X names
        // of three parts.
        if (parts.length != words.size()) {
            return false;
        }
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].startsWith(words.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits a name into upper-case words at spaces, underscores and hyphens, where a lower-case
     * letter meets an upper-case one, and where letters meet digits; known abbreviations are expanded.
     */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        char previous = ' ';
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == ' ' || character == '_' || character == '-') {
                flush(word, words);
                previous = ' ';
                continue;
            }
            // A split only happens inside a word, so leading capitals or digits never make an
            // empty word.
            boolean split = word.length() > 0 && (
                    (Character.isUpperCase(character) && Character.isLowerCase(previous))
                    || (Character.isDigit(character) && Character.isLetter(previous))
                    || (Character.isLetter(character) && Character.isDigit(previous)));
            if (split) {
                flush(word, words);
            }
            word.append(character);
            previous = character;
        }
        flush(word, words);
        return words;
    }

    private static void flush(StringBuilder word, List<String> words) {
        if (word.length() == 0) {
            return;
        }
        String upper = word.toString().toUpperCase(Locale.ENGLISH);
        words.add(SHORTENED.getOrDefault(upper, upper));
        word.setLength(0);
    }

    static int base62(String code) {
        long value = 0;
        for (int index = 0; index < code.length(); index++) {
            int digit = BASE62.indexOf(code.charAt(index));
            if (digit < 0) {
                return -1;
            }
            value = value * 62 + digit;
            // Checked after each digit, so the long cannot overflow before the bound catches it; a
            // value past Integer.MAX_VALUE gives -1.
            if (value > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) value;
    }

    /** The stack an items.db code describes, or {@code null} when nothing reads it. */
    static ItemStack stack(String code) {
        try {
            return yamlStack(itemYaml(code));
        } catch (Exception ex) {
            return null;
        }
    }

    /** The YAML text an item code holds, gunzipped first when it is compressed. */
    static String itemYaml(String code) throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(code.trim());
        // The two bytes checked are the gzip magic number; anything else is taken as an
        // uncompressed serialized stream.
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            bytes = RegionScanner.decompress(1, bytes);
        }
        return serializedString(bytes);
    }

    static String serializedString(byte[] bytes) throws IOException {
        // A serialized stream opens with the magic 0xaced and a two-byte version, so the value's
        // type code sits at index 4; fewer than 7 bytes cannot hold even a short string header.
        if (bytes.length < 7 || (bytes[0] & 0xff) != 0xac || (bytes[1] & 0xff) != 0xed) {
            throw new IOException("it is not a serialized Java value");
        }
        // After the stream header, a TC_STRING carries a two-byte length and a TC_LONGSTRING an
        // eight-byte one.
        int kind = bytes[4] & 0xff;
        long length;
        int start;
        if (kind == 0x74) {
            // A TC_STRING length is an unsigned 16-bit value, so at most 65535 bytes of modified
            // UTF-8 follow.
            length = ((bytes[5] & 0xff) << 8) | (bytes[6] & 0xff);
            start = 7;
        } else if (kind == 0x7c && bytes.length >= 13) {
            long value = 0;
            for (int index = 5; index < 13; index++) {
                value = (value << 8) | (bytes[index] & 0xff);
            }
            length = value;
            start = 13;
        } else {
            throw new IOException("it does not hold a string");
        }
        // A long string whose eight-byte length has its top bit set reads as negative and is
        // refused here rather than cast.
        if (length < 0 || start + length > bytes.length) {
            throw new IOException("its string runs past the data");
        }
        return modifiedUtf8(bytes, start, (int) length);
    }

    /** Decodes Java's modified UTF-8, one to three bytes per character. */
    private static String modifiedUtf8(byte[] bytes, int start, int length) throws IOException {
        StringBuilder text = new StringBuilder(length);
        int end = start + length;
        int at = start;
        while (at < end) {
            int first = bytes[at++] & 0xff;
            if (first < 0x80) {
                text.append((char) first);
            } else if ((first & 0xe0) == 0xc0 && at < end) {
                text.append((char) (((first & 0x1f) << 6) | (bytes[at++] & 0x3f)));
            } else if ((first & 0xf0) == 0xe0 && at + 1 < end) {
                // Three bytes give 4 + 6 + 6 = 16 bits, one UTF-16 unit; supplementary characters
                // arrive as two such surrogate units, which is how modified UTF-8 stores them.
                text.append((char) (((first & 0x0f) << 12) | ((bytes[at] & 0x3f) << 6) | (bytes[at + 1] & 0x3f)));
                at += 2;
            } else {
                throw new IOException("its string is not valid modified UTF-8");
            }
        }
        return text.toString();
    }

    /**
     * Reads a YAML-dumped stack by nesting it under an {@code item} key, dropping the type tag a
     * first line may start with.
     */
    static ItemStack yamlStack(String dump) throws Exception {
        StringBuilder wrapped = new StringBuilder("item:\n");
        String[] lines = dump.replace("\r", "").split("\n");
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            // Only the first line may carry a YAML type tag; dropping it lets Bukkit read the body
            // as an ordinary item map.
            if (index == 0 && line.startsWith("!!")) {
                int space = line.indexOf(' ');
                line = space < 0 ? "" : line.substring(space + 1);
                // A tag alone on the first line leaves nothing to keep.
                if (line.isEmpty()) {
                    continue;
                }
            }
            // Each line is indented two spaces so the whole dump nests under the "item" key.
            wrapped.append("  ").append(line).append('\n');
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(wrapped.toString());
        return yaml.getItemStack("item");
    }

    private Map<String, Account> accounts(ImportReport report) {
        File database = file(FOLDER + "/users.db");
        if (!database.isFile()) {
            report.warnKey(FOLDER + "/users.db", "import.reasons.users-missing");
            return null;
        }
        try (Connection connection = sqlite(database)) {
            return accounts(connection);
        } catch (Exception ex) {
            report.warnKey(FOLDER + "/users.db", "import.reasons.database-unreadable", "%database%", "SQLite", "%error%", firstLine(ex.getMessage()));
            return null;
        }
    }

    /** Accounts by short name; rows without a short name or a readable UUID are skipped. */
    static Map<String, Account> accounts(Connection connection) throws Exception {
        Map<String, Account> accounts = new LinkedHashMap<>();
        String table = table(connection, "accounts");
        if (table == null) {
            throw new IOException("it has no accounts table");
        }
        // ignoreMessages is only read where the table has that column.
        Set<String> columns = columns(connection, table);
        // The table name is quoted since it comes from a lookup rather than a literal.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + quote(connection, table));
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                String shortName = rows.getString("shortName");
                UUID uuid = uuid(rows.getString("uuid"));
                if (shortName != null && uuid != null) {
                    // A later row with the same short name replaces the earlier one.
                    accounts.put(shortName, new Account(rows.getString("name"), shortName, uuid,
                            columns.contains("ignoremessages") && rows.getBoolean("ignoreMessages")));
                }
            }
        }
        return accounts;
    }

    private static UUID uuid(String value) {
        try {
            return value == null ? null : UUID.fromString(value.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private Map<Integer, String> items(ImportReport report) {
        File database = file(FOLDER + "/items.db");
        if (!database.isFile()) {
            // Without items.db there are simply no stored items.
            return Collections.emptyMap();
        }
        try (Connection connection = sqlite(database)) {
            return items(connection);
        } catch (Exception ex) {
            report.warnKey(FOLDER + "/items.db", "import.reasons.database-unreadable", "%database%", "SQLite", "%error%", firstLine(ex.getMessage()));
            return Collections.emptyMap();
        }
    }

    static Map<Integer, String> items(Connection connection) throws Exception {
        Map<Integer, String> items = new HashMap<>();
        String table = table(connection, "items");
        if (table == null) {
            return items;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT id, code FROM " + quote(connection, table));
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                items.put(rows.getInt("id"), rows.getString("code"));
            }
        }
        return items;
    }

    /** The aliases from itemAliases.yml, keyed by the lower-cased alias and mapping to the item code. */
    private Map<String, String> aliases(ImportReport report) {
        YamlConfiguration yaml = yaml(report, FOLDER + "/itemAliases.yml");
        Map<String, String> aliases = new HashMap<>();
        if (yaml == null) {
            return aliases;
        }
        for (String code : yaml.getKeys(false)) {
            if (yaml.isString(code)) {
                // itemAliases.yml maps an item code to an alias, so the map is inverted to look a
                // sign's alias up.
                aliases.put(yaml.getString(code).toLowerCase(Locale.ENGLISH), code);
            }
        }
        return aliases;
    }

    private static String adminName(YamlConfiguration config) {
        String name = config == null ? null : config.getString("ADMIN_SHOP_NAME");
        return name == null || name.trim().isEmpty() ? DEFAULT_ADMIN : name;
    }

    /** The container types the config allows for shops; chests and trapped chests when none are listed. */
    private static Set<String> containers(YamlConfiguration config) {
        Set<String> containers = new LinkedHashSet<>();
        if (config != null) {
            // The upper-case key is preferred; the lower-case one is read only when it is absent.
            String key = config.contains("SHOP_CONTAINERS") ? "SHOP_CONTAINERS" : "shop_containers";
            for (String type : config.getStringList(key)) {
                // Strips the namespace so "minecraft:barrel" compares as "BARREL", as block paths
                // do.
                containers.add(type.trim().toUpperCase(Locale.ENGLISH).replace("MINECRAFT:", ""));
            }
        }
        if (containers.isEmpty()) {
            containers.add("CHEST");
            containers.add("TRAPPED_CHEST");
        }
        return containers;
    }

    /** What carries over only as information - settings the import does not translate. */
    private void leftovers(YamlConfiguration config, ImportReport report) {
        YamlConfiguration discounts = yaml(report, FOLDER + "/discounts.yml");
        if (discounts != null && !discounts.getKeys(false).isEmpty()) {
            report.warnKey(FOLDER + "/discounts.yml", "import.reasons.discounts-unsupported");
        }

        YamlConfiguration limits = yaml(report, "ChestShop/priceLimits.yml");
        if (limits != null && customLimits(limits)) {
            report.warnKey("ChestShop/priceLimits.yml", "import.reasons.price-limits-unread");
        }

        if (config == null) {
            return;
        }
        // Taxes are not carried over; only those that were set are warned about.
        for (String key : new String[]{"TAX_AMOUNT", "SERVER_TAX_AMOUNT"}) {
            double tax = config.getDouble(key, 0);
            if (tax != 0) {
                report.warnKey(FOLDER + "/config.yml", "import.reasons.tax-unread", "%tax%", BigDecimal.valueOf(tax).stripTrailingZeros().toPlainString());
            }
        }
    }

    /** Whether priceLimits.yml lists anything beyond its example entries. */
    private static boolean customLimits(YamlConfiguration limits) {
        for (String bound : new String[]{"max", "min"}) {
            ConfigurationSection section = limits.getConfigurationSection(bound);
            if (section == null) {
                continue;
            }
            for (String side : section.getKeys(false)) {
                ConfigurationSection prices = section.getConfigurationSection(side);
                if (prices == null) {
                    continue;
                }
                for (String item : prices.getKeys(false)) {
                    // Only keys other than the example ones show that limits were really set.
                    if (!EXAMPLE_LIMITS.contains(item.toLowerCase(Locale.ENGLISH))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private YamlConfiguration yaml(ImportReport report, String path) {
        File source = file(path);
        if (!source.isFile()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(source);
            return yaml;
        } catch (Exception ex) {
            report.warnKey(path, "import.reasons.unreadable", "%error%", firstLine(ex.getMessage()));
            return null;
        }
    }

    @Override
    public int convert(PhoenixShop plugin, ImportReport report) {
        PlayerShopsManager manager = plugin.getPlayerShopsManager();
        PlayerShopDisplayStyle style = plugin.getChestShopSettings().getPlayerShopDefaultDisplayStyle();
        Set<String> containers = new HashSet<>();
        Tally tally = new Tally();
        int written = 0;
        int pending = 0;

        // Containers already in use before the import are taken too, so imported shops never share
        // them.
        for (PlayerShop existing : manager.all()) {
            containers.add(existing.getContainer());
        }

        for (PlayerShop shop : report.getPlayerShops()) {
            String[] sign = shop.getSign().split(";");
            World world = sign.length == 4 ? Bukkit.getWorld(sign[0]) : null;
            if (world == null) {
                tally.add("world-missing", null);
                continue;
            }
            // The sign string is built by position, so four parts are always numbers here.
            int x = Integer.parseInt(sign[1]);
            int y = Integer.parseInt(sign[2]);
            int z = Integer.parseInt(sign[3]);
            Block block = world.getBlockAt(x, y, z);

            // A sign or container already used by a shop is skipped.
            String partner = partners.get(shop);
            // An empty container belongs to a container-less admin shop and is not looked up, so
            // several such shops may coexist.
            if (manager.exists(block) || (!shop.getContainer().isEmpty() && containers.contains(shop.getContainer()))
                    || (partner != null && containers.contains(partner))) {
                tally.add("shop-taken", null);
                continue;
            }

            // Sign text is only written where the chunk is loaded; other shops are marked pending.
            boolean loaded = world.isChunkLoaded(x >> 4, z >> 4);
            shop.setPending(!loaded);
            shop.setDisplayStyle(style);

            try {
                manager.create(shop);
            } catch (Exception ex) {
                report.warnKey(FOLDER, "import.reasons.write-failed", "%error%", String.valueOf(ex.getMessage()));
                continue;
            }
            written++;
            containers.add(shop.getContainer());
            if (partner != null) {
                containers.add(partner);
            }
            // muted holds owner UUIDs as strings, matching what setOwner stored.
            if (muted.contains(shop.getOwner())) {
                manager.silence(shop.getOwnerId());
            }
            if (loaded) {
                new SignText(shop, plugin.getCurrencies().get(shop.getCurrency())).apply(block);
            } else {
                pending++;
            }
        }
        // Saved once after every shop, not per shop.
        manager.save();

        tally.report(report);
        if (pending > 0) {
            report.warnKey(FOLDER, "import.reasons.pending-chunks", "%count%", String.valueOf(pending));
        }
        return written;
    }

    /** A world to scan, and the folder holding its region files. */
    protected static final class ScanTarget {

        private final String world;
        private final File regions;

        protected ScanTarget(String world, File regions) {
            this.world = world;
            this.regions = regions;
        }

        String getWorld() {
            return world;
        }

        File getRegions() {
            return regions;
        }
    }

    static final class Account {
        private final String name;
        private final String shortName;
        private final UUID uuid;
        private final boolean muted;

        Account(String name, String shortName, UUID uuid) {
            this(name, shortName, uuid, false);
        }

        Account(String name, String shortName, UUID uuid, boolean muted) {
            // An empty or missing display name falls back to the short name, so getName never
            // returns null when the short name is set.
            this.name = name == null || name.isEmpty() ? shortName : name;
            this.shortName = shortName;
            this.uuid = uuid;
            this.muted = muted;
        }

        boolean isMuted() {
            return muted;
        }

        String getName() {
            return name;
        }

        String getShortName() {
            return shortName;
        }

        UUID getUuid() {
            return uuid;
        }
    }

    /** A parsed shop sign. */
    static final class Sign {
        private final String owner;
        private final int quantity;
        private final boolean counter;
        private final double buy;
        private final double sell;
        private final String item;

        private Sign(String owner, int quantity, boolean counter, double buy, double sell, String item) {
            this.owner = owner;
            this.quantity = quantity;
            this.counter = counter;
            this.buy = buy;
            this.sell = sell;
            this.item = item;
        }

        /** Parses a sign's first four lines, or {@code null} for anything that is not a shop sign. */
        static Sign parse(String[] lines) {
            if (lines == null || lines.length < 4) {
                return null;
            }
            String owner = clean(lines[0]);
            String quantityLine = clean(lines[1]);
            String item = clean(lines[3]);
            double[] prices = prices(clean(lines[2]));

            int quantity;
            boolean counter;
            Matcher matchedCounter = COUNTER.matcher(quantityLine);
            // A plain quantity is tried before the counter form; the counter allows one fewer
            // digit.
            if (QUANTITY.matcher(quantityLine).matches()) {
                quantity = Integer.parseInt(quantityLine);
                counter = false;
            } else if (matchedCounter.matches()) {
                quantity = Integer.parseInt(matchedCounter.group(1));
                counter = true;
            } else {
                return null;
            }
            // Checked after the quantity, so any malformed line yields null and no partial sign.
            if (owner.isEmpty() || item.isEmpty() || prices == null) {
                return null;
            }
            return new Sign(owner, quantity, counter, prices[0], prices[1], item);
        }

        /** Strips colour codes and padding from a line. */
        private static String clean(String line) {
            // Removes section-sign colour and format codes in either case, including the hex
            // marker x.
            return line == null ? "" : line.replaceAll("(?i)§[0-9a-fk-orx]", "").trim();
        }

        /** {@code {buy, sell}}, negative where a side is not dealt, or {@code null} when the line is no price line. */
        static double[] prices(String line) {
            String compact = line.replace(" ", "").toLowerCase(Locale.ENGLISH);
            if (compact.isEmpty()) {
                return null;
            }
            // The -1 limit keeps empty trailing parts, so "B5:" fails as a part with no side
            // letter.
            String[] parts = compact.split(":", -1);
            if (parts.length > 2) {
                return null;
            }
            double[] prices = new double[]{-1, -1};
            for (String part : parts) {
                int side;
                String value;
                // A side letter may lead or trail. For example "b10:5s" gives buy 10 and sell 5.
                if (part.startsWith("b") || part.startsWith("s")) {
                    side = part.charAt(0) == 'b' ? 0 : 1;
                    value = part.substring(1);
                } else if (part.endsWith("b") || part.endsWith("s")) {
                    side = part.charAt(part.length() - 1) == 'b' ? 0 : 1;
                    value = part.substring(0, part.length() - 1);
                } else {
                    return null;
                }
                double amount = amount(value);
                // A side may appear once; "b1:b2" is refused.
                if (amount < 0 || prices[side] >= 0) {
                    return null; // A garbage number, or a side given twice.
                }
                prices[side] = amount;
            }
            return prices;
        }

        /** A price, with {@code k} and {@code m} multiplying by a thousand and a million. Negative means unreadable. */
        static double amount(String value) {
            if ("free".equals(value)) {
                return 0;
            }
            if (value.isEmpty()) {
                return -1;
            }
            char last = value.charAt(value.length() - 1);
            BigDecimal multiplier = last == 'k' ? BigDecimal.valueOf(1_000L)
                    : last == 'm' ? BigDecimal.valueOf(1_000_000L) : BigDecimal.ONE;
            // Only k or m is stripped; any other trailing letter stays and then fails the number
            // pattern.
            String number = multiplier.equals(BigDecimal.ONE) ? value : value.substring(0, value.length() - 1);
            // Only plain decimal numbers, with an optional digits-only exponent, are accepted; a
            // result too large for a double is rejected.
            if (!number.matches("\\d+(\\.\\d+)?(e\\d+)?|\\.\\d+")) {
                return -1;
            }
            try {
                double parsed = new BigDecimal(number).multiply(multiplier).doubleValue();
                return Double.isInfinite(parsed) ? -1 : parsed;
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        PlayerShopMode mode() {
            if (buy >= 0 && sell >= 0) {
                return PlayerShopMode.BOTH;
            }
            // A sign is never left with neither side, since prices needs at least one valid part.
            return buy >= 0 ? PlayerShopMode.BUY : PlayerShopMode.SELL;
        }

        String getOwner() {
            return owner;
        }

        int getQuantity() {
            return quantity;
        }

        boolean isCounter() {
            return counter;
        }

        double getBuy() {
            return buy;
        }

        double getSell() {
            return sell;
        }

        String getItem() {
            return item;
        }
    }

    /**
     * What the import declined to translate, counted rather than listed. The first few of each kind
     * are kept as examples so the report can say <em>which</em>, not only <em>how many</em>.
     */
    static final class Tally {
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private final Map<String, Set<String>> samples = new HashMap<>();

        void add(String reason, String sample) {
            counts.merge(reason, 1, Integer::sum);
            if (sample != null) {
                Set<String> kept = samples.computeIfAbsent(reason, key -> new LinkedHashSet<>());
                // Once five samples are held, later ones are counted but not kept; a duplicate
                // sample is not stored twice.
                if (kept.size() < SAMPLES) {
                    kept.add(sample);
                }
            }
        }

        int count(String reason) {
            return counts.getOrDefault(reason, 0);
        }

        /** Reports each reason as a warning, with its count and examples. */
        void report(ImportReport report) {
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                Set<String> kept = samples.get(entry.getKey());
                // Reasons are reported in the order first seen, as counts keeps insertion order.
                report.warnKey(FOLDER, "import.reasons." + entry.getKey(), "%count%", String.valueOf(entry.getValue()),
                        "%examples%", kept == null ? "" : String.join(", ", kept));
            }
        }
    }
}
