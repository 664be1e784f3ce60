package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ChestShopHistoryMenuConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Browses the trades a player shop has seen, buys and sells both, newest first.
 */
public class PlayerShopHistoryLayout extends ChestShopMenuLayout<ChestShopHistoryMenuConfiguration> {

    /** Menu configuration name. */
    public static final String MENU = "chest-shops/history";

    /**
     * Metadata key that keeps one TradeList per view, so reopening reuses it.
     */
    private static final String LIST = "player-shop-history-list";

    private final PlayerShop model;

    /**
     * Creates the layout for one shop's history.
     *
     * @param shop   the plugin
     * @param model  the shop whose history is shown
     * @param parent the layout to return to
     */
    public PlayerShopHistoryLayout(PhoenixShop shop, PlayerShop model, ContainerLayout parent) {
        // Builds the shared history menu configuration on first use.
        super(shop, shop.getShopMenus().global(MENU, ChestShopHistoryMenuConfiguration::new), parent);
        this.model = model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepare(ContainerView view) {
        addFillers(view);
        addBack(view, config.getBack());

        // An empty history never builds the paginated list; the empty-state item takes its place,
        // or nothing does.
        if (model.getHistory().isEmpty()) {
            // Empty-state item, shown only when enabled.
            if (shown(config.getEmpty())) {
                addComponent(view, createComponent(config.getEmpty().getSlot(), data(config.getEmpty())));
            }
            return;
        }
        // The list is created only once for each view and then reused from the view's metadata.
        addComponent(view, view.computeMetadataIfAbsent(LIST, () -> new TradeList()));
    }

    // Newest first.
    private List<PlayerShopTrade> newestFirst() {
        // Works on a copy, so the shop's stored history is never reversed. Trades are assumed to
        // be stored oldest first.
        List<PlayerShopTrade> history = new ArrayList<>(model.getHistory());
        Collections.reverse(history);
        return history;
    }

    // One entry per trade, styled by whether it was bought or sold; the time is the trade's own, not now.
    private class TradeList extends SimplePaginatedList<PlayerShopTrade> {
        TradeList() {
            // Each page render re-reads the history, so trades added since the menu opened appear.
            super(config.getPagination().getSlots(), paging(config.getPagination()), ignored -> newestFirst());
            // SimpleDateFormat is not thread-safe, so each list gets its own instance.
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            setOnItemRender((context, index, virtual, trade) -> {
                ContainerItemsConfiguration.NonSlotItemConfiguration entry = trade.isBought()
                        ? config.getBought()
                        : config.getSold();
                ItemStack item = icon(entry);
                // Placeholder and value pairs, in order; for example "%amount%" becomes 16 for a
                // trade of 16.
                Object[] pairs = new Object[]{
                        "%player%",
                        trade.getPlayer(),
                        "%amount%",
                        trade.getAmount(),
                        "%item%",
                        model.getItemName(),
                        "%price%",
                        trade.getPrice(),
                        "%time%",
                        date.format(new Date(trade.getTime()))
                };
                // Falls back to paper when the configured icon cannot be built.
                virtual.withItem(item == null ? new ItemStack(Material.PAPER) : item)
                        .withDisplayName(fill(entry.getDisplayName(), pairs))
                        .withLore(LoreBuilder.builder(PlayerShopHistoryLayout.this).description(lines(entry.getLore(), pairs)).build());
            });
        }
    }
}
