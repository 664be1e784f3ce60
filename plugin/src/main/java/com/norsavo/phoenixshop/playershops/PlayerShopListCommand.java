/*
 * Runs the player-shop list command: all arguments become one search string, then non-player
 * senders get the matching shops as text under a count header, while players get a menu opened
 * with that search.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Lists player shops: a menu for players, a text list for other senders. */
@RequiredArgsConstructor
public class PlayerShopListCommand implements Executable<NodeInvocationContext> {

	private final PhoenixShop plugin;

	@Override
	public void execute(NodeInvocationContext context) {
		CommandSender sender = (CommandSender) context.getIssuer().raw();
		// Joining with spaces keeps a multi-word search as one phrase; no arguments give an empty
		// search.
		String search = String.join(" ", context.getArguments());
		if (!(sender instanceof Player)) {
			List<PlayerShop> found = PlayerShopListLayout.matching(plugin, search);
			ChestShopListText.send(plugin, sender, found,
					Translations.t("player-shops.list-text.header", "%count%", String.valueOf(found.size()))[0]);
			return;
		}
		// Only players reach this line, so the cast holds.
		new PlayerShopListLayout(plugin, search).open((Player) sender);
	}

}
