/*
 * Builds the edit menu for one chest shop and binds each tile to the PlayerShop model. onPrepare
 * places only the tiles whose configuration is shown: the item, amount, mode, prices, enabled
 * state, currency and options. Each change callback writes one model field and then calls save.
 * save marks the shop changed, records the editor, rewrites the sign and reports any lines that
 * are newly shortened, using the shortened field that carries over between saves. The premium
 * field controls the payment, currency, limit, discount and staff tiles. The static priceProblem
 * runs the same price checks, in the same order, as the validators on the price tiles.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.layouts.CurrencyField;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.menus.ChestShopDiscountMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopEditMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopHistoryMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopLimitMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopLogsMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopStaffMenuConfiguration;
import com.norsavo.phoenixshop.menus.PremiumChestShopEditMenuConfiguration;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/**
 * Layout for the chest shop editor: item, amount, mode, prices, currency and the
 * shop's options, each change saved to the shop and its sign right away.
 */
public class PlayerShopLayout extends ChestShopMenuLayout<ChestShopEditMenuConfiguration> {

    /**
     * Serves as the key for registering the edit menu and for looking up its global configuration
     * in menu, so both lookups reach the same entry.
     */
    public static final String MENU = "chest-shops/edit";

    /**
     * Receives change notifications and supplies the player currencies, the admin-shop limit check
     * and the price bounds used by the validators.
     */
    private final PlayerShopsManager shops;
    /**
     * The shop being edited; every callback mutates it directly and then calls save.
     */
    private final PlayerShop model;
    /**
     * When false, the admin-shop tile is hidden even for viewers who hold the admin permission.
     */
    private final boolean adminToggle;
    /**
     * Non-null only on a non-lite plugin whose loaded configuration is the premium subclass; every
     * premium-only tile checks it before being added.
     */
    private final PremiumChestShopEditMenuConfiguration premium;

    /** The sign's shortened lines as of the last write. */
    private List<String> shortened;

    /**
     * Delegates with the admin toggle allowed.
     */
    public PlayerShopLayout(PhoenixShop plugin, PlayerShopsManager shops, PlayerShop model) {
        this(plugin, shops, model, true);
    }

    /**
     * @param adminToggle whether the admin-shop button may be shown
     */
    public PlayerShopLayout(PhoenixShop plugin, PlayerShopsManager shops, PlayerShop model,
                            boolean adminToggle) {
        // Resolves the configuration here because the superclass constructor needs it before any
        // field of this class can be set.
        this(plugin, shops, model, adminToggle, menu(plugin));
    }

    private PlayerShopLayout(PhoenixShop plugin, PlayerShopsManager shops, PlayerShop model,
                             boolean adminToggle, ChestShopEditMenuConfiguration config) {
        super(plugin, config, null);
        this.shops = shops;
        this.model = model;
        this.adminToggle = adminToggle;
        // Uses a pattern-matching instanceof: on a lite plugin, or when the loaded configuration
        // is the plain edit configuration, premium stays null and the premium tiles are skipped.
        this.premium = plugin.isLite()
                || !(config instanceof PremiumChestShopEditMenuConfiguration premiumConfig)
                ? null : premiumConfig;
        // Seeds the shortened lines from the current sign, so the first save reports only lines
        // that the edit itself caused to be cut.
        this.shortened = signText().getShortened();
    }

    /**
     * Registers the chest-shop menus with the editor: the edit menu, its history and
     * the staff, log, limit and discount pages.
     */
    public static void registerMenu(boolean lite) {
        // The supplier captures lite, so the default created for this menu matches the edition;
        // the staff and logs entries pass the same extra key as their fifth argument.
        EditorGlobalMenusLayout.register("chest-shops", MENU, Material.OAK_SIGN,
                () -> ChestShopEditMenuConfiguration.create(lite));
        EditorGlobalMenusLayout.register("chest-shops", "chest-shops/history",
                Material.WRITABLE_BOOK, ChestShopHistoryMenuConfiguration::new);
        EditorGlobalMenusLayout.register("chest-shops", "chest-shops/staff",
                Material.PLAYER_HEAD, ChestShopStaffMenuConfiguration::new, "chest-shop-staff");
        EditorGlobalMenusLayout.register("chest-shops", "chest-shops/logs",
                Material.BOOK, ChestShopLogsMenuConfiguration::new, "chest-shop-staff");
        EditorGlobalMenusLayout.register("chest-shops", "chest-shops/limits",
                Material.TRIPWIRE_HOOK, ChestShopLimitMenuConfiguration::new, "chest-shop-limits");
        EditorGlobalMenusLayout.register("chest-shops", "chest-shops/discount",
                Material.GOLD_NUGGET, ChestShopDiscountMenuConfiguration::new, "chest-shop-discounts");
    }

    /**
     * Resolves the chest-shop edit menu, creating the edition's default when none is loaded.
     */
    public static ChestShopEditMenuConfiguration menu(PhoenixShop plugin) {
        // The supplier runs only when global finds no loaded configuration under MENU.
        return plugin.getShopMenus().global(MENU,
                () -> ChestShopEditMenuConfiguration.create(plugin.isLite()));
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Captured once so that every callback saves and reopens the menu for this same player.
        Player viewer = view.getViewer();

        addFillers(view);
        // The close button is pinned in place and closes the clicking player's inventory.
        if (shown(config.getClose())) {
            addComponent(view, new MenuButton(config.getClose().getSlot(), data(config.getClose()),
                    "close", HumanEntity::closeInventory).setFixedPosition(true));
        }
        if (shown(config.getItem())) {
            addItem(view, viewer);
        }
        // addAmount, like the price methods, checks shown itself, while the item and mode tiles
        // are checked here.
        addAmount(view, viewer);
        if (shown(config.getMode())) {
            // The option label key comes from the lowercased enum name, so BOTH maps to
            // editor.player-shops.modes.both.
            addComponent(view,
                    new EditableListSingleOption<>(config.getMode().getSlot(), data(config.getMode()), Arrays.asList(PlayerShopMode.values()), model.getMode())
                            .setItemFormatter(mode -> Translatable.key("editor.player-shops.modes." + mode.name().toLowerCase(Locale.ROOT)))
                            .setOnOptionChange(mode -> {
                                // The mode feeds into sellNotAboveBuy, so a change here alters
                                // which prices the price tiles will accept next.
                                model.setMode(mode);
                                save(viewer);
                            }));
        }
        addBuyPrice(view, viewer);
        addSellPrice(view, viewer);
        if (shown(config.getEnabled())) {
            addComponent(view,
                    new EditableBoolean(config.getEnabled().getSlot(), data(config.getEnabled()), label("enabled"), !model.isFrozen())
                            .setOnValueChange(enabled -> {
                                // Turning the tile on clears frozen, and turning it off sets it.
                                model.setFrozen(!enabled);
                                save(viewer);
                            }).setFixedPosition(true));
        }
        // Admin shops may use any currency; owned shops choose among the player currencies.
        if (model.isAdmin()) {
            // Only one currency tile is built per open; toggling admin reopens the menu so the
            // other branch takes over.
            addCurrency(view, viewer);
        } else {
            addPlayerCurrency(view, viewer);
        }
        // addOptions goes on to add the payment, display, limit, discount, teleport, admin, staff
        // and history tiles.
        addOptions(view, viewer);
    }

    private void addItem(ContainerView view, Player viewer) {
        // The tile starts with the stack that model.build returns, so it shows the stored item and
        // trade amount.
        addComponent(view,
                new EditableItem(config.getItem().getSlot(), data(config.getItem()), model.build())
                        .setOnValueChange(result -> {
                            // Blocked items cannot be traded.
                            if (result != null && result.getType() != Material.AIR
                                    && PlayerShopTransactions.isBlocked(shop, result)) {
                                // The item name is humanized from the material name for the
                                // message.
                                viewer.sendMessage(Translations.t("player-shops.item-blocked",
                                        "%item%", StringUtil.humanize(result.getType().name())));
                                // Reopening rebuilds the slot from the model, so the rejected item
                                // is not left displayed.
                                shop.getScheduler().runSync(viewer, () -> open(viewer));
                                return;
                            }
                            // Refuse lookalike items.
                            String[] counterfeit = shop.getLookalikes().refusal(result, false);
                            if (counterfeit != null) {
                                viewer.sendMessage(counterfeit);
                                shop.getScheduler().runSync(viewer, () -> open(viewer));
                                return;
                            }
                            model.setItem(result);
                            // The trade amount follows the placed stack: dropping 16 items sets
                            // 16, while clearing the slot or leaving air sets 0.
                            model.setAmount(result == null || result.getType() == Material.AIR ? 0 : result.getAmount());
                            save(viewer);
                            // Reopen so the slot shows the stored item.
                            shop.getScheduler().runSync(viewer, () -> open(viewer));
                        }));
    }

    private void addAmount(ContainerView view, Player viewer) {
        // This local shadows the configuration field, so the field is read through this.config.
        ContainerItemsConfiguration.ItemConfiguration config = this.config.getAmount();
        if (!shown(config)) {
            return;
        }
        // The trade amount is a whole number of items.
        int cap = Math.max(1, shop.getChestShopSettings().getPlayerShopMaxAmount());
        // Bedrock viewers get a text field in place of the number tile.
        if (Bedrock.isBedrock(shop, viewer)) {
            // Bedrock players type the amount as text.
            addComponent(view, typed(
                    new EditableString(config.getSlot(), data(config), label("amount"),
                            String.valueOf(model.getTradeAmount())), true)
                    .addValidator(value -> wholeAmount(value, cap) > 0,
                            Translatable.key("editor.validation.amount-range", "%max%", cap))
                    .setOnValueChange(value -> {
                        // The input is parsed again here; the validator above rejects any text for
                        // which wholeAmount returns -1.
                        model.setAmount(wholeAmount(value, cap));
                        save(viewer);
                    }));
        } else {
            // Java viewers get a number tile clamped to 1 through cap, and intValue truncates the
            // stored value to a whole count.
            addComponent(view, new EditableNumber<>(config.getSlot(), data(config), label("amount"), model.getTradeAmount())
                    .addModifier(ObjectModifiers.CLAMP(1, cap))
                    .setOnValueChange(value -> {
                        model.setAmount(value.intValue());
                        save(viewer);
                    }));
        }
    }

    private void addBuyPrice(ContainerView view, Player viewer) {
        // Each validator is paired with a translation key, in the same order that priceProblem
        // uses.
        if (!shown(config.getBuyPrice())) {
            return;
        }
        // Each validator rejects the typed price with its own reason.
        addComponent(view, typed(
                new EditableString(config.getBuyPrice().getSlot(), data(config.getBuyPrice()), label("buy price"),
                        Amounts.format(model.getBuyPrice())), true)
                .addValidator(Amounts::isValid,
                        Translatable.key("editor.validation.not-an-amount"))
                .addValidator(value -> PlayerShopTransactions.hasPrice(Amounts.parse(value)),
                        Translatable.key("editor.validation.price-too-low"))
                .addValidator(PlayerShopLayout::twoDecimals,
                        Translatable.key("editor.validation.too-many-decimals"))
                .addValidator(this::whole,
                        Translatable.key("editor.validation.not-whole-items"))
                .addValidator(value -> withinLimits(Amounts.parse(value)),
                        Translatable.key("editor.validation.outside-price-limits"))
                .addValidator(value -> sellNotAboveBuy(Amounts.parse(value), model.getSellPrice()),
                        Translatable.key("editor.validation.sell-above-buy"))
                .setOnValueChange(value -> {
                    // Amounts.parse is applied to the same text that the validators accepted.
                    model.setBuyPrice(Amounts.parse(value));
                    save(viewer);
                }));
    }

    private void addSellPrice(ContainerView view, Player viewer) {
        // Built like the buy tile, except that the ordering check puts the typed value on the sell
        // side.
        if (!shown(config.getSellPrice())) {
            return;
        }
        addComponent(view, typed(
                new EditableString(config.getSellPrice().getSlot(), data(config.getSellPrice()), label("sell price"),
                        Amounts.format(model.getSellPrice())), true)
                .addValidator(Amounts::isValid,
                        Translatable.key("editor.validation.not-an-amount"))
                .addValidator(value -> PlayerShopTransactions.hasPrice(Amounts.parse(value)),
                        Translatable.key("editor.validation.price-too-low"))
                .addValidator(PlayerShopLayout::twoDecimals,
                        Translatable.key("editor.validation.too-many-decimals"))
                .addValidator(this::whole,
                        Translatable.key("editor.validation.not-whole-items"))
                .addValidator(value -> withinLimits(Amounts.parse(value)),
                        Translatable.key("editor.validation.outside-price-limits"))
                // The sell price is checked against the current buy price.
                .addValidator(value -> sellNotAboveBuy(model.getBuyPrice(), Amounts.parse(value)),
                        Translatable.key("editor.validation.sell-above-buy"))
                .setOnValueChange(value -> {
                    // Stores the parsed sell price, then saves.
                    model.setSellPrice(Amounts.parse(value));
                    save(viewer);
                }));
    }

    private void addOptions(ContainerView view, Player viewer) {
        // This local shadows the configuration field for the name tile.
        ContainerItemsConfiguration.ItemConfiguration config = this.config.getName();
        if (shown(config)) {
            // The %max% placeholder of 32 matches the validator's limit on length; a lone dash,
            // even with spaces around it, becomes an empty name, and any other input goes through
            // PlayerShop.cleanName.
            addComponent(view, typed(
                    new EditableString(config.getSlot(), data(config, "%max%", 32), label("shop-name"), model.getName()), true)
                    .addModifier(value -> "-".equals(value.trim()) ? "" : PlayerShop.cleanName(value))
                    .addValidator(value -> value.length() <= 32, Translatable.key("editor.validation.name-too-long", "%max%", 32))
                    .setOnValueChange(value -> {
                        // Stores the name as it comes out of the modifier.
                        model.setName(value);
                        save(viewer);
                    }).setFixedPosition(true));
        }
        addPayment(view, viewer);
        // The display style, hologram and glow tiles appear only when the settings enable shop
        // displays.
        if (shop.getChestShopSettings().isPlayerShopDisplays()) {
            addDisplays(view, viewer);
        }
        // The limit and discount tiles exist only in the premium menu.
        if (premium != null) {
            // Both tiles come from the premium configuration and are each checked for shown on
            // their own.
            ContainerItemsConfiguration.ItemConfiguration limit = premium.getLimit();
            ContainerItemsConfiguration.ItemConfiguration discount = premium.getDiscount();
            if (shown(limit)) {
                // The placeholders show the buy and sell limits through limitText and the window
                // as a translated duration.
                addComponent(view,
                        new NavigableComponent(limit.getSlot(),
                                data(limit,
                                        "%buy%", limitText(model.getLimits().getBuy()),
                                        "%sell%", limitText(model.getLimits().getSell()),
                                        "%window%", Translations.duration(model.getLimits().windowMillis())),
                                new PlayerShopLimitLayout(shop, shops, model, this)));
            }
            if (shown(discount)) {
                // The status placeholder comes from PlayerShopDiscountLayout.status for the
                // current model.
                addComponent(view,
                        new NavigableComponent(discount.getSlot(),
                                data(discount, "%status%", PlayerShopDiscountLayout.status(model)),
                                new PlayerShopDiscountLayout(shop, shops, model, this)));
            }
        }
        // Adds the teleport, admin, staff and history tiles last.
        addRest(view, viewer);
    }

    private void addDisplays(ContainerView view, Player viewer) {
        if (shown(config.getDisplay())) {
            // Option labels are built from each style's key.
            addComponent(view,
                    new EditableListSingleOption<>(config.getDisplay().getSlot(), data(config.getDisplay()), Arrays.asList(PlayerShopDisplayStyle.values()), model.getDisplayStyle())
                            .setItemFormatter(style -> Translatable.key("editor.player-shop.display.styles." + style.key()))
                            .setOnOptionChange(style -> {
                                // Stores the chosen style, then saves.
                                model.setDisplayStyle(style);
                                save(viewer);
                            }));
        }
        if (shown(config.getHologram())) {
            // Shows and toggles whether the shop has a price hologram.
            addComponent(view,
                    new EditableBoolean(config.getHologram().getSlot(), data(config.getHologram()), label("price-hologram"), model.isPriceHologram())
                            .setOnValueChange(enabled -> {
                                model.setPriceHologram(enabled);
                                save(viewer);
                            }));
        }
        if (shown(config.getGlow())) {
            // Shows and toggles the mode glow.
            addComponent(view,
                    new EditableBoolean(config.getGlow().getSlot(), data(config.getGlow()), label("mode-glow"), model.isModeGlow())
                            .setOnValueChange(enabled -> {
                                model.setModeGlow(enabled);
                                save(viewer);
                            }));
        }
    }

    private void addPayment(ContainerView view, Player viewer) {
        // The payment tile exists only in the premium configuration.
        if (premium == null || !shown(premium.getPayment())) {
            return;
        }
        // Drop an item to request it as payment; a left-click clears an item payment.
        EditableItem payment = new EditableItem(premium.getPayment().getSlot(), data(premium.getPayment()), model.payment());
        // The left-click clear action is attached only while the shop currently pays in items.
        if (model.paysInItems()) {
            payment.setClickAction(ClickAction.CLEAR(ClickAction.ClickType.LEFT, label("item")), click -> {
                // Clears the item payment, saves, then reopens so the tile and its click action
                // are rebuilt from the new state.
                model.setPayment(null);
                save(viewer);
                shop.getScheduler().runSync(viewer, () -> open(viewer));
            });
        }
        addComponent(view, payment.setOnValueChange(result -> {
            // Refuse lookalike items.
            String[] counterfeit = shop.getLookalikes().refusal(result, false);
            if (counterfeit != null) {
                viewer.sendMessage(counterfeit);
                shop.getScheduler().runSync(viewer, () -> open(viewer));
                return;
            }
            // Stores the item, saves, and reopens so the slot and the clear action follow
            // paysInItems.
            model.setPayment(result);
            save(viewer);
            shop.getScheduler().runSync(viewer, () -> open(viewer));
        }));
    }

    private void addRest(ContainerView view, Player viewer) {
        // Shows and toggles whether the shop allows teleport.
        if (shown(config.getTeleport())) {
            addComponent(view,
                    new EditableBoolean(config.getTeleport().getSlot(), data(config.getTeleport()), label("allow-teleport"), model.isAllowTeleport())
                            .setOnValueChange(allowed -> {
                                model.setAllowTeleport(allowed);
                                save(viewer);
                            }));
        }
        // Requires the toggle allowed by the constructor, the admin-sign permission and a shown
        // tile; if any is missing, the tile is omitted.
        if (adminToggle && Permissions.ADMIN_SIGN.has(viewer) && shown(config.getAdmin())) {
            addComponent(view,
                    new EditableBoolean(config.getAdmin().getSlot(), data(config.getAdmin()), label("admin-shop"), model.isAdmin())
                            .setOnValueChange(admin -> {
                                // The limit applies only when a non-admin shop is turned into an
                                // admin shop; turning admin off, or a shop already admin, passes.
                                if (admin && !model.isAdmin() && shops.isAtAdminLimit()) {
                                    viewer.sendMessage(Translations.t("player-shops.admin-limit-reached",
                                            "%limit%", String.valueOf(Limits.adminChestShops(shop.getEdition()))));
                                    PremiumTeaser.limit(shop, viewer, "admin-chest-shops");
                                    // Reopening resets the toggle to the stored non-admin state.
                                    shop.getScheduler().runSync(viewer, () -> open(viewer));
                                    return;
                                }
                                model.setAdmin(admin);
                                // A player shop must use a currency players may pick;
                                // otherwise fall back to money.
                                if (!admin && !shops.playerCurrencies()
                                        .contains(currencyId(model.getCurrency()))) {
                                    model.setCurrency("money");
                                }
                                save(viewer);
                                // Reopening is needed because onPrepare picks the currency tile
                                // from isAdmin.
                                shop.getScheduler().runSync(viewer, () -> open(viewer));
                            }).setFixedPosition(true));
        }

        // The staff tile also needs the premium menu.
        ContainerLayout staffMenu = shop.getEditorScreens().create(EditorScreen.PLAYER_SHOP_STAFF, shop, model, this);
        // create may return null; each tile below checks its screen before adding it.
        ContainerLayout historyMenu = shop.getEditorScreens().create(EditorScreen.PLAYER_SHOP_HISTORY, shop, model, this);
        // The staff tile needs the screen, the premium configuration and a shown tile, and its
        // %count% is the number of staff.
        if (staffMenu != null && premium != null && shown(premium.getStaff())) {
            addComponent(view, new NavigableComponent(premium.getStaff().getSlot(),
                    data(premium.getStaff(), "%count%", model.getStaff().size()), staffMenu));
        }
        // The history tile needs only the screen and a shown tile, and its %count% is the number
        // of history entries.
        if (historyMenu != null && shown(config.getHistory())) {
            addComponent(view, new NavigableComponent(config.getHistory().getSlot(),
                    data(config.getHistory(), "%count%", model.getHistory().size()), historyMenu).setFixedPosition(true));
        }
    }

    private String limitText(int limit) {
        // Any limit of 0 or less reads as no limit; only the first translated line is used.
        return limit > 0
                ? Translations.t("editor.player-shop.limit.set", "%limit%", limit)[0]
                : Translations.t("editor.player-shop.limit.none")[0];
    }

    /**
     * Why {@code text} is not a price the shop will accept, or {@code null} when it is.
     *
     * @param buyChanged whether the buy price is the one being set
     */
    public static String priceProblem(PhoenixShop plugin, PlayerShop model, boolean buyChanged, String text) {
        // Returns the key of the first check that fails, in the same order as the tile validators;
        // for example, 1.234 passes the first two checks and fails with too-many-decimals.
        if (!Amounts.isValid(text)) {
            return "editor.validation.not-an-amount";
        }
        // Parsed only after isValid has accepted the text.
        double value = Amounts.parse(text);
        if (!PlayerShopTransactions.hasPrice(value)) {
            return "editor.validation.price-too-low";
        }
        if (!twoDecimals(text)) {
            return "editor.validation.too-many-decimals";
        }
        if (!whole(plugin, model, text)) {
            return "editor.validation.not-whole-items";
        }
        // Goes through the plugin's manager, because this static method has no shops field to use.
        if (!plugin.getPlayerShopsManager().allowsPrice(model, value)) {
            return "editor.validation.outside-price-limits";
        }
        // buyChanged decides which side value replaces: the new buy is compared with the stored
        // sell, or the stored buy with the new sell.
        boolean orderKept = buyChanged
                ? sellNotAboveBuy(plugin, model, value, model.getSellPrice())
                : sellNotAboveBuy(plugin, model, model.getBuyPrice(), value);
        return orderKept ? null : "editor.validation.sell-above-buy";
    }

    /** The typed amount when it names a whole number of items within {@code cap}, else -1. */
    private static int wholeAmount(String text, int cap) {
        try {
            // Trims, then parses: " 12 " gives 12 when cap is at least 12, while 0, values above
            // cap and text such as 1.5 all give -1.
            int value = Integer.parseInt(text.trim());
            return value >= 1 && value <= cap ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the price has at most two decimals. */
    private static boolean twoDecimals(String text) {
        // Scales to cents and measures the distance to the nearest whole number: 1.25 gives 125
        // and passes, 1.234 gives 123.4 and fails.
        double cents = Amounts.parse(text) * 100;
        // The small tolerance accepts products such as 0.29 * 100 that land a hair off a whole
        // number.
        return Math.abs(cents - Math.rint(cents)) < 1.0E-6;
    }

    /** Whether a price names whole items when the shop is paid in items. */
    private boolean whole(String text) {
        // Delegates with this layout's plugin and model.
        return whole(shop, model, text);
    }

    private static boolean whole(PhoenixShop plugin, PlayerShop model, String text) {
        // Passes when the shop pays in currency, and leaves malformed text for the isValid check
        // to reject.
        if (!model.paysInItems() || !Amounts.isValid(text)) {
            return true;
        }
        double value = Amounts.parse(text);
        // When paying in items, 3 passes and 2.5 fails.
        return value == Math.rint(value);
    }

    /** Whether a price sits inside the configured bounds. */
    private boolean withinLimits(double value) {
        // Delegates to the manager's bounds for this shop.
        return shops.allowsPrice(model, value);
    }

    /**
     * Whether the sell price does not exceed the buy price. Only checked for shops in
     * both mode with a buy price set, and skipped entirely when the settings allow
     * selling above buying.
     */
    private boolean sellNotAboveBuy(double buy, double sell) {
        // Delegates with this layout's plugin and model.
        return sellNotAboveBuy(shop, model, buy, sell);
    }

    private static boolean sellNotAboveBuy(PhoenixShop plugin, PlayerShop model,
                                           double buy, double sell) {
        // Returns false in only one case: the setting is off, the mode is BOTH, buy is above 0 and
        // sell is above buy; buy 10 with sell 12 fails, and buy 0 with sell 12 passes.
        if (plugin.getChestShopSettings().isPlayerShopSellAboveBuy()
                || model.getMode() != PlayerShopMode.BOTH
                || buy <= 0 || sell <= buy) {
            return true;
        }
        return false;
    }

    /**
     * Adds the currency field for admin shops, warning when the chosen currency's
     * provider is unavailable.
     */
    private void addCurrency(ContainerView view, Player viewer) {
        // The currency tile for admin shops comes only from the premium configuration.
        if (premium == null || !shown(premium.getCurrency())) {
            return;
        }
        CurrencyField field = new CurrencyField(shop, this,
                premium.getCurrency().getSlot(), data(premium.getCurrency()),
                false, true, null, model.getCurrency(), identifier -> {
            model.setCurrency(identifier);
            save(viewer);
        });
        // Looks up the stored identifier; a missing currency adds no warning.
        Currency chosen = shop.getCurrencies().get(model.getCurrency());
        if (chosen != null && !chosen.getProvider().isAvailable()) {
            // The warning names the plugin that provides the chosen currency.
            field.addWarning(Translatable.key("editor.validation.install-plugin",
                    "%plugin%", chosen.getPluginName()));
        }
        // The owner name is the menu's colored title.
        field.setOwnerName(Text.color(config.getSettings().getTitle()));
        addComponent(view, field);
    }

    /**
     * Adds the currency picker for player shops, offering the currencies players may use.
     */
    private void addPlayerCurrency(ContainerView view, Player viewer) {
        // The player-currency tile also comes only from the premium configuration.
        if (premium == null || !shown(premium.getPlayerCurrency())) {
            return;
        }
        ContainerItemsConfiguration.ItemConfiguration item = premium.getPlayerCurrency();
        List<String> options = shops.playerCurrencies();
        // With fewer than two options there is nothing to choose; show the filler instead.
        if (options.size() < 2) {
            addFiller(view, item.getSlot(), premium.getCurrencyFiller());
            return;
        }
        // Normalizes the stored value, so it compares against the option list in the currencies'
        // own identifier form.
        String selected = currencyId(model.getCurrency());
        // Keep the current currency listed even when it is no longer allowed.
        List<String> listed = new ArrayList<>(options);
        // For example, options [money, gems] with a stored tokens gives the list [money, gems,
        // tokens].
        if (!listed.contains(selected)) {
            listed.add(selected);
        }
        EditableListSingleOption<String> choice =
                new EditableListSingleOption<>(item.getSlot(), data(item), listed, selected);
        // Each option is labeled with the currency's display name with color stripped, or with the
        // raw identifier when no currency matches.
        choice.setItemFormatter(identifier -> Translatable.literal(currencyName(identifier)));
        // The selection test is the allowed list, so an appended entry such as tokens is tested
        // against options only.
        choice.setItemSelection(options::contains);
        choice.setOnOptionChange(identifier -> {
            // Stores the chosen identifier, then saves.
            model.setCurrency(identifier);
            save(viewer);
        });
        addComponent(view, choice);
    }

    /**
     * Resolves a stored identifier to the currency's own identifier, or returns it
     * unchanged when no currency matches.
     */
    private String currencyId(String stored) {
        // Any stored alias that the currency registry recognizes maps to the currency's
        // identifier.
        Currency currency = shop.getCurrencies().get(stored);
        return currency == null ? stored : currency.getIdentifier();
    }

    private String currencyName(String identifier) {
        Currency currency = shop.getCurrencies().get(identifier);
        // Unknown identifiers are shown as they are.
        return currency == null ? identifier : Text.strip(currency.getDisplayName());
    }

    private void save(Player viewer) {
        // Notifies the manager of the change and records the viewer as its editor before the sign
        // is rewritten.
        shops.changed(model);
        shops.editedBy(viewer, model);

        // Rewrite the sign with the saved state.
        SignText text = signText();
        // Copied into its own list so that removeAll changes only the copy.
        List<String> newCut = new ArrayList<>(text.getShortened());
        text.apply(model.getSignBlock());

        // Report only lines that were not shortened before.
        newCut.removeAll(shortened);
        // Re-read after apply so that the next save compares against the state just written.
        shortened = text.getShortened();
        if (!newCut.isEmpty()) {
            viewer.sendMessage(Translations.t("player-shops.sign-shortened", "%lines%", String.join(", ", newCut)));
        }
    }

    /** The sign text for the shop's current state. */
    private SignText signText() {
        // The currency lookup may return null for an unknown identifier, and SignText receives it
        // as it is.
        return new SignText(model, shop.getCurrencies().get(model.getCurrency()));
    }
}
