/*
 * Opens one fixed shop, and optionally one fixed category, under its own command label through the
 * shared OpenCommand. The shop and category are kept as identifiers and resolved on every
 * execution, so if they no longer exist the sender gets an unknown-shop or unknown-category
 * message. When no category is fixed, the first argument may name a category. The next argument,
 * or the first one when no category was named, may name an online player to open the shop for. Tab
 * completion follows the same argument layout.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.subcommands.OpenCommand;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShopAliasCommand extends ServerCommand {

    private final PhoenixShop plugin;
    private final OpenCommand open;
    @Getter
    private final String label;
    /**
     * Shop identifier that this label opens. ShopAliasCommands compares it without regard to case
     * to decide whether the registration is still current.
     */
    @Getter
    private final String shop;
    /**
     * Null means the alias opens the shop itself and lets the first argument pick a category.
     */
    @Getter
    private final String category;

    public ShopAliasCommand(final PhoenixShop plugin, final OpenCommand open, final String label, final String shop) {
        this(plugin, open, label, shop, null);
    }

    public ShopAliasCommand(final PhoenixShop plugin, final OpenCommand open, final String label, final String shop, final String category) {
        super(label);
        this.plugin = plugin;
        this.open = open;
        this.label = label;
        this.shop = shop;
        this.category = category;
        setDescription(category == null
                ? "Open the " + shop + " shop"
                : "Open the " + category + " category of the " + shop + " shop");
    }

    @Override
    public boolean execute(final ServerCommandManager manager, final CommandSender sender, final String label, final String[] args) {
        Shop shop = plugin.getShopsManager().get(this.shop);
        if (shop == null) {
            sender.sendMessage(Translations.t("unknown-shop", "%shop%", this.shop));
            return true;
        }
        // A fixed category that the shop no longer has stops the command. Without a fixed
        // category, category stays null here.
        Category category = this.category == null ? null : shop.getCategory(this.category);
        if (this.category != null && category == null) {
            sender.sendMessage(Translations.t("unknown-category", "%shop%", this.shop, "%category%", this.category));
            return true;
        }
        // next is the index of the player argument. It is 0, or 1 once args[0] has been taken as a
        // category.
        int next = 0;
        // For example, on a shop with a category named ores, "ores Steve" opens ores for Steve. If
        // the shop has no category named Steve, "Steve" alone is treated as a player name.
        if (this.category == null && args.length > 0 && shop.getCategory(args[0]) != null) {
            category = shop.getCategory(args[0]);
            next = 1;
        }
        // When no player argument is left, the shop opens for the sender with a null target.
        // Arguments after the player argument are ignored.
        if (args.length <= next) {
            open.open(sender, shop, category, null);
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[next]);
        if (target == null) {
            sender.sendMessage(Translations.t("unknown-player", "%player%", args[next]));
            return true;
        }
        open.open(sender, shop, category, target);
        return true;
    }

    @Override
    public List<String> tabComplete(final ServerCommandManager manager, final CommandSender sender, final String label, final String[] args) {
        Shop shop = plugin.getShopsManager().get(this.shop);
        // afterCategory is true only while the second argument is typed and the first one named a
        // category of this shop. In that case only players are suggested.
        boolean afterCategory = args.length == 2 && this.category == null && shop != null
                && shop.getCategory(args[0]) != null;
        if (args.length != 1 && !afterCategory) {
            return Collections.emptyList();
        }
        // Matching checks whether each name starts with the last argument, ignoring case.
        String typed = args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        // Categories are offered only for the first argument of a shop-level alias, and only those
        // that are enabled and not hidden. Online players follow them in the same list.
        if (args.length == 1 && this.category == null && shop != null) {
            for (Category category : shop.getCategories()) {
                if (category.isEnabled() && !category.isHidden() && category.getIdentifier().toLowerCase().startsWith(typed)) {
                    names.add(category.getIdentifier());
                }
            }
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().toLowerCase().startsWith(typed)) {
                names.add(online.getName());
            }
        }
        return names;
    }

}
