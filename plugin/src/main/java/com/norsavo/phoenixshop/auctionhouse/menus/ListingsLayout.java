/*
 * Shared base for the auction pages that list active listings. The subclass supplies the rows
 * through shown(), Entries pages through them, and each entry's lore is built from the page's
 * template plus the clicks that apply to that viewer. A click goes through clicked(). It checks
 * the listing is still active, then dispatches on click type and role: admin removal, watch
 * toggling, previews, the seller's cancel, bids, or whole or partial buys. Every change goes
 * through a ConfirmMenu, and accepting or declining it re-opens this page. Custom bids and amounts
 * are first asked for with AuctionInput.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionInput;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ConfirmMenu;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Everything the listing pages share: a paginated list, the click dispatch, and the buy/bid
 * confirm flows. A page only brings the rows it shows.
 */
public abstract class ListingsLayout<T extends ListingEntriesMenuConfiguration> extends ShopLayout<T> {
    protected static final String CHOICES = "%choices%";

    protected final AuctionManager manager;
    protected final ContainerLayout parent;
    /**
     * Set in onPrepare and null until then, which restart checks for.
     */
    private Entries entries;
    /** The page the Bedrock form shows (see {@link AuctionForms}), counted from 0. */
    int formPage;

    protected ListingsLayout(PhoenixShop shop, AuctionManager manager, T config, ContainerLayout parent) {
        super(shop, null, config, null);
        this.manager = manager;
        this.parent = parent;
    }

    /**
     * The rows this page displays for the viewer.
     */
    protected abstract List<Listing> shown(Player viewer);

    @Override
    public void onPrepare(ContainerView view) {
        this.entries = new Entries();
        addComponent(view, entries);
    }

    /**
     * Pages here start at 1, unlike formPage, which starts at 0. The view is redrawn so the first
     * page shows right away.
     */
    protected void restart(ContainerView view) {
        if (entries != null) entries.setCurrentPage(1);
        view.updateView();
    }

    protected void renderExit(RenderViewContext context) {
        if (parent == null) {
            render(context, config().getClose(), null, null, c -> { if (c.isLeftClick()) c.getViewer().closeInventory(); });
            return;
        }
        render(context, config().getBack(), null, null, c -> {
            if (c.isLeftClick()) parent.open(c.getViewer());
        });
    }

    /**
     * The whole choice row: every option, with the current one shown as selected.
     */
    protected <E> List<String> choices(Player viewer, E[] all, E current, Function<E, String> label,
                                       String choice, String selected) {
        // Objects.equals picks the selected template, so a null current only matches a null
        // option.
        List<String> lines = new ArrayList<>();
        for (E option : all)
            lines.add(fill(Objects.equals(option, current) ? selected : choice, viewer, "%choice%", label.apply(option)));
        return lines;
    }

    /**
     * Cycles through the options, wrapping both ways. For example, with 3 options at index 0, by
     * -1 gives floorMod(-1, 3) = 2. An option not in the array resets to all[0], and an empty
     * array throws.
     */
    protected static <E> E step(E[] all, E current, int by) {
        for (int i = 0; i < all.length; i++) {
            if (Objects.equals(all[i], current)) return all[Math.floorMod(i + by, all.length)];
        }
        return all[0];
    }

    private Object[] values(Listing listing) {
        // Time left is clamped, so an expired listing shows a duration of 0 rather than a negative
        // one.
        long left = Math.max(0L, listing.getEnds() - System.currentTimeMillis());
        // The divisor is at least 1, which avoids dividing by zero on an amount of 0. For example,
        // 100 for 4 items shows 25 each.
        double each = listing.getPrice() / Math.max(1, listing.getAmount());
        // These are key/value pairs for fill. A missing bidder becomes an empty string, so
        // %bidder% never prints null.
        return new Object[]{"%seller%", listing.getSellerName(), "%price%", manager.format(listing.getCurrency(), listing.getPrice()),
                "%each%", manager.format(listing.getCurrency(), each), "%bid%", manager.format(listing.getCurrency(), listing.shownPrice()),
                "%bidder%", listing.getBidderName() == null ? "" : listing.getBidderName(), "%bids%", String.valueOf(listing.getBids()),
                "%next%", manager.format(listing.getCurrency(), manager.nextBid(listing)),
                "%time%", Translations.duration(left), "%amount%", String.valueOf(listing.getAmount()),
                "%item%", listing.displayName()};
    }

    /**
     * The item's own lore followed by the page's template, with the clicks that apply to this
     * entry. "%clicks%" drops the click lines in; an "%each%" line is left out for a single item,
     * and a "%bid%" line becomes the highest or the starting bid.
     */
    private List<String> lore(Player viewer, Listing listing) {
        T config = config();
        Object[] values = values(listing);
        List<String> clicks = new ArrayList<>();
        // The seller is only offered cancelling, never buying or bidding on their own listing.
        boolean seller = listing.isSeller(viewer.getUniqueId());
        if (seller) {
            clicks.add(config.getOwn());
            clicks.add(manager.mayCancel(listing) ? config.getClickCancel() : config.getCannotCancel());
        } else if (listing.isAuction()) {
            clicks.add(config.getClickBid());
            clicks.add(config.getClickBidCustom());
        } else {
            clicks.add(config.getClickBuy());
            if (partial(listing)) clicks.add(config.getClickBuyPart());
        }
        // A shulker box or a bundle adds the preview hint, whatever the viewer's role.
        if (isShulker(listing.getItem()) || listing.isBundle()) clicks.add(config.getClickPreview());
        if (!seller && !shop.isLite())
            clicks.add(manager.isWatching(viewer.getUniqueId(), listing) ? config.getClickUnwatch() : config.getClickWatch());
        if (viewer.hasPermission("phoenixshop.auction.admin")) clicks.add(config.getClickRemove());

        List<String> lines = new ArrayList<>();
        // Markers are matched after trimming, so one is only recognised when it stands alone on
        // its line. Any other text on a marker line keeps it from being treated as a marker.
        for (String line : listing.isAuction() ? config.getAuctionLore() : config.getBuyNowLore()) {
            String trimmed = line.trim();
            if ("%clicks%".equals(trimmed)) {
                lines.addAll(clicks);
            } else if ("%each%".equals(trimmed)) {
                if (listing.getAmount() > 1) lines.add(config.getEach());
            } else if ("%bid%".equals(trimmed)) {
                lines.add(listing.hasBids() ? config.getHighestBid() : config.getStartingBid());
            } else {
                lines.add(line);
            }
        }

        // The item's own lore comes first, with the filled template appended after it.
        List<String> lore = loreOf(listing.getItem());
        lore.addAll(fill(lines, viewer, values));
        return lore;
    }

    /**
     * Partial buys need the feature turned on, a non-bundle listing and more than one item. A
     * bundle is always bought whole.
     */
    boolean partial(Listing listing) {
        return manager.getConfiguration().isPartialBuys() && !listing.isBundle() && listing.getAmount() > 1;
    }

    static boolean isShulker(ItemStack item) {
        // A null item, or meta that is not a block state holding a shulker box, gives false.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta instanceof BlockStateMeta && ((BlockStateMeta) meta).hasBlockState()
                && ((BlockStateMeta) meta).getBlockState() instanceof ShulkerBox;
    }

    private void clicked(ClickViewContext context, Listing listing) {
        Player viewer = context.getViewer();
        // The listing may have ended since the page was drawn.
        if (!manager.isActive(listing)) {
            viewer.sendMessage(Translations.t("auction-house.gone"));
            context.getContainerView().updateView();
            return;
        }
        boolean shift = context.isShiftClick();
        // Q: admin removal, for any listing.
        if (context.getClick() == ClickType.DROP) {
            if (viewer.hasPermission("phoenixshop.auction.admin")) {
                confirm(viewer, listing, AuctionConfirmMenuConfiguration.Kind.REMOVE,
                        manager.format(listing.getCurrency(), listing.shownPrice()),
                        () -> manager.remove(viewer, listing));
            }
            return;
        }
        // Shift + right-click: toggle the watch flag, not on own listings and not in lite.
        if (shift && context.isRightClick()) {
            if (!listing.isSeller(viewer.getUniqueId()) && !shop.isLite()) {
                manager.toggleWatch(viewer, listing);
                context.getContainerView().updateView();
            }
            return;
        }
        // Shift + left-click: preview the contents (a bundle shows its items, a shulker its box).
        if (shift && context.isLeftClick() && listing.isBundle()) {
            new PreviewLayout(shop, listing.getItem(), listing.getBundle(), this).open(viewer);
            return;
        }
        if (shift && context.isLeftClick() && isShulker(listing.getItem())) {
            new PreviewLayout(shop, listing.getItem(), this).open(viewer);
            return;
        }
        // Any other shift-click, such as shift-left on a plain item, is ignored, so it never buys
        // or bids by accident.
        if (shift) return;
        if (listing.isSeller(viewer.getUniqueId())) {
            // The seller can only cancel, and only with a left-click.
            if (!context.isLeftClick()) return;
            if (!manager.mayCancel(listing)) {
                viewer.sendMessage(Translations.t("auction-house.cancel-has-bids"));
                return;
            }
            confirm(viewer, listing, AuctionConfirmMenuConfiguration.Kind.CANCEL,
                    manager.format(listing.getCurrency(), listing.shownPrice()),
                    () -> manager.cancel(viewer, listing));
            return;
        }
        if (listing.isAuction()) {
            if (context.isLeftClick()) {
                // A left-click bids exactly the minimum next bid.
                confirmBid(viewer, listing, manager.nextBid(listing));
            } else if (context.isRightClick()) {
                // The minimum next bid as the default; no or invalid input re-opens the page.
                AuctionInput.ask(shop, viewer, "auction-house.input.bid", Amounts.format(manager.nextBid(listing)),
                        new Object[]{"%min%", manager.format(listing.getCurrency(), manager.nextBid(listing))}, input -> {
                    // A negative value means no input or what Amounts.parse gave back. Either way
                    // the page is re-opened, and a message is sent only when something was typed.
                    double bid = input == null ? -1 : Amounts.parse(input);
                    if (input != null && bid < 0) viewer.sendMessage(Translations.t("auction-house.invalid-number"));
                    if (bid < 0) {
                        open(viewer);
                        return;
                    }
                    confirmBid(viewer, listing, bid);
                });
            }
            return;
        }
        if (context.isLeftClick()) {
            // A left-click always buys the whole stack, even when partial buys are allowed.
            confirmBuy(viewer, listing, listing.getAmount());
        } else if (context.isRightClick() && partial(listing)) {
            // The whole stack as the default; an amount out of range re-opens the page.
            AuctionInput.ask(shop, viewer, "auction-house.input.amount", String.valueOf(listing.getAmount()),
                    new Object[]{"%max%", String.valueOf(listing.getAmount())}, input -> {
                // A null or unparsable input gives -1, which the range check below treats as
                // invalid.
                int amount = parseCount(input);
                if (input != null && (amount < 1 || amount > listing.getAmount()))
                    viewer.sendMessage(Translations.t("auction-house.bad-amount",
                            "%max%", String.valueOf(listing.getAmount())));
                if (amount < 1 || amount > listing.getAmount()) {
                    open(viewer);
                    return;
                }
                confirmBuy(viewer, listing, amount);
            });
        }
    }

    /**
     * Surrounding whitespace is trimmed. Null or anything that is not an int gives -1.
     */
    static int parseCount(String input) {
        if (input == null) return -1;
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private void confirmBuy(Player viewer, Listing listing, int amount) {
        // The full stack pays the exact price; a part is priced pro rata and rounded up as
        // AuctionManager.buy charges it, e.g. 3 of 10 at 100 costs 30.
        Currency currency = manager.currency(listing.getCurrency());
        // The price is multiplied before dividing by the stack size. Without a currency object the
        // unrounded part is charged.
        double part = listing.getPrice() * amount / listing.getAmount();
        double cost = amount == listing.getAmount() ? listing.getPrice()
                : currency == null ? part : currency.round(part, true);
        // The shown clone carries the chosen amount, so the confirm menu displays the part being
        // bought.
        ItemStack shown = listing.getItem().clone();
        shown.setAmount(amount);
        confirm(viewer, shown, listing, AuctionConfirmMenuConfiguration.Kind.BUY,
                manager.format(listing.getCurrency(), cost), amount, () -> manager.buy(viewer, listing, amount));
    }

    private void confirmBid(Player viewer, Listing listing, double bid) {
        confirm(viewer, listing, AuctionConfirmMenuConfiguration.Kind.BID,
                manager.format(listing.getCurrency(), bid), () -> manager.bid(viewer, listing, bid));
    }

    private void confirm(Player viewer, Listing listing, AuctionConfirmMenuConfiguration.Kind kind, String price, Runnable accepted) {
        // The whole stack and its full amount are shown.
        confirm(viewer, listing.getItem().clone(), listing, kind, price, listing.getAmount(), accepted);
    }

    private void confirm(Player viewer, ItemStack shown, Listing listing, AuctionConfirmMenuConfiguration.Kind kind,
                         String price, int amount, Runnable accepted) {
        // Each Kind has its own configuration file.
        AuctionConfirmMenuConfiguration configuration = shop.getShopMenus()
                .global(kind.getFile(), () -> new AuctionConfirmMenuConfiguration(kind));
        new ConfirmMenu(shop, configuration, shown, new Object[]{"%amount%", String.valueOf(amount),
                "%item%", Text.itemName(shown), "%price%", price,
                "%seller%", listing.getSellerName(), "%player%", viewer.getName()}, () -> {
            // The action runs first, then this page re-opens so it reflects the result. Declining
            // only re-opens.
            accepted.run();
            open(viewer);
        }, () -> open(viewer)).open(viewer);
    }

    private final class Entries extends SimplePaginatedList<Listing> {
        Entries() {
            // Rows come from shown() for the view's own viewer, so each viewer can see a different
            // set.
            super(config().getPagination().getSlots(), ListingsLayout.paging(config().getPagination()),
                    view -> shown(view.getViewer()));
            // The clone keeps the added lore and flags off the listing's stored item.
            setOnItemRender((context, index, virtual, listing) -> virtual
                    .withItem(listing.getItem().clone())
                    .withLore(ListingsLayout.this.lore(context.getViewer(), listing))
                    .withFlag(ItemFlag.HIDE_ATTRIBUTES));
            setOnItemClick((context, index, listing) -> clicked(context, listing));
        }

        @Override
        public void onRender(RenderViewContext context) {
            super.onRender(context);
            // When shown() gives no rows, the empty marker is drawn over the list area.
            if (countMaxItems() == 0) ListingsLayout.this.render(context, config().getEmpty(), null, null, null);
        }
    }
}
