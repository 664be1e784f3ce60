package com.norsavo.phoenixshop.commands.subcommands;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopListLayout;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Takes the sender to a player shop by the key it is referred to by.
 *
 * A shop's key is its chosen name with its whitespace turned to underscores,
 * or its code, or its id when it has neither.
 */
@RequiredArgsConstructor
public class ChestShopTeleportCommand implements Executable<NodeInvocationContext> {
    private final PhoenixShop plugin;

    /**
     * The key a shop is referred to by.
     */
    public static String keyOf(PlayerShop shop) {
        if (shop.hasName()) {
            // Runs of whitespace become a single underscore. For example, "My  Shop" becomes
            // "My_Shop".
            return shop.getName().trim().replaceAll("\\s+", "_");
        }
        return shop.getCode().isEmpty() ? shop.getId() : shop.getCode();
    }

    /**
     * Completes the shops this player could name: their own non-admin ones,
     * or every one for an operator.
     */
    public static TabCompletion<NodeInvocationContext> shops(PhoenixShop plugin) {
        return context -> {
            Object raw = context.getIssuer().raw();
            if (!(raw instanceof Player)) {
                return new ArrayList<>();
            }

            Player player = (Player) raw;
            boolean administrating = Permissions.ADMIN_SIGN.has(player);
            Set<String> keys = new LinkedHashSet<>();
            for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
                // Pending shops are never offered in completion or matched by find.
                if (shop.isPending()) {
                    continue;
                }
                // Players are offered only their own shops that are not admin shops; operators are
                // offered all shops. The LinkedHashSet drops duplicate keys and keeps the
                // first-seen order.
                if (administrating || (!shop.isAdmin() && shop.isOwner(player))) {
                    keys.add(keyOf(shop));
                }
            }

            return new ArrayList<>(keys);
        };
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(t("only-players"));
            return;
        }
        Player player = (Player) sender;

        // No name at all: the shop of the latest alert the player got.
        List<String> arguments = context.getArguments();
        PlayerShop shop = arguments.isEmpty()
                ? plugin.getPlayerShopTransactions().lastAlerted(player)
                : find(player, String.join(" ", arguments).trim());
        if (shop == null) {
            sender.sendMessage(t(arguments.isEmpty() ? "player-shops.teleport-no-alert" : "player-shops.find.shop-gone"));
            return;
        }

        PlayerShopListLayout.teleport(plugin, player, shop);
    }

    /**
     * The shop this player means by what they typed: by id, then the key it is
     * referred to by, then its code.
     */
    private PlayerShop find(Player player, String typed) {
        PlayerShop byId = plugin.getPlayerShopsManager().getById(typed);
        if (byId != null) {
            return byId;
        }

        // Spaces become underscores to line up with keyOf. Only single spaces are mapped, and the
        // arguments were already joined with single spaces.
        String wanted = typed.toLowerCase(Locale.ROOT).replace(' ', '_');

        // Two shops can answer the same key, so take one of the sender's own
        // when there is one to take.
        PlayerShop fallback = null;
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            if (shop.isPending()) {
                continue;
            }
            if (keyOf(shop).toLowerCase(Locale.ROOT).equals(wanted)
                    || shop.getCode().toLowerCase(Locale.ROOT).equals(wanted)) {
                // An owned match wins straight away; otherwise the first match found in iteration
                // order is used.
                if (shop.isOwner(player)) {
                    return shop;
                }
                if (fallback == null) {
                    fallback = shop;
                }
            }
        }
        return fallback;
    }
}
