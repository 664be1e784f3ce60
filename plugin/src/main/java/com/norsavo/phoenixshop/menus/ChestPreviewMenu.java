/*
 * Shows one item from a player shop in a menu built from the shared chest-preview configuration.
 * The constructor looks that configuration up through the plugin's shop menus, passing
 * ChestPreviewMenuConfiguration::new as its factory, and keeps the shop and the item. The
 * placeholders method supplies text substitutions. onRender draws the base layout and then the
 * item itself.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.util.Text;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ChestPreviewMenu extends ShopLayout<ChestPreviewMenuConfiguration> {

    private static final String MENU = "chest-preview";

    private final PlayerShop chest;
    private final ItemStack shown;

    public ChestPreviewMenu(PhoenixShop plugin, PlayerShop chest, ItemStack shown) {
        super(plugin, null, plugin.getShopMenus().global(MENU, ChestPreviewMenuConfiguration::new), null);
        this.chest = chest;
        this.shown = shown;
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // The array alternates key and value. %item% is the coloured name with its colour codes
        // stripped by ChatColor.
        return new Object[]{
                "%player%", viewer.getName(),
                "%item_colored%", Text.itemName(shown),
                "%item%", ChatColor.stripColor(Text.itemName(shown)),
                "%owner%", chest.getOwnerLabel()
        };
    }

    @Override
    public void onPrepare(ContainerView view) {
    }

    @Override
    public void onRender(RenderViewContext context) {
        // The base layout is rendered first, so the shown item is drawn after it, using the
        // configured item entry.
        super.onRender(context);
        render(context, config().getItem(), shown, null, null);
    }

}
