/*
 * Builds a market menu that groups player shops selling the same item for the same currency and
 * lists those groups in a paginated list. onPrepare installs the Entries list, and its item
 * supplier is groups(view), so every refresh rebuilds the groups from the live shop manager.
 * onRender draws the close and order buttons. Clicking the order button moves the Order stored in
 * view metadata to the next value, resets the list to page 1 and refreshes the view, which
 * re-sorts the groups. Each entry shows the cheapest seller and best buyer from PriceStats, and a
 * left-click passes the group's item matcher to FindCommand.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ChestShopMarketMenuConfiguration;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public class ChestShopMarketLayout extends ShopLayout<ChestShopMarketMenuConfiguration> {

    private static final String MENU = "chest-shops/market";
    /**
     * View-metadata key under which the chosen Order is kept per open view, so it survives
     * re-renders of the same view.
     */
    private static final String ORDER = "chest-shop-market-order";
    /**
     * Placeholder in the order button's text that the rendered choice lines are passed in for.
     */
    private static final String CHOICES = "%choices%";

    private final FindCommand find;

    /**
     * Declaration order is the cycle order of the order button, and MOST_SHOPS is the default
     * wherever no order is stored.
     */
    public enum Order {
        MOST_SHOPS,
        NAME,
        CHEAPEST;

        String label() {
            // Builds the translation key from the constant name, for example MOST_SHOPS gives
            // "player-shops.market.orders.most-shops", and uses the first translated line.
            return Translations.t("player-shops.market.orders." + name().toLowerCase(Locale.ROOT).replace('_', '-'))[0];
        }
    }

    public ChestShopMarketLayout(final PhoenixShop shop, final FindCommand find) {
        super(shop, null, shop.getShopMenus().<ChestShopMarketMenuConfiguration>global(
                MENU, ChestShopMarketMenuConfiguration::new), null);
        this.find = find;
    }

    /**
     * Set in onPrepare and read by the order click to reset paging; the null check there covers a
     * click before any prepare.
     */
    private Entries entries;

    @Override
    protected Object[] placeholders(final Player viewer) {
        return new Object[] { "%player%", viewer.getName() };
    }

    @Override
    public void onPrepare(final ContainerView view) {
        // A fresh list is created on each prepare, and the field is pointed at it so later clicks
        // reset the list actually on screen.
        entries = new Entries();
        addComponent(view, entries);
    }

    @Override
    public void onRender(final RenderViewContext context) {
        super.onRender(context);
        final ContainerView view = context.getContainerView();
        final Order order = view.getMetadata(ORDER, Order.MOST_SHOPS);

        final List<String> choices = new ArrayList<>();
        for (final Order choice : Order.values()) {
            // One line per order, and only the current order uses the selected template, so the
            // viewer sees which order is active.
            choices.add(fill(choice == order ? config().getChoiceSelected() : config().getChoice(), context.getViewer(),
                    "%choice%", choice.label()));
        }

        render(context, config().getClose(), null, null, ctx -> {
            if (ctx.isLeftClick()) ctx.getViewer().closeInventory();
        });
        render(context, withLines(config().getOrder(), CHOICES, choices), null, null, ctx -> {
            if (!ctx.isLeftClick()) return;
            final Order[] all = Order.values();
            // Moves to the next order with wrap-around, for example CHEAPEST (ordinal 2) gives (2
            // + 1) % 3 = 0, which is MOST_SHOPS; paging restarts at page 1 because the sorted list
            // is different.
            view.setMetadata(ORDER, all[(order.ordinal() + 1) % all.length], true);
            if (entries != null) entries.setCurrentPage(1);
            view.updateView();
        });
    }

    private List<Group> groups(final ContainerView view) {
        final List<Group> groups = new ArrayList<>();
        for (final PlayerShop shop : shop.getPlayerShopsManager().all()) {
            // Shops that PriceStats does not count, or that have no sign, never enter a group.
            if (!PriceStats.counts(shop) || shop.getSign().isEmpty()) continue;
            final ItemStack unit = shop.unit();
            Group home = null;
            // Linear search for the first group with the same currency (case-insensitive) whose
            // matcher accepts this unit; the first shop of a group therefore fixes its unit,
            // matcher and name.
            for (final Group group : groups) {
                if (group.currency.equalsIgnoreCase(shop.getCurrency())
                        && group.match.test(unit)) {
                    home = group;
                    break;
                }
            }
            if (home == null) {
                home = new Group(unit, shop.getCurrency());
                groups.add(home);
            }
            home.shops.add(shop);
        }

        // Stats are computed only after every shop is assigned, then groups with neither sellers
        // nor buyers are dropped.
        for (final Group group : groups) group.stats = PriceStats.of(group.shops, group.currency);
        groups.removeIf(group -> group.stats.getSellers() + group.stats.getBuyers() == 0);

        groups.sort(comparator(view.getMetadata(ORDER, Order.MOST_SHOPS)));
        return groups;
    }

    private static Comparator<Group> comparator(final Order order) {
        final Comparator<Group> byName = Comparator.comparing(group -> group.name);
        return switch (order) {
            case NAME -> byName;
            // Groups without sellers get Double.MAX_VALUE so they sort last; for example a group
            // whose lowest buy is 5 comes before one with no sellers, and ties fall back to name.
            case CHEAPEST -> Comparator.<Group>comparingDouble(
                            group -> group.stats.getSellers() == 0 ? Double.MAX_VALUE : group.stats.getLowestBuy())
                    .thenComparing(byName);
            // Negating the shop count sorts descending, so a group of 7 shops comes before a group
            // of 3; equal counts sort by name.
            default -> Comparator.<Group>comparingInt(group -> -group.shops.size()).thenComparing(byName);
        };
    }

    private String price(final Group group, final double amount) {
        // Looks the currency up by the group's currency id and lets PlayerShop.format produce the
        // text.
        final Currency currency = shop.getCurrencies().get(group.currency);
        return PlayerShop.format(currency, amount);
    }

    @Getter
    private static final class Group {
        private final ItemStack unit;
        private final ItemMatch match;
        private final String currency;
        private final String name;
        private final List<PlayerShop> shops = new ArrayList<>();
        private PriceStats stats;

        Group(final ItemStack unit, final String currency) {
            this.unit = unit;
            this.match = ItemMatch.of(unit);
            this.currency = currency;
            // Sort key for name ordering: the item's display name with colour codes stripped,
            // lower-cased with English rules.
            this.name = ChatColor.stripColor(Text.itemName(unit)).toLowerCase(Locale.ENGLISH);
        }
    }

    private final class Entries extends SimplePaginatedList<Group> {

        Entries() {
            // Slots and paging buttons come from the menu's pagination settings, and rows come
            // from groups(view) on each render.
            super(ChestShopMarketLayout.this.config().getPagination().getSlots(),
                    paging(ChestShopMarketLayout.this.config().getPagination()),
                    ChestShopMarketLayout.this::groups);
            setOnItemRender((context, index, virtual, group) -> {
                final Player viewer = context.getViewer();
                final PriceStats stats = group.stats;
                // Uses the no-seller template when there is no cheapest shop; otherwise it fills
                // in the lowest buy price and that shop's owner.
                final String seller = stats.getCheapest() == null
                        ? fill(config().getNoSeller(), viewer)
                        : fill(config().getSeller(), viewer,
                                "%price%", price(group, stats.getLowestBuy()),
                                "%owner%", stats.getCheapest().getOwnerLabel());
                final String buyer = stats.getBestBuyer() == null
                        ? fill(config().getNoBuyer(), viewer)
                        : fill(config().getBuyer(), viewer,
                                "%price%", price(group, stats.getHighestSell()),
                                "%owner%", stats.getBestBuyer().getOwnerLabel());
                // One placeholder array is shared by the entry name and lore, so both can use the
                // same keys.
                final Object[] extra = {
                        "%item%", Text.itemName(group.unit),
                        "%seller%", seller, "%buyer%", buyer,
                        "%sellers%", stats.getSellers(), "%buyers%", stats.getBuyers() };
                virtual.withItem(group.unit)
                        .withDisplayName(fill(config().getEntryName(), viewer, extra))
                        .withLore(fill(config().getEntryLore(), viewer, extra))
                        .withFlag(ItemFlag.HIDE_ATTRIBUTES);
            });
            setOnItemClick((context, index, group) -> {
                // Only left-clicks search; the search label is the item name without colour codes,
                // and the group's matcher selects the shops.
                if (!context.isLeftClick()) return;
                final ItemMatch match = group.match;
                find.show(context.getViewer(), ChatColor.stripColor(Text.itemName(group.unit)),
                        match::test, unit -> false, null);
            });
        }

        @Override
        public void onRender(final RenderViewContext context) {
            super.onRender(context);
            // Runs after the list has drawn its entries, and draws the empty-state item only when
            // there are no groups at all.
            if (countMaxItems() == 0)
                ChestShopMarketLayout.this.render(context, config().getEmpty(), null, null, null);
        }
    }
}
