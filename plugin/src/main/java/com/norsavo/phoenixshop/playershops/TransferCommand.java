package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Transfers the player shop the sender is looking at to another player. Only the owner or a holder of
 * the admin sign permission may do so; the receiver's shop limit applies unless the sender is an admin.
 */
@RequiredArgsConstructor
public class TransferCommand implements Executable<NodeInvocationContext> {

	/** Maximum distance, in blocks, to the targeted shop block. */
	private static final int REACH = 6;

	private final PhoenixShop plugin;

	@Override
	public void execute(NodeInvocationContext context) {
		CommandSender sender = (CommandSender) context.getIssuer().raw();
		if (!(sender instanceof Player player)) {
			sender.sendMessage(Translations.t("player-shops.transfer.only-players"));
			return;
		}
		PlayerShopsManager shops = plugin.getPlayerShopsManager();
		PlayerShop shop = lookedAt(player, shops);
		if (shop == null) {
			player.sendMessage(Translations.t("player-shops.transfer.not-looking"));
			return;
		}
		// The admin sign permission both lets a player transfer shops they do not own and skips
		// the receiver's limit.
		boolean admin = Permissions.ADMIN_SIGN.has(player);
		if (!shop.isOwner(player) && !admin) {
			player.sendMessage(Translations.t("player-shops.transfer.not-yours"));
			return;
		}
		// Admin shops cannot be transferred even by the owner or an admin.
		if (shop.isAdmin()) {
			player.sendMessage(Translations.t("player-shops.transfer.admin-shop"));
			return;
		}
		String name = context.getComputedParameter("player", String.class);
		OfflinePlayer receiver = known(name);
		if (receiver == null) {
			player.sendMessage(Translations.t("player-shops.transfer.unknown-player", "%player%", String.valueOf(name)));
			return;
		}
		String receiverName = receiver.getName() == null ? name : receiver.getName();

		// Owners are compared as UUID strings.
		if (receiver.getUniqueId().toString().equals(shop.getOwner())) {
			player.sendMessage(Translations.t("player-shops.transfer.same-owner", "%player%", receiverName));
			return;
		}
		// Non-admins cannot push the receiver past their shop limit.
		if (!admin) {
			// An offline receiver's own limit cannot be read, so the default limit is used in its
			// place.
			int limit = receiver.getPlayer() != null
					? shops.limitOf(receiver.getPlayer()) : shops.defaultLimit();
			// A limit of zero or below means no limit; the transfer is refused once the receiver
			// already owns the limit.
			if (limit > 0 && shops.getOf(receiver.getUniqueId()).size() >= limit) {
				player.sendMessage(Translations.t("player-shops.transfer.limit-reached",
						"%player%", receiverName, "%limit%", String.valueOf(limit)));
				return;
			}
		}
		// The previous owner is kept so they can be told afterwards.
		UUID previous = shop.getOwnerId();
		// The location is read before the transfer, so the messages describe the sign as it was.
		String location = location(shop);
		shops.transfer(shop, receiver.getUniqueId(), receiverName);
		player.sendMessage(Translations.t("player-shops.transfer.done",
				"%item%", shop.getItemName(), "%location%", location, "%player%", receiverName));
		Player online = receiver.getPlayer();
		if (online != null && !online.equals(player)) {
			online.sendMessage(Translations.t("player-shops.transfer.received",
					"%from%", player.getName(), "%item%", shop.getItemName(), "%location%", location));
		}
		// This is looked up after the transfer using the saved id, since the shop's owner has
		// changed by now.
		Player former = Bukkit.getPlayer(previous);
		if (former != null && !former.equals(player)) {
			former.sendMessage(Translations.t("player-shops.transfer.lost",
					"%item%", shop.getItemName(), "%location%", location, "%player%", receiverName));
		}
	}

	/** The shop at the block the player is looking at, or {@code null}. */
	private static PlayerShop lookedAt(Player player, PlayerShopsManager shops) {
		Block target = player.getTargetBlockExact(REACH);
		if (target == null)
			return null;
		return shops.getAt(target);
	}

	/**
	 * The online player with exactly that name, else an offline player of that name (ignoring case) who
	 * has played before; {@code null} if there is none.
	 */
	static OfflinePlayer known(String name) {
		if (name == null || name.isEmpty())
			return null;
		// The online lookup needs the exact name; offline players are matched ignoring case, but
		// only those who have played before.
		Player online = Bukkit.getPlayerExact(name);
		if (online != null)
			return online;
		for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
			if (name.equalsIgnoreCase(player.getName()) && player.hasPlayedBefore())
				return player;
		}
		return null;
	}

	/** The sign coordinates as "x, y, z", or "?" without a sign. */
	static String location(PlayerShop shop) {
		Block sign = shop.getSignBlock();
		// Example: a sign at 10, 64, -5 gives "10, 64, -5".
		return sign == null ? "?" : sign.getX() + ", " + sign.getY() + ", " + sign.getZ();
	}
}
