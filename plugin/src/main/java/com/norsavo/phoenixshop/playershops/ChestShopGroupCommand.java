/*
 * Runs the chest-shop group subcommand. It reads a group name, an action and an optional extra
 * argument, checks them, and then enables or disables the group's shops, lists them, removes them
 * once confirmed, or teleports the player to one shop picked by number. The nested Assign executor
 * adds the shop the player is looking at to a group, or takes it out of its group with "none". The
 * static factories give tab completions for group names and for the third argument of each action.
 * Both executors read and change group state only through the shared ChestShopGroups instance.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manages the shops of a group all at once: enabling or disabling them, listing
 * them, removing them or teleporting to one of them.
 */
@RequiredArgsConstructor
public class ChestShopGroupCommand implements Executable<NodeInvocationContext> {

    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String REMOVE = "remove";
    public static final String LIST = "list";
    public static final String TP = "tp";
    public static final String CONFIRM = "confirm";

    /**
     * Only these words are accepted as the second argument, and execute rejects anything else.
     * CONFIRM is not in the list because it is only read as the third argument of remove.
     */
    public static final List<String> ACTIONS = Collections.unmodifiableList(Arrays.asList(
            ENABLE, DISABLE, LIST, TP, REMOVE));

    /** How far away, in blocks, the looked-at shop may be. */
    private static final int REACH = 6;

    private final PhoenixShop plugin;
    private final ChestShopGroups groups;

    public static TabCompletion<NodeInvocationContext> names(ChestShopGroups groups) {
        // The names are copied into a new list on each call, so every completion shows the groups
        // as they are at that moment.
        return context -> new ArrayList<>(groups.all());
    }

    /** Groups plus the word that takes a shop out of one, for setgroup. */
    public static TabCompletion<NodeInvocationContext> namesOrNone(ChestShopGroups groups) {
        return context -> {
            List<String> names = new ArrayList<>(groups.all());
            // The word is added to the copy, so the collection returned by groups.all() is left
            // unchanged.
            names.add("none");
            return names;
        };
    }

    /** The teleport slot offers one number per shop, and {@code remove} its confirmation. */
    public static TabCompletion<NodeInvocationContext> extras(ChestShopGroups groups) {
        return context -> {
            String action = context.getParameterInput("action");
            if (REMOVE.equalsIgnoreCase(action)) return Collections.singletonList(CONFIRM);
            if (TP.equalsIgnoreCase(action)) {
                // The typed group input is passed to members as typed, without the normalize call
                // that execute applies.
                int count = groups.members(context.getParameterInput("group")).size();
                // At most 20 suggestions.
                List<String> numbers = new ArrayList<>();
                // The numbers match the 1-based index used by teleport. Three members give
                // "1","2","3", 35 members stop at "20", and an empty group gives no suggestions.
                for (int i = 1; i <= Math.min(count, 20); i++) numbers.add(String.valueOf(i));
                return numbers;
            }
            return Collections.emptyList();
        };
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        List<String> arguments = context.getArguments();
        // Missing arguments become empty strings, so the usage check below handles them instead of
        // an index exception.
        String group = ChestShopGroups.normalize(arguments.isEmpty() ? "" : arguments.get(0));
        // Lowercasing with Locale.ROOT lets the switch match the lowercase constants whatever case
        // the sender typed and whatever the server's default locale is.
        String action = arguments.size() < 2 ? "" : arguments.get(1).toLowerCase(Locale.ROOT);
        String extra = arguments.size() < 3 ? "" : arguments.get(2);
        String label = plugin.getChestShopCommands().getLabel();

        if (group.isEmpty() || !ACTIONS.contains(action)) {
            sender.sendMessage(Translations.t("player-shops.groups.usage", "%command%", label));
            return;
        }
        if (!groups.exists(group)) {
            sender.sendMessage(Translations.t("player-shops.groups.unknown", "%group%", group));
            return;
        }

        // The members are fetched once and shared by the remove, tp and list branches. Enable and
        // disable go through groups.setEnabled instead.
        List<PlayerShop> members = groups.members(group);
        switch (action) {
            case ENABLE, DISABLE -> {
                // The message key is built by adding 'd' to the action: "enable" becomes
                // player-shops.groups.enabled and "disable" becomes player-shops.groups.disabled.
                // The count is the number returned by setEnabled.
                int changed = groups.setEnabled(group, ENABLE.equals(action));
                sender.sendMessage(Translations.t("player-shops.groups." + action + 'd',
                        "%group%", group, "%count%", String.valueOf(changed)));
            }
            case REMOVE -> remove(sender, group, members, extra, label);
            case TP -> teleport(sender, group, members, extra);
            // Only LIST can reach this branch, because the ACTIONS check above leaves no other
            // value. The translation returns an array, and only its first element is used as the
            // header.
            default -> ChestShopListText.send(plugin, sender, members,
                    Translations.t("player-shops.groups.list-header",
                            "%group%", group, "%count%", String.valueOf(members.size()))[0]);
        }
    }

    private void remove(CommandSender sender, String group, List<PlayerShop> members,
                        String extra, String label) {
        // An empty group is reported before any confirmation is asked for.
        if (members.isEmpty()) {
            sender.sendMessage(Translations.t("player-shops.groups.empty", "%group%", group));
            return;
        }
        // Without the confirm word only a preview is shown.
        if (!CONFIRM.equalsIgnoreCase(extra)) {
            sender.sendMessage(Translations.t("player-shops.groups.remove-preview",
                    "%group%", group, "%count%", String.valueOf(members.size()),
                    "%command%", label));
            return;
        }
        // The reported count is the value returned by groups.remove, not the preview size.
        int removed = groups.remove(group);
        sender.sendMessage(Translations.t("player-shops.cleanup.removed", "%count%", String.valueOf(removed)));
    }

    private void teleport(CommandSender sender, String group, List<PlayerShop> members, String extra) {
        // Teleporting needs a Player, so console senders are turned away first.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }
        if (members.isEmpty()) {
            sender.sendMessage(Translations.t("player-shops.groups.empty", "%group%", group));
            return;
        }

        int number;
        // With no number given, the first shop is used.
        if (extra.isEmpty()) number = 1;
        else {
            // Text that is not a number becomes 0, so it fails the range check below instead of
            // throwing.
            try { number = Integer.parseInt(extra); } catch (NumberFormatException ex) { number = 0; }
        }
        // Numbers are 1-based. With four members, 1 to 4 are valid, and "5", "0", "-2" or "abc"
        // all get no-such-shop.
        if (number < 1 || number > members.size()) {
            sender.sendMessage(Translations.t("player-shops.groups.no-such-shop",
                    "%group%", group, "%count%", String.valueOf(members.size())));
            return;
        }
        // Subtracting one turns the sender's number into the list index.
        PlayerShopsAdminLayout.teleport(plugin, player, members.get(number - 1));
    }

    /**
     * Puts the shop you are looking at in a group, or takes it out with
     * {@code none}.
     */
    @RequiredArgsConstructor
    public static class Assign implements Executable<NodeInvocationContext> {

        private final PhoenixShop plugin;
        private final ChestShopGroups groups;

        @Override
        public void execute(NodeInvocationContext context) {
            CommandSender sender = (CommandSender) context.getIssuer().raw();
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Translations.t("only-players"));
                return;
            }
            List<String> arguments = context.getArguments();
            String group = ChestShopGroups.normalize(arguments.isEmpty() ? "" : arguments.get(0));
            if (group.isEmpty()) {
                player.sendMessage(Translations.t("player-shops.groups.setgroup-usage",
                        "%command%", plugin.getChestShopCommands().getLabel()));
                return;
            }
            // "none" takes the shop out of its group and skips the name check.
            if (!"none".equals(group) && !ChestShopGroups.isValid(group)) {
                player.sendMessage(Translations.t("player-shops.groups.invalid", "%group%", group));
                return;
            }

            // The result is null when no block is within REACH blocks of the player's line of
            // sight, and the shop lookup is then skipped.
            Block target = player.getTargetBlockExact(REACH);
            PlayerShop shop = target == null ? null : plugin.getPlayerShopsManager().getAt(target);
            if (shop == null) {
                player.sendMessage(Translations.t("player-shops.edit.not-looking"));
                return;
            }
            // The permission is checked only after a shop is found, so a player without it who is
            // not looking at a shop gets not-looking rather than no-permission.
            if (!Permissions.ADMIN_SIGN.has(player)) {
                player.sendMessage(Translations.t("no-permission",
                        "%permission%", Permissions.ADMIN_SIGN.getPermission()));
                return;
            }

            // Whether this is a clearing is decided before assign runs, and it is used afterwards
            // only to pick the message.
            boolean clearing = "none".equals(group);
            // A false result from assign is reported as unchanged, and no assigned or unassigned
            // message is sent.
            if (!groups.assign(shop, group)) {
                player.sendMessage(Translations.t("player-shops.groups.unchanged"));
                return;
            }
            player.sendMessage(clearing
                    ? Translations.t("player-shops.groups.unassigned", "%item%", shop.getItemName())
                    : Translations.t("player-shops.groups.assigned",
                            "%item%", shop.getItemName(), "%group%", group));
        }
    }
}
