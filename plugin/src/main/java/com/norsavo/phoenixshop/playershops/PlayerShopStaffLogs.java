package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Records how staff change a player shop's stock.
 * <p>
 * The container's contents are copied when a staff member opens it and
 * compared with the contents when they close it; each item kind whose count
 * changed becomes one log entry. Sessions are keyed by the viewer, so several
 * staff can watch the same shop independently. The owner's own sessions are
 * not recorded. At most {@link #LIMIT} entries are kept per shop.
 */
@RequiredArgsConstructor
public class PlayerShopStaffLogs implements Listener {

    public static final int LIMIT = 50;

    private final PlayerShopsManager shops;
    private final Map<UUID, Opened> opened = new ConcurrentHashMap<>();

    /**
     * Watches every open of a shop container; only staff other than the
     * owner ever enter {@code opened}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // Non-player viewers are ignored.
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        PlayerShop shop = shops.getByContainer(event.getInventory().getLocation());
        // Owner sessions are skipped; only staff are recorded.
        if (shop == null || shop.isOwner(player) || !shops.isStaff(player, shop)) return;
        // A new open by the same viewer replaces any earlier session.
        opened.put(player.getUniqueId(), new Opened(shop, copies(event.getInventory().getContents())));
    }

    /**
     * Not ignoreCancelled, so every close ends the session and clears its entry.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Removed before checks so no session outlives its close.
        Opened before = opened.remove(event.getPlayer().getUniqueId());
        // The shop may have been deleted during the session; nothing is logged then.
        if (before == null || !shops.contains(before.shop)) return;
        ItemStack[] after = event.getInventory().getContents();
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ItemStack kind : kindsOf(before.contents, after)) {
            // Positive means stock was added, negative means removed; e.g. 10 before and 4 after
            // logs "removed 6".
            int difference = count(after, kind) - count(before.contents, kind);
            if (difference == 0) continue;
            before.shop.getStaffLogs().add(new PlayerShopLog(event.getPlayer().getName(),
                    difference > 0, Math.abs(difference),
                    ChatColor.stripColor(Text.itemName(kind)),
                    kind.getType().name(), now));
            changed = true;
        }
        if (!changed) return;
        List<PlayerShopLog> logs = before.shop.getStaffLogs();
        while (logs.size() > LIMIT) logs.remove(0);
        // Saved only when at least one kind changed.
        shops.save(before.shop);
    }

    /**
     * Every distinct kind of item the container held before or after the
     * session, matched by similarity.
     */
    private static List<ItemStack> kindsOf(ItemStack[] before, ItemStack[] after) {
        List<ItemStack> kinds = new ArrayList<>();
        collect(kinds, before);
        collect(kinds, after);
        return kinds;
    }

    private static void collect(List<ItemStack> kinds, ItemStack[] contents) {
        for (ItemStack item : contents) {
            if (item == null || item.getType() == Material.AIR) continue;
            boolean known = false;
            for (ItemStack kind : kinds) {
                // isSimilar ignores amount, so stacks that differ only in size count as one kind.
                if (kind.isSimilar(item)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                ItemStack kind = item.clone();
                // Amount 1 marks the copy as a kind, not a quantity.
                kind.setAmount(1);
                kinds.add(kind);
            }
        }
    }

    private static int count(ItemStack[] contents, ItemStack kind) {
        int total = 0;
        for (ItemStack item : contents) {
            // Sums every similar stack across all slots, so moving items between slots nets to
            // zero.
            if (item != null && kind.isSimilar(item)) total += item.getAmount();
        }
        return total;
    }

    /**
     * Copies each stack, so later mutation of the live contents cannot
     * rewrite the snapshot.
     */
    private static ItemStack[] copies(ItemStack[] contents) {
        // Null slots stay null; every other slot is cloned.
        ItemStack[] copied = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            copied[index] = contents[index] == null ? null : contents[index].clone();
        }
        return copied;
    }

    @RequiredArgsConstructor
    private static final class Opened {
        private final PlayerShop shop;
        private final ItemStack[] contents;
    }
}
