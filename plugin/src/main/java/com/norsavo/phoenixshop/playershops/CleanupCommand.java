package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/**
 * Removes player shops in bulk: the empty ones, all of one owner's, or all in one world.
 *
 * <p>Without a trailing {@code confirm} the command only previews how many shops would go;
 * for the player and world variants the first argument names the target.
 */
@AllArgsConstructor
public class CleanupCommand implements Executable<NodeInvocationContext> {

    /** The trailing keyword that turns a preview into a removal. */
    public static final String CONFIRM = "confirm";

    public enum Kind {CLEAN, PLAYER, WORLD}

    private final PhoenixShop plugin;
    private final Kind kind;

    /** The names of everyone who owns at least one non-admin shop. */
    public static TabCompletion<NodeInvocationContext> owners(PhoenixShop plugin) {
        return context -> {
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
                if (!shop.isAdmin() && shop.getOwnerName() != null && !shop.getOwnerName().isEmpty())
                    names.add(shop.getOwnerName());
            }
            return new ArrayList<>(names);
        };
    }

    /** The names of all loaded worlds. */
    public static TabCompletion<NodeInvocationContext> worlds() {
        return context -> {
            List<String> names = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) names.add(world.getName());
            return names;
        };
    }

    @Override
    public void execute(final NodeInvocationContext context) {
        final CommandSender sender = (CommandSender) context.getIssuer().raw();
        final List<String> arguments = context.getArguments();

        // Only the last argument is checked, so "confirm" anywhere else is read as part of the
        // target.
        final boolean confirmed = !arguments.isEmpty() && CONFIRM.equalsIgnoreCase(arguments.get(arguments.size() - 1));
        // The clean variant takes no target, so its "confirm" is never mistaken for a player or
        // world name.
        final String target = kind == Kind.CLEAN || arguments.isEmpty() ? "" : arguments.get(0);
        final String key = "player-shops.cleanup." + kind.name().toLowerCase(Locale.ROOT);
        // Placeholders alternate name and value; both %player% and %world% carry the target so one
        // array serves every message key.
        final Object[] values = new Object[]{"%command%", plugin.getChestShopCommands().getLabel(),
                "%player%", target, "%world%", target};

        final List<PlayerShop> found = matching(target);
        if (found.isEmpty()) {
            sender.sendMessage(Translations.t(key + "-none", values));
            return;
        }
        if (!confirmed) {
            // The dry run: only report how many shops would be removed.
            sender.sendMessage(Translations.t(key + "-preview", withCount(values, found.size())));
            return;
        }

        // The removed count is what is reported, which may differ from the preview when the
        // manager skips some shops.
        final int removed = plugin.getPlayerShopsManager().discard(found, kind == Kind.WORLD);
        sender.sendMessage(Translations.t("player-shops.cleanup.removed", withCount(values, removed)));
    }

    /**
     * Appends the %count% pair, keeping the name/value alternation; for example, 6 values and
     * count 3 give 8 entries ending "%count%", "3".
     */
    private static Object[] withCount(Object[] values, int count) {
        Object[] all = new Object[values.length + 2];
        System.arraycopy(values, 0, all, 0, values.length);
        all[all.length - 2] = "%count%";
        all[all.length - 1] = String.valueOf(count);
        return all;
    }

    /** The shops this run would remove. */
    private List<PlayerShop> matching(String target) {
        List<PlayerShop> found = new ArrayList<>();
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            switch (kind) {
                case PLAYER -> {
                    // Admin shops are never removed by owner, even when an owner name matches.
                    if (!shop.isAdmin() && target.equalsIgnoreCase(shop.getOwnerName()))
                        found.add(shop);
                }
                case WORLD -> {
                    // World matching ignores the admin flag, so admin shops in that world are
                    // included.
                    if (worldOf(shop).equalsIgnoreCase(target))
                        found.add(shop);
                }
                default -> {
                    if (isEmpty(shop))
                        found.add(shop);
                }
            }
        }
        return found;
    }

    /** The world a shop lives in, read off its sign location, or its container's when it has no sign. */
    private static String worldOf(PlayerShop shop) {
        // Stored locations start with the world name before the first ';'; a missing or leading
        // ';' yields "", which matches no loaded world.
        String where = shop.getSign().isEmpty() ? shop.getContainer() : shop.getSign();
        int split = where.indexOf(';');
        return split > 0 ? where.substring(0, split) : "";
    }

    /**
     * Whether a buyable player shop's loaded container provably holds less than one trade's
     * worth of stock. Any doubt (unloaded chunk, other thread, ender chest, no inventory)
     * keeps the shop.
     */
    private boolean isEmpty(PlayerShop shop) {
        // Only shops that sell to players can run out of stock; anything else is kept.
        if (shop.isAdmin() || shop.isPending() || !shop.getMode().isBuyable() || shop.getContainer().isEmpty())
            return false;
        Location at = LocationUtil.unserialize(shop.getContainer());
        if (at == null || at.getWorld() == null) return false;
        // The chunk-loaded and thread-ownership checks run before any block access, so a cleanup
        // never loads a chunk or touches a region owned by another thread.
        if (!at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)
                || !plugin.getScheduler().isOwnedByCurrentThread(at))
            return false;
        if (PlayerShopsManager.isEnderChest(at.getBlock())) return false;
        Inventory stock = PlayerShopsManager.stockOf(shop);
        // A shop whose unit is air has nothing to trade and counts as empty; a null inventory
        // keeps the shop.
        return stock != null && (shop.unit().getType() == Material.AIR
                || PlayerShopTransactions.count(stock.getContents(), ItemMatch.of(shop.unit())) < shop.getTradeAmount());
    }
}
