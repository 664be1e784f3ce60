/*
 * Builds the logs menu for one player shop: fillers and a back button, then either a configured
 * empty-state item when the shop has no staff logs or a paginated list of them. The list reads the
 * logs newest first through newestFirst and renders each one with the added or removed item
 * configuration. Placeholders are filled from the log's player, amount, item and formatted time.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ChestShopLogsMenuConfiguration;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Lists a player shop's staff log newest first: who moved stock in or out,
 * how much, of what, and when.
 */
public class PlayerShopLogsLayout extends ChestShopMenuLayout<ChestShopLogsMenuConfiguration> {

    public static final String MENU = "chest-shops/logs";
    private static final String LIST = "player-shop-logs-list";

    private final PlayerShop model;

    public PlayerShopLogsLayout(PhoenixShop plugin, PlayerShop model, ContainerLayout parent) {
        super(plugin, plugin.getShopMenus().global(MENU, ChestShopLogsMenuConfiguration::new), parent);
        this.model = model;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addFillers(view);
        addBack(view, config.getBack());
        // When there are no logs, the empty item is placed only if it is shown, and the early
        // return keeps the list from being added at all.
        if (model.getStaffLogs().isEmpty()) {
            if (shown(config.getEmpty())) {
                addComponent(view, createComponent(config.getEmpty().getSlot(), data(config.getEmpty())));
            }
            return;
        }
        // The list is kept in the view's metadata under LIST and is built only when none is stored
        // there yet.
        addComponent(view, view.computeMetadataIfAbsent(LIST, LogList::new));
    }

    /**
     * The stored order is oldest first; staff read the newest movement first.
     */
    private List<PlayerShopLog> newestFirst() {
        // Reversing a copy leaves the shop's stored list in order: stored [a, b, c] is shown as
        // [c, b, a].
        List<PlayerShopLog> logs = new ArrayList<>(model.getStaffLogs());
        Collections.reverse(logs);
        return logs;
    }

    private class LogList extends SimplePaginatedList<PlayerShopLog> {

        LogList() {
            super(config.getPagination().getSlots(), paging(config.getPagination()),
                    view -> newestFirst());
            // One formatter is shared by every render of this list and uses the JVM's default time
            // zone, so a log time of 0 prints as 1970-01-01 00:00 under UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            setOnItemRender((context, slot, item, log) -> {
                ContainerItemsConfiguration.NonSlotItemConfiguration entry = log.isAdded() ? config.getAdded() : config.getRemoved();
                // Placeholder names and their values alternate in the array, which is the form
                // fill and lines take here.
                Object[] pairs = { "%player%", log.getPlayer(), "%amount%", log.getAmount(),
                        "%item%", log.getItem(), "%time%", format.format(new Date(log.getTime())) };
                // The stack size is clamped to 1..64: an amount of 200 shows 64, 0 shows 1, and 12
                // shows 12.
                item.withItem(icon(log, entry))
                        .withAmount(Math.max(1, Math.min(64, log.getAmount())))
                        .withDisplayName(fill(entry.getDisplayName(), pairs))
                        .withLore(LoreBuilder.builder(PlayerShopLogsLayout.this)
                                .description(lines(entry.getLore(), pairs))
                                .build());
            });
        }
    }

    /**
     * The log's material name is matched first. If it is null or does not match, the entry's
     * configured icon is used, and a plain chest is the last fallback.
     */
    private static ItemStack icon(PlayerShopLog log, ContainerItemsConfiguration.NonSlotItemConfiguration entry) {
        ItemStack item = Optional.ofNullable(log.getMaterial()).flatMap(Materials::match)
                .map(ItemStack::new).orElse(null);
        if (item != null) return item;
        ItemStack fallback = icon(entry);
        return fallback == null ? new ItemStack(Material.CHEST) : fallback;
    }
}
