package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The named groups chest shops are put into, and the one place that works out which
 * shops belong through them.
 *
 * <p>{@code none} is not a group: it means a shop stands alone. Group names are owned
 * here (and persisted in {@code chest-shop-groups.yml}) so an empty group survives a
 * restart. <b>Membership is {@link PlayerShop#getGroup()} and nothing else.</b></p>
 */
public class ChestShopGroups {

    public static final String NONE = "none";
    /** The prefix that turns a search term into a group filter. */
    public static final String FILTER_PREFIX = "group:";

    private static final String FILE = "chest-shop-groups.yml";
    private static final String KEY = "groups";
    /**
     * The name is lowercase letters, digits, "_" or "-", 1 to 32 characters, checked after
     * normalize has lowercased it.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]{1,32}");

    private final PhoenixShop plugin;
    private final File file;
    /** Normalized names. Superset of the groups present on any loaded shop. */
    private final Set<String> names = new ConcurrentSkipListSet<>();
    /** Serializes store writes. */
    private final Object writing = new Object();

    public ChestShopGroups(PhoenixShop plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE);
    }

    /** Call once, after the shops are loaded. */
    public void load() {
        // Cleared first so calling load again replaces the names rather than adding to them.
        names.clear();
        if (file.isFile()) {
            for (String name : YamlConfiguration.loadConfiguration(file).getStringList(KEY)) {
                String group = normalize(name);
                if (isValid(group)) names.add(group);
            }
        }
        // A shop may name a group the store doesn't know: keep honouring it.
        boolean added = false;
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            if (!shop.hasGroup()) continue;
            String group = normalize(shop.getGroup());
            // Names on shops that fail validation are left out of the store, but those shops keep
            // them.
            if (isValid(group)) added |= names.add(group);
        }
        // The file is written only when shops brought in new names.
        if (added) save();
    }

    public Set<String> all() {
        return Collections.unmodifiableSet(names);
    }

    public boolean exists(String group) {
        return names.contains(normalize(group));
    }

    public boolean create(String group) {
        String name = normalize(group);
        if (!isValid(name) || !names.add(name)) return false;
        save();
        return true;
    }

    /** Removes a group and ungroups its members. */
    public int delete(String group) {
        String name = normalize(group);
        // An unknown name returns -1, telling it apart from a known group with 0 members.
        if (!names.remove(name)) return -1;
        // The name is saved before its members are cleared, so a crash in between leaves shops
        // naming a group the next load puts back.
        save();
        int cleared = 0;
        for (PlayerShop shop : members(name)) {
            shop.setGroup("");
            plugin.getPlayerShopsManager().changed(shop);
            cleared++;
        }
        return cleared;
    }

    /** Renames a group, carrying its members along. */
    public boolean rename(String from, String to) {
        String old = normalize(from);
        String name = normalize(to);
        // The target is checked before the old name is removed, so a refused rename leaves the set
        // unchanged.
        if (!isValid(name) || names.contains(name) || !names.remove(old)) return false;
        names.add(name);
        save();
        // Members are looked up under the old name, which shops still carry at this point.
        for (PlayerShop shop : members(old)) {
            shop.setGroup(name);
            plugin.getPlayerShopsManager().changed(shop);
        }
        return true;
    }

    /** Moves a shop into a group, or out of its group when given {@link #NONE} or nothing. */
    public boolean assign(PlayerShop shop, String group) {
        String name = normalize(group);
        // "" or "none" ungroups; a shop with no group reports false and is not marked changed.
        if (name.isEmpty() || NONE.equals(name)) {
            if (!shop.hasGroup()) return false;
            shop.setGroup("");
        } else {
            if (!isValid(name)) return false;
            // Assigning to an unknown valid name creates the group.
            if (names.add(name)) save();
            shop.setGroup(name);
        }
        plugin.getPlayerShopsManager().changed(shop);
        return true;
    }

    public List<PlayerShop> members(String group) {
        return membersOf(plugin.getPlayerShopsManager().all(), group);
    }

    /**
     * Switches the whole group on or off as a set.
     *
     * @return how many shops actually changed
     */
    public int setEnabled(String group, boolean enabled) {
        List<PlayerShop> changed = switchAll(members(group), enabled);
        for (PlayerShop shop : changed) {
            plugin.getPlayerShopsManager().changed(shop);
            refreshSign(shop);
        }
        return changed.size();
    }

    /** Removes every shop in a group. Irreversible. */
    public int remove(String group) {
        return plugin.getPlayerShopsManager().discard(members(group), true);
    }

    private void refreshSign(PlayerShop shop) {
        // An empty or unreadable sign location skips the refresh.
        Location sign = shop.getSign().isEmpty() ? null : LocationUtil.unserialize(shop.getSign());
        if (sign == null || sign.getWorld() == null) return;
        plugin.getScheduler().execute(sign, () -> {
            // The chunk can unload before this runs: only touch a loaded one.
            if (!sign.getWorld().isChunkLoaded(sign.getBlockX() >> 4, sign.getBlockZ() >> 4)) return;
            // The shop may have been removed while this task waited.
            if (plugin.getPlayerShopsManager().contains(shop)) plugin.getPlayerShopsManager().refreshSign(shop);
        });
    }

    private void save() {
        // The copy is taken on the caller's thread so the write sees the names as they stood at
        // this call.
        List<String> snapshot = new ArrayList<>(names);
        plugin.getScheduler().runAsync(() -> {
            // Writes can overlap on async threads; the lock lets only one touch the file at a
            // time.
            synchronized (writing) {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set(KEY, snapshot);
                try {
                    yaml.save(file);
                } catch (Exception ex) {
                    plugin.getLogger().error("Could not save " + FILE, ex);
                }
            }
        });
    }

    public static String normalize(String group) {
        return group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isValid(String group) {
        // "none" matches the pattern but is reserved for standing alone, so it is refused.
        return group != null && !NONE.equals(group) && VALID.matcher(group).matches();
    }

    /** How many of the given shops are switched on. */
    public static int enabledCount(Collection<PlayerShop> shops) {
        int enabled = 0;
        for (PlayerShop shop : shops) {
            if (!shop.isFrozen()) enabled++;
        }
        return enabled;
    }

    /**
     * Switches every shop in a set on or off and returns the ones that changed. A shop
     * already in the requested state is neither touched nor reported.
     */
    public static List<PlayerShop> switchAll(Collection<PlayerShop> shops, boolean enabled) {
        List<PlayerShop> changed = new ArrayList<>();
        for (PlayerShop shop : shops) {
            // Frozen means disabled, so a shop whose frozen flag already equals !enabled is in the
            // requested state and is skipped.
            if (shop.isFrozen() == !enabled) continue;
            shop.setFrozen(!enabled);
            changed.add(shop);
        }
        return changed;
    }

    /**
     * The group a search term asks for, or "" when it asks for nothing. Only the first
     * word counts.
     */
    public static String groupFilter(String search) {
        String first = firstWord(search);
        // The prefix is checked without regard to case, e.g. "GROUP:Farm wood" gives "farm".
        return first.toLowerCase(Locale.ROOT).startsWith(FILTER_PREFIX)
                ? normalize(first.substring(FILTER_PREFIX.length())) : "";
    }

    /** What is left of a search term once its group filter is taken out. */
    public static String withoutGroupFilter(String search) {
        if (search == null) return "";
        String trimmed = search.trim();
        // When the first word is not a filter, the trimmed search is returned whole.
        if (groupFilter(trimmed).isEmpty() && !firstWord(trimmed).toLowerCase(Locale.ROOT).startsWith(FILTER_PREFIX)) {
            return trimmed;
        }
        int space = trimmed.indexOf(' ');
        // A filter with no further words leaves "", e.g. "group:farm" gives "" and "group:farm
        // oak" gives "oak".
        return space < 0 ? "" : trimmed.substring(space + 1).trim();
    }

    private static String firstWord(String search) {
        if (search == null) return "";
        String trimmed = search.trim();
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    /** The given shops that belong to a group. */
    public static List<PlayerShop> membersOf(Collection<PlayerShop> shops, String group) {
        String name = normalize(group);
        List<PlayerShop> found = new ArrayList<>();
        // A blank name matches no shop, so ungrouped shops are never reported as members of "".
        if (name.isEmpty()) return found;
        for (PlayerShop shop : shops) {
            if (name.equals(normalize(shop.getGroup()))) found.add(shop);
        }
        return found;
    }
}
