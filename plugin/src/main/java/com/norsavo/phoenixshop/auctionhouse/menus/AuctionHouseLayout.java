/*
 * Drives the auction house browser. shown() filters the manager's listings by the optional seller,
 * the category, the listing type and the search text, sorts them with the chosen order, and caches
 * the result keyed on the manager's version and every filter field. onRender draws the search,
 * category, type, order and my-auctions buttons. Each click changes one filter field and calls
 * restart, or reopens the menu after text input, so the next shown() call sees a changed key and
 * rebuilds the list. placeholders() fills the counts and search text shown on the buttons.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionInput;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The auction house. In the lite edition the listing type filter is hidden; otherwise every filter
 * is shown. A category set to "all" matches every listing.
 */
public class AuctionHouseLayout extends ListingsLayout<AuctionHouseMenuConfiguration> {

    private static final String MENU = "auction-house/main";

    public enum Type {
        ALL, BUY_NOW, AUCTIONS;

        String label() {
            // The key is built from the name, e.g. BUY_NOW becomes auction-house.types.buy-now,
            // and only the first translated line is used.
            return Translations.t("auction-house.types." + name().toLowerCase(Locale.ROOT).replace('_', '-'))[0];
        }

        boolean matches(final Listing listing) {
            // ALL accepts everything. Otherwise the two booleans must agree, so AUCTIONS keeps
            // listings where isAuction is true and BUY_NOW keeps those where it is false.
            return this == ALL || (this == AUCTIONS) == listing.isAuction();
        }
    }

    public enum Order {
        NEWEST, ENDING_SOON, PRICE_LOW, PRICE_HIGH, NAME;

        String label() {
            return Translations.t("auction-house.orders." + name().toLowerCase(Locale.ROOT).replace('_', '-'))[0];
        }

        Comparator<Listing> comparator() {
            return switch (this) {
                // Newest first.
                case NEWEST -> Comparator.comparingLong(Listing::getCreated).reversed();
                case ENDING_SOON -> Comparator.comparingLong(Listing::getEnds);
                // Price orders compare unit price. A stack of 4 for 100 (25 each) sorts below a
                // single item for 30.
                case PRICE_LOW -> Comparator.comparingDouble(AuctionHouseLayout::unit);
                case PRICE_HIGH -> Comparator.comparingDouble(AuctionHouseLayout::unit).reversed();
                // The name passes through Text.strip and is lowercased before comparing, so letter
                // case does not affect the order.
                case NAME -> Comparator.comparing(listing -> Text.strip(listing.displayName()).toLowerCase(Locale.ROOT));
            };
        }
    }

    /**
     * The value "all" disables the category filter; any other value must equal
     * manager.categoryOf(listing).
     */
    String category = "all";
    Type type = Type.ALL;
    Order order = Order.NEWEST;
    // Lowercased once, it only changes when the player edits the search.
    String search;
    /**
     * When non-null, only listings where isSeller(seller) is true are shown. It is fixed for the
     * life of this layout, so it is not part of the cache key.
     */
    private final UUID seller;

    // The filtered view is built once and reused until something it depends on changes.
    private java.util.List<Listing> cached;
    /**
     * These fields record the inputs used to build cached. shown() compares each one with the
     * current value and rebuilds on any difference.
     */
    private long cachedVersion;
    private String cachedCategory;
    private Type cachedType;
    private Order cachedOrder;
    private String cachedSearch;

    public AuctionHouseLayout(final PhoenixShop shop, final AuctionManager manager, final String search,
                              final UUID seller) {
        super(shop, manager, shop.getShopMenus()
                .global(MENU, AuctionHouseMenuConfiguration::new), null);
        this.search = clean(search);
        this.seller = seller;
    }

    static String clean(final String search) {
        // Null or blank input becomes null, meaning no search. Otherwise the text is trimmed and
        // lowercased, e.g. "  Diamond " becomes "diamond".
        return (search == null || search.trim().isEmpty()) ? null : search.trim().toLowerCase(Locale.ROOT);
    }

    private static double unit(final Listing listing) {
        // Math.max makes an amount of zero divide by 1 instead.
        return listing.shownPrice() / Math.max(1, listing.getAmount());
    }

    @Override
    protected boolean openForm(final Player viewer) {
        return AuctionForms.browse(shop, this, viewer);
    }

    @Override
    protected Object[] placeholders(final Player viewer) {
        // The array holds placeholder and value pairs; %search% shows the configured noSearch text
        // while no search is set.
        return new Object[]{"%player%", viewer.getName(), "%search%",
                search == null ? config().getNoSearch() : search,
                "%listings%", String.valueOf(manager.countListings(viewer.getUniqueId())), "%limit%", limit(viewer),
                "%waiting%", String.valueOf(manager.claimsOf(viewer.getUniqueId()).size())};
    }

    private String limit(final Player viewer) {
        final int limit = manager.limitOf(viewer);
        // Integer.MAX_VALUE is shown as an infinity sign rather than as a number.
        return limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
    }

    @Override
    protected java.util.List<Listing> shown(final Player viewer) {
        final long version = manager.version();
        // category and search go through Objects.equals because search can be null.
        if (cached != null && cachedVersion == version && Objects.equals(cachedCategory, category)
                && cachedType == type && cachedOrder == order && Objects.equals(cachedSearch, search)) {
            return cached;
        }
        final java.util.List<Listing> shown = new java.util.ArrayList<>();
        for (final Listing listing : manager.listings()) {
            if (seller != null && !listing.isSeller(seller)) {
                continue;
            }
            if (!"all".equals(category) && !manager.categoryOf(listing).equals(category)) {
                continue;
            }
            if (!type.matches(listing) || (search != null && !listing.matchesSearch(search))) {
                continue;
            }
            shown.add(listing);
        }
        // The list is sorted after filtering, and later cache hits return this same list object,
        // so every caller shares it.
        shown.sort(order.comparator());
        cached = shown;
        cachedVersion = version;
        cachedCategory = category;
        cachedType = type;
        cachedOrder = order;
        cachedSearch = search;
        return shown;
    }

    @Override
    public void onRender(final RenderViewContext context) {
        super.onRender(context);
        final ContainerView view = context.getContainerView();
        final Player viewer = context.getViewer();
        final AuctionHouseMenuConfiguration config = config();

        renderExit(context);

        render(context, config.getSearch(), null, null, ctx -> {
            // Right click clears the search at once. Left click asks for text; a null answer
            // leaves the search unchanged, but the menu is reopened either way.
            if (ctx.isRightClick()) {
                search = null;
                restart(view);
            } else if (ctx.isLeftClick()) {
                AuctionInput.ask(shop, viewer, "auction-house.input.search", search, new Object[0],
                        input -> {
                            if (input != null) {
                                search = clean(input);
                            }
                            open(viewer);
                        });
            }
        });

        // Category ids are read on each render, so stepping follows the manager's current
        // categories.
        final String[] categories = manager.categoryIds().toArray(new String[0]);
        render(context, withLines(config.getCategory(), "%choices%",
                        choices(viewer, categories, category, manager::categoryLabel,
                                config.getChoice(), config.getChoiceSelected())),
                manager.categoryIcon(category), null, ctx -> {
                    if (ctx.isLeftClick() || ctx.isRightClick()) {
                        // Right click steps back through the categories and left click steps
                        // forward, passing -1 or 1 to step.
                        category = step(categories, category, ctx.isRightClick() ? -1 : 1);
                        restart(view);
                    }
                });

        // In the lite edition, fillGap takes the type button's place and nothing changes type, so
        // it stays ALL.
        if (!shop.isLite()) {
            render(context, withLines(config.getListingType(), "%choices%",
                            choices(viewer, Type.values(), type, Type::label, config.getChoice(),
                                    config.getChoiceSelected())),
                    null, null, ctx -> {
                        if (ctx.isLeftClick()) {
                            type = step(Type.values(), type, 1);
                            restart(view);
                        }
                    });
        } else {
            fillGap(context, config.getListingType());
        }
        render(context, withLines(config.getOrder(), "%choices%",
                        choices(viewer, Order.values(), order, Order::label, config.getChoice(),
                                config.getChoiceSelected())),
                null, null, ctx -> {
                    if (ctx.isLeftClick()) {
                        order = step(Order.values(), order, 1);
                        restart(view);
                    }
                });

        render(context, config.getListings(), null, null, ctx -> {
            if (ctx.isLeftClick()) {
                new MyListingsLayout(shop, manager, this).open(viewer);
            }
        });
    }

    @Override
    protected void renderExit(final RenderViewContext context) {
        render(context, config().getClose(), null, null, ctx -> {
            if (ctx.isLeftClick()) {
                ctx.getViewer().closeInventory();
            }
        });
    }
}
