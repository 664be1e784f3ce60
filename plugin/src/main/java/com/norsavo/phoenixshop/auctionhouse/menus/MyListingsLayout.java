/*
 * Builds the player's own-auctions menu on top of ListingsLayout. The base class receives the
 * shared listings-menu configuration and takes its entries from shown, which sorts the player's
 * listings newest first. placeholders fills item text with counts of waiting claims and watched
 * listings, recomputed each time it is called. onRender lets the base draw first, then adds an
 * exit button and buttons that open the collection, history and watchlist layouts with this layout
 * as their parent, so those screens can return here.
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
 * The player's auctions tab — their own listings, newest first, plus buttons for the
 * collection bin, their history and their watchlist.
 */
public class MyListingsLayout extends ListingsLayout<MyListingsMenuConfiguration> {

    /**
     * Key under which the configuration is fetched from the global shop menus, with
     * MyListingsMenuConfiguration::new as the factory passed alongside it.
     */
    private static final String MENU = "auction-house/listings";

    public MyListingsLayout(PhoenixShop plugin, AuctionManager manager, ContainerLayout parent) {
        super(plugin, manager, plugin.getShopMenus().global(MENU, MyListingsMenuConfiguration::new),
                parent);
    }

    @Override
    protected boolean openForm(Player player) {
        return AuctionForms.myListings(shop, this, player);
    }

    @Override
    protected Object[] placeholders(Player player) {
        // Entries alternate key and value. The counts are the sizes of the manager's collections
        // at call time, so three unclaimed entries in the collection bin give %waiting% the value
        // "3".
        return new Object[] {
                "%player%", player.getName(),
                "%waiting%", String.valueOf(manager.claimsOf(player.getUniqueId()).size()),
                "%watching%", String.valueOf(manager.watchedBy(player.getUniqueId()).size())
        };
    }

    @Override
    protected List<Listing> shown(Player player) {
        // The list is sorted in place, so listingsOf must hand back a mutable list; sort on an
        // unmodifiable one throws UnsupportedOperationException.
        List<Listing> shown = manager.listingsOf(player.getUniqueId());
        // Reversing the ascending order puts larger created values first, so a listing created at
        // 200 comes before one created at 100.
        shown.sort(Comparator.comparingLong(Listing::getCreated).reversed());
        return shown;
    }

    @Override
    public void onRender(RenderViewContext context) {
        // The base render runs before the buttons below are added.
        super.onRender(context);
        Player player = context.getViewer();
        renderExit(context);

        // Only left clicks act, and each click builds a new CollectionLayout rather than reusing
        // one.
        render(context, config().getCollection(), null, null, ctx -> {
            if (ctx.isLeftClick()) {
                new CollectionLayout(shop, manager, this).open(player);
            }
        });
        render(context, config().getHistory(), null, null, ctx -> {
            if (ctx.isLeftClick()) {
                HistoryLayout.open(shop, manager, player, this);
            }
        });

        // In the lite edition the watchlist button is not rendered; fillGap is called with its
        // configuration instead.
        if (!shop.isLite()) {
            render(context, config().getWatchlist(), null, null, ctx -> {
                if (ctx.isLeftClick()) {
                    new WatchlistLayout(shop, manager, this).open(player);
                }
            });
        } else {
            fillGap(context, config().getWatchlist());
        }
    }
}
