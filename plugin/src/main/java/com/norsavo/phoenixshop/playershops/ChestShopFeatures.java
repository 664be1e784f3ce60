/*
 * Wires the player shop features into the plugin. register sets up the editor screens, the staff
 * log listener, displays, claims, markers, and the purge and discount tasks, then hangs the chest
 * shop subcommands under the existing chest shop command tree. The feature objects stay in fields,
 * so reload can refresh displays and markers and unregister can stop or unregister each of them.
 * Because register assigns those fields one after another, an exception partway leaves the later
 * ones null, and the null checks in reload and unregister cover that case as well as calls made
 * before register. In the lite edition the market node is not registered, the purge task is not
 * started and the purge command answers with a premium teaser.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ChestShopCommand;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.integrations.ShopClaims;
import com.norsavo.phoenixshop.playershops.integrations.ShopMarkers;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.core.commands.NodeParameter;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.TabCompletes;

import java.util.Collections;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Registers and tears down the player shop features and their commands.
 */
public class ChestShopFeatures {

    /**
     * The plugin instance, through which every manager, settings object and command tree is
     * reached.
     */
    private final PhoenixShop shop;
    /**
     * The five feature fields below stay null until register assigns them.
     */
    private PlayerShopDisplays displays;
    private ShopClaims claims;
    private ShopMarkers markers;
    private PlayerShopPurge purge;
    private PlayerShopDiscounts discounts;

    public ChestShopFeatures(final PhoenixShop shop) {
        this.shop = shop;
    }

    /** Lines up the machinery and registers the commands. */
    public void register() throws Exception {
        // The same manager instance is handed to the staff log listener, the displays and the
        // markers.
        final PlayerShopsManager shops = shop.getPlayerShopsManager();

        // The editor screens and the staff log listener.
        shop.getEditorScreens().registerPlayerShop(EditorScreen.PLAYER_SHOP_STAFF, PlayerShopStaffLayout::new);
        shop.getEditorScreens().registerPlayerShop(EditorScreen.PLAYER_SHOP_HISTORY, PlayerShopHistoryLayout::new);
        shop.getEventBus().registerListener(new PlayerShopStaffLogs(shops));

        this.displays = new PlayerShopDisplays(shop, shops);
        this.displays.register();
        this.claims = new ShopClaims(shop);
        this.claims.register();
        this.markers = new ShopMarkers(shop, shops);
        this.markers.register();

        // The purge object is built in every edition, because unregister stops it and the non-lite
        // purge command is given it, but its task starts only outside lite.
        this.purge = new PlayerShopPurge(shop);
        if (!shop.isLite()) {
            this.purge.start();
        }
        // Unlike the purge, the discount task starts in every edition.
        this.discounts = new PlayerShopDiscounts(shop);
        this.discounts.start();

        // Commands come last because the purge node needs the purge object created above.
        registerCommands();
    }

    private void registerCommands() {
        // Every node below is added to this one existing chest shop command.
        final ChestShopCommand chestShop = shop.getChestShopCommands().getNodes();
        // One FindCommand instance serves both the find node and, outside lite, the market screen,
        // which is given it when opened.
        final FindCommand find = new FindCommand(shop);

        chestShop.registerNode(CommandNode.builder("list")
                .description("List every player shop, or search them")
                .permission(Permissions.SIGN_SHOP_LIST.getPermission())
                .parameters(NodeParameter.builder("search", String.class).optional())
                .onExecute(new PlayerShopListCommand(shop)));

        chestShop.registerNode(CommandNode.builder("find").description("Open a menu of the shops that sell or buy an item")
                .permission(Permissions.SIGN_SHOP_FIND.getPermission())
                .parameters(NodeParameter.builder("item", String.class).optional().onTabComplete(FindCommand.items(shop)),
                        NodeParameter.builder("mode", String.class).optional().onTabComplete(FindCommand.modes()))
                .onExecute(find));
        if (!shop.isLite()) {
            // Every item anyone stocks, with its cheapest seller and best buyer; not in the lite edition.
            chestShop.registerNode(CommandNode.builder("market")
                    .description("Open the market: every item with its cheapest seller and best buyer")
                    .permission(Permissions.SIGN_SHOP_FIND.getPermission())
                    .onExecute(context -> {
                        // The raw issuer is checked rather than cast, so an issuer that is neither
                        // a Player nor a CommandSender gets no reply at all.
                        final Object sender = context.getIssuer().raw();
                        if (sender instanceof final Player player) {
                            new ChestShopMarketLayout(shop, find).open(player);
                        } else if (sender instanceof final CommandSender notPlayer) {
                            notPlayer.sendMessage(Translations.t("only-players"));
                        }
                    }));
        }

        // Built as an anonymous subclass instead of through the builder so that hasPermission can
        // be overridden.
        chestShop.registerNode(new CommandNode("editor") {
            {
                setDescription("Open the editor of the chest shop you are looking at");
                setPermission(Permissions.SIGN_SHOP.getPermission());
                setExecution(new ChestShopEditorCommand(ChestShopFeatures.this.shop));
            }

            @Override
            public boolean hasPermission(final Actor issuer) {
                // Holders of ADMIN_SIGN pass even without SIGN_SHOP, which matches the admin
                // branch of ChestShopEditorCommand that opens other players' shops.
                return issuer.hasPermission(Permissions.ADMIN_SIGN.getPermission()) || super.hasPermission(issuer);
            }
        });
        // Players can hand over the shop they target with SIGN_SHOP_TRANSFER, while moving all of
        // a player's shops at once needs ADMIN_SIGN.
        chestShop.registerNode(CommandNode.builder("transfer").description("Hand the player shop you are looking at to another player")
                .permission(Permissions.SIGN_SHOP_TRANSFER.getPermission())
                .parameters(NodeParameter.builder("player", String.class).onTabComplete(TabCompletes.ONLINE_PLAYERS))
                .onExecute(new TransferCommand(shop)));
        chestShop.registerNode(CommandNode.builder("transferall").description("Move every player shop of one player to another")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("from", String.class).onTabComplete(TabCompletes.ONLINE_PLAYERS),
                        NodeParameter.builder("to", String.class).onTabComplete(TabCompletes.ONLINE_PLAYERS))
                .onExecute(new TransferAllCommand(shop)));

        // The days and confirm parameters are both optional here, and the executor decides what to
        // do when they are missing.
        chestShop.registerNode(CommandNode.builder("purge")
                .description("Remove the player shops of owners who stopped playing")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("days", String.class).optional(),
                        NodeParameter.builder("confirm", String.class).optional().onTabComplete(context -> Collections.singletonList("confirm")))
                .onExecute(shop.isLite()
                        ? (context -> PremiumTeaser.feature(shop, (CommandSender) context.getIssuer().raw(), "chest-shop-purge"))
                        : new PurgeCommand(shop, purge)));

        // The clean, removeall and removeworld nodes share CleanupCommand and differ only in the
        // Kind they pass.
        chestShop.registerNode(CommandNode.builder("clean").description("Remove the loaded player shops that have run out of stock")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("confirm", String.class).optional().onTabComplete(context -> Collections.singletonList("confirm")))
                .onExecute(new CleanupCommand(shop, CleanupCommand.Kind.CLEAN)));
        chestShop.registerNode(CommandNode.builder("removeall").description("Remove every player shop of one player")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("player", String.class).onTabComplete(CleanupCommand.owners(shop)),
                        NodeParameter.builder("confirm", String.class).optional().onTabComplete(context -> Collections.singletonList("confirm")))
                .onExecute(new CleanupCommand(shop, CleanupCommand.Kind.PLAYER)));
        // Ban and unban share BanCommand, where true bans and false unbans, and they also share
        // its player tab completion.
        chestShop.registerNode(CommandNode.builder("ban").description("Stop a player from making and using chest shops")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("player", String.class).onTabComplete(BanCommand.players(shop)))
                .onExecute(new BanCommand(shop, true)));
        chestShop.registerNode(CommandNode.builder("unban").description("Let a player make and use chest shops again")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("player", String.class).onTabComplete(BanCommand.players(shop)))
                .onExecute(new BanCommand(shop, false)));
        chestShop.registerNode(CommandNode.builder("removeworld").description("Remove every chest shop in one world, admin shops included")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("world", String.class).onTabComplete(CleanupCommand.worlds()),
                        NodeParameter.builder("confirm", String.class).optional().onTabComplete(context -> Collections.singletonList("confirm")))
                .onExecute(new CleanupCommand(shop, CleanupCommand.Kind.WORLD)));

        // The groups read their names once the shops are loaded, which they are by now.
        final ChestShopGroups groups = new ChestShopGroups(shop);
        // A single groups instance, loaded once here, backs both the group and setgroup nodes and
        // all of their tab completers.
        groups.load();
        chestShop.registerNode(CommandNode.builder("group").description("Enable, disable, list, visit or remove the chest shops of a group")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("group", String.class).onTabComplete(ChestShopGroupCommand.names(groups)),
                        NodeParameter.builder("action", String.class).onTabComplete(context -> ChestShopGroupCommand.ACTIONS),
                        NodeParameter.builder("extra", String.class).optional().onTabComplete(ChestShopGroupCommand.extras(groups)))
                .onExecute(new ChestShopGroupCommand(shop, groups)));
        chestShop.registerNode(CommandNode.builder("setgroup").description("Put the chest shop you are looking at in a group, or take it out with none")
                .permission(Permissions.ADMIN_SIGN.getPermission())
                .parameters(NodeParameter.builder("group", String.class).onTabComplete(ChestShopGroupCommand.namesOrNone(groups)))
                .onExecute(new ChestShopGroupCommand.Assign(shop, groups)));
    }

    /** Refreshes every shop's display and the markers. */
    public void reload() {
        // Displays are refreshed one shop at a time over every shop the manager holds. If register
        // has not created the displays, the loop is skipped.
        if (this.displays != null) {
            for (final PlayerShop playerShop : shop.getPlayerShopsManager().all()) {
                this.displays.update(playerShop);
            }
        }
        if (this.markers != null) {
            // Markers refresh as a whole rather than per shop.
            this.markers.refresh();
        }
    }

    /** Stops everything this class started. */
    public void unregister() {
        // The purge and discount tasks are stopped first, then the manager's listeners are
        // cleared, and then the displays, markers and claims are unregistered.
        if (this.purge != null) {
            this.purge.stop();
        }
        if (this.discounts != null) {
            this.discounts.stop();
        }
        // This clearing runs without a null check, so it happens even if register never ran.
        this.shop.getPlayerShopsManager().clearListeners();
        if (this.displays != null) {
            this.displays.unregister();
        }
        if (this.markers != null) {
            this.markers.unregister();
        }
        if (this.claims != null) {
            this.claims.unregister();
        }
    }

}
