/*
 * Builds the Bedrock form screens of the auction house, each from the state held in a layout
 * object: browsing with filters, a player's own listings, the watchlist, one listing's details,
 * the collection of claims, the trade history and the sell form. Most screens are simple forms
 * assembled through the nested Buttons helper, which pairs each button with a Runnable by
 * position, so the order buttons are added is the order their actions are looked up. Buying,
 * bidding, cancelling and removing all pass through one confirm modal that re-checks the listing
 * is still active before and after the player answers, then hands the action to the
 * AuctionManager. Form callbacks do their work inside BedrockForms.sync, and state that must
 * survive a reopen (page number, filters, sell parameters) is written back into the layout before
 * it is opened again.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionInput;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.auctionhouse.model.Sale;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.menus.BedrockForms;
import com.norsavo.phoenixshop.menus.BedrockIcons;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;

/**
 * The Bedrock form screens of the auction house (see {@link BedrockForms}):
 * browse, filters, my listings, the watchlist, a listing's details with the
 * bid/buy/cancel/remove flows, the collection, the history and the sell form.
 * Form buttons carry no lore, so the details screens show the item's own lore
 * as plain text.
 */
final class AuctionForms {

    /**
     * Entries per form page, used for both the listings pager and the collection pager; with 20, a
     * list of 45 entries spans three pages.
     */
    private static final int PAGE = 20;
    /**
     * Common prefix of every auction-house translation key on these screens, so a key such as
     * "browse.title" resolves to the full key under this prefix.
     */
    private static final String KEY = "bedrock.auction-house.";

    /**
     * Only static screen builders live here, so the class is never instantiated.
     */
    private AuctionForms() {}

    // --- browse ---------------------------------------------------------------

    static boolean browse(PhoenixShop plugin, AuctionHouseLayout layout, Player viewer) {
        // The browse screen: an info block in the form content, then fixed navigation buttons,
        // then the current page of listings and its pager, and last the optional switch to chest
        // menus.
        var manager = layout.manager;
        UUID me = viewer.getUniqueId();
        // The number of claims waiting to be collected is computed once and reused in both the
        // info line and the collection button label.
        int waiting = manager.claimsOf(me).size();
        // The listing count is turned into a string once because the same value fills the info
        // line and the my-listings button.
        String listings = String.valueOf(manager.countListings(me));
        String limit = limit(manager, viewer);
        List<String> content = new ArrayList<>();
        content.add(BedrockForms.line(KEY + "browse.info", "%listings%", listings, "%limit%", limit,
                "%waiting%", waiting));
        content.add(BedrockForms.line(KEY + "browse.filters", "%category%",
                Text.strip(manager.categoryLabel(layout.category)), "%order%", Text.strip(layout.order.label())));
        // Lite mode has no listing-type filter, so the type line is left out here just as the type
        // dropdown is left out of the filters form.
        if (!plugin.isLite())
            content.add(BedrockForms.line(KEY + "browse.type", "%type%", Text.strip(layout.type.label())));
        // The search line only appears while a search term is set; a null search means no text
        // filter.
        if (layout.search != null)
            content.add(BedrockForms.line(KEY + "browse.search", "%search%", layout.search));
        // Button order matters: Buttons maps the clicked index back to the action added at the
        // same position, so the fixed buttons come first, then entries and pager, then the opt-out
        // switch.
        Buttons buttons = new Buttons(plugin, viewer, BedrockForms.line(KEY + "browse.title"));
        buttons.add(BedrockForms.line(KEY + "browse.filters-button"), icon(plugin, Material.HOPPER),
                () -> filters(plugin, layout, viewer));
        buttons.add(BedrockForms.line(KEY + "browse.sell"), icon(plugin, Material.GOLD_INGOT),
                () -> SellLayout.open(plugin, manager, viewer, layout));
        buttons.add(BedrockForms.line(KEY + "browse.my-listings", "%listings%", listings, "%limit%", limit),
                icon(plugin, Material.WRITABLE_BOOK),
                () -> new MyListingsLayout(plugin, manager, layout).open(viewer));
        buttons.add(BedrockForms.line(KEY + "browse.collection", "%waiting%", waiting),
                icon(plugin, Material.CHEST), () -> new CollectionLayout(plugin, manager, layout).open(viewer));
        if (!plugin.isLite())
            buttons.add(BedrockForms.line(KEY + "browse.watchlist", "%watching%", manager.watchedBy(me).size()),
                    icon(plugin, Material.ENDER_EYE),
                    () -> new WatchlistLayout(plugin, manager, layout).open(viewer));
        buttons.add(BedrockForms.line(KEY + "browse.history"), icon(plugin, Material.BOOK),
                () -> HistoryLayout.open(plugin, manager, viewer, layout));
        // The entries go after the navigation buttons so the navigation sits at the top whatever
        // page is shown.
        entries(plugin, layout, viewer, layout.shown(viewer), buttons, content);
        if (plugin.getConfiguration().isBedrockOptOut()) {
            // Offered only when the configuration allows opting out; the flag is stored before the
            // layout is reopened, so the reopen runs after the new setting is in place.
            buttons.add(BedrockForms.line("bedrock.switch-to-chest"), null, () -> {
                Bedrock.setOptedOut(plugin, viewer, true);
                viewer.sendMessage(Translations.t("bedrock.opt-out.to-chest"));
                layout.open(viewer);
            });
        }
        // Returns whatever BedrockForms.send reports for this form.
        return buttons.send(content);
    }

    static boolean myListings(PhoenixShop plugin, MyListingsLayout layout, Player viewer) {
        var manager = layout.manager;
        UUID me = viewer.getUniqueId();
        List<String> content = new ArrayList<>();
        // Same counts as the browse info line, recomputed here because this screen is opened on
        // its own.
        content.add(BedrockForms.line(KEY + "my-listings.info",
                "%listings%", manager.countListings(me), "%limit%", limit(manager, viewer),
                "%waiting%", manager.claimsOf(me).size()));
        // Rendering is shared with the watchlist through list, which adds the entries, the pager
        // and a back button.
        return list(plugin, layout, viewer, BedrockForms.line(KEY + "my-listings.title"), content);
    }

    static boolean watchlist(PhoenixShop plugin, WatchlistLayout layout, Player viewer) {
        List<String> content = new ArrayList<>();
        List<Listing> shown = layout.shown(viewer);
        // The count comes from the listings actually shown by the layout, not from the manager's
        // watch set, so it matches the buttons below it.
        content.add(BedrockForms.line(KEY + "watchlist.info", "%watching%", shown.size()));
        return list(plugin, layout, viewer, BedrockForms.line(KEY + "watchlist.title"), content);
    }

    /**
     * A listings page with the shared pager — the my-listings screen and the
     * watchlist render through here.
     */
    private static boolean list(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            String title, List<String> content) {
        // Unlike browse, these screens have no fixed navigation buttons; entries come first and
        // back comes last.
        Buttons buttons = new Buttons(plugin, viewer, title);
        entries(plugin, layout, viewer, layout.shown(viewer), buttons, content);
        // Without a parent layout there is nowhere to go back to, so the back button is left out.
        if (layout.parent != null)
            buttons.add(BedrockForms.line("bedrock.back"), null, () -> layout.parent.open(viewer));
        return buttons.send(content);
    }

    /**
     * Adds the paging header and one button per visible entry to {@code
     * buttons}/{@code content} — shared by browse and list screens.  Paging
     * buttons re-open the layout themselves (the parent stays unchanged).
     */
    private static void entries(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            List<Listing> shown, Buttons buttons, List<String> content) {
        // An empty list resets the stored page to 0, so that when listings appear again the screen
        // starts on the first page rather than a stale one.
        if (shown.isEmpty()) {
            layout.formPage = 0;
            content.add(BedrockForms.line(KEY + "empty"));
            return;
        }
        // Ceiling division: 45 entries with 20 per page gives (45 + 19) / 20 = 3 pages, and 40
        // entries gives exactly 2.
        int pages = (shown.size() + PAGE - 1) / PAGE;
        // The stored page is clamped into the valid range, since the list may have shrunk since it
        // was saved; with 3 pages a stored page 5 becomes 2 and a negative one becomes 0.
        int page = Math.max(0, Math.min(layout.formPage, pages - 1));
        // The last index is exclusive and capped at the list size; for page 2 of 45 entries the
        // loop runs indices 40 to 44.
        int end = Math.min(shown.size(), (page + 1) * PAGE);
        // The clamped page is written back so the pager closures and the next render start from a
        // valid value.
        layout.formPage = page;
        // The page header is only shown when there is more than one page.
        if (pages > 1)
            content.add(BedrockForms.line(KEY + "page", "%page%", page + 1, "%pages%", pages));
        for (int index = page * PAGE; index < end; index++) {
            Listing listing = shown.get(index);
            // Each entry button captures its own listing; details re-checks whether the listing is
            // still active before showing anything, so a stale button lands on the "gone" message.
            buttons.add(entry(layout.manager, listing),
                    BedrockIcons.of(plugin, listing.getItem(), false),
                    () -> details(plugin, layout, viewer, listing));
        }
        // The pager closures capture the page as rendered, store the neighbouring page in the
        // layout and reopen it, which re-runs this method with the new formPage.
        if (page > 0)
            buttons.add(BedrockForms.line(KEY + "previous"), null, () -> {
                layout.formPage = page - 1;
                layout.open(viewer);
            });
        if (page + 1 < pages)
            buttons.add(BedrockForms.line(KEY + "next"), null, () -> {
                layout.formPage = page + 1;
                layout.open(viewer);
            });
    }

    /**
     * Two-line button text: the amount and name on top, then the price line underneath, joined by
     * a newline.
     */
    private static String entry(AuctionManager manager, Listing listing) {
        // Auctions show the listing's shownPrice, while buy-now listings show the fixed getPrice;
        // both lines name the seller.
        String price = listing.isAuction()
                ? BedrockForms.line(KEY + "entry.auction", "%bid%",
                        manager.format(listing.getCurrency(), listing.shownPrice()),
                        "%seller%", listing.getSellerName())
                : BedrockForms.line(KEY + "entry.buy-now", "%price%",
                        manager.format(listing.getCurrency(), listing.getPrice()),
                        "%seller%", listing.getSellerName());
        return BedrockForms.line(KEY + "entry.name", "%amount%", listing.getAmount(), "%item%",
                listing.displayName()) + "\n" + price;
    }

    // --- filters -------------------------------------------------------------

    static boolean filters(PhoenixShop plugin, AuctionHouseLayout layout, Player viewer) {
        var manager = layout.manager;
        boolean lite = plugin.isLite();
        // The category dropdown is built in the order of categoryIds, and the answer is mapped
        // back through the same list by index, so both must use this one list.
        List<String> categories = manager.categoryIds();
        List<String> categoryLabels = new ArrayList<>();
        List<String> typeLabels = new ArrayList<>();
        List<String> orderLabels = new ArrayList<>();
        for (String id : categories)
            categoryLabels.add(BedrockForms.text(Text.strip(manager.categoryLabel(id))));
        for (AuctionHouseLayout.Type type : AuctionHouseLayout.Type.values())
            typeLabels.add(BedrockForms.text(Text.strip(type.label())));
        for (AuctionHouseLayout.Order order : AuctionHouseLayout.Order.values())
            orderLabels.add(BedrockForms.text(Text.strip(order.label())));
        // An unknown or missing category gives indexOf -1, which is raised to 0 so the dropdown
        // defaults to the first category.
        var form = CustomForm.builder().title(BedrockForms.line(KEY + "filters.title"))
                .dropdown(BedrockForms.line(KEY + "filters.category"), categoryLabels,
                        Math.max(0, categories.indexOf(layout.category)));
        // The type dropdown is only added outside lite mode; the result handler must skip reading
        // it under the same condition.
        if (!lite)
            form.dropdown(BedrockForms.line(KEY + "filters.type"), typeLabels, layout.type.ordinal());
        // The order dropdown defaults to the enum ordinal, so its labels are listed in the enum's
        // declared order to keep indices aligned.
        form.dropdown(BedrockForms.line(KEY + "filters.order"), orderLabels, layout.order.ordinal())
                .input(BedrockForms.line(KEY + "filters.search"),
                        BedrockForms.line(KEY + "filters.search-placeholder"),
                        layout.search == null ? "" : layout.search);
        // Cumulus hands back component values in the order they were added, so these reads must
        // follow category, type (when not lite), order, then search.
        form.validResultHandler(response -> {
            int category = response.asDropdown();
            // In lite mode no type value is read; -1 then fails the range check below and the
            // layout keeps its current type.
            int type = lite ? -1 : response.asDropdown();
            int order = response.asDropdown();
            String search = response.asInput();
            // The layout is changed inside BedrockForms.sync rather than directly in the form
            // callback.
            BedrockForms.sync(plugin, viewer, () -> {
                // Out-of-range indices are ignored, keeping the previous choice instead of
                // throwing.
                if (category >= 0 && category < categories.size())
                    layout.category = categories.get(category);
                if (type >= 0 && type < AuctionHouseLayout.Type.values().length)
                    layout.type = AuctionHouseLayout.Type.values()[type];
                if (order >= 0 && order < AuctionHouseLayout.Order.values().length)
                    layout.order = AuctionHouseLayout.Order.values()[order];
                // The search text goes through AuctionHouseLayout.clean before it is stored.
                layout.search = AuctionHouseLayout.clean(search);
                // Changing filters resets to the first page, since the old page number may not
                // exist in the new result set.
                layout.formPage = 0;
                layout.open(viewer);
            });
        });
        return BedrockForms.send(plugin, viewer, form.build());
    }

    // --- details --------------------------------------------------------------

    static void details(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer, Listing listing) {
        var manager = layout.manager;
        // The listing may have sold, ended or been removed since the button was drawn; in that
        // case the player gets the "gone" message and the listings screen instead.
        if (!manager.isActive(listing)) {
            gone(layout, viewer);
            return;
        }
        String currency = listing.getCurrency();
        boolean seller = listing.isSeller(viewer.getUniqueId());
        int amount = listing.getAmount();
        List<String> content = new ArrayList<>();
        content.add(BedrockForms.line(KEY + "details.amount", "%amount%", amount));
        if (listing.isAuction()) {
            // Auctions show either the highest bid or the starting bid depending on whether any
            // bids exist; with no bidder the bidder placeholder is filled with an empty string.
            content.add(BedrockForms.line(
                    listing.hasBids() ? KEY + "details.highest-bid" : KEY + "details.starting-bid",
                    "%bid%", manager.format(currency, listing.shownPrice()),
                    "%bidder%", listing.getBidderName() == null ? "" : listing.getBidderName()));
            // The minimum next bid comes from the manager, along with the bid count.
            content.add(BedrockForms.line(KEY + "details.next-bid", "%next%",
                    manager.format(currency, manager.nextBid(listing)), "%bids%", listing.getBids()));
        } else {
            content.add(BedrockForms.line(KEY + "details.price", "%price%",
                    manager.format(currency, listing.getPrice())));
            // A per-item price is only added for stacks above one; 40.0 for 8 items shows 5.0
            // each.
            if (amount > 1)
                content.add(BedrockForms.line(KEY + "details.each", "%each%",
                        manager.format(currency, listing.getPrice() / amount)));
        }
        content.add(BedrockForms.line(KEY + "details.seller", "%seller%", listing.getSellerName()));
        // Remaining time is clamped at zero so a listing past its end shows no negative duration.
        content.add(BedrockForms.line(KEY + "details.time", "%time%",
                Translations.duration(Math.max(0L, listing.getEnds() - System.currentTimeMillis()))));
        // The item's lore follows a blank separator line, since form buttons cannot show lore.
        List<String> lore = lore(listing.getItem());
        if (!lore.isEmpty()) {
            content.add("");
            for (String line : lore)
                content.add(BedrockForms.text(line));
        }
        Buttons buttons = new Buttons(plugin, viewer, BedrockForms.text(listing.displayName()));
        String item = Text.strip(listing.displayName());
        // Sellers only ever get the cancel flow (or a note that they cannot cancel); the bid and
        // buy buttons are offered to everyone else.
        if (seller) {
            if (manager.mayCancel(listing))
                buttons.add(BedrockForms.line(KEY + "details.cancel"), null,
                        () -> confirm(plugin, layout, viewer, listing,
                                BedrockForms.line(KEY + "confirm.cancel", "%amount%", amount, "%item%", item),
                                () -> manager.cancel(viewer, listing)));
            else {
                content.add("");
                content.add(BedrockForms.line(KEY + "details.cannot-cancel"));
            }
        } else if (listing.isAuction()) {
            // The next bid is computed when the screen is built, and that same amount is shown on
            // the button and passed on to confirmBid and manager.bid.
            double next = manager.nextBid(listing);
            buttons.add(BedrockForms.line(KEY + "details.bid", "%next%", manager.format(currency, next)),
                    null, () -> confirmBid(plugin, layout, viewer, listing, next));
            buttons.add(BedrockForms.line(KEY + "details.custom-bid"), null,
                    () -> customBid(plugin, layout, viewer, listing));
        } else {
            buttons.add(BedrockForms.line(KEY + "details.buy-all", "%amount%", amount, "%price%",
                    manager.format(currency, listing.getPrice())), null,
                    () -> confirmBuy(plugin, layout, viewer, listing, amount));
            // Partial buying is offered only when the layout's partial check allows it for this
            // listing.
            if (layout.partial(listing))
                buttons.add(BedrockForms.line(KEY + "details.buy-part"), null,
                        () -> buyPart(plugin, layout, viewer, listing));
        }
        // The contents view is offered for shulker boxes and bundles, the two kinds whose insides
        // can be read.
        if (ListingsLayout.isShulker(listing.getItem()) || listing.isBundle())
            buttons.add(BedrockForms.line(KEY + "details.contents"), null,
                    () -> contents(plugin, layout, viewer, listing));
        // Watching is hidden for sellers and in lite mode; the label reflects the current watch
        // state when the screen is built.
        if (!seller && !plugin.isLite())
            buttons.add(BedrockForms.line(
                            manager.isWatching(viewer.getUniqueId(), listing) ? KEY + "details.unwatch"
                                    : KEY + "details.watch"),
                    null, () -> {
                        // Re-check: the listing may have sold while the menu
                        // was open.
                        if (!manager.isActive(listing)) {
                            gone(layout, viewer);
                            return;
                        }
                        manager.toggleWatch(viewer, listing);
                        // Reopening details after the toggle redraws the button with the flipped
                        // watch or unwatch label.
                        details(plugin, layout, viewer, listing);
                    });
        // Admin removal is shown to anyone holding this permission, including the seller,
        // alongside the other buttons.
        if (viewer.hasPermission("phoenixshop.auction.admin"))
            buttons.add(BedrockForms.line(KEY + "details.remove"), null,
                    () -> confirm(plugin, layout, viewer, listing,
                            BedrockForms.line(KEY + "confirm.remove", "%amount%", amount,
                                    "%item%", item, "%seller%", listing.getSellerName()),
                            () -> manager.remove(viewer, listing)));
        // Back returns to the listings screen this listing was opened from.
        buttons.add(BedrockForms.line("bedrock.back"), null, () -> layout.open(viewer));
        buttons.send(content);
    }

    /** Asks for a typed bid amount, then confirms it. */
    private static void customBid(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing) {
        var manager = layout.manager;
        if (!manager.isActive(listing)) {
            gone(layout, viewer);
            return;
        }
        // The next bid is both the prefilled input text and the minimum quoted in the prompt.
        double next = manager.nextBid(listing);
        AuctionInput.ask(plugin, viewer, "auction-house.input.bid", Amounts.format(next),
                new Object[] {"%min%", manager.format(listing.getCurrency(), next)}, input -> {
                    // A null input is treated as the prompt being cancelled, returning to the
                    // details screen without a message.
                    if (input == null) {
                        details(plugin, layout, viewer, listing);
                        return;
                    }
                    // A negative parse result counts as invalid input; anything else goes to the
                    // confirmation, and the manager's bid call decides whether the amount is
                    // acceptable.
                    double bid = Amounts.parse(input);
                    if (bid < 0) {
                        viewer.sendMessage(Translations.t("auction-house.invalid-number"));
                        details(plugin, layout, viewer, listing);
                        return;
                    }
                    confirmBid(plugin, layout, viewer, listing, bid);
                });
    }

    private static void buyPart(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing) {
        var manager = layout.manager;
        if (!manager.isActive(listing)) {
            gone(layout, viewer);
            return;
        }
        // The slider runs from 1 to the listed amount and starts at the full stack.
        int most = listing.getAmount();
        var form = CustomForm.builder()
                .title(BedrockForms.line(KEY + "buy-part.title", "%item%", Text.strip(listing.displayName())))
                .label(BedrockForms.line(KEY + "buy-part.info",
                        "%amount%", most, "%each%", manager.format(listing.getCurrency(),
                                listing.getPrice() / Math.max(1, most))))
                .slider(BedrockForms.line(KEY + "buy-part.amount"), 1, most, 1, most);
        form.validResultHandler(response -> {
            // The slider value is a float; clamp it to the listed amount.
            int amount = Math.max(1, Math.min(most, Math.round(response.asSlider())));
            // The purchase itself still passes through confirmBuy, so the player sees the price
            // and confirms before anything is bought.
            BedrockForms.sync(plugin, viewer,
                    () -> confirmBuy(plugin, layout, viewer, listing, amount));
        });
        BedrockForms.send(plugin, viewer, form.build());
    }

    private static void confirmBuy(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing, int amount) {
        // A whole-stack purchase uses the listed price as is. A part is priced in proportion and
        // rounded up as AuctionManager.buy charges it: 3 of 8 at 40.0 costs 40.0 * 3 / 8 = 15.0.
        Currency currency = layout.manager.currency(listing.getCurrency());
        // Under that formula, buying all 8 of the 8 listed skips the proportional branch and shows
        // exactly 40.0; with no Currency found the proportional value is shown unrounded.
        double part = listing.getPrice() * amount / listing.getAmount();
        double cost = amount == listing.getAmount() ? listing.getPrice()
                : currency == null ? part : currency.round(part, true);
        confirm(plugin, layout, viewer, listing,
                BedrockForms.line(KEY + "confirm.buy", "%amount%", amount,
                        "%item%", Text.strip(listing.displayName()), "%seller%", listing.getSellerName(),
                        "%price%", layout.manager.format(listing.getCurrency(), cost)),
                () -> layout.manager.buy(viewer, listing, amount));
    }

    private static void confirmBid(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing, double bid) {
        // The confirmation quotes the whole listed amount, since a bid is always for the full
        // listing.
        confirm(plugin, layout, viewer, listing,
                BedrockForms.line(KEY + "confirm.bid", "%amount%", listing.getAmount(),
                        "%item%", Text.strip(listing.displayName()), "%seller%", listing.getSellerName(),
                        "%price%", layout.manager.format(listing.getCurrency(), bid)),
                () -> layout.manager.bid(viewer, listing, bid));
    }

    /**
     * A modal yes/no shared by buying, bidding, cancelling and removing:
     * re-validates the listing, runs the action and reopens the details
     * screen — back to the listings screen when the listing is gone.
     */
    private static void confirm(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing, String question, Runnable accepted) {
        // The first activity check stops a modal from being shown for a listing that has already
        // gone.
        if (!layout.manager.isActive(listing)) {
            gone(layout, viewer);
            return;
        }
        ModalForm form = ModalForm.builder().title(BedrockForms.line("bedrock.confirm.title"))
                .content(question)
                .button1(BedrockForms.line("bedrock.confirm.yes"))
                .button2(BedrockForms.line("bedrock.confirm.no"))
                .validResultHandler(response -> BedrockForms.sync(plugin, viewer, () -> {
                    // Answering no leads back to the details screen instead of closing everything.
                    if (!response.clickedFirst()) {
                        details(plugin, layout, viewer, listing);
                        return;
                    }
                    // The listing is checked again because it may have sold or ended while the
                    // modal was open.
                    if (!layout.manager.isActive(listing)) {
                        gone(layout, viewer);
                        return;
                    }
                    // After the action, a listing that is still active (for example after a bid or
                    // a partial purchase) reopens its details; one that is no longer active
                    // returns to the listings screen.
                    accepted.run();
                    if (layout.manager.isActive(listing))
                        details(plugin, layout, viewer, listing);
                    else
                        layout.open(viewer);
                }))
                .build();
        BedrockForms.send(plugin, viewer, form);
    }

    /**
     * A bundle's slots or a shulker box's contents, read off the listed item.
     */
    private static void contents(PhoenixShop plugin, ListingsLayout<?> layout, Player viewer,
            Listing listing) {
        if (!layout.manager.isActive(listing)) {
            gone(layout, viewer);
            return;
        }
        // Bundles supply their stored items directly; for any other item the shulker box inventory
        // is read, and for non-shulkers that yields an empty list.
        List<ItemStack> items = listing.isBundle() ? listing.getBundle() : shulker(listing.getItem());
        List<String> content = new ArrayList<>();
        for (ItemStack itemStack : items) {
            // Empty slots come back as null or air and are skipped so only real stacks are listed.
            if (itemStack != null && !itemStack.getType().isAir())
                content.add(BedrockForms.line("auction-house.bundle-line", "%amount%", itemStack.getAmount(),
                        "%item%", Text.itemName(itemStack)));
        }
        // A container whose slots are all empty still gets a line, so the form is never blank.
        if (content.isEmpty())
            content.add(BedrockForms.line(KEY + "contents.empty"));
        Buttons buttons = new Buttons(plugin, viewer,
                BedrockForms.line(KEY + "contents.title", "%item%", Text.strip(listing.displayName())));
        // The only button leads back to this listing's details, which re-checks that it is still
        // active.
        buttons.add(BedrockForms.line("bedrock.back"), null,
                () -> details(plugin, layout, viewer, listing));
        buttons.send(content);
    }

    /** The shulker box's inventory, or nothing when the item is not one. */
    private static List<ItemStack> shulker(ItemStack item) {
        // A null item or one without meta falls through to the empty list.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // The meta must hold a block state, and that state must be a shulker box, before its
        // inventory can be read.
        if (meta instanceof BlockStateMeta stateMeta
                && stateMeta.hasBlockState()
                && stateMeta.getBlockState() instanceof ShulkerBox shulker)
            return Arrays.asList(shulker.getInventory().getContents());
        return Collections.emptyList();
    }

    private static void gone(ListingsLayout<?> layout, Player viewer) {
        // Used by every flow that finds its listing no longer active: it tells the player and
        // reopens the listings screen.
        viewer.sendMessage(Translations.t("auction-house.gone"));
        layout.open(viewer);
    }

    // --- collection ------------------------------------------------------------

    static boolean collection(PhoenixShop plugin, CollectionLayout layout, Player viewer) {
        var manager = layout.manager;
        // The claims come from the layout for this viewer.
        List<Claim> claims = layout.claims(viewer);
        // Collect, collect-all and relist buttons appear only when layout.isOwn reports the
        // collection belongs to the viewer.
        boolean own = layout.isOwn(viewer);
        List<String> content = new ArrayList<>();
        Buttons buttons = new Buttons(plugin, viewer, BedrockForms.line(KEY + "collection.title"));
        content.add(BedrockForms.line(KEY + "collection.info", "%count%", claims.size()));
        if (claims.isEmpty()) {
            layout.formPage = 0;
            content.add(BedrockForms.line(KEY + "collection.empty"));
        } else {
            if (own) // relisting happens per claim, not collectively
                buttons.add(BedrockForms.line(KEY + "collection.collect-all"),
                        icon(plugin, Material.HOPPER), () -> {
                            // After collecting everything the collection is reopened so the list
                            // reflects what is left.
                            manager.collectAll(viewer);
                            layout.open(viewer);
                        });
            // Same ceiling division and clamping as the listings pager, using the collection
            // layout's own formPage.
            int pages = (claims.size() + PAGE - 1) / PAGE;
            int page = Math.max(0, Math.min(layout.formPage, pages - 1));
            int end = Math.min(claims.size(), (page + 1) * PAGE);
            layout.formPage = page;
            if (pages > 1)
                content.add(BedrockForms.line(KEY + "page", "%page%", page + 1, "%pages%", pages));
            for (int index = page * PAGE; index < end; index++) {
                Claim claim = claims.get(index);
                // Money claims get a gold ingot icon; item claims show the item itself.
                buttons.add(claimName(manager, claim) + "\n" + claimReason(claim),
                        claim.isMoney()
                                ? icon(plugin, Material.GOLD_INGOT)
                                : BedrockIcons.of(plugin, claim.getItem(), false),
                        () -> claim(plugin, layout, viewer, claim));
            }
            if (page > 0)
                buttons.add(BedrockForms.line(KEY + "previous"), null, () -> {
                    layout.formPage = page - 1;
                    layout.open(viewer);
                });
            if (page + 1 < pages)
                buttons.add(BedrockForms.line(KEY + "next"), null, () -> {
                    layout.formPage = page + 1;
                    layout.open(viewer);
                });
        }
        if (layout.parent != null)
            buttons.add(BedrockForms.line("bedrock.back"), null, () -> layout.parent.open(viewer));
        return buttons.send(content);
    }

    /**
     * Money claims show the formatted amount in their currency; item claims show the stack size
     * and item name.
     */
    private static String claimName(AuctionManager manager, Claim claim) {
        return claim.isMoney()
                ? BedrockForms.line(KEY + "collection.money", "%price%",
                        manager.format(claim.getCurrency(), claim.getAmount()))
                : BedrockForms.line(KEY + "collection.item", "%amount%",
                        claim.getItem().getAmount(), "%item%", Text.itemName(claim.getItem()));
    }

    private static String claimReason(Claim claim) {
        // The age of a claim is measured from its creation time and clamped at zero.
        return BedrockForms.line(KEY + "collection.reason", "%reason%", claim.getReason().label(),
                "%age%", Translations.duration(Math.max(0L, System.currentTimeMillis() - claim.getCreated())));
    }

    private static void claim(PhoenixShop plugin, CollectionLayout layout, Player viewer,
            Claim claim) {
        var manager = layout.manager;
        boolean own = layout.isOwn(viewer);
        // Relisting needs the viewer's own collection, a claim that allows it and a non-lite
        // build.
        boolean relist = own && claim.canRelist() && !plugin.isLite();
        List<String> content = new ArrayList<>();
        content.add(claimName(manager, claim));
        content.add(claimReason(claim));
        // The relist price is shown up front so the player knows what the item would be listed at
        // again.
        if (relist)
            content.add(BedrockForms.line(KEY + "collection.relist-price", "%price%",
                    manager.format(claim.getRelistCurrency(), claim.getRelistPrice().doubleValue())));
        if (!claim.isMoney()) {
            // The claimed item's own lore, as plain text.
            List<String> lore = lore(claim.getItem());
            if (!lore.isEmpty()) {
                content.add("");
                for (String line : lore)
                    content.add(BedrockForms.text(line));
            }
        }
        // Money claims have no item name to use, so the title falls back to the collection title.
        Buttons buttons = new Buttons(plugin, viewer, claim.isMoney()
                ? BedrockForms.line(KEY + "collection.title")
                : BedrockForms.text(Text.itemName(claim.getItem())));
        if (own)
            buttons.add(BedrockForms.line(KEY + "collection.collect"), null, () -> {
                // After collecting or relisting, the collection is reopened rather than this claim
                // screen, since the claim may no longer exist.
                manager.collect(viewer, claim);
                layout.open(viewer);
            });
        if (relist)
            buttons.add(BedrockForms.line(KEY + "collection.relist"), null, () -> {
                manager.relist(viewer, claim);
                layout.open(viewer);
            });
        buttons.add(BedrockForms.line("bedrock.back"), null, () -> layout.open(viewer));
        buttons.send(content);
    }

    // --- history ---------------------------------------------------------------

    static boolean history(PhoenixShop plugin, HistoryLayout layout, Player viewer) {
        List<String> content = new ArrayList<>();
        // Each sale becomes one content line; the history screen has no buttons other than back.
        for (Sale sale : layout.sales) {
            // A sale counts as bought when the layout's owner is its buyer, and the player column
            // then names the seller; otherwise it names the buyer.
            boolean bought = layout.owner.equals(sale.getBuyer());
            ItemStack item = sale.getItem();
            // A sale without an item shows amount 1 and "?" for the name.
            content.add(BedrockForms.line(bought ? KEY + "history.bought" : KEY + "history.sold",
                    "%amount%", item == null ? 1 : item.getAmount(),
                    "%item%", item == null ? "?" : Text.itemName(item),
                    "%player%", bought ? sale.getSellerName() : sale.getBuyerName(),
                    "%price%", layout.manager.format(sale.getCurrency(), sale.getPrice()),
                    "%type%", Translations.t(sale.isAuction() ? "auction-house.types.auctions"
                            : "auction-house.types.buy-now")[0],
                    "%age%", Translations.duration(Math.max(0L, System.currentTimeMillis() - sale.getTime()))));
        }
        if (content.isEmpty())
            content.add(BedrockForms.line(KEY + "history.empty"));
        Buttons buttons = new Buttons(plugin, viewer, BedrockForms.line(KEY + "history.title"));
        if (layout.parent != null)
            buttons.add(BedrockForms.line("bedrock.back"), null, () -> layout.parent.open(viewer));
        return buttons.send(content);
    }

    // --- sell --------------------------------------------------------------------

    static boolean sell(PhoenixShop plugin, SellLayout layout, Player viewer) {
        var manager = layout.manager;
        // The snapshot is the stack being sold; its amount caps the slider.
        ItemStack snapshot = layout.snapshot;
        int most = snapshot.getAmount();
        boolean lite = plugin.isLite();
        String currencyId = layout.currencyId();
        Currency currency = layout.chosen();
        // Price limits are looked up for the chosen currency and formatted through the layout.
        String min = layout.money(manager.minPrice(currencyId));
        String max = layout.money(manager.maxPrice(currencyId));
        List<String> info = new ArrayList<>();
        info.add(BedrockForms.line(KEY + "sell.item", "%amount%", most, "%item%", Text.itemName(snapshot)));
        info.add(BedrockForms.line(KEY + "sell.range", "%min%", min, "%max%", max));
        // A negative layout price means no price has been entered yet, so the fee is worked out
        // from 0; the fee line is only shown when the fee is positive.
        double fee = manager.fee(Math.max(0, layout.price));
        if (fee > 0)
            info.add(BedrockForms.line(KEY + "sell.fee", "%fee%", layout.money(fee)));
        // The price guide needs both the config switch and a chosen currency; a null guide is
        // shown as "no data".
        if (manager.getConfiguration().isPriceGuide() && currency != null) {
            var guide = manager.guide(snapshot, currency.getIdentifier());
            info.add(guide == null
                    ? BedrockForms.line(KEY + "sell.guide-none")
                    : BedrockForms.line(KEY + "sell.guide",
                            "%average%", layout.money(guide.getAverage()), "%count%", guide.getCount(),
                            "%days%", manager.getConfiguration().getPriceGuideDays()));
        }
        var form = CustomForm.builder()
                .title(BedrockForms.line(KEY + "sell.title", "%item%", Text.strip(Text.itemName(snapshot))))
                .label(String.join("\n", info));
        // Shows the item being listed.
        FormImage image = BedrockIcons.of(plugin, snapshot, false);
        // When no image can be made for the item, the form is shown without an icon.
        if (image != null) {
            form.icon(image);
        }
        // A single item needs no slider; the amount is then fixed at 1.
        boolean slider = most > 1;
        if (slider)
            form.slider(BedrockForms.line(KEY + "sell.amount"), 1, most, 1, Math.max(1, Math.min(most, layout.amount)));
        if (!lite)
            form.dropdown(BedrockForms.line(KEY + "sell.type"),
                    List.of(BedrockForms.text(Translations.t("auction-house.types.buy-now")[0]),
                            BedrockForms.text(Translations.t("auction-house.types.auctions")[0])),
                    layout.auction ? 1 : 0);
        form.input(BedrockForms.line(KEY + "sell.price", "%label%", Text.strip(layout.label())),
                BedrockForms.line(KEY + "sell.price-placeholder", "%min%", min, "%max%", max),
                layout.price < 0 ? "" : Amounts.format(layout.price));
        List<String> durations = new ArrayList<>();
        for (long duration : layout.durations)
            durations.add(BedrockForms.text(Translations.duration(duration)));
        // The duration dropdown starts at the stored index, clamped to the available durations.
        form.dropdown(BedrockForms.line(KEY + "sell.duration"), durations,
                Math.max(0, Math.min(layout.duration, durations.size() - 1)));
        // The currency dropdown only appears when there is a real choice.
        boolean currencies = layout.currencies.size() > 1;
        if (currencies) {
            List<String> names = new ArrayList<>();
            for (Currency option : layout.currencies)
                names.add(BedrockForms.text(Text.strip(option.getDisplayName())));
            form.dropdown(BedrockForms.line(KEY + "sell.currency"), names,
                    Math.max(0, Math.min(layout.currency, names.size() - 1)));
        }
        // Parameters always persist in the layout; the listing is only
        // attempted on submit, so a rejected price keeps the rest of the
        // form's input through the reopen.
        form.validResultHandler(response -> {
            // Values are read in the order the components were added: slider (if present), type
            // (if not lite), price, duration, then currency (if several).
            int amount = slider ? Math.round(response.asSlider()) : 1;
            // In lite mode no type dropdown exists, so nothing is read and the listing is always
            // buy-now.
            boolean auction = !lite && response.asDropdown() == 1;
            String input = response.asInput();
            int duration = response.asDropdown();
            // -1 marks that no currency was chosen, so submit leaves the stored currency alone.
            int chosen = currencies ? response.asDropdown() : -1;
            BedrockForms.sync(plugin, viewer, () -> submit(plugin, layout, viewer,
                    amount, auction, input, duration, chosen));
        });
        return BedrockForms.send(plugin, viewer, form.build());
    }

    private static void submit(PhoenixShop plugin, SellLayout layout, Player viewer,
            int amount, boolean auction, String price, int duration, int currency) {
        // Type, duration and currency are stored before any validation so every reopen below keeps
        // them.
        int most = layout.snapshot.getAmount();
        layout.auction = auction;
        // Clamps the duration index; with 3 durations an index of 7 becomes 2.
        layout.duration = Math.max(0, Math.min(duration, layout.durations.size() - 1));
        if (currency >= 0)
            layout.currency = Math.max(0, Math.min(currency, Math.max(0, layout.currencies.size() - 1)));
        // An amount outside 1..most reopens the form with a message; the previous amount stays
        // stored.
        if (amount < 1 || amount > most) {
            viewer.sendMessage(Translations.t("auction-house.bad-amount", "%max%", String.valueOf(most)));
            sell(plugin, layout, viewer);
            return;
        }
        // The amount is stored only once it is known to be in range.
        layout.amount = amount;
        // Surrounding spaces are trimmed and a null input counts as empty.
        String text = price == null ? "" : price.trim();
        if (text.isEmpty()) {
            viewer.sendMessage(Translations.t("auction-house.price-missing"));
            sell(plugin, layout, viewer);
            return;
        }
        double parsed = Amounts.parse(text);
        // Zero or negative results, including whatever the parser returns for unreadable text, are
        // rejected before the manager is asked.
        if (parsed <= 0) {
            viewer.sendMessage(Translations.t("auction-house.invalid-number"));
            sell(plugin, layout, viewer);
            return;
        }
        // The price is saved before listing so a rejected listing reopens with it filled in.
        layout.price = parsed;
        // A rejected listing reopens the form with the layout's parameters;
        // a confirmed listing returns to the parent screen.
        if (!layout.manager.list(viewer, layout.snapshot, layout.amount, layout.price, layout.auction,
                layout.durations.get(layout.duration), layout.chosen())) {
            // The manager returned false, so the sell form is shown again with every stored
            // parameter.
            sell(plugin, layout, viewer);
            return;
        }
        // With no parent layout, nothing further is opened after a successful listing.
        if (layout.parent != null)
            layout.parent.open(viewer);
    }

    // --- pieces ---------------------------------------------------------------------

    private static String limit(AuctionManager manager, Player viewer) {
        int limit = manager.limitOf(viewer);
        // Integer.MAX_VALUE is shown as the infinity sign rather than the large number.
        return limit == Integer.MAX_VALUE ? "\u221e" : String.valueOf(limit);
    }

    private static FormImage icon(PhoenixShop plugin, Material material) {
        // Menu icons are built from a fresh single item of the given material.
        return BedrockIcons.of(plugin, new ItemStack(material), false);
    }

    /**
     * The item's own lore as plain text lines with no formatting codes —
     * Bedrock form labels and buttons show raw text only.
     */
    private static List<String> lore(ItemStack item) {
        List<String> lines = new ArrayList<>();
        // Items without meta or lore give an empty list, which callers use to skip the separator
        // line.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null || !meta.hasLore())
            return lines;
        for (com.norsavo.phoenixshop.sdk.api.text.Text line : RItemStack.of(item).lore())
            lines.add(line.toPlainText());
        return lines;
    }

    /** A SimpleForm whose buttons run closures; re-opening is up to the caller. */
    private static final class Buttons {
        private final PhoenixShop plugin;
        private final Player viewer;
        private final SimpleForm.Builder form;
        /**
         * Holds one action per button, in the same order the buttons were added, so a clicked
         * index maps straight to its action.
         */
        private final List<Runnable> actions = new ArrayList<>();

        Buttons(PhoenixShop plugin, Player viewer, String title) {
            this.plugin = plugin;
            this.viewer = viewer;
            this.form = SimpleForm.builder().title(title);
        }

        void add(String label, FormImage icon, Runnable action) {
            // The button and its action are appended together, keeping both lists the same length.
            BedrockForms.button(form, label, icon);
            actions.add(action);
        }

        boolean send(List<String> content) {
            // Content is only set when there is something to show.
            if (!content.isEmpty())
                form.content(String.join("\n", content));
            form.validResultHandler(response -> BedrockForms.sync(plugin, viewer, () -> {
                // An index outside the action list runs nothing.
                int clicked = response.clickedButtonId();
                if (clicked >= 0 && clicked < actions.size())
                    actions.get(clicked).run();
            }));
            // The handler is attached just before building, so every button added before send is
            // covered.
            return BedrockForms.send(plugin, viewer, form.build());
        }
    }
}
