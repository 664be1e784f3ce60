/*
 * Turns the item a player holds and a container block into a player chest shop. Creation starts
 * from a left click on the container or from a "create" subcommand, chosen by the configured
 * click-create mode. Both paths check the container, existing shops and the shop kind from
 * permissions, then run refusal(), which chains ban, container, world, item, lookalike,
 * protection, limit, claim and fee checks. create() builds the PlayerShop, places a wall sign that
 * other plugins can veto, charges the fee, registers the shop and opens its setup window one tick
 * later. In LEFT_CLICK_TWICE mode a per-player map holds the first click until the second arrives
 * or the player quits.
 */
package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ChestShopCommand;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.configurations.PlayerShopClickCreate;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.ServerLinks;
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
import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.util.ItemMatch;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

@RequiredArgsConstructor
public class ShopCreateListener implements Listener {

    /** Sides a wall sign can hang from. */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
    /**
     * Time in milliseconds for the second click. matches() uses now <= expires, so a click exactly
     * 3000 ms after the first still confirms.
     */
    private static final long CONFIRM_MILLIS = 3000L;
    private static final String CREATE_COMMAND = "create";
    /**
     * Maximum distance in blocks that getTargetBlockExact searches for the container in the
     * command path.
     */
    private static final int TARGET_RANGE = 5;

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;
    /**
     * Holds at most one pending first click per player UUID. confirmed() removes the entry before
     * checking it, so a stale or mismatched entry is replaced rather than kept.
     */
    private final Map<UUID, PendingClick> pending = new ConcurrentHashMap<>();

    /**
     * With ignoreCancelled, a click already cancelled by an earlier listener never creates a shop.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        PlayerShopClickCreate mode = plugin.getChestShopSettings().getPlayerShopClickCreate();
        // In COMMAND mode clicks never create shops; only the subcommand does.
        if (mode == PlayerShopClickCreate.COMMAND) return;

        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        // Only main-hand interactions pass, so one click is handled once even though Bukkit can
        // also fire an off-hand interaction.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Sneaking is required for SHIFT_LEFT_CLICK and must be off for the other modes.
        if (player.isSneaking() != (mode == PlayerShopClickCreate.SHIFT_LEFT_CLICK)) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        Block container = event.getClickedBlock();
        if (held.getType() == Material.AIR) return;
        if (container == null || !supports(container)) return;
        // A container that already backs a shop is ignored here without a message.
        if (shops.getByContainer(container.getLocation()) != null) return;

        // FALSE means a normal shop, TRUE an admin shop and null neither. The kind decides which
        // checks refusal() applies.
        Boolean admin = kindOf(player);
        if (admin == null || !shops.isEnabled(admin)) return;

        // A creative left click would break the container at once. The click is cancelled before
        // the confirm step, so the block survives even if creation is then refused.
        if (player.getGameMode() == GameMode.CREATIVE) {
            event.setCancelled(true);
        }

        // A first click only records a pending entry and shows the prompt. Only a matching second
        // click inside the window reaches the checks below.
        if (mode == PlayerShopClickCreate.LEFT_CLICK_TWICE && !confirmed(player, container, held)) {
            return;
        }

        String[] refusal = refusal(player, container, held, admin);
        if (refusal != null) {
            // An empty array means refusal() has already sent its own message.
            if (refusal.length > 0) player.sendMessage(refusal);
            return;
        }

        // The shop stores a one-unit copy passed through ItemMatch.withoutKeySerial, and the
        // player's own stack is left unchanged.
        ItemStack item = ItemMatch.withoutKeySerial(held.clone());
        item.setAmount(1);
        event.setCancelled(true);
        create(player, container, item, admin, event.getBlockFace());
    }

    public void registerCommand(ChestShopCommand nodes) {
        // The anonymous node sets its description, permission and execution in an instance
        // initializer.
        nodes.registerNode(new CommandNode(CREATE_COMMAND) {
            {
                setDescription("Make a chest shop from the container you are looking at and the item you hold");
                setPermission(Permissions.SIGN_SHOP.getPermission());
                setExecution(context -> {
                    // Players create a shop, other CommandSenders such as the console get an
                    // only-players message, and any other issuer is ignored.
                    Object sender = context.getIssuer().raw();
                    if (sender instanceof Player) {
                        createByCommand((Player) sender);
                    } else if (sender instanceof CommandSender) {
                        ((CommandSender) sender).sendMessage(Translations.t("only-players"));
                    }
                });
            }

            /** Only available when click-create is set to COMMAND. */
            @Override
            public boolean hasPermission(Actor issuer) {
                // The node stays hidden in every click mode, even for admins. In COMMAND mode,
                // holders of the admin-sign permission pass without the node's own permission.
                if (plugin.getChestShopSettings().getPlayerShopClickCreate() != PlayerShopClickCreate.COMMAND) return false;
                return issuer.hasPermission(Permissions.ADMIN_SIGN.getPermission()) || super.hasPermission(issuer);
            }
        });
    }

    /**
     * Uses the same check order as onClick, but every failure sends a message, and there is no
     * confirm step and no creative cancel.
     */
    private void createByCommand(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType() == Material.AIR) {
            player.sendMessage(Translations.t("player-shops.create.hold-item"));
            return;
        }
        Block container = player.getTargetBlockExact(TARGET_RANGE);
        if (container == null || !supports(container)) {
            player.sendMessage(Translations.t("player-shops.create.look-at-container"));
            return;
        }
        if (shops.getByContainer(container.getLocation()) != null) {
            player.sendMessage(Translations.t("player-shops.create.already-shop"));
            return;
        }
        Boolean admin = kindOf(player);
        if (admin == null) {
            player.sendMessage(Translations.t("no-permission", "%permission%", Permissions.SIGN_SHOP.getPermission()));
            return;
        }
        if (!shops.isEnabled(admin)) {
            player.sendMessage(Translations.t("player-shops.disabled"));
            return;
        }
        String[] refusal = refusal(player, container, held, admin);
        if (refusal != null) {
            if (refusal.length > 0) player.sendMessage(refusal);
            return;
        }
        ItemStack item = ItemMatch.withoutKeySerial(held.clone());
        item.setAmount(1);
        // With no clicked face, the side toward the player is tried first. A player facing NORTH
        // gets SOUTH, the container side nearest them.
        create(player, container, item, admin, player.getFacing().getOppositeFace());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the pending click so the map keeps no entries for players who have left.
        pending.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Each call either consumes a matching entry and returns true or stores a fresh one. Example:
     * a click at t=0 stores expires=3000, and a matching click at t=2500 returns true. A click at
     * t=3500 instead stores expires=6500 and prompts again.
     */
    private boolean confirmed(Player player, Block container, ItemStack held) {
        long now = System.currentTimeMillis();
        PendingClick previous = pending.remove(player.getUniqueId());
        if (previous != null && previous.matches(container, held, now)) return true;

        pending.put(player.getUniqueId(), new PendingClick(container.getLocation(), held.clone(), now + CONFIRM_MILLIS));
        // Translations.t returns an array, and only its first line goes to the action bar.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(Translations.t("player-shops.create.confirm",
                "%item%", Text.itemName(held))[0]));
        return false;
    }

    /** {@code null} when the player may make neither kind. */
    private Boolean kindOf(Player player) {
        // The player-shop permission is checked first, so a player holding both permissions makes
        // a normal shop, not an admin shop.
        if (Permissions.SIGN_SHOP.has(player)) return Boolean.FALSE;
        return Permissions.ADMIN_SIGN.has(player) ? Boolean.TRUE : null;
    }

    private boolean supports(Block block) {
        return PlayerShopsManager.holdsStock(block);
    }

    /**
     * Why the player may not make a shop on {@code container}, or {@code null} if they may.
     * An empty array refuses without a further message.
     */
    private String[] refusal(Player player, Block container, ItemStack held, boolean admin) {
        // Checks run in order and the first failure wins, so a banned player hears only about the
        // ban.
        if (shops.isBanned(player.getUniqueId())) return Translations.t("player-shops.banned");
        if (!plugin.getChestShopSettings().allowsContainer(container.getType())) {
            return Translations.t("player-shops.container-not-allowed", "%block%",
                    StringUtil.humanize(ChestShopSettings.containerOf(container.getType())));
        }
        // The world block applies only to normal shops, and the bypass permission lifts it.
        if (!admin && isBlockedWorld(container.getWorld().getName()) && !Permissions.SIGN_SHOP_BYPASS.has(player)) {
            return Translations.t("player-shops.world-blocked");
        }
        if (PlayerShopTransactions.isBlocked(plugin, held)) {
            return Translations.t("player-shops.item-blocked", "%item%", StringUtil.humanize(held.getType().name()));
        }
        // A non-null result from the lookalike check is returned unchanged as the refusal.
        String[] fake = plugin.getLookalikes().refusal(held, false);
        if (fake != null) return fake;
        if (!ProtectionProbe.mayOpen(player, container)) {
            return Translations.t("player-shops.container-locked");
        }
        // The message and premium teaser are sent here, and the empty array then stops creation
        // without a second message.
        if (admin && shops.isAtAdminLimit()) {
            player.sendMessage(Translations.t("player-shops.admin-limit-reached", "%limit%",
                    String.valueOf(Limits.adminChestShops(plugin.getEdition()))));
            PremiumTeaser.limit(plugin, player, "admin-chest-shops");
            return new String[0];
        }
        // Admin shops skip the claim, per-player limit and fee checks.
        if (admin) return null;

        String[] unclaimed = ClaimCheck.refusal(player, container);
        if (unclaimed != null) return unclaimed;

        int limit = shops.limitOf(player);
        // A limit of zero or less means no cap. With a limit of 5, a player who owns 5 shops is
        // refused.
        if (limit > 0 && shops.getOf(player.getUniqueId()).size() >= limit) {
            player.sendMessage(Translations.t("player-shops.limit-reached", "%limit%", String.valueOf(limit)));
            // The link hint and teaser appear only when the player's limit equals the edition-wide
            // player-shop cap.
            if (limit == Limits.playerShops(plugin.getEdition())) {
                ServerLinks.sendLimitHint(player);
                PremiumTeaser.limit(plugin, player, "player-chest-shops");
            }
            return new String[0];
        }
        return unaffordable(player);
    }

    /**
     * A refusal if the creation fee cannot be taken, else {@code null}.
     */
    private String[] unaffordable(Player player) {
        double cost = plugin.getChestShopSettings().getPlayerShopCost();
        // Creation is free at zero or below, so the currency is not consulted.
        if (cost <= 0) return null;

        Currency currency = plugin.getCurrencies().get("money");
        if (!currency.getProvider().isAvailable()) {
            return Translations.t("player-shops.currency-missing", "%currency%", currency.getDisplayName(), "%plugin%", currency.getPluginName());
        }
        // A balance equal to the cost passes, so a balance of 100 covers a cost of 100.
        if (currency.getProvider().balance(player) < cost) {
            return Translations.t("player-shops.cannot-afford-sign", "%price%", currency.getProvider().format(cost));
        }
        return null;
    }

    private boolean isBlockedWorld(String world) {
        for (String blocked : plugin.getChestShopSettings().getPlayerShopBlockedWorlds()) {
            // Configured names are trimmed and compared without case, so "World " matches a world
            // named "world".
            if (blocked.trim().equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    private void create(Player player, Block container, ItemStack item, boolean admin, BlockFace clicked) {
        // Creation ends here silently when limited mode refuses, and any message is left to that
        // call.
        if (plugin.getLimitedMode().refuses(player)) return;

        PlayerShop shop = PlayerShop.create(plugin.getChestShopSettings());
        shop.setOwner(player.getUniqueId().toString());
        shop.setOwnerName(player.getName());
        shop.setAdmin(admin);
        shop.setContainer(LocationUtil.serialize(container.getLocation()));
        shop.setItem(item);
        shop.setAmount(1);
        shop.setMode(PlayerShopMode.BUY);

        // The sign is placed before any charge, so a failed placement costs nothing and registers
        // no shop.
        Block sign = placeSign(player, container, clicked);
        if (sign == null) return;

        shop.setSign(LocationUtil.serialize(sign.getLocation()));
        // Admin shops record 0 as paid and are not charged.
        shop.setPaid(admin ? 0 : charge(player));

        shops.create(shop);
        new SignText(shop, plugin.getCurrencies().get(shop.getCurrency())).apply(sign);

        // Opens the setup window one tick later.
        plugin.getScheduler().runSync(player, () -> new PlayerShopLayout(plugin, shops, shop).open(player), 1L);
    }

    /**
     * Places the sign on a side of {@code container}, and returns the block it ended up in.
     *
     * The click face is tried first, then the side facing the player, then the other sides.
     */
    private Block placeSign(Player player, Block container, BlockFace clicked) {
        for (BlockFace face : facesToTry(player, clicked)) {
            Block spot = container.getRelative(face);
            // Only air spots are used, and occupied sides are skipped.
            if (!spot.getType().isAir()) continue;

            BlockState replaced = spot.getState();
            Material material = plugin.getChestShopSettings().getPlayerShopSignMaterial();
            // Maps the wall-sign material to its item form, so OAK_WALL_SIGN becomes OAK_SIGN.
            // OAK_SIGN is used when no material matches.
            Material item = Material.matchMaterial(material.name().replace("_WALL_SIGN", "_SIGN"));

            // Physics is off while placing, so the sign is set and faced without neighbour updates
            // before the veto runs.
            spot.setType(material, false);
            // The cast requires the configured material to be a wall sign.
            WallSign data = (WallSign) spot.getBlockData();
            // Facing the sign away from the container attaches it to the container's side.
            data.setFacing(face);
            spot.setBlockData(data, false);

            // Fire a place event for the sign so protection plugins can veto it.
            BlockPlaceEvent probe = new BlockPlaceEvent(spot, replaced, container, new ItemStack(item == null ? Material.OAK_SIGN : item), player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(probe);

            if (probe.isCancelled() || !probe.canBuild()) {
                // The old block state is forced back without physics. The first vetoed side ends
                // the attempt, and no other sides are tried.
                replaced.update(true, false);
                player.sendMessage(Translations.t("player-shops.create.cannot-build"));
                return null;
            }
            return spot;
        }

        // Reached only when all four sides are occupied.
        player.sendMessage(Translations.t("player-shops.create.no-room"));
        return null;
    }

    /**
     * Example: clicking the top face (UP) while facing EAST gives WEST from the player's
     * direction, then NORTH, EAST and SOUTH.
     */
    private List<BlockFace> facesToTry(Player player, BlockFace clicked) {
        List<BlockFace> faces = new ArrayList<>();
        // UP and DOWN are not sides, so a top or bottom click adds nothing here.
        if (isSide(clicked)) faces.add(clicked);
        BlockFace towards = player.getFacing().getOppositeFace();
        if (isSide(towards) && !faces.contains(towards)) faces.add(towards);
        for (BlockFace side : SIDES) {
            if (!faces.contains(side)) faces.add(side);
        }
        return faces;
    }

    private static boolean isSide(BlockFace face) {
        for (BlockFace side : SIDES) {
            if (side == face) return true;
        }
        return false;
    }

    /** Takes the creation fee and returns the amount charged. */
    private double charge(Player player) {
        double cost = plugin.getChestShopSettings().getPlayerShopCost();
        // Reads the same cost that unaffordable() checked before creation.
        if (cost <= 0) return 0;

        Currency currency = plugin.getCurrencies().get("money");
        // The result of take is not checked, and the full cost is reported and returned as paid.
        currency.take(player, cost, "chestshop-fee", null);
        player.sendMessage(Translations.t("player-shops.charged", "%price%", currency.getProvider().format(cost)));
        return cost;
    }

    /** A left click waiting for its second, kept per player. */
    @RequiredArgsConstructor
    private static final class PendingClick {

        private final Location container;
        private final ItemStack item;
        private final long expires;

        /**
         * All three must hold: within the window, the same block location, and an item similar to
         * the held one. isSimilar ignores stack size, so a changed amount still confirms.
         */
        boolean matches(Block block, ItemStack held, long now) {
            return now <= expires
                    && container.equals(block.getLocation())
                    && item.isSimilar(held);
        }
    }
}
