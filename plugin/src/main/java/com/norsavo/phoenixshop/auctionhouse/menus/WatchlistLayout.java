/*
 * Shows a player's watched auction listings, soonest-ending first, in a menu built on the shared
 * listings layout. The constructor loads a global menu configuration by key. `shown` supplies the
 * sorted listings, `placeholders` supplies the player name, and `onRender` adds an exit control
 * after the base rendering.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;

import java.util.Comparator;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * The listings the player watches, soonest-ending first.
 */
public class WatchlistLayout extends ListingsLayout<WatchlistMenuConfiguration> {

    private static final String MENU = "auction-house/watchlist";

    public WatchlistLayout(PhoenixShop plugin, AuctionManager manager, ContainerLayout parent) {
        super(plugin, manager, plugin.getShopMenus().global(MENU, WatchlistMenuConfiguration::new), parent);
    }

    @Override
    protected boolean openForm(Player player) {
        return AuctionForms.watchlist(shop, this, player);
    }

    @Override
    protected Object[] placeholders(Player player) {
        // Flat token/value pair: `%player%` is replaced by the viewer's name.
        return new Object[]{"%player%", player.getName()};
    }

    @Override
    protected List<Listing> shown(Player player) {
        List<Listing> listings = manager.watchedBy(player.getUniqueId());
        // Sorts in place by end time, ascending; ends of 500 and 200 put the 200 listing first.
        listings.sort(Comparator.comparingLong(Listing::getEnds));
        return listings;
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        // Runs after the base render, so the exit control is added once the listings are drawn.
        renderExit(context);
    }
}
