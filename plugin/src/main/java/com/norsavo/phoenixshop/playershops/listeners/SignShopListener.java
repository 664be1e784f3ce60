/*
 * Turns clicks on shop signs into trades, info, owner layouts or prompts, and keeps shop signs
 * current when their containers change. A sign click is filtered by hand and by owner or
 * creative-admin exceptions, then debounced per player. It is then routed by sneaking, shop mode
 * and the configured trade-click style. Direct trades may need a two-click confirmation, whose
 * state lives in the armed and trusted maps. Closing a shop container or ender chest refreshes its
 * view, item moves are batched into one delayed refresh per shop, and per-player state is dropped
 * on quit.
 */
package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.configurations.PlayerShopTradeClick;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopTransactions;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Lombok builds the constructor from the three final fields without initialisers (plugin, shops,
 * transactions); the maps always start empty.
 */
@RequiredArgsConstructor
public class SignShopListener implements Listener {

    /**
     * A click that arrives less than this many milliseconds after the same player's previous click
     * is ignored.
     */
    private static final long CLICK_GAP_MILLIS = 250;
    /**
     * How long an armed first click waits for its second click before the confirmation message is
     * sent again.
     */
    private static final long CONFIRM_MILLIS = 10_000;
    /**
     * Delay handed to the scheduler before a queued sign refresh runs, so a burst of item moves
     * for one shop collapses into one refresh.
     */
    private static final long MOVE_REFRESH_DELAY = 20;

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;
    private final PlayerShopTransactions transactions;
    /**
     * The time of each player's latest sign click, stored even when that click is then dropped.
     */
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();
    /**
     * Keys join the player UUID, shop id and a sell or buy suffix with colons. Armed holds the
     * time of a first click awaiting confirmation, and trusted the time of the last confirmed
     * trade, so buying and selling are confirmed separately.
     */
    private final Map<String, Long> armed = new ConcurrentHashMap<>();
    private final Map<String, Long> trusted = new ConcurrentHashMap<>();
    /**
     * Ids of shops whose refresh is already scheduled.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Every confirmation key begins with the UUID and a colon, so this prefix clears all armed
        // and trusted entries of the leaving player.
        String prefix = event.getPlayer().getUniqueId() + ":";
        lastClicks.remove(event.getPlayer().getUniqueId());
        armed.keySet().removeIf(key -> key.startsWith(prefix));
        trusted.keySet().removeIf(key -> key.startsWith(prefix));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getType() == InventoryType.ENDER_CHEST) {
            InventoryHolder owner = event.getInventory().getHolder();
            // When the ender chest's holder is not a player, the closing player's id is used
            // instead.
            shops.refreshEnderChests(owner instanceof Player player ? player.getUniqueId() : event.getPlayer().getUniqueId());
            return;
        }

        Location location = event.getInventory().getLocation();
        PlayerShop shop = location == null ? null : shops.getByContainer(location);
        if (shop != null) {
            shops.refreshSign(shop);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // Runs at MONITOR and skips cancelled moves, so only moves that happen refresh the source
        // and destination sides.
        queueRefresh(event.getSource());
        queueRefresh(event.getDestination());
    }


    private void queueRefresh(Inventory inventory) {
        InventoryType type = inventory.getType();
        // Only chests, barrels and shulker boxes are looked up as shop containers; hoppers and
        // other inventories are skipped.
        if (type != InventoryType.CHEST && type != InventoryType.BARREL && type != InventoryType.SHULKER_BOX) {
            return;
        }

        Location location = inventory.getLocation();
        PlayerShop shop = location == null ? null : shops.getByContainer(location);
        // A false add means a refresh is already pending for this shop and will cover this move
        // too.
        if (shop == null || !queued.add(shop.getId())) {
            return;
        }

        plugin.getScheduler().runSync(location, () -> {
            // The id is cleared before refreshing, so later moves can schedule a new refresh.
            queued.remove(shop.getId());
            shops.refreshSign(shop);
        }, MOVE_REFRESH_DELAY);
    }


    @EventHandler(ignoreCancelled = true)
    public void onUse(PlayerInteractEvent event) {
        boolean right = event.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (!right && event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        // Main hand only.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        PlayerShop shop = block == null ? null : shops.get(block);
        if (shop == null || !(block.getState() instanceof Sign)) return;

        Player player = event.getPlayer();
        // Left clicks by the owner of a non-admin shop, or by a creative player with the
        // admin-sign permission, return before cancelling, so normal left-click handling such as
        // breaking goes ahead.
        if (!right && shop.isOwner(player) && !shop.isAdmin()) return;
        if (!right && player.getGameMode() == GameMode.CREATIVE && Permissions.ADMIN_SIGN.has(player)) return;

        event.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastClicks.put(player.getUniqueId(), now);
        // The timestamp is replaced on every click, so clicks at 0, 200 and 400 ms drop both later
        // ones, since each gap is 200 ms.
        if (last != null && now - last < CLICK_GAP_MILLIS) return;

        if (!shops.isEnabled(shop.isAdmin())) {
            player.sendMessage(Translations.t("player-shops.disabled"));
            return;
        }

        // Owners' left clicks on non-admin shops returned earlier, so only a right click reaches
        // the layout editor.
        if (shop.isOwner(player) && !shop.isAdmin()) {
            new PlayerShopLayout(plugin, shops, shop).open(player);
            return;
        }

        if (!right && player.isSneaking()) {
            transactions.info(player, shop);
            return;
        }

        if (right && player.isSneaking()) {
            transactions.choose(player, shop);
            return;
        }

        // Mode decides which click sells; BOTH sells on a left click.
        boolean selling = shop.getMode() == PlayerShopMode.SELL
                || (shop.getMode() == PlayerShopMode.BOTH && !right);

        // SELL sells on either click, BOTH sells on left and buys on right, and BUY buys on right;
        // a left click on a BUY shop does nothing unless prompting, where it prompts a purchase.
        if (prompting()) {
            prompt(player, shop, !selling);
        } else if (right || shop.getMode() != PlayerShopMode.BUY) {
            if (selling) {
                transactions.sell(player, shop, shop.getTradeAmount(), () -> confirmed(player, shop, true));
            } else {
                transactions.buy(player, shop, shop.getTradeAmount(), () -> confirmed(player, shop, false));
            }
        }
    }

    private boolean confirmed(Player player, PlayerShop shop, boolean selling) {
        ChestShopSettings settings = plugin.getChestShopSettings();
        // With click confirmation turned off, every trade is confirmed at once.
        if (!settings.isPlayerShopClickConfirm()) return true;

        String key = player.getUniqueId() + ":" + shop.getId() + (selling ? ":sell" : ":buy");
        long now = System.currentTimeMillis();

        Long trusted = this.trusted.get(key);
        // Trust slides: each trade inside the configured minutes resets the timestamp, so steady
        // trading is not asked again.
        if (trusted != null && now - trusted < TimeUnit.MINUTES.toMillis(settings.getPlayerShopClickConfirmMinutes())) {
            this.trusted.put(key, now);
            return true;
        }

        // Remove consumes the armed entry whether or not it is still fresh. E.g. armed at 0 ms: a
        // click at 4000 ms trades and becomes trusted, while one at 12000 ms arms again.
        Long armed = this.armed.remove(key);
        if (armed != null && now - armed < CONFIRM_MILLIS) {
            this.trusted.put(key, now);
            return true;
        }

        // A first or expired click arms the key, shows the amount, item and the price for this
        // direction, then declines.
        this.armed.put(key, now);
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        PlayerShopTransactions.sendLinked(plugin, player, shop, selling ? "player-shops.click-confirm.sell" : "player-shops.click-confirm.buy",
                "%amount%", String.valueOf(shop.getTradeAmount()),
                "%item%", shop.getItemName(),
                "%price%", shop.priceText(currency, selling ? shop.getSellPrice() : shop.buyPrice()));
        return false;
    }

    private boolean prompting() {
        return plugin.getChestShopSettings().getPlayerShopTradeClick() == PlayerShopTradeClick.PROMPT;
    }

    private void prompt(Player player, PlayerShop shop, boolean buying) {
        // A frozen shop reports its owner label instead of opening a prompt.
        if (shop.isFrozen()) {
            player.sendMessage(Translations.t("player-shops.shop-disabled", "%owner%", shop.getOwnerLabel()));
            return;
        }

        transactions.prompt(player, shop, buying, false, true);
    }

}
