/*
 * Builds the main plugin command and its tree of subcommands in the constructor, wiring each node
 * to a permission, its tab completers and an executor. Several executors that change shops, prices
 * or data are wrapped by the limited mode's guard, while others are registered directly. The
 * constructor also adds nodes to the chest shop command tree that the plugin holds, so that tree
 * must exist before this class is built. The nodes depend on the edition and the lite flag: the
 * premium edition adds addons, previews and database, and other editions add link plus teaser
 * nodes under premium names.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.adminsigns.EditSignCommand;
import com.norsavo.phoenixshop.commands.subcommands.AddonsCommand;
import com.norsavo.phoenixshop.commands.subcommands.ChangelogCommand;
import com.norsavo.phoenixshop.commands.subcommands.ChestPreviewCommand;
import com.norsavo.phoenixshop.commands.subcommands.ChestShopEditCommand;
import com.norsavo.phoenixshop.commands.subcommands.ChestShopTeleportCommand;
import com.norsavo.phoenixshop.commands.subcommands.DashboardCommand;
import com.norsavo.phoenixshop.commands.subcommands.DatabaseCommand;
import com.norsavo.phoenixshop.commands.subcommands.DoctorCommand;
import com.norsavo.phoenixshop.commands.subcommands.EditLayoutCommand;
import com.norsavo.phoenixshop.commands.subcommands.EditorCommand;
import com.norsavo.phoenixshop.commands.subcommands.FormsCommand;
import com.norsavo.phoenixshop.commands.subcommands.NotificationsCommand;
import com.norsavo.phoenixshop.commands.subcommands.OpenCommand;
import com.norsavo.phoenixshop.commands.subcommands.PreviewsCommand;
import com.norsavo.phoenixshop.commands.subcommands.ReloadCommand;
import com.norsavo.phoenixshop.commands.subcommands.ShopListCommand;
import com.norsavo.phoenixshop.commands.subcommands.TradeCommand;
import com.norsavo.phoenixshop.editor.previews.AddonPreview;
import com.norsavo.phoenixshop.history.HistoryCommand;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.ServerLinks;
import com.norsavo.phoenixshop.pricing.PricesCommand;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.core.commands.NodeParameter;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.TabCompletes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.command.CommandSender;

public class ShopCommand extends ServerCommand {

    /**
     * The executor of the open node. It is exposed through the getter so other code can reuse that
     * same instance.
     */
    @Getter
    private final OpenCommand open;

    public ShopCommand(final PhoenixShop plugin) {
        super("phoenixshop", "phoenixs", "pshop");
        setDescription("Main command for PhoenixShop");
        // Created before the open node so that one instance serves both as the node's executor and
        // as the getter's value.
        this.open = new OpenCommand(plugin);

        // Shop is required; category and player are optional.
        registerNode(CommandNode.builder("open")
                .description("Open a shop")
                .parameter("shop", String.class, new ShopNames(plugin))
                .parameters(NodeParameter.builder("category", String.class).optional().onTabComplete(context -> {
                            // The second slot suggests both category names and online player
                            // names, the same mix the alias commands offer after a shop.
                            List<String> names = new CategoryNames(plugin).tabComplete(context);
                            // addAll changes the list that CategoryNames returned, so this
                            // completer relies on that list being mutable.
                            names.addAll(TabCompletes.ONLINE_PLAYERS.tabComplete(context));
                            return names;
                        }),
                        NodeParameter.builder("player", String.class).optional().onTabComplete(TabCompletes.ONLINE_PLAYERS))
                .onExecute(open));

        // Both quick-trade nodes come from the trade builder. The boolean chooses a buying or a
        // selling TradeCommand.
        registerNode(trade(plugin, "buy", "Buy an item without opening the shop", Permissions.QUICK_BUY, true));
        registerNode(trade(plugin, "sell", "Sell an item without opening the shop", Permissions.QUICK_SELL, false));

        // Editor access needs the EDITOR permission and also passes through the limited mode
        // guard.
        registerNode(CommandNode.builder("editor")
                .description("Set shops up in game")
                .permission(Permissions.EDITOR.getPermission())
                .onExecute(plugin.getLimitedMode().guard(new EditorCommand(plugin))));
        // Shop and menu are both required. MenuNames narrows the menu suggestions to the typed
        // shop when that shop is known.
        registerNode(CommandNode.builder("editlayout")
                .description("Edit the layout of a shop menu in game")
                .permission(Permissions.EDITOR.getPermission())
                .parameter("shop", String.class, new ShopNames(plugin))
                .parameter("menu", String.class, new MenuNames(plugin))
                .onExecute(plugin.getLimitedMode().guard(new EditLayoutCommand(plugin))));
        // Unlike most nodes here, forms is built without a permission call.
        registerNode(CommandNode.builder("forms")
                .description("Switch between Bedrock forms and chest menus")
                .onExecute(new FormsCommand(plugin)));
        registerNode(CommandNode.builder("reload")
                .description("Reload the shops from disk")
                .permission(Permissions.RELOAD.getPermission())
                .onExecute(new ReloadCommand(plugin)));
        registerNode(CommandNode.builder("doctor")
                .description("Check the license, economy, database, shops and add-ons for problems")
                .permission(Permissions.ADMIN.getPermission())
                .onExecute(new DoctorCommand(plugin)));
        registerNode(CommandNode.builder("changelog")
                .description("See what changed in the latest builds")
                .permission(Permissions.CHANGELOG.getPermission())
                .onExecute(new ChangelogCommand(plugin)));
        // list and info share ShopListCommand. The flag is false here and true for info. The kind
        // slot returns ShopListCommand.KINDS as it is.
        registerNode(CommandNode.builder("list")
                .description("List the shops, or the categories or items of a shop")
                .permission(Permissions.ADMIN.getPermission())
                .parameters(NodeParameter.builder("kind", String.class).optional().onTabComplete(context -> ShopListCommand.KINDS),
                        NodeParameter.builder("shop", String.class).optional().onTabComplete(new ShopNames(plugin)),
                        NodeParameter.builder("category", String.class).optional().onTabComplete(new CategoryNames(plugin)))
                .onExecute(new ShopListCommand(plugin, false)));
        // Takes a single required shop and runs the ShopListCommand built with the flag set to
        // true.
        registerNode(CommandNode.builder("info")
                .description("Show a shop in detail, and what keeps it from opening")
                .permission(Permissions.ADMIN.getPermission())
                .parameter("shop", String.class, new ShopNames(plugin))
                .onExecute(new ShopListCommand(plugin, true)));
        // The only suggestion for the optional action is link.
        registerNode(CommandNode.builder("dashboard")
                .description("See the state of the web dashboard, or link it")
                .permission(Permissions.ADMIN.getPermission())
                .parameters(NodeParameter.builder("action", String.class).optional()
                        .onTabComplete(context -> Collections.singletonList("link")))
                .onExecute(new DashboardCommand(plugin)));
        // The first slot offers online players, plus export outside lite mode. The second slot
        // offers players plus "*", and the third offers shop names.
        registerNode(CommandNode.builder("history")
                .description("Open the purchase history, or export it to the exports folder")
                .permission(Permissions.HISTORY.getPermission())
                .parameters(NodeParameter.builder("target", String.class).optional().onTabComplete(context -> {
                            List<String> names = new ArrayList<>(TabCompletes.ONLINE_PLAYERS.tabComplete(context));
                            // isLite is checked on each completion, not once at construction.
                            if (!plugin.isLite()) {
                                names.add("export");
                            }
                            return names;
                        }),
                        NodeParameter.builder("player", String.class).optional().onTabComplete(TabCompletes.ONLINE_PLAYERS.and(Collections.singletonList("*"))),
                        NodeParameter.builder("shop", String.class).optional().onTabComplete(new ShopNames(plugin)))
                .onExecute(new HistoryCommand(plugin)));

        // Needs the ADMIN_SIGN permission and passes the plugin's admin sign handler to the
        // editor, behind the limited mode guard.
        registerNode(CommandNode.builder("editshop")
                .description("Edit the sign or chest shop you are looking at")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .onExecute(plugin.getLimitedMode().guard(new EditSignCommand(plugin, plugin.getAdminSigns()))));

        // Shop is required and part is optional. Neither has a completer, and the node sets no
        // permission.
        registerNode(CommandNode.builder("chestpreview")
                .description("Show the item a chest shop trades")
                .parameters(NodeParameter.builder("shop", String.class),
                        NodeParameter.builder("part", String.class).optional())
                .onExecute(new ChestPreviewCommand(plugin)));

        // Price tables come from the plugin's pricing component, behind the limited mode guard.
        registerNode(CommandNode.builder("prices")
                .description("Build a price table from an anchor price")
                .permission(Permissions.PRICES.getPermission())
                .onExecute(plugin.getLimitedMode().guard(new PricesCommand(plugin, plugin.getPricing()))));
        // This node and the ones below are added to the chest shop command tree from
        // getChestShopCommands, not to this command.
        plugin.getChestShopCommands().getNodes().registerNode(CommandNode.builder("notifications")
                .description("Choose which messages your chest shops send you")
                .permission(Permissions.SIGN_SHOP.getPermission())
                .onExecute(new NotificationsCommand(plugin)));
        // Keeps one reference to that tree for the edit nodes that follow.
        ChestShopCommand chestShop = plugin.getChestShopCommands().getNodes();
        // edit returns a builder that already has its name, permission and executor, so each call
        // only adds the field's own parameters before it is registered.
        chestShop.registerNode(edit(plugin, ChestShopEditCommand.Field.PRICE,
                        "Set the buy or sell price of the chest shop you are looking at")
                .parameters(NodeParameter.builder("side", String.class).optional()
                                .onTabComplete(context -> Arrays.asList("buy", "sell")),
                        NodeParameter.builder("price", String.class).optional()));
        // Takes one optional amount as a string.
        chestShop.registerNode(edit(plugin, ChestShopEditCommand.Field.AMOUNT,
                        "Set how many items the chest shop you are looking at trades per click")
                .parameters(NodeParameter.builder("amount", String.class).optional()));
        // The suggested modes are buy, sell and both.
        chestShop.registerNode(edit(plugin, ChestShopEditCommand.Field.MODE,
                        "Make the chest shop you are looking at buy, sell or both")
                .parameters(NodeParameter.builder("mode", String.class).optional()
                        .onTabComplete(context -> Arrays.asList("buy", "sell", "both"))));
        // The optional name is passed as a string, and the description gives "-" as the way to
        // clear it.
        chestShop.registerNode(edit(plugin, ChestShopEditCommand.Field.NAME,
                        "Name the chest shop you are looking at, or - to clear it")
                .parameters(NodeParameter.builder("name", String.class).optional()));
        // Timed discounts are registered only outside lite mode.
        if (!plugin.isLite()) {
            // Percent suggests 10, 25 or off, and length suggests 30m, 1h or 1d.
            chestShop.registerNode(edit(plugin, ChestShopEditCommand.Field.DISCOUNT,
                            "Run a timed discount on the chest shop you are looking at")
                    .parameters(NodeParameter.builder("percent", String.class).optional()
                                    .onTabComplete(context -> Arrays.asList("10", "25", "off")),
                            NodeParameter.builder("length", String.class).optional()
                                    .onTabComplete(context -> Arrays.asList("30m", "1h", "1d"))));
        }
        // Shop names for the teleport come from ChestShopTeleportCommand.shops, and the shop
        // parameter is optional.
        plugin.getChestShopCommands().getNodes().registerNode(CommandNode.builder("tp")
                .description("Teleport to a chest shop")
                .permission(Permissions.SIGN_SHOP_TELEPORT.getPermission())
                .parameters(NodeParameter.builder("shop", String.class).optional()
                        .onTabComplete(ChestShopTeleportCommand.shops(plugin)))
                .onExecute(new ChestShopTeleportCommand(plugin)));

        // The edition decides which of the two node sets below is registered.
        if (plugin.getEdition() == Edition.PREMIUM) {
            registerNode(CommandNode.builder("addons")
                    .description("List the add-ons available and the ones installed")
                    .permission(Permissions.ADDONS.getPermission())
                    .onExecute(new AddonsCommand(plugin)));
            // Both parameters are required. Action completes only to capture, and addon completes
            // to AddonPreview.ids.
            registerNode(CommandNode.builder("previews")
                    .description("Capture an add-on editor as a locked preview")
                    .permission(Permissions.ADMIN.getPermission())
                    .parameter("action", String.class, context -> Collections.singletonList("capture"))
                    .parameter("addon", String.class, context -> AddonPreview.ids())
                    .onExecute(plugin.getLimitedMode().guard(new PreviewsCommand(plugin))));
            // Copies the old SQLite data into the database set in config.yml.
            registerNode(CommandNode.builder("database")
                    .description("Copy the old SQLite data into the database set in config.yml")
                    .permission(Permissions.DATABASE.getPermission())
                    .parameters(NodeParameter.builder("action", String.class).optional()
                                    .onTabComplete(context -> DatabaseCommand.actions()),
                            NodeParameter.builder("source", String.class).optional()
                                    .onTabComplete(context -> DatabaseCommand.sources()),
                            NodeParameter.builder("confirm", String.class).optional()
                                    .onTabComplete(context -> Collections.singletonList("confirm")))
                    .onExecute(plugin.getLimitedMode().guard(new DatabaseCommand(plugin))));
        } else {
            // Passes the raw issuer, cast to CommandSender, to ServerLinks.request. This node has
            // no limited mode guard.
            registerNode(CommandNode.builder("link")
                    .description("Link this server to your Phoenix Plugins account for a free version bonus")
                    .permission(Permissions.ADMIN.getPermission())
                    .onExecute(context -> ServerLinks.request((CommandSender) context.getIssuer().raw())));
            // Premium-only commands answer with a teaser in this edition.
            teaser(plugin, "addons", "List the add-ons available and the ones installed");
            // Each teaser call registers a node under a premium command name with the given
            // description.
            teaser(plugin, "limits", "Reset a player's buy and sell limits");
            teaser(plugin, "stock", "Set an item's stock or restock it now");
            teaser(plugin, "audit", "Look for money loops in the prices");
        }
    }

    /**
     * Registers an admin-only node that accepts one optional argument and hands the issuer and the
     * node name to PremiumTeaser.feature, so the premium command names still resolve in this
     * edition.
     */
    private void teaser(final PhoenixShop plugin, final String name, final String description) {
        registerNode(CommandNode.builder(name)
                .description(description)
                .permission(Permissions.ADMIN.getPermission())
                .parameters(NodeParameter.builder("arguments", String.class).optional())
                .onExecute(context -> PremiumTeaser.feature(plugin, (CommandSender) context.getIssuer().raw(), name)));
    }

    /**
     * Builder for a chest shop edit node. It takes its name from the field's key, uses the
     * SIGN_SHOP permission and binds a ChestShopEditCommand to the field. Callers add the
     * parameters and register it.
     */
    private static CommandNode.CommandNodeBuilder edit(final PhoenixShop plugin, final ChestShopEditCommand.Field field, final String description) {
        return CommandNode.builder(field.key())
                .description(description)
                .permission(Permissions.SIGN_SHOP.getPermission())
                .onExecute(new ChestShopEditCommand(plugin, field));
    }

    /**
     * Builder shared by the quick buy and sell nodes. Shop, category and item are required and
     * each has its own completer, while amount is an optional Integer. The executor is wrapped by
     * the limited mode guard.
     */
    private static CommandNode.CommandNodeBuilder trade(final PhoenixShop plugin, final String name, final String description, final Permissions permission, final boolean buying) {
        return CommandNode.builder(name)
                .description(description)
                .permission(permission.getPermission())
                .parameter("shop", String.class, new ShopNames(plugin))
                .parameter("category", String.class, new CategoryNames(plugin))
                .parameter("item", String.class, new ItemNames(plugin))
                .parameters(NodeParameter.builder("amount", Integer.class).optional())
                .onExecute(plugin.getLimitedMode().guard(new TradeCommand(plugin, buying)));
    }

}
