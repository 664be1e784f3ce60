package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Searches the player shops for an item (by default the one in hand) and lists them,
 * nearest first. Names match on the display name, the material and, for custom items,
 * the plugin id. A trailing buying/selling picks the tab the listing opens on.
 *
 * <p>Only loaded containers are checked for stock or room; everything else counts as
 * available.
 */
@AllArgsConstructor
public class FindCommand implements Executable<NodeInvocationContext> {

    public static final String SELLING = "selling";
    public static final String BUYING = "buying";

    private final PhoenixShop plugin;

    /** Tab suggestions: item names from active shops, plus the held item's custom id. */
    public static TabCompletion<NodeInvocationContext> items(PhoenixShop plugin) {
        return context -> {
            Set<String> names = new TreeSet<>();
            ItemKeys keys = new ItemKeys(plugin.getHookRegistry());
            Object raw = context.getIssuer().raw();
            // Console issuers have no hand, so they get only the shop item names.
            if (raw instanceof Player player) {
                ItemStack held = player.getInventory().getItemInMainHand();
                if (held != null && held.getType() != Material.AIR) {
                    ItemKey key = keys.of(held);
                    if (key != null && key.isCustom()) names.add(key.getId());
                }
            }
            for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
                // Pending shops and shops without an item contribute no names.
                if (!shop.isPending() && shop.unit().getType() != Material.AIR) {
                    String name = normalize(shop.getItemName());
                    if (!name.isEmpty()) names.add(name);
                }
            }
            return new ArrayList<>(names);
        };
    }

    /** Tab suggestions: the trailing filter directions. */
    public static TabCompletion<NodeInvocationContext> modes() {
        return context -> Arrays.asList(SELLING, BUYING);
    }

    @Override
    public void execute(final NodeInvocationContext context) {
        final CommandSender sender = (CommandSender) context.getIssuer().raw();
        // The listing opens an inventory view and needs the issuer's location, so only players can
        // use it.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }
        List<String> arguments = new ArrayList<>(context.getArguments());
        // A trailing buying|selling picks the tab to open and is not part of the query.
        Boolean buying = null;
        if (!arguments.isEmpty()) {
            String last = arguments.get(arguments.size() - 1);
            if (BUYING.equalsIgnoreCase(last) || SELLING.equalsIgnoreCase(last)) {
                // Removing the keyword keeps it out of the query, so "find diamond selling"
                // searches for "diamond".
                buying = BUYING.equalsIgnoreCase(last);
                arguments.remove(arguments.size() - 1);
            }
        }
        final Predicate<ItemStack> verified;
        final String shown;
        final Predicate<ItemStack> wanted;
        if (arguments.isEmpty()) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // With no query the held item is the search, so an empty hand has nothing to look for.
            if (held == null || held.getType() == Material.AIR) {
                player.sendMessage(Translations.t("player-shops.find.empty-hand",
                        "%command%", plugin.getChestShopCommands().getLabel()));
                return;
            }
            // Holding a custom item (resolved by the attached hook) matches its custom identity,
            // never the bare vanilla shell; vanilla items match by material.
            final ItemMatch match = ItemMatch.of(held);
            shown = ChatColor.stripColor(Text.itemName(held));
            // A custom item never matches by bare material, so a plain item of the same base type
            // is not listed.
            wanted = unit -> match.isCustom() ? match.test(unit)
                    : unit.getType() == held.getType();
            // Hand searches rank nothing first; the list stays in pure distance order.
            verified = unit -> false;
        } else {
            final String query = normalize(String.join(" ", arguments));
            // The query is normalized for matching, while the raw words are kept for display.
            shown = String.join(" ", arguments);
            wanted = unit -> matches(unit, query);
            // Shops whose custom id matches the query rank first.
            verified = unit -> idMatches(unit, query);
        }
        show(player, shown, wanted, verified, buying);
    }

    /**
     * Opens a find listing: the shops selling and buying the wanted item, nearest first,
     * with those passing {@code real} moved to the front. A null {@code buying} opens the
     * combined tab, otherwise the buying or selling tab.
     */
    public void show(Player player, String shown, Predicate<ItemStack> wanted,
                     Predicate<ItemStack> real, Boolean buying) {
        // The sort is stable, so distance order is kept among equally ranked shops.
        Comparator<PlayerShop> realFirst = Comparator.comparingInt(shop -> real.test(shop.unit()) ? 0 : 1);
        List<PlayerShop> selling = new ArrayList<>();
        List<PlayerShop> buyers = new ArrayList<>();
        // The selling tab lists shops players can buy from and the buying tab lists shops that buy
        // from players, hence the false/true flags.
        for (Found entry : nearest(player, wanted, false))
            selling.add(entry.getShop());
        for (Found entry : nearest(player, wanted, true))
            buyers.add(entry.getShop());
        // Combined view: the selling results first, then the buying shops not already listed.
        List<PlayerShop> all = new ArrayList<>(selling);
        // A shop that both sells and buys appears once in the combined list, at its selling
        // position.
        for (PlayerShop shop : buyers) if (!all.contains(shop)) all.add(shop);
        // Sorting after merging keeps the real-first ranking in all three lists independently.
        selling.sort(realFirst); buyers.sort(realFirst); all.sort(realFirst);
        PlayerShopListLayout.Filter initial = buying == null
                ? PlayerShopListLayout.Filter.ALL
                : buying ? PlayerShopListLayout.Filter.BUYING : PlayerShopListLayout.Filter.SELLING;
        // Only the initial tab decides the "none" message; other tabs may still be empty when
        // opened.
        List<PlayerShop> first = buying == null ? all : buying ? buyers : selling;
        if (first.isEmpty()) {
            player.sendMessage(Translations.t(buying == null ? "player-shops.find.none"
                            : buying ? "player-shops.find.none-buying" : "player-shops.find.none-selling",
                    "%item%", shown));
            return;
        }
        // The layout asks for a list per filter, and every tab shares these prebuilt lists.
        new PlayerShopListLayout(plugin, shown, filter -> filter ==
                PlayerShopListLayout.Filter.SELLING ? selling : filter ==
                PlayerShopListLayout.Filter.BUYING ? buyers : all, initial).open(player);
    }

    /**
     * Whether every query word appears somewhere in the item's name, material or custom id.
     */
    private boolean matches(ItemStack unit, String query) {
        // An empty query matches nothing rather than every shop.
        if (query.isEmpty()) return false;
        ItemKey key = new ItemKeys(plugin.getHookRegistry()).of(unit);
        String haystack = normalize(Text.itemName(unit))
                + " " + normalize(StringUtil.humanize(unit.getType().name()))
                + (key != null && key.isCustom() ? " " + normalize(key.getId()) : "");
        // Words match as substrings in any order; for example, "cab lll" matches "lll cable".
        for (String word : query.split(" "))
            if (!haystack.contains(word)) return false;
        return true;
    }

    /**
     * Whether every query word appears in the item's custom id; vanilla items never match.
     */
    private boolean idMatches(ItemStack unit, String query) {
        ItemKey key = ItemMatch.keyOf(unit);
        if (key == null || query.isEmpty()) return false;
        String id = normalize(key.getId());
        for (String word : query.split(" "))
            if (!id.contains(word)) return false;
        return true;
    }

    /** Lowercase, color-free, and with separators folded to spaces: "LLL_Cable" -> "lll cable". */
    private static String normalize(String text) {
        // Color codes are stripped before folding, so formatted names compare by their text alone.
        return text == null ? "" : ChatColor.stripColor(text).replace('_', ' ').replace(':', ' ')
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ENGLISH);
    }

    /** Live lookup of shops matching the item, nearest first (cross-world last). */
    private List<Found> nearest(Player player, Predicate<ItemStack> wanted, boolean buying) {
        Location origin = player.getLocation();
        List<Found> candidates = new ArrayList<>();
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            // Shops without a sign have no location to measure, so they are left out.
            if (shop.isPending() || shop.isFrozen() || shop.getSign().isEmpty()) continue;
            // Filter direction: the buying pass needs shops that accept items, the selling pass
            // shops that hand them out.
            if (buying ? !shop.getMode().isSellable() : !shop.getMode().isBuyable()) continue;
            Location at = LocationUtil.unserialize(shop.getSign());
            if (at == null || at.getWorld() == null) continue;
            ItemStack unit = shop.unit();
            if (unit.getType() == Material.AIR || !wanted.test(unit)) continue;
            boolean here = at.getWorld().equals(origin.getWorld());
            // Other-world shops get the maximum distance, so they sort after all same-world shops.
            candidates.add(new Found(shop, unit, at, here,
                    here ? at.distanceSquared(origin) : Double.MAX_VALUE));
        }
        // Sort by distance first, then keep only the shops that can trade right now.
        candidates.sort(Comparator.comparingDouble(Found::getDistance));
        List<Found> found = new ArrayList<>();
        for (Found candidate : candidates)
            if (available(candidate, buying)) found.add(candidate);
        return found;
    }

    /**
     * Only loaded containers are consulted - a lookup must never load a chunk; anything
     * unknown counts as available. A selling shop needs a trade's worth of stock, a buying
     * shop a trade's worth of room.
     */
    private boolean available(Found found, boolean buying) {
        PlayerShop shop = found.getShop();
        Location container = shop.getContainer().isEmpty() ? null : LocationUtil.unserialize(shop.getContainer());
        // Admin shops are treated as always available, and unknown or unreachable containers count
        // as available instead of hiding the shop.
        if (shop.isAdmin() || container == null || container.getWorld() == null
                || !container.getWorld().isChunkLoaded(container.getBlockX() >> 4, container.getBlockZ() >> 4)
                || !plugin.getScheduler().isOwnedByCurrentThread(container)) return true;
        BlockState state = container.getBlock().getState();
        // A block that no longer holds an inventory is not enough to hide the shop.
        if (!(state instanceof Container)) return true;
        ItemStack[] contents = ((Container) state).getInventory().getContents();
        return buying
                ? PlayerShopTransactions.room(contents, found.getUnit()) >= shop.getTradeAmount()
                : PlayerShopTransactions.count(contents, ItemMatch.of(found.getUnit())) >= shop.getTradeAmount();
    }

    @Value
    private static class Found {
        PlayerShop shop;
        ItemStack unit;
        Location at;
        boolean here;
        double distance;
    }
}
