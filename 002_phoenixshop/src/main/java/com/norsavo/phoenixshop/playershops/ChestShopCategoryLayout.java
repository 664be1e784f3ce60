/*
 * Builds the editor screen for one category of player chest shop settings and the text summary of
 * that category. onPrepare looks up the column positions for the category's option count and
 * passes each option key to add, which picks a toggle, number, list, picker or text widget in row
 * 2 bound to a SettingsConfiguration getter and setter. Each value-editing widget writes its
 * setting and then queues a configuration save, and some also re-notify every player shop so it
 * redraws. summary walks the same keys through valueOf, so both switches must stay in step with
 * the Category option strings; any unmatched key falls to the remote-trading default in both.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.PlayerShopTradeClick;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One screen per Category instance; the category fixes both which widgets are laid out and which
 * summary lines are produced.
 */
public class ChestShopCategoryLayout extends EditorFacade.EditorLayout {
    /**
     * Prefix for every translation key on this screen; the title becomes, for example,
     * "editor.titles.chest-shop-settings-creating". It is package-visible so related layouts can
     * build the same keys.
     */
    static final String SCREEN = "chest-shop-settings";
    /**
     * Suffixes joined to a wood prefix to form material names; woodOf strips the ten-character
     * WALL_SIGN suffix, so "OAK_WALL_SIGN" yields "OAK".
     */
    private static final String WALL_SIGN = "_WALL_SIGN", SIGN = "_SIGN";
    /**
     * Candidate woods for the sign picker; addSignMaterial keeps only those whose wall and
     * standing sign both resolve as materials on the running server, so the picker does not offer
     * a missing material.
     */
    private static final String[] WOODS = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK", "PALE_OAK",
            "MANGROVE", "CHERRY", "BAMBOO", "CRIMSON", "WARPED"};
    // Column positions in the row, indexed by the number of options shown
    private static final int[][] COLUMNS = {{}, {5}, {4, 6}, {4, 5, 6}, {3, 4, 6, 7}, {3, 4, 5, 6, 7},
            {2, 3, 4, 6, 7, 8}, {2, 3, 4, 5, 6, 7, 8}};
    /**
     * Every widget on this screen sits in this row; only the column varies.
     */
    private static final int ROW = 2;

    /**
     * Each constant pairs an icon with an ordered list of option keys; that order sets both the
     * left-to-right column placement and the summary line order. COLUMNS covers zero to seven
     * options, so a category can list at most seven; CREATING and TRADING use all seven.
     */
    public enum Category {
        CREATING(XMaterial.CHEST, "creation-cost", "max-per-player", "refund-on-remove",
                "sign-material", "blocked-worlds", "require-claim", "purge-days"),
        TRADING(XMaterial.GOLD_INGOT, "max-amount", "trade-click", "click-confirm",
                "confirm-minutes", "partial-trades", "tax-percent", "sell-above-buy"),
        ITEMS(XMaterial.ITEM_FRAME, "blocked-items", "protected-names", "currencies", "short-prices"),
        DISPLAYS(XMaterial.GLOW_ITEM_FRAME, "display-items", "glow-distance", "hologram-distance", "map-markers"),
        TELEPORT(XMaterial.ENDER_PEARL, "teleport", "teleport-countdown", "remote-trading");

        private final XMaterial icon;
        private final List<String> options;

        Category(final XMaterial icon, final String... options) {
            this.icon = icon;
            // Wrapped as unmodifiable because the list is shared state on an enum constant and
            // must not be changed by callers.
            this.options = Collections.unmodifiableList(Arrays.asList(options));
        }

        public XMaterial getIcon() {
            return icon;
        }

        /**
         * Lower-cased constant name used in the title key, for example TELEPORT gives "teleport".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Category category;

    public ChestShopCategoryLayout(final PhoenixShop shop, final Category category, final ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles." + SCREEN + "-" + category.key()), parent);
        this.category = category;
    }

    @Override
    public void onPrepare(final ContainerView view) {
        // The row is chosen by option count, so its length matches the option list. For example
        // TELEPORT has three options, giving columns {4, 5, 6}; with four options the centre
        // column 5 is skipped and {3, 4, 6, 7} is used.
        final int[] columns = COLUMNS[category.options.size()];
        for (int index = 0; index < columns.length; index++) {
            add(view, category.options.get(index), columns[index]);
        }
    }

    /**
     * Builds one line per option in category order: the option's translated title goes into %name%
     * and valueOf's text into %value% of the shared "summary.line" template. Only the first line
     * of each translated array is kept.
     */
    public List<String> summary() {
        final List<String> lines = new ArrayList<>();
        for (final String option : category.options) {
            final String name = Translations.t("editor." + SCREEN + "." + option + ".title")[0];
            lines.add(Translations.t("editor." + SCREEN + "." + "summary" + "." + "line", "%name%", name, "%value%", valueOf(option))[0]);
        }
        return lines;
    }

    private String valueOf(final String option) {
        // Settings are read on every call, so the summary always reflects the latest edits made
        // through the widgets.
        final SettingsConfiguration settings = shop.getConfiguration();
        switch (option) {
            case "creation-cost": {
                return summaryOf("amount", Amounts.format(settings.getPlayerShopCost()));
            }
            case "max-per-player": {
                // A limit of zero or less is shown as no limit, which matches addMaxPerPlayer
                // flooring the widget value at 0.
                return settings.getPlayerShopLimit() <= 0 ? summaryOf("no-limit", null)
                        : summaryOf("amount", settings.getPlayerShopLimit());
            }
            case "refund-on-remove": {
                return onOff(settings.isPlayerShopRefund());
            }
            case "sign-material": {
                // Rebuilds the standing-sign name from the wood prefix of the stored wall sign,
                // for example "OAK" + "_SIGN", then humanizes it for display.
                return summaryOf("amount", StringUtil.humanize(woodOf(settings) + SIGN));
            }
            case "blocked-worlds": {
                return summaryOf("amount", settings.getPlayerShopBlockedWorlds().size());
            }
            case "require-claim": {
                return onOff(settings.isPlayerShopRequireClaim());
            }
            case "purge-days": {
                // A null purge setting counts as 0, and 0 or less is shown as disabled rather than
                // as zero days.
                final int days = orZero(settings.getPlayerShopPurgeDays());
                return days <= 0 ? onOff(false) : summaryOf("days", days);
            }
            case "max-amount": {
                return summaryOf("amount", settings.getPlayerShopMaxAmount());
            }
            case "trade-click": {
                return summaryOf("amount", Translations.t(tradeClickKey(settings.getPlayerShopTradeClick()))[0]);
            }
            case "click-confirm": {
                return onOff(settings.isPlayerShopClickConfirm());
            }
            case "confirm-minutes": {
                // Shown with a floor of 1 minute, the same floor the number widget applies to its
                // starting value.
                return summaryOf("minutes", Math.max(1, settings.getPlayerShopClickConfirmMinutes()));
            }
            case "partial-trades": {
                return onOff(settings.isPlayerShopPartialTrades());
            }
            case "tax-percent": {
                // A null tax is shown as 0.
                return summaryOf("percent", Amounts.format(
                        settings.getPlayerShopTax() == null ? 0.0d : settings.getPlayerShopTax()));
            }
            case "sell-above-buy": {
                return onOff(settings.isPlayerShopSellAboveBuy());
            }
            case "blocked-items": {
                // The blocked-items list may be null, so it goes through sizeOf; the other lists
                // are sized directly.
                return summaryOf("amount", sizeOf(settings.getPlayerShopBlockedItems()));
            }
            case "protected-names": {
                return summaryOf("amount", settings.getPlayerShopProtectedNames().size());
            }
            case "currencies": {
                return summaryOf("amount", settings.getPlayerShopCurrencies().size());
            }
            case "short-prices": {
                return onOff(settings.isPlayerShopShortPrices());
            }
            case "display-items": {
                return onOff(settings.isPlayerShopDisplays());
            }
            case "glow-distance": {
                return summaryOf("blocks", settings.getPlayerShopGlowDistance());
            }
            case "hologram-distance": {
                return summaryOf("blocks", settings.getPlayerShopHologramDistance());
            }
            case "map-markers": {
                return onOff(settings.isPlayerShopMapMarkers());
            }
            case "teleport": {
                return onOff(settings.isPlayerShopTeleport());
            }
            case "teleport-countdown": {
                return summaryOf("seconds", settings.getPlayerShopTeleportCountdown());
            }
            default: {
                // Remote trading is the only key left over, so it is handled here instead of by
                // its own case.
                return onOff(settings.isPlayerShopRemoteTrading());
            }
        }
    }

    private static String onOff(final boolean value) {
        // Passes null as the value; String.valueOf in summaryOf turns it into the text "null" for
        // the %value% placeholder of the enabled and disabled templates.
        return summaryOf(value ? "enabled" : "disabled", null);
    }

    private static String summaryOf(final String key, final Object value) {
        // The literal "chest-shop-settings" here equals SCREEN, so the keys resolve to
        // "editor.chest-shop-settings.summary.<key>".
        return Translations.t("editor." + "chest-shop-settings" + "." + "summary" + "." + key, "%value%", String.valueOf(value))[0];
    }

    private static int sizeOf(final List<String> list) {
        return list == null ? 0 : list.size();
    }

    private static String tradeClickKey(final PlayerShopTradeClick click) {
        // Shared by the summary and the picker's item formatter, so both show the same text;
        // PROMPT gives "editor.chest-shop-settings.trade-clicks.prompt".
        return "editor." + SCREEN + "." + "trade-click" + "s"
                + "." + click.name().toLowerCase(Locale.ROOT);
    }

    private void add(final ContainerView view, final String option, final int x) {
        final SettingsConfiguration s = shop.getConfiguration();
        // Each case places one widget at column x; the bounds passed to number are inclusive
        // minimum, maximum, normal step and shift step.
        switch (option) {
            case "creation-cost": {
                addCreationCost(view, s, x);
                break;
            }
            case "max-per-player": {
                addMaxPerPlayer(view, s, x);
                break;
            }
            case "refund-on-remove": {
                toggle(view, x, option, s.isPlayerShopRefund(), s::setPlayerShopRefund);
                break;
            }
            case "sign-material": {
                addSignMaterial(view, s, x);
                break;
            }
            case "blocked-worlds": {
                list(view, x, XMaterial.GRASS_BLOCK, ChestShopListLayout.Kind.BLOCKED_WORLDS);
                break;
            }
            case "require-claim": {
                toggle(view, x, option, s.isPlayerShopRequireClaim(), s::setPlayerShopRequireClaim);
                break;
            }
            case "purge-days": {
                // Purge age runs from 0 to 3650 days, stepping 1 or 10 with shift.
                number(view, x, XMaterial.CLOCK, option, "days", orZero(s.getPlayerShopPurgeDays()),
                        0, 3650, 1, 10, value -> s.setPlayerShopPurgeDays(value.intValue()));
                break;
            }
            case "max-amount": {
                // Maximum trade amount runs from 1 to 100000; the shift step of 64 moves by one
                // stack.
                number(view, x, XMaterial.CHEST, option, "amount", s.getPlayerShopMaxAmount(),
                        1, 100000, 1, 64, value -> s.setPlayerShopMaxAmount(value.intValue()));
                break;
            }
            case "trade-click": {
                addTradeClick(view, s, x);
                break;
            }
            case "click-confirm": {
                toggle(view, x, option, s.isPlayerShopClickConfirm(), s::setPlayerShopClickConfirm);
                break;
            }
            case "confirm-minutes": {
                // The starting value is floored at 1 so a stored 0 or negative shows as 1 minute.
                number(view, x, XMaterial.CLOCK, option, "minutes", Math.max(1, s.getPlayerShopClickConfirmMinutes()),
                        1, 1440, 1, 10, value -> s.setPlayerShopClickConfirmMinutes(value.intValue()));
                break;
            }
            case "partial-trades": {
                toggle(view, x, option, s.isPlayerShopPartialTrades(), s::setPlayerShopPartialTrades);
                break;
            }
            case "tax-percent": {
                addTax(view, s, x);
                break;
            }
            case "sell-above-buy": {
                toggle(view, x, option, s.isPlayerShopSellAboveBuy(), s::setPlayerShopSellAboveBuy);
                break;
            }
            case "blocked-items": {
                list(view, x, XMaterial.BARRIER, ChestShopListLayout.Kind.BLOCKED_ITEMS);
                break;
            }
            case "protected-names": {
                list(view, x, XMaterial.NAME_TAG, ChestShopListLayout.Kind.PROTECTED_NAMES);
                break;
            }
            case "currencies": {
                list(view, x, XMaterial.SUNFLOWER, ChestShopListLayout.Kind.CURRENCIES);
                break;
            }
            case "short-prices": {
                // Besides the setting, the static price-format flag on PlayerShop is switched and
                // every shop is refreshed, so existing signs show the new format before the save
                // is queued.
                toggle(view, x, option, s.isPlayerShopShortPrices(), v -> {
                    s.setPlayerShopShortPrices(v);
                    PlayerShop.useShortPrices(v);
                    refreshShops(shop);
                });
                break;
            }
            case "display-items": {
                // Display changes affect shops already placed, so all of them are refreshed.
                toggle(view, x, option, s.isPlayerShopDisplays(), v -> {
                    s.setPlayerShopDisplays(v);
                    refreshShops(shop);
                });
                break;
            }
            case "glow-distance": {
                // Both distance options accept 1 to 128 blocks, step 1 or 8, and refresh every
                // shop after the change.
                number(view, x, XMaterial.GLOWSTONE_DUST, option, "distance", s.getPlayerShopGlowDistance(),
                        1, 128, 1, 8, value -> {
                            s.setPlayerShopGlowDistance(value.intValue());
                            refreshShops(shop);
                        });
                break;
            }
            case "hologram-distance": {
                number(view, x, XMaterial.OAK_HANGING_SIGN, option, "distance", s.getPlayerShopHologramDistance(),
                        1, 128, 1, 8, value -> {
                            s.setPlayerShopHologramDistance(value.intValue());
                            refreshShops(shop);
                        });
                break;
            }
            case "map-markers": {
                toggle(view, x, option, s.isPlayerShopMapMarkers(),
                        v -> {
                            s.setPlayerShopMapMarkers(v);
                            refreshShops(shop);
                        });
                break;
            }
            case "teleport": {
                toggle(view, x, option, s.isPlayerShopTeleport(), s::setPlayerShopTeleport);
                break;
            }
            case "teleport-countdown": {
                // A countdown of 0 seconds is allowed; the upper bound is 60.
                number(view, x, XMaterial.ENDER_PEARL, option, "seconds", s.getPlayerShopTeleportCountdown(),
                        0, 60, 1, 5, value -> s.setPlayerShopTeleportCountdown(value.intValue()));
                break;
            }
            default: {
                toggle(view, x, option, s.isPlayerShopRemoteTrading(), s::setPlayerShopRemoteTrading);
                break;
            }
        }
    }

    private void addCreationCost(final ContainerView view, final SettingsConfiguration settings, final int x) {
        // The cost is edited as text; the validator rejects strings that Amounts.isValid refuses
        // before the change handler runs, with the not-an-amount message.
        addComponent(view, typed(new EditableString(SlotCompound.from(x, ROW), createData(
                XMaterial.GOLD_INGOT, title(SCREEN, "creation-cost"),
                description(SCREEN, "creation-cost")),
                label("price"), Amounts.format(settings.getPlayerShopCost())), true)
                .addValidator(Amounts::isValid, Translatable.key("editor." + "validation.not-an-amount"))
                .setOnValueChange(value -> {
                    // Only validated text reaches here, so it is parsed and stored, then the save
                    // is queued.
                    settings.setPlayerShopCost(Amounts.parse(value));
                    save();
                }));
    }

    private void addMaxPerPlayer(final ContainerView view, final SettingsConfiguration settings, final int x) {
        // The upper bound comes from the edition's player shop limit, and a negative stored limit
        // is shown as 0.
        number(view, x, XMaterial.PLAYER_HEAD, "max-per-player", "limit",
                Math.max(0, settings.getPlayerShopLimit()), 0, Limits.playerShops(shop.getEdition()),
                1, 10, value -> settings.setPlayerShopLimit(value.intValue()));
    }

    // Wood prefix of the configured wall sign material
    private static String woodOf(final SettingsConfiguration settings) {
        // Expects the configured material name to end with "_WALL_SIGN"; the prefix is everything
        // before those ten characters.
        final String wall = settings.getPlayerShopSignMaterial().name();
        return wall.substring(0, wall.length() - WALL_SIGN.length());
    }

    private void addSignMaterial(final ContainerView view, final SettingsConfiguration settings, final int x) {
        final String current = woodOf(settings);
        final List<String> woods = new ArrayList<>();
        for (final String wood : WOODS) {
            if (Material.matchMaterial(wood + WALL_SIGN) != null
                    && Material.matchMaterial(wood + SIGN) != null) {
                woods.add(wood);
            }
        }
        // The current wood is appended when the filter dropped it, so the picker's selected value
        // is always one of its options.
        if (!woods.contains(current)) {
            woods.add(current);
        }
        final EditableListSingleOption<String> picker = new EditableListSingleOption<>(SlotCompound.from(x, ROW),
                createData(signOf(current), title(SCREEN, "sign-material"), description(SCREEN, "sign-material")),
                woods, current);
        picker.setItemFormatter(wood -> Translatable.literal(StringUtil.humanize(wood + SIGN)));
        picker.setOnOptionChange(wood -> {
            // The standing-sign name of the chosen wood is passed to the setter.
            settings.setPlayerShopSignMaterial(wood + SIGN);
            // Swaps the widget icon right away so the slot shows the newly chosen sign.
            picker.getData().setItem(signOf(wood));
            save();
        });
        addComponent(view, picker);
    }

    private static ItemStack signOf(final String wood) {
        // Falls back to an oak sign when the wood does not resolve to a material on this server.
        final Material sign = Material.matchMaterial(wood + SIGN);
        return new ItemStack(sign == null ? Material.OAK_SIGN : sign);
    }

    private void addTradeClick(final ContainerView view, final SettingsConfiguration settings, final int x) {
        // Only INSTANT and PROMPT are offered as choices, formatted through the same translation
        // keys as the summary.
        addComponent(view, new EditableListSingleOption<>(SlotCompound.from(x, ROW), createData(
                XMaterial.COMPARATOR, title(SCREEN, "trade-click"),
                description(SCREEN, "trade-click")),
                Arrays.asList(PlayerShopTradeClick.INSTANT, PlayerShopTradeClick.PROMPT),
                settings.getPlayerShopTradeClick())
                .setItemFormatter(click -> Translatable.key(tradeClickKey(click)))
                .setOnOptionChange(value -> {
                    settings.setPlayerShopTradeClick(value);
                    save();
                }));
    }

    private void addTax(final ContainerView view, final SettingsConfiguration settings, final int x) {
        // A null tax starts at 0, and the stored value is clamped into 0 to 100 for display, so
        // 150 shows as 100; the CLAMP modifier keeps steps of 1 or 10 in that range.
        final Double tax = settings.getPlayerShopTax();
        addComponent(view, new EditableNumber<>(SlotCompound.from(x, ROW), createData(
                XMaterial.PAPER, title(SCREEN, "tax-percent"), description(SCREEN, "tax-percent")),
                label("percent"), Double.valueOf(tax == null ? 0d : Math.max(0d, Math.min(100d, tax))))
                .setNormalStep(field -> 1.0d).setShiftStep(field -> 10.0d)
                .addModifier(ObjectModifiers.CLAMP(Double.valueOf(0d), Double.valueOf(100d)))
                .setOnValueChange(value -> {
                    settings.setPlayerShopTax(value.doubleValue());
                    save();
                }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void toggle(final ContainerView view, final int x, final String key, final boolean value, final Consumer<Boolean> change) {
        // The icon is lime when the setting is on and gray when off, chosen once when the widget
        // is built.
        addComponent(view, new EditableBoolean(SlotCompound.from(x, ROW), createData(
                value ? XMaterial.LIME_DYE : XMaterial.GRAY_DYE, title(SCREEN, key), description(SCREEN, key)),
                label("enabled"), Boolean.valueOf(value))
                .setOnValueChange(changed -> {
                    // The setting is applied before the save is queued, so the save includes the
                    // new value and any refresh it triggers.
                    change.accept(changed);
                    save();
                }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void number(final ContainerView view, final int x, final XMaterial icon, final String key, final String type,
                        final int value, final int min, final int max, final int step, final int shiftStep, final Consumer<Number> change) {
        // The starting value is clamped into the bounds, so a stored 0 with min 1 shows 1; the
        // CLAMP modifier keeps later steps inside them as well.
        addComponent(view, new EditableNumber<>(SlotCompound.from(x, ROW), createData(icon,
                title(SCREEN, key), description(SCREEN, key)), label(type),
                Integer.valueOf(Math.max(min, Math.min(max, value))))
                .setNormalStep(field -> step).setShiftStep(field -> shiftStep)
                .addModifier(ObjectModifiers.CLAMP(Integer.valueOf(min), Integer.valueOf(max)))
                .setOnValueChange(changed -> {
                    change.accept(changed);
                    save();
                }));
    }

    private void list(final ContainerView view, final int x, final XMaterial icon, final ChestShopListLayout.Kind kind) {
        // Opens a ChestShopListLayout for the list kind with this layout as parent; nothing is
        // saved here because editing happens on that sub-screen.
        addComponent(view, new NavigableComponent(SlotCompound.from(x, ROW), createData(icon,
                title(SCREEN, kind.key()), description(SCREEN, kind.key())),
                new ChestShopListLayout(shop, kind, this)));
    }

    private static int orZero(final Integer value) {
        // Turns a null Integer setting into 0 so callers can treat missing values as zero.
        return value == null ? 0 : value.intValue();
    }

    static void refreshShops(final PhoenixShop plugin) {
        final PlayerShopsManager shops = plugin.getPlayerShopsManager();
        // Iterates over a copy of the shop collection, so changes made to the manager's collection
        // while shops are re-notified do not disturb this loop.
        for (final PlayerShop chest : new ArrayList<>(shops.all())) {
            shops.changed(chest);
        }
    }

    private void save() {
        // Queues the save with the configuration worker instead of writing on the spot; each
        // change queues one.
        shop.getPlatform().getConfigurationWorker().queueSave();
    }
}
