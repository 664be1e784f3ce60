/*
 * Resolves the "from" name to a known player and collects that player's non-admin shops, matched
 * by id or stored owner name, then resolves the "to" player and hands each shop over through the
 * manager's transfer. The sender gets a summary. The receiver and the first former owner also get
 * notices if online, unless they issued the command.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Moves every player shop of one owner to another player, and tells the sender, the receiver and the
 * former owner when they are online.
 */
@RequiredArgsConstructor
public class TransferAllCommand implements Executable<NodeInvocationContext> {

	private final PhoenixShop plugin;

	@Override
	public void execute(NodeInvocationContext context) {
		CommandSender sender = (CommandSender) context.getIssuer().raw();
		PlayerShopsManager shops = plugin.getPlayerShopsManager();

		// A missing "from" parameter becomes the text "null" here, which then also fills the
		// %player% placeholder of the none-owned message.
		String fromName = String.valueOf(context.getComputedParameter("from", String.class));
		String toName = context.getComputedParameter("to", String.class);

		OfflinePlayer from = TransferCommand.known(fromName);
		// When no known player has that name, fromId is null and equals(null) is false, so shops
		// are matched only by their stored owner name.
		String fromId = from == null ? null : from.getUniqueId().toString();

		// Non-admin shops owned by that player, matched by id or by stored owner name.
		List<PlayerShop> owned = new ArrayList<>();
		for (PlayerShop shop : shops.all()) {
			if (shop.isAdmin())
				continue;
			if (shop.getOwner().equals(fromId) || shop.getOwnerName().equalsIgnoreCase(fromName))
				owned.add(shop);
		}

		if (owned.isEmpty()) {
			sender.sendMessage(Translations.t("player-shops.transfer.none-owned", "%player%", fromName));
			return;
		}

		OfflinePlayer receiver = TransferCommand.known(toName);
		if (receiver == null) {
			sender.sendMessage(Translations.t("player-shops.transfer.unknown-player", "%player%", String.valueOf(toName)));
			return;
		}
		String receiverName = receiver.getName() == null ? toName : receiver.getName();
		// Read before any transfer runs, so it is the owner name stored on the first matched shop.
		String previousName = owned.get(0).getOwnerName();

		// Shops the receiver already owns are skipped.
		String receiverId = receiver.getUniqueId().toString();
		int moved = 0;
		// Only the owner of the first shop actually moved is looked up; a later shop matched by
		// name but holding another owner id does not change who gets the lost notice.
		Player former = null;
		for (PlayerShop shop : owned) {
			if (shop.getOwner().equals(receiverId))
				continue;
			if (former == null)
				former = Bukkit.getPlayer(shop.getOwnerId());
			shops.transfer(shop, receiver.getUniqueId(), receiverName);
			moved++;
		}

		if (moved == 0) {
			// Every shop already belonged to the receiver.
			sender.sendMessage(Translations.t("player-shops.transfer.same-owner", "%player%", receiverName));
			return;
		}

		String count = String.valueOf(moved);
		sender.sendMessage(Translations.t("player-shops.transfer.all-done",
				"%count%", count, "%from%", previousName, "%player%", receiverName));

		Player online = receiver.getPlayer();
		// Skips the notice when the receiver is the sender, who already got the summary above.
		if (online != null && !online.equals(sender)) {
			online.sendMessage(Translations.t("player-shops.transfer.all-received",
					"%count%", count, "%from%", previousName));
		}
		if (former != null && !former.equals(sender)) {
			former.sendMessage(Translations.t("player-shops.transfer.all-lost",
					"%count%", count, "%player%", receiverName));
		}
	}
}
