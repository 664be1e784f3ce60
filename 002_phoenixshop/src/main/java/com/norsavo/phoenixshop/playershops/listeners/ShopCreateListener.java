package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.playershops.ClaimCheck;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopTransactions;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.SignText;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Turns a container struck with an item into a player shop.
 *
 * <p>The item held when striking the block is what the shop trades; a sign is put on a side of the
 * container and the setup GUI opens. Player-owned shops may cost money to open.
 *
 * @see PlayerShopLayout
 */
@RequiredArgsConstructor
public class ShopCreateListener implements Listener {

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Sneaking players strike containers without creating a shop.
        if (player.isSneaking()) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        Block clicked = event.getClickedBlock();
        if (item.getType() == Material.AIR || clicked == null || !supports(clicked)) return;
        if (shops.getByContainer(clicked.getLocation()) != null) return;

        Boolean admin = kindOf(player);
        if (admin == null || !shops.isEnabled(admin)) return;
        if (player.getGameMode() == GameMode.CREATIVE) event.setCancelled(true);

        String[] refused = refusal(player, clicked, item, admin);
        if (refused != null) {
            player.sendMessage(refused);
            return;
        }

        ItemStack unit = item.clone();
        unit.setAmount(1);

        event.setCancelled(true);
        create(player, clicked, unit, admin, event.getBlockFace());
    }

    /**
     * What kind of shop {@code player} may create — personal, admin, or neither.
     */
    private Boolean kindOf(Player player) {
        if (Permissions.SIGN_SHOP.has(player)) return Boolean.FALSE;
        if (Permissions.ADMIN_SIGN.has(player)) return Boolean.TRUE;
        return null;
    }

    /**
     * Whether this block can hold a shop's stock.
     */
    private boolean supports(Block block) {
        return PlayerShopsManager.holdsStock(block);
    }

    /**
     * Why {@code player} may not place a shop here, or {@code null} when they may.
     */
    private String[] refusal(Player player, Block container, ItemStack item, boolean admin) {
        if (!admin && isBlockedWorld(container.getWorld().getName())
                && !Permissions.SIGN_SHOP_BYPASS.has(player)) {
            return Translations.t("player-shops.world-blocked");
        }
        if (PlayerShopTransactions.isBlocked(plugin, item)) {
            return Translations.t("player-shops.item-blocked", "%item%",
                    StringUtil.humanize(item.getType().name()));
        }
        // Look-alike items are refused.
        String[] fake = plugin.getLookalikes().refusal(item, false);
        if (fake != null) return fake;
        // The player has to be able to open the container.
        if (!canOpen(player, container)) {
            return Translations.t("player-shops.container-locked");
        }
        if (admin && shops.isAtAdminLimit()) {
            return Translations.t("player-shops.admin-limit-reached",
                    "%limit%", String.valueOf(Limits.adminChestShops(plugin.getEdition())));
        }
        if (admin) return null;

        String[] unclaimed = ClaimCheck.refusal(player, container);
        if (unclaimed != null) return unclaimed;

        int limit = shops.limitOf(player);
        if (limit > 0 && shops.getOf(player.getUniqueId()).size() >= limit) {
            return Translations.t("player-shops.limit-reached", "%limit%", String.valueOf(limit));
        }

        // Checked before the sign is placed, so nothing is charged that cannot be paid.
        return unaffordable(player);
    }

    /**
     * Why the player cannot afford a new shop, or {@code null} when they can.
     */
    private String[] unaffordable(Player player) {
        double cost = plugin.getConfiguration().getPlayerShopCost();
        if (cost <= 0) return null;

        Currency currency = plugin.getCurrencies().get("money");
        if (!currency.getProvider().isAvailable()) {
            return Translations.t("player-shops.currency-missing",
                    "%currency%", currency.getDisplayName(),
                    "%plugin%", currency.getPluginName());
        }
        if (currency.getProvider().balance(player) < cost) {
            return Translations.t("player-shops.cannot-afford-sign",
                    "%price%", currency.getProvider().format(cost));
        }
        return null;
    }

    /**
     * Whether other plugins let {@code player} open the holder, tested with a simulated right click.
     *
     * <p>Passing means nothing denied the use of the block.
     */
    private boolean canOpen(Player player, Block holder) {
        return ProtectionProbe.mayOpen(player, holder);
    }

    /**
     * Whether shops are banned in {@code world}.
     */
    private boolean isBlockedWorld(String world) {
        for (String blocked : plugin.getConfiguration().getPlayerShopBlockedWorlds()) {
            if (blocked.trim().equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    private void create(Player player, Block container, ItemStack unit, boolean admin, BlockFace clicked) {
        PlayerShop shop = new PlayerShop();
        shop.setOwner(player.getUniqueId().toString());
        shop.setOwnerName(player.getName());
        shop.setAdmin(admin);
        shop.setContainer(LocationUtil.serialize(container.getLocation()));
        shop.setItem(unit);
        // One, until the owner changes it.
        shop.setAmount(1);
        shop.setMode(PlayerShopMode.BUY);

        Block sign = placeSign(player, container, clicked);
        if (sign == null) return;
        shop.setSign(LocationUtil.serialize(sign.getLocation()));

        shop.setPaid(admin ? 0 : charge(player));

        shops.create(shop);

        new SignText(shop, plugin.getCurrencies().get(shop.getCurrency())).apply(sign);

        // Opens the setup one tick later.
        plugin.getScheduler().runSync(player, () -> new PlayerShopLayout(plugin, shops, shop).open(player), 1L);
    }

    /**
     * Sets the sign up on a side of the container.
     *
     * @return the block the sign went on, or {@code null} when no side was free or building was refused
     */
    private Block placeSign(Player player, Block container, BlockFace clicked) {
        for (BlockFace face : facesToTry(player, clicked)) {
            Block block = container.getRelative(face);
            if (!block.getType().isAir()) continue;

            BlockState before = block.getState();
            Material signMaterial = plugin.getConfiguration().getPlayerShopSignMaterial();
            Material item = Material.matchMaterial(
                    signMaterial.name().replace("_WALL_SIGN", "_SIGN"));
            // Placed without physics, then offered to other plugins as a block placement.
            block.setType(signMaterial, false);
            WallSign data = (WallSign) block.getBlockData();
            data.setFacing(face);
            block.setBlockData(data, false);

            BlockPlaceEvent attempt = new BlockPlaceEvent(block, before, container,
                    new ItemStack(item == null ? Material.OAK_SIGN : item),
                    player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(attempt);
            if (attempt.isCancelled() || !attempt.canBuild()) {
                // Refused: put back what was there.
                before.update(true, false);
                player.sendMessage(Translations.t("player-shops.create.cannot-build"));
                return null;
            }
            return block;
        }

        player.sendMessage(Translations.t("player-shops.create.no-room"));
        return null;
    }

    /**
     * The sides to try: the clicked one, then the one facing the player, then the rest.
     */
    private List<BlockFace> facesToTry(Player player, BlockFace clicked) {
        List<BlockFace> faces = new ArrayList<>();
        if (isSide(clicked)) faces.add(clicked);
        BlockFace towards = player.getFacing().getOppositeFace();
        if (isSide(towards) && !faces.contains(towards)) faces.add(towards);
        for (BlockFace face : SIDES) {
            if (!faces.contains(face)) faces.add(face);
        }
        return faces;
    }

    private static final BlockFace[] SIDES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private static boolean isSide(BlockFace face) {
        for (BlockFace side : SIDES) {
            if (side == face) return true;
        }
        return false;
    }

    /**
     * Takes the configured price of a new shop from {@code player}.
     *
     * @return what was taken
     */
    private double charge(Player player) {
        double cost = plugin.getConfiguration().getPlayerShopCost();
        if (cost <= 0) return 0;

        Currency currency = plugin.getCurrencies().get("money");
        currency.getProvider().take(player, cost);
        player.sendMessage(Translations.t("player-shops.charged",
                "%price%", currency.getProvider().format(cost)));
        return cost;
    }
}
