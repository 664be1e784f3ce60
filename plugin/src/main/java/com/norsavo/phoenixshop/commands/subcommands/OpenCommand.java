package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.menus.CategoryMenu;
import com.norsavo.phoenixshop.menus.ShopMenu;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.util.Text;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code open <tienda> [categoría] [player]}
 *
 * <p>Con categoría abre ese nivel. Con jugador abre la tienda para otro, lo que
 * pide el permiso de abrir para otros.
 */
@RequiredArgsConstructor
public class OpenCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();

        String identifier = context.getComputedParameter("shop", String.class);
        String categoryName = context.getComputedParameter("category", String.class);
        String playerName = context.getComputedParameter("player", String.class);

        Shop shop = plugin.getShopsManager().get(identifier);
        if (shop == null) {
            sender.sendMessage(Translations.t("unknown-shop", "%shop%", identifier));
            return;
        }

        Category category = null;
        Player target = null;
        // An empty category argument is treated as absent.
        if (categoryName != null && !categoryName.isEmpty()) {
            category = shop.getCategory(categoryName);
            if (category == null) {
                // Si no es una categoría y no hay tercer argumento, el segundo
                // puede ser el nombre de un jugador.
                target = playerName == null ? Bukkit.getPlayerExact(categoryName) : null;
                if (target == null) {
                    sender.sendMessage(Translations.t("unknown-category",
                            "%shop%", shop.getIdentifier(), "%category%", categoryName));
                    return;
                }
            }
        }

        // An explicit player argument takes over from a player name given in the category slot.
        if (playerName != null && !playerName.isEmpty()) {
            target = Bukkit.getPlayerExact(playerName);
            if (target == null) {
                sender.sendMessage(Translations.t("unknown-player", "%player%", playerName));
                return;
            }
        }

        open(sender, shop, category, target);
    }

    /**
     * Abre la tienda, o la categoría dada, para quien escribe o para un tercero.
     */
    public void open(CommandSender sender, Shop shop, Category category, Player target) {
        // In limited mode the refusal is already handled and nothing opens.
        if (plugin.getLimitedMode().refuses(sender)) return;

        // Sin categoría se abre la tienda entera.
        if (category == null) {
            open(sender, shop, target);
            return;
        }

        Player viewer = viewerOf(sender, target);
        if (viewer == null) return;
        // Shop restrictions apply only when players open for themselves; opening for someone else
        // skips them.
        if (viewer == sender && !shop.isOpenTo(viewer)) {
            plugin.getShopFacade().refuseOpen(shop, viewer);
            return;
        }

        // Primero se comprueba la tienda.
        ShopFacade.Problem problem = plugin.getShopFacade().check(shop);
        if (problem != null) {
            report(sender, shop.getIdentifier(), problem);
            return;
        }

        // Cada nivel hasta la raíz tiene que estar activo y abierto al viewer;
        // el conjunto corta los ciclos.
        Set<Category> seen = new HashSet<Category>();
        // Walks from the chosen category up through its parents; a repeated category ends the
        // walk.
        for (Category step = category; step != null; step = shop.getParent(step)) {
            if (!seen.add(step)) break;
            if (!step.isEnabled()) {
                sender.sendMessage(Translations.t("category-disabled", "%category%", Text.color(step.getDisplayName())));
                return;
            }
            // A closed level both denies the viewer's transaction on the shop and sends the
            // refusal for that category.
            if (!plugin.getShopFacade().isOpenTo(viewer, step)) {
                plugin.getTransactionFacade().deny(viewer, shop);
                plugin.getShopFacade().refuseOpen(step, viewer);
                return;
            }
        }

        CategoryMenu.chain(plugin, shop, category).open(viewer);

        // When opening for someone else, the sender is told it was done.
        if (viewer != sender) {
            sender.sendMessage(Translations.t("opened-category-for",
                    "%player%", viewer.getName(),
                    "%shop%", shop.getIdentifier(),
                    "%category%", category.getIdentifier()));
        }
    }

    /** Quién ve la tienda: el propio ejecutor, o un tercero con permiso. */
    private Player viewerOf(CommandSender sender, Player target) {
        if (target == null) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(Translations.t("only-players"));
                return null;
            }
            return (Player) sender;
        }
        // Opening for another player needs the open-for-others permission, whatever the target's
        // own access.
        if (!Permissions.OPEN_FOR_OTHERS.has(sender)) {
            sender.sendMessage(Translations.t("no-permission", "%permission%", Permissions.OPEN_FOR_OTHERS.getPermission()));
            return null;
        }
        return target;
    }

    public void open(CommandSender sender, Shop shop, Player target) {
        Player viewer = viewerOf(sender, target);
        if (viewer == null) return;

        // Las restricciones de la tienda solo se miran cuando uno se la abre a
        // sí mismo.
        if (viewer == sender && !shop.isOpenTo(viewer)) {
            plugin.getShopFacade().refuseOpen(shop, viewer);
            return;
        }

        if (!open(sender, viewer, shop)) return; // el fallo ya se le dijo a quien teclea
        if (viewer != sender) {
            sender.sendMessage(Translations.t("opened-for", "%player%", viewer.getName(), "%shop%", shop.getIdentifier()));
        }
    }

    private boolean open(CommandSender sender, Player viewer, Shop shop) {
        // Si la tienda tiene un problema se avisa a quien escribió el comando.
        ShopFacade.Problem problem = plugin.getShopFacade().check(shop);
        if (problem != null) {
            report(sender, shop.getIdentifier(), problem);
            return false;
        }

        new ShopMenu(plugin, shop).open(viewer);
        return true;
    }

    private void report(CommandSender sender, String identifier, ShopFacade.Problem problem) {
        switch (problem.getKind()) {
            case DISABLED:
                sender.sendMessage(Translations.t("shop-disabled", "%shop%", identifier));
                break;
            case UNKNOWN_CURRENCY:
                sender.sendMessage(Translations.t("shop-unknown-currency", "%shop%", identifier, "%currency%", problem.getCurrency()));
                break;
            default:
                // Any other kind is reported as a currency whose plugin is missing; the currency
                // must be registered for getPluginName to be read.
                sender.sendMessage(Translations.t("shop-currency-missing", "%shop%", identifier,
                        "%currency%", problem.getCurrency(), "%plugin%",
                        plugin.getCurrencies().get(problem.getCurrency()).getPluginName()));
                break;
        }
    }
}
