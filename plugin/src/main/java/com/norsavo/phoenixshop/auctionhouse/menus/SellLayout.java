/*
 * Builds the form for listing the item in the player's main hand. The static open checks the hand,
 * the block and allow lists, and mayList before it constructs the form. The constructor snapshots
 * the hand and loads the duration and currency options from the manager. The form's state lives in
 * package fields (amount, listing type, price, duration index and currency index). Click handlers
 * and chat-input callbacks change those fields and then redraw with updateView or reopen the form;
 * placeholders reads the same fields to fill the text. Confirm hands everything to manager.list
 * and leaves the form only when that call succeeds.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionInput;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.PriceGuide;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Form for listing the item in the player's main hand: amount, buy-now or auction,
 * price, duration and currency.
 */
public class SellLayout extends ShopLayout<SellMenuConfiguration> {

    private static final String MENU = "auction-house/sell";
    /**
     * Token in the lore of option buttons that is replaced by the lines choices() builds.
     */
    private static final String CHOICES = "%choices%";

    final AuctionManager manager;
    final ContainerLayout parent;
    /**
     * A copy taken when the form opens. Later changes to the player's hand do not affect it, and
     * both the displayed item and the listing use this copy.
     */
    final ItemStack snapshot;
    final List<Long> durations;
    final List<Currency> currencies;

    /**
     * Starts at the hand's stack size; the amount input only accepts values from 1 to the
     * snapshot's amount.
     */
    int amount;
    boolean auction;
    /** A negative price is "not set yet". */
    double price = -1.0;
    /**
     * Index into durations, and currency below is an index into currencies; both are positions,
     * not values.
     */
    int duration;
    int currency;

    private SellLayout(PhoenixShop plugin, AuctionManager manager, ItemStack hand,
            ContainerLayout parent) {
        super(plugin, null, plugin.getShopMenus().global(MENU, SellMenuConfiguration::new), null);
        this.manager = manager;
        this.parent = parent;
        this.snapshot = hand.clone();
        this.amount = hand.getAmount();
        this.durations = manager.durations();
        this.currencies = manager.currencies();
        // indexOf gives -1 when the default is not among the options, and max turns that into 0.
        // With options [1h, 1d], a default of 1d gives 1, while a default of 3d falls back to 0.
        // An empty durations list would make the later durations.get calls fail.
        this.duration = Math.max(0, durations.indexOf(manager.defaultDuration()));
    }

    /**
     * Opens the selling form for whatever the player holds in their main hand, or tells
     * them why it cannot be sold.
     */
    public static void open(PhoenixShop plugin, AuctionManager manager, Player player,
            ContainerLayout parent) {
        ItemStack hand = player.getInventory().getItemInMainHand();

        // Empty hands, air and zero or negative amounts all get the same empty-hand message.
        if (hand == null || hand.getType().isAir() || hand.getAmount() <= 0) {
            player.sendMessage(Translations.t("auction-house.empty-hand"));
            return;
        }

        if (manager.isBlocked(hand) || !manager.isAllowed(hand)) {
            player.sendMessage(Translations.t("auction-house.blocked", "%item%", Text.itemName(hand)));
            return;
        }

        // No message is sent here when mayList refuses.
        if (!manager.mayList(player)) {
            return;
        }

        new SellLayout(plugin, manager, hand, parent).open(player);
    }

    Currency chosen() {
        // Clamps the index to the last currency: with 3 currencies an index of 5 picks index 2. An
        // empty list gives null, which money, currencyId and the tax placeholder all handle.
        return currencies.isEmpty() ? null : currencies.get(Math.min(currency, currencies.size() - 1));
    }

    String label() {
        return auction ? config().getStartingLabel() : config().getPriceLabel();
    }

    String currencyId() {
        Currency currency = chosen();
        return currency == null ? null : currency.getIdentifier();
    }

    /**
     * Formats the value in the chosen currency, which may be null when no currencies exist.
     */
    String money(double value) {
        return PlayerShop.format(chosen(), value);
    }

    @Override
    protected boolean openForm(Player player) {
        return AuctionForms.sell(shop, this, player);
    }

    @Override
    protected Object[] placeholders(Player player) {
        // The label depends on the listing type, so switching to auction changes both
        // %price_label% and its lower-case form.
        String label = label();

        Currency currency = chosen();
        // With no currency, or when the manager has no guide data, every guide placeholder falls
        // back to the configured none text, and the count falls back to "0".
        PriceGuide.Summary guide = currency == null ? null
                : manager.guide(snapshot, currency.getIdentifier());
        String none = Text.color(config().getGuideNone());

        // %price% shows the no-price text while price is still -1. The tax rate comes from the
        // manager's configuration when there is no currency, and otherwise from taxRate for this
        // player, item and currency.
        return new Object[] {
                "%guide_days%", String.valueOf(manager.getConfiguration().getPriceGuideDays()),
                "%guide_average%", guide == null ? none : money(guide.getAverage()),
                "%guide_last%", guide == null ? none : money(guide.getLast()),
                "%guide_count%", guide == null ? "0" : String.valueOf(guide.getCount()),

                "%player%", player.getName(),
                "%amount%", String.valueOf(amount),
                "%item%", Text.itemName(snapshot),
                "%price_label%", label,
                "%price_label_lower%", label.toLowerCase(Locale.ROOT),
                "%price%", price < 0 ? Text.color(config().getNoPrice()) : money(price),
                "%duration%", Translations.duration(durations.get(duration)),
                // Without a price yet, show the fee for a price of zero.
                "%fee%", money(price < 0 ? manager.fee(0) : manager.fee(price)),
                "%tax%", Amounts.format(currency == null ? manager.getConfiguration().getSalesTax()
                        : manager.taxRate(player, snapshot, currency.getIdentifier()))
        };
    }

    @Override
    public void onPrepare(ContainerView view) {}

    /**
     * Expands an option group into its lines, the chosen one highlighted.
     */
    private <E> List<String> choices(Player player, List<E> all, int current, Function<E, String> label) {
        List<String> lines = new ArrayList<>();

        for (int index = 0; index < all.size(); index++) {
            String template = index == current ? config().getChoiceSelected() : config().getChoice();
            lines.add(fill(template, player, "%choice%", label.apply(all.get(index))));
        }

        return lines;
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        ContainerView view = context.getContainerView();
        Player player = context.getViewer();
        SellMenuConfiguration config = config();

        ItemStack shown = snapshot.clone();
        // Only the displayed copy is clamped: an amount of 100 on an item that stacks to 64 shows
        // 64, while amount itself stays 100.
        shown.setAmount(Math.max(1, Math.min(shown.getMaxStackSize(), amount)));

        render(context, config.getItem(), shown, null, ctx -> {
            if (!ctx.isLeftClick()) {
                return;
            }

            // The prompt is prefilled with the current amount. When the input falls outside 1 to
            // the snapshot's amount (for example 40 typed with a snapshot of 32), amount is
            // unchanged and a message is sent only if input is not null. Either way the form is
            // reopened.
            AuctionInput.ask(shop, player, "auction-house.input.amount", String.valueOf(amount),
                    new Object[] {"%max%", String.valueOf(snapshot.getAmount())}, input -> {
                        int wanted = ListingsLayout.parseCount(input);

                        if (wanted >= 1 && wanted <= snapshot.getAmount()) {
                            amount = wanted;
                        } else if (input != null) {
                            player.sendMessage(Translations.t("auction-house.bad-amount",
                                    "%max%", String.valueOf(snapshot.getAmount())));
                        }

                        // This is the inherited single-argument open, not the static four-argument
                        // one, so the form reappears with the updated state.
                        open(player);
                    });
        });

        // The listing type choice is not offered in the lite edition.
        if (!shop.isLite()) {
            List<String> types = new ArrayList<>();
            // Only the first line of each translation is used as the option text.
            types.add(Translations.t("auction-house.types.buy-now")[0]);
            types.add(Translations.t("auction-house.types.auctions")[0]);

            render(context, withLines(config.getListingType(), CHOICES,
                    choices(player, types, auction ? 1 : 0, line -> line)), null, null, ctx -> {
                        if (ctx.isLeftClick()) {
                            // Toggling the type keeps any price already entered; only the labels
                            // and the input prompt change.
                            auction = !auction;
                            view.updateView();
                        }
                    });
        } else {
            fillGap(context, config.getListingType());
        }

        render(context, config.getPrice(), null, null, ctx -> {
            if (!ctx.isLeftClick()) {
                return;
            }

            AuctionInput.ask(shop, player,
                    auction ? "auction-house.input.starting-bid" : "auction-house.input.price",
                    price < 0 ? "" : Amounts.format(price),
                    new Object[] {"%min%", money(manager.minPrice(currencyId())),
                            "%max%", money(manager.maxPrice(currencyId()))},
                    input -> {
                        // Null input becomes -1, and only values above zero are accepted. %min%
                        // and %max% appear in the prompt text, but this callback accepts any
                        // positive value.
                        double typed = input == null ? -1 : Amounts.parse(input);

                        if (typed > 0) {
                            price = typed;
                        } else if (input != null) {
                            player.sendMessage(Translations.t("auction-house.invalid-number"));
                        }

                        open(player);
                    });
        });

        render(context, withLines(config.getDuration(), CHOICES,
                choices(player, durations, duration, Translations::duration)), null, null, ctx -> {
                    if (ctx.isLeftClick() || ctx.isRightClick()) {
                        // floorMod wraps in both directions: with 4 durations, a right click at
                        // index 0 moves to 3 and a left click at index 3 moves to 0.
                        duration = Math.floorMod(duration + (ctx.isRightClick() ? -1 : 1),
                                durations.size());
                        view.updateView();
                    }
                });

        // The currency selector appears only when there is more than one currency; otherwise
        // fillGap is called with its configuration.
        if (currencies.size() > 1) {
            render(context, withLines(config.getCurrency(), CHOICES,
                    choices(player, currencies, currency, option -> Text.strip(option.getDisplayName()))),
                    null, null, ctx -> {
                        if (ctx.isLeftClick()) {
                            // Cycles forward only: with 3 currencies, index 2 goes to 0.
                            currency = (currency + 1) % currencies.size();
                            view.updateView();
                        }
                    });
        } else {
            fillGap(context, config.getCurrency());
        }

        if (manager.getConfiguration().isPriceGuide()) {
            render(context, config.getGuide(), null, null, ctx -> {
                if (!ctx.isLeftClick()) {
                    return;
                }

                Currency currency = chosen();
                PriceGuide.Summary guide = currency == null ? null
                        : manager.guide(snapshot, currency.getIdentifier());

                if (guide == null) {
                    player.sendMessage(Translations.t("auction-house.guide-none"));
                    return;
                }

                // The sale is of the whole stack, so the suggestion covers all of it.
                price = currency.round(guide.getAverage() * amount, true);
                view.updateView();
            });
        } else {
            fillGap(context, config.getGuide());
        }

        render(context, config.getCancel(), null, null, ctx -> {
            if (!ctx.isLeftClick()) {
                return;
            }

            // A form opened without a parent closes the inventory instead of navigating back.
            if (parent == null) {
                ctx.getViewer().closeInventory();
            } else {
                parent.open(ctx.getViewer());
            }
        });

        render(context, config.getConfirm(), null, null, ctx -> {
            if (!ctx.isLeftClick()) {
                return;
            }

            // The -1 sentinel blocks confirming until a price has been entered.
            if (price < 0) {
                player.sendMessage(Translations.t("auction-house.price-missing"));
                return;
            }

            // The listing is built from the snapshot and the chosen amount; chosen() is null when
            // no currencies exist.
            if (!manager.list(player, snapshot, amount, price, auction,
                    durations.get(duration), chosen())) {
                // Listing refused; stay on the form.
                return;
            }

            // This is reached only after manager.list succeeds, and it follows the same
            // parent-or-close rule as cancel.
            if (parent == null) {
                player.closeInventory();
            } else {
                parent.open(player);
            }
        });
    }
}
