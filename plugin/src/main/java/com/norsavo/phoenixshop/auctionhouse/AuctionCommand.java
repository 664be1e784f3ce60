/*
 * Builds the auction house command and its subcommands. The constructor registers each subcommand
 * as a node with a permission, parameters and tab completion, and each node's handler either opens
 * a menu layout or calls into the single AuctionManager. A bare /ah is handled by execute, which
 * checks the sender, the permission and limited mode before opening a menu; with arguments it
 * defers to the parent's node dispatch. Handlers that act on another player turn a typed name into
 * an OfflinePlayer through known, and nodes that need a Player run through asPlayer.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.menus.AuctionHouseLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.BundleLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.CollectionLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.HistoryLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.MyListingsLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.SellLayout;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.core.commands.NodeParameter;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /ah commands.
 *
 * The seller sells what is in their hand (or part of it, with an
 * amount). An auction also takes a starting bid.
 */
public class AuctionCommand extends ServerCommand {

    /**
     * Literal argument words, all compared case-insensitively: CONFIRM and COLLECTION/HISTORY by
     * removeAll and openFor, AUCTION by bundle. BUY_NOW is only offered as a tab completion, so
     * any second bundle word other than auction is treated as buy-now.
     */
    private static final String CONFIRM = "confirm";
    private static final String COLLECTION = "collection";
    private static final String HISTORY = "history";
    private static final String BUY_NOW = "buy-now";
    private static final String AUCTION = "auction";

    private final PhoenixShop plugin;
    /**
     * Every node handler and every player-name tab completion goes through this one manager
     * instance.
     */
    private final AuctionManager manager;

    public AuctionCommand(PhoenixShop plugin, AuctionManager manager, String name, List<String> aliases) {
        super(name, aliases.toArray(new String[0]));
        this.plugin = plugin;
        this.manager = manager;
        setDescription("Open the auction house");

        // Both price and amount are optional here, and sell decides between opening the sell menu
        // and listing the item directly by whether a price was typed.
        registerNode(CommandNode.builder("sell")
                .description("List the item in your hand for a fixed price")
                .permission("phoenixshop.auction.sell")
                .parameters(
                        NodeParameter.builder("price", String.class).optional(),
                        NodeParameter.builder("amount", Integer.class).optional())
                .onExecute(context -> asPlayer(context, player -> sell(player, context, false))));

        // Auctions, bundles and restocking are not offered in the Lite
        // edition; only the plain buy-it-now `sell` above remains.
        if (!plugin.isLite()) {
            // Unlike sell's price, the starting bid is declared without optional(); the same sell
            // method handles both, with the true flag choosing the starting-bid parameter.
            registerNode(CommandNode.builder("auction")
                    .description("Auction the item in your hand to the highest bidder")
                    .permission("phoenixshop.auction.sell")
                    .parameter("starting-bid", String.class)
                    .parameters(NodeParameter.builder("amount", Integer.class).optional())
                    .onExecute(context -> asPlayer(context, player -> sell(player, context, true))));

            // bundle reads these by position from the raw argument list rather than by name, so
            // price must stay first and type second.
            registerNode(CommandNode.builder("bundle")
                    .description("Sell several items together as one listing")
                    .permission("phoenixshop.auction.sell")
                    .parameters(
                            NodeParameter.builder("price", String.class),
                            NodeParameter.builder("type", String.class)
                                    .optional()
                                    .onTabComplete(context -> Arrays.asList(BUY_NOW, AUCTION)))
                    .onExecute(context -> asPlayer(context, player -> bundle(player, context.getArguments()))));

            // This node does not go through asPlayer but casts the issuer directly, so it can be
            // run from the console as well as by a player.
            registerNode(CommandNode.builder("restock")
                    .description("Restock the auction house with server listings now")
                    .permission("phoenixshop.auction.admin")
                    .onExecute(context -> restock((CommandSender) context.getIssuer().raw())));
        }

        // The query is all arguments joined with spaces, so a multi-word name such as diamond
        // sword reaches the layout as one search; the trailing null leaves the seller filter
        // unset.
        registerNode(CommandNode.builder("find")
                .description("Find listings by item or seller")
                .permission("phoenixshop.auction.use")
                .parameters(NodeParameter.builder("item", String.class)
                        .onTabComplete(context -> manager.findNames()))
                .onExecute(context -> asPlayer(context,
                        player -> new AuctionHouseLayout(plugin, manager, String.join(" ", context.getArguments()), null).open(player))));

        registerNode(CommandNode.builder("listings")
                .description("See the items you have on sale")
                .permission("phoenixshop.auction.use")
                .onExecute(context -> asPlayer(context, player -> new MyListingsLayout(plugin, manager, null).open(player))));

        registerNode(CommandNode.builder("collect")
                .description("Open your collection bin")
                .permission("phoenixshop.auction.use")
                .onExecute(context -> asPlayer(context, player -> new CollectionLayout(plugin, manager, null).open(player))));

        registerNode(CommandNode.builder("history")
                .description("See what you bought and sold")
                .permission("phoenixshop.auction.use")
                .onExecute(context -> asPlayer(context, player -> HistoryLayout.open(plugin, manager, player, null))));

        // The player parameter tab-completes from the names the manager has recorded, which are
        // also searched when the typed name is resolved in known.
        registerNode(CommandNode.builder("view")
                .description("See every listing of one player")
                .permission("phoenixshop.auction.admin")
                .parameter("player", String.class, context -> manager.knownNames())
                .onExecute(context -> asPlayer(context, player -> view(player, context.getComputedParameter("player", String.class)))));

        // ban and unban share one handler, with the boolean choosing the direction; neither is
        // wrapped in asPlayer, so both work from the console.
        registerNode(CommandNode.builder("ban")
                .description("Stop a player from using the auction house")
                .permission("phoenixshop.auction.admin")
                .parameter("player", String.class, context -> manager.knownNames())
                .onExecute(context -> ban(context, true)));

        registerNode(CommandNode.builder("unban")
                .description("Let a player use the auction house again")
                .permission("phoenixshop.auction.admin")
                .parameter("player", String.class, context -> manager.knownNames())
                .onExecute(context -> ban(context, false)));

        // openFor still guards against missing arguments and answers any menu word other than
        // collection or history with a usage message.
        registerNode(CommandNode.builder("open")
                .description("Open the collection bin or history of one player")
                .permission("phoenixshop.auction.admin")
                .parameters(
                        NodeParameter.builder("player", String.class).onTabComplete(context -> manager.knownNames()),
                        NodeParameter.builder("menu", String.class).onTabComplete(context -> Arrays.asList(COLLECTION, HISTORY)))
                .onExecute(context -> asPlayer(context, player -> openFor(player, context.getArguments()))));

        // Without a trailing confirm word, this only previews how many listings would be moved;
        // see removeAll.
        registerNode(CommandNode.builder("removeall")
                .description("Send every listing of one player to their collection bin")
                .permission("phoenixshop.auction.admin")
                .parameters(
                        NodeParameter.builder("player", String.class).onTabComplete(context -> manager.knownNames()),
                        NodeParameter.builder("confirm", String.class).optional().onTabComplete(context -> Collections.singletonList(CONFIRM))
                )
                .onExecute(context -> asPlayer(context, player -> removeAll(player, context.getArguments()))));
    }

    /**
     * Opens the auction house with a bare /ah.
     * Anything else is a subcommand.
     */
    @Override
    public boolean execute(ServerCommandManager manager, CommandSender sender, String label, String[] args) {
        // The player, permission and limited-mode checks below only apply to the bare command;
        // subcommands carry their own node permissions.
        if (args.length > 0) return super.execute(manager, sender, label, args);

        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("auction-house.only-players"));
            return true;
        }
        if (!sender.hasPermission("phoenixshop.auction.use")) {
            sender.sendMessage(Translations.t("auction-house.no-permission", "%permission%", "phoenixshop.auction.use"));
            return true;
        }

        // In limited mode only the collection bin is available, so send
        // the player straight there.
        if (plugin.getLimitedMode().isActive()) {
            sender.sendMessage(Translations.t("limited-mode.auction-collect-only"));
            new CollectionLayout(plugin, this.manager, null).open((Player) sender);
            return true;
        }

        // Open the auction house without a search or seller filter.
        new AuctionHouseLayout(plugin, this.manager, null, null).open((Player) sender);
        return true;
    }

    // ----- actions -----

    private void bundle(Player player, List<String> arguments) {
        // A true result from premiumOnly ends the command here, with no further message from this
        // method.
        if (manager.premiumOnly(player, "auction-bundles")) return;
        if (!manager.getConfiguration().isBundles()) {
            player.sendMessage(Translations.t("auction-house.bundle-disabled"));
            return;
        }

        // A missing price becomes -1, so it gets the same usage message as a zero or negative one;
        // for example, both /ah bundle and /ah bundle 0 print the bundle usage.
        double price = arguments.isEmpty() ? -1 : Amounts.parse(arguments.get(0));

        if (price <= 0) {
            player.sendMessage(Translations.t("auction-house.bundle-usage", "%command%", getName()));
            return;
        }

        // The price is checked before trading and listing rights, so a bad price always gets the
        // usage message. Failing either manager check ends the command with no message from here.
        if (!manager.isTrading(player) || !manager.mayList(player)) return;

        boolean auction = arguments.size() > 1 && AUCTION.equalsIgnoreCase(arguments.get(1));
        // The layout receives an already-validated positive price and the buy-now or auction
        // choice.
        new BundleLayout(plugin, manager, price, auction).open(player);
    }

    private void restock(CommandSender sender) {
        // The manager's returned count is turned into the reply through restocked.
        sender.sendMessage(restocked(manager.restock()));
    }

    /** @return the outcome message for a manual server restock. */
    public static String[] restocked(int count) {
        // A negative count means failure, zero means nothing was listed, and any other value is
        // put into %count%; for example, 5 produces the restocked message with a count of 5.
        if (count < 0) return Translations.t("auction-house.restock-failed");
        if (count == 0) return Translations.t("auction-house.restock-nothing");
        return Translations.t("auction-house.restocked", "%count%", String.valueOf(count));
    }

    /** Opens one of a player's auction screens on behalf of an admin. */
    private void openFor(Player admin, List<String> arguments) {
        if (manager.premiumOnly(admin, "auction-open")) return;

        // Missing arguments become empty strings. An empty name makes known return null, which
        // leads to the unknown-player message, and an empty menu matches neither word and ends at
        // the usage message.
        String name = arguments.isEmpty() ? "" : arguments.get(0);
        String menu = arguments.size() < 2 ? "" : arguments.get(1);

        OfflinePlayer target = known(name);
        if (target == null) {
            admin.sendMessage(Translations.t("auction-house.unknown-player", "%player%", name));
            return;
        }

        if (COLLECTION.equalsIgnoreCase(menu)) {
            // The target's UUID makes the layout show that player's collection bin, while the
            // admin is the one who sees it.
            new CollectionLayout(plugin, manager, null, target.getUniqueId()).open(admin);
            return;
        }
        if (HISTORY.equalsIgnoreCase(menu)) {
            HistoryLayout.open(plugin, manager, admin, target.getUniqueId(), null);
            return;
        }

        admin.sendMessage(Translations.t("auction-house.open-usage", "%command%", getName()));
    }

    /**
     * Clears one player's listings into their collection bin. Shows a
     * preview first and only acts once confirmed.
     */
    private void removeAll(Player admin, List<String> arguments) {
        String name = arguments.isEmpty() ? "" : arguments.get(0);

        OfflinePlayer target = known(name);
        if (target == null) {
            admin.sendMessage(Translations.t("auction-house.unknown-player", "%player%", name));
            return;
        }

        // The resolved player's stored name is preferred, and the typed name is used when the
        // server has none.
        String shown = target.getName() == null ? name : target.getName();
        // The count is read before confirm is checked, so a player with no listings gets the none
        // message whether or not confirm was typed.
        int count = manager.countListings(target.getUniqueId());

        if (count == 0) {
            admin.sendMessage(Translations.t("auction-house.removeall-none", "%player%", shown));
            return;
        }

        // Confirm is read from the last argument and needs at least two arguments, so a player
        // named confirm is not taken as confirmed. For example, /ah removeall Steve confirm
        // removes the listings, while /ah removeall Steve only previews them.
        if (arguments.size() >= 2 && CONFIRM.equalsIgnoreCase(arguments.get(arguments.size() - 1))) {
            int removed = manager.removeAll(admin, target.getUniqueId());
            // A negative result from the manager sends no message from this method.
            if (removed >= 0) admin.sendMessage(Translations.t(
                    "auction-house.removeall-done",
                    "%player%", shown, "%count%", String.valueOf(removed)));
            return;
        }

        admin.sendMessage(Translations.t("auction-house.removeall-preview",
                "%player%", shown,
                "%count%", String.valueOf(count),
                "%command%", getName()));
    }

    // ----- sell -----

    private void sell(Player player, NodeInvocationContext context, boolean auction) {
        // The price is optional: without one this opens the sell menu; with
        // one the item in hand is listed directly.
        String typed = context.getComputedParameter(auction ? "starting-bid" : "price", String.class);
        if (typed == null) {
            SellLayout.open(plugin, manager, player, null);
            return;
        }

        double price = Amounts.parse(typed);
        // The same check covers the starting bid when auction is true, refusing zero and negative
        // values.
        if (price <= 0) {
            player.sendMessage(Translations.t("auction-house.invalid-number"));
            return;
        }

        Integer requested = context.getComputedParameter("amount", Integer.class);
        // Without an amount, the whole main-hand stack is used; for example, holding 64
        // cobblestone and typing /ah sell 10 lists all 64. A typed amount is passed on as given,
        // and this method does not compare it with the stack size.
        int amount = requested == null ? player.getInventory().getItemInMainHand().getAmount() : requested;

        // Direct listings use the first currency the manager returns, or null when there is none,
        // together with the manager's default duration.
        List<Currency> currencies = manager.currencies();
        manager.list(player, null, amount, price, auction, manager.defaultDuration(),
                currencies.isEmpty() ? null : currencies.get(0));
    }

    // ----- view -----

    private void view(Player player, String name) {
        OfflinePlayer target = known(name);
        if (target == null) {
            player.sendMessage(Translations.t("auction-house.unknown-player", "%player%", name));
            return;
        }
        // Passing the target's UUID as the seller filter limits the auction house view to that
        // player's listings.
        new AuctionHouseLayout(plugin, manager, null, target.getUniqueId()).open(player);
    }

    // ----- ban -----

    private void ban(NodeInvocationContext context, boolean banned) {
        // The issuer is cast directly instead of going through asPlayer, which lets the console
        // ban and unban players.
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        String name = context.getComputedParameter("player", String.class);

        OfflinePlayer target = known(name);
        if (target == null) {
            sender.sendMessage(Translations.t("auction-house.unknown-player", "%player%", name));
            return;
        }

        String shown = target.getName() == null ? name : target.getName();
        // A false result from setBanned is reported as already banned or not banned, depending on
        // the requested direction, and stops before the success message.
        if (!manager.setBanned(target.getUniqueId(), banned)) {
            sender.sendMessage(Translations.t(banned
                    ? "auction-house.already-banned" : "auction-house.not-banned", "%player%", shown));
            return;
        }

        sender.sendMessage(Translations.t(banned
                ? "auction-house.player-banned" : "auction-house.player-unbanned", "%player%", shown));
    }

    /** Resolves a name, online or not, to a known player. */
    private OfflinePlayer known(String name) {
        // Lookup runs in order: exact online name, then names the auction house has recorded, then
        // the server's offline record. A null or blank name returns null at once.
        if (name == null || name.trim().isEmpty()) return null;

        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;

        // Fall back to names the auction house has recorded.
        UUID seen = manager.findByName(name);
        if (seen != null) return Bukkit.getOfflinePlayer(seen);

        // Bukkit's name lookup returns an OfflinePlayer even for names that never joined, so
        // hasPlayedBefore is what filters those out.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    // ----- plumbing -----

    private static void asPlayer(NodeInvocationContext context, Consumer<Player> action) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        // The sender type is checked before the cast, so a console sender gets the only-players
        // message and the action never runs.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("auction-house.only-players"));
            return;
        }
        action.accept((Player) sender);
    }

}
