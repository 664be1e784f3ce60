package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;

/**
 * Keeps shops intact. Only the owner or an admin may break or open a shop, and its
 * blocks are protected from hoppers, explosions, fire and pistons.
 */
@RequiredArgsConstructor
public class ProtectionListener implements Listener {

    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };

    private static final long BREAK_CONFIRM_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final PlayerShopsManager shops;
    /**
     * One pending break per player; a new attempt on another block replaces the old one.
     */
    private final Map<UUID, PendingBreak> pendingBreaks = new ConcurrentHashMap<>();

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();

        // Checked first so a sign lookup takes precedence over a container lookup.
        PlayerShop onSign = shops.get(block);
        // The shop's sign or any block of its container
        PlayerShop shop = onSign != null ? onSign : shops.getByContainer(block.getLocation());
        if (shop == null) return;

        if (!isAllowed(player, shop)) {
            event.setCancelled(true);
            player.sendMessage(Translations.t("player-shops.not-yours", "%owner%", shop.getOwnerName()));
            return;
        }

        // Only the sign or the container block itself removes the shop
        if (onSign == null && !block.equals(shop.getContainerBlock())) return;

        // In creative mode the break has to be repeated on the same block in time
        if (player.getGameMode() == GameMode.CREATIVE && !confirmBreak(player, block)) {
            event.setCancelled(true);
            player.sendMessage(Translations.t("player-shops.break-again",
                    "%owner%", shop.getOwnerName(),
                    "%seconds%", TimeUnit.MILLISECONDS.toSeconds(BREAK_CONFIRM_MILLIS)));
            return;
        }

        if (onSign == null) {
            Block sign = shop.getSignBlock();
            // The sign is cleared by hand since breaking the container does not remove the
            // attached sign.
            if (sign != null) sign.setType(Material.AIR);
        } else {
            // The broken shop sign drops nothing
            event.setDropItems(false);
        }

        // Removal happens only after the permission and creative confirmation checks passed.
        shops.remove(shop);
        player.sendMessage(Translations.t("player-shops.removed"));
    }

    @EventHandler(ignoreCancelled = true)
    public void onOpen(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only handle the main hand
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        PlayerShop shop = block == null ? null : shops.getByContainer(block.getLocation());
        // Staff may open other players' shop containers, but never an ender chest
        if (shop == null || isAllowed(event.getPlayer(), shop)
                || (shops.isStaff(event.getPlayer(), shop) && !PlayerShopsManager.isEnderChest(block))) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage(Translations.t("player-shops.not-yours", "%owner%", shop.getOwnerName()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (event.getBlock().getType() != Material.HOPPER) return;

        for (BlockFace face : FACES) {
            Block neighbour = event.getBlock().getRelative(face);
            // No hoppers next to someone else's shop container, ender chests aside
            PlayerShop shop = shops.getByContainer(neighbour.getLocation());
            if (shop == null || isAllowed(event.getPlayer(), shop)
                    || PlayerShopsManager.isEnderChest(neighbour)) continue;

            event.setCancelled(true);
            event.getPlayer().sendMessage(Translations.t("player-shops.no-hoppers", "%owner%", shop.getOwnerName()));
            return;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        InventoryType type = event.getSource().getType();
        // Only these inventory types are looked up; other sources are never cancelled.
        if (type != InventoryType.CHEST && type != InventoryType.BARREL && type != InventoryType.SHULKER_BOX) return;

        // Items may not be pulled out of a shop container
        if (shops.getByContainer(locationOf(event.getSource())) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::isShopBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isShopBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (isShopBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (anyShopBlock(event.getBlocks())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (anyShopBlock(event.getBlocks())) event.setCancelled(true);
    }

    private boolean anyShopBlock(List<Block> blocks) {
        for (Block block : blocks) {
            if (isShopBlock(block)) return true;
        }
        return false;
    }

    private boolean isShopBlock(Block block) {
        Material type = block.getType();
        // A sign counts only if it is a shop's sign
        if (type.name().endsWith("_SIGN")) return shops.get(block) != null;
        // Ender chests count as shop containers too
        return (PlayerShopsManager.isSupported(block) || type == Material.ENDER_CHEST)
                && shops.getByContainer(block.getLocation()) != null;
    }

    /**
     * True if the player already tried to break the same block within the confirm window;
     * otherwise starts a new window for this block.
     */
    private boolean confirmBreak(Player player, Block block) {
        long now = System.currentTimeMillis();
        // Removed up front so a stale or mismatched entry never survives; only a fresh start is
        // put back.
        PendingBreak previous = pendingBreaks.remove(player.getUniqueId());
        if (previous != null
                && previous.expiresAt() >= now
                && previous.location().equals(block.getLocation())) {
            // After confirming, no entry remains, so a further break starts a new window.
            return true;
        }
        pendingBreaks.put(player.getUniqueId(), new PendingBreak(block.getLocation(), now + BREAK_CONFIRM_MILLIS));
        return false;
    }

    private boolean isAllowed(Player player, PlayerShop shop) {
        return shop.isOwner(player) || Permissions.ADMIN_SIGN.has(player);
    }

    private org.bukkit.Location locationOf(Inventory inventory) {
        return inventory == null ? null : inventory.getLocation();
    }

    /** A click that would break a shop, waiting for a second one. */
    private record PendingBreak(Location location, long expiresAt) {}
}
