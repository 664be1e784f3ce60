/*
 * Builds the inventory editor screen for one category of chest shop settings and writes each
 * change straight back into the shared ChestShopSettings object. The Category enum lists each
 * category's option keys in order. onPrepare places them either centred on one row or, from six
 * options up, on a fixed two-row grid padded with filler panes. add turns each key into a
 * component: a toggle, number, decimal, choice, typed text or a link to another screen. Every
 * change calls a settings setter and then queues a save, and display-related changes also mark
 * every player shop as changed through refreshShops.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.configurations.PlayerShopClickCreate;
import com.norsavo.phoenixshop.configurations.PlayerShopTradeClick;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ItemRulesLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListMultiOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * The chest shop settings editor screen for one category of settings.
 */
public class ChestShopCategoryLayout extends EditorFacade.EditorLayout {

    /**
     * Joined into title and text keys, so the CREATING screen's title key is
     * "editor.titles.chest-shop-settings-creating" and an option's text lives under
     * "editor.chest-shop-settings.".
     */
    static final String SCREEN = "chest-shop-settings"; //the translation screen namespace

    /**
     * woodOf strips this suffix from the configured material's name, so OAK_WALL_SIGN gives OAK.
     */
    private static final String WALL_SIGN = "_WALL_SIGN";
    /**
     * Appended to a wood name to get the standing sign, so OAK gives OAK_SIGN, which is used for
     * icons, labels and the stored value.
     */
    private static final String SIGN = "_SIGN";

    /**
     * Candidate wood prefixes in menu order; addSignMaterial keeps only those whose two sign
     * materials match on the running server.
     */
    private static final String[] WOODS = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK", "PALE_OAK", "MANGROVE", "CHERRY", "BAMBOO", "CRIMSON", "WARPED"};

    //centred columns for a single row of options, indexed by the number of options
    private static final int[][] COLUMNS = {
            new int[0],
            {5},
            {4, 6},
            {4, 5, 6},
            {3, 4, 6, 7},
            {3, 4, 5, 6, 7},
            {2, 3, 4, 6, 7, 8},
            {2, 3, 4, 5, 6, 7, 8}
    };

    /**
     * The row used by place for categories with fewer than CLUSTER_FROM options; the two-row grid
     * takes its rows from CLUSTER instead.
     */
    private static final int ROW = 2;

    //the two-row grid used once a category has too many options for one row
    private static final int[][] CLUSTER = {
            {2, 2}, {3, 2}, {2, 3}, {3, 3}, {5, 2}, {5, 3}, {7, 2}, {8, 2}, {7, 3}, {8, 3}
    };

    //the option count from which a category uses the two-row grid
    private static final int CLUSTER_FROM = 6;

    /**
     * The categories of chest shop settings, each with its menu icon and the options it shows, in order.
     */
    public enum Category {

        /**
         * For split categories the i-th option takes the i-th CLUSTER cell, so CREATING's nine
         * options fill all but the last cell, which gets a filler pane.
         */
        CREATING(Material.CHEST, "click-create", "creation-cost", "max-per-player", "refund-on-remove", "sign-material", "blocked-worlds", "allowed-containers", "require-claim", "purge-days"),
        /**
         * Seven options, so this category also uses the grid, leaving its last three cells as
         * fillers.
         */
        TRADING(Material.GOLD_INGOT, "max-amount", "trade-click", "click-confirm", "confirm-minutes", "partial-trades", "tax-percent", "sell-above-buy"),
        /**
         * Four options, so they are centred on one row at columns 3, 4, 6 and 7, with column 5
         * left free.
         */
        ITEMS(Material.ITEM_FRAME, "blocked-items", "protected-names", "currencies", "short-prices"),
        DISPLAYS(Material.GLOW_ITEM_FRAME, "display-items", "default-display-style", "glow-distance", "hologram-style", "map-markers"),
        /**
         * Its third key, remote-trading, has no case of its own in add and reaches the default
         * branch, which builds the remote-trading toggle.
         */
        TELEPORT(Material.ENDER_PEARL, "teleport", "teleport-countdown", "remote-trading"),
        //the hologram's own options, opened from the hologram-style option rather than the main menu
        HOLOGRAM(Material.OAK_HANGING_SIGN, false, "hologram-distance", "hologram-scale", "hologram-height", "hologram-billboard", "hologram-alignment", "hologram-line-width", "hologram-text-shadow", "hologram-see-through", "hologram-background", "hologram-text-opacity");

        /**
         * The item shown for the category in the main menu.
         */
        private final Material icon;
        //whether the category is listed in the main menu
        private final boolean topLevel;
        /**
         * Option keys in display order; add and locked match on these exact strings.
         */
        private final List<String> options;

        /**
         * Categories built without a flag are listed in the main menu.
         */
        Category(final Material icon, final String... options) {
            this(icon, true, options);
        }

        Category(final Material icon, final boolean topLevel, final String... options) {
            this.icon = icon;
            this.topLevel = topLevel;
            // Wrapped as unmodifiable so code holding this enum constant's list cannot change the
            // layout for every screen that uses it.
            this.options = Collections.unmodifiableList(Arrays.asList(options));
        }

        public Material getIcon() {
            return icon;
        }

        public boolean isTopLevel() {
            return topLevel;
        }

        /**
         * Lower-cased name used in translation keys, so HOLOGRAM gives "hologram".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Fixed for the screen's lifetime; decides the row count, the layout and which options are
     * built.
     */
    private final Category category;

    public ChestShopCategoryLayout(PhoenixShop shop, Category category, ContainerLayout parent) {
        // The title key is built from the category, and the parent is handed to the base layout
        // along with it.
        super(shop, Translatable.key("editor.titles." + SCREEN + "-" + category.key()), parent);
        this.category = category;
    }

    //a split category needs five rows for its grid
    @Override
    protected int rows() {
        // The grid's cells lie on rows 2 and 3, so a split screen asks for five rows; a single-row
        // screen keeps the base layout's count.
        return isSplit() ?  5 : super.rows();
    }

    //whether the category's options are laid out on the two-row grid
    private boolean isSplit() {
        // Six is the threshold: TELEPORT's three options stay on one row, while HOLOGRAM's ten
        // fill the whole grid.
        return category.options.size() >= CLUSTER_FROM;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Reads the category's shared list directly; it is unmodifiable, so indexing it here is
        // read-only.
        List<String> options = category.options;
        if (!isSplit()) {
            // Categories below the threshold go to place and skip the grid, including its filler
            // panes.
            place(view, options, ROW);
            return;
        }
        //grid cells without an option get a filler
        for (int i = 0; i < CLUSTER.length; i++) {
            // Each CLUSTER entry is a column then a row, matching how place builds slots from a
            // column and ROW.
            SlotCompound st = SlotCompound.from(CLUSTER[i][0], CLUSTER[i][1]);
            if (i < options.size()) {
                // Options take grid cells in category order, so moving a key in the enum moves it
                // on screen.
                add(view, options.get(i), st);
            } else {
                // Cells past the last option get a plain pane so the grid reads as a full block.
                addFiller(view, st, Material.GRAY_STAINED_GLASS_PANE);
            }
        }
    }

    private void place(ContainerView view, List<String> options, int row) {
        // The column array is chosen by option count; a category with three options gets columns
        // 4, 5 and 6 on ROW.
        int[] cols = COLUMNS[options.size()];
        for (int i = 0; i < cols.length; i++) {
            add(view, options.get(i), SlotCompound.from(cols[i], row));
        }
    }

    //the translation key of a trade-click mode's name, lower-cased
    private static String tradeClickKey(PlayerShopTradeClick click) {
        // For example, INSTANT becomes "editor.chest-shop-settings.trade-clicks.instant".
        return "editor." + SCREEN + ".trade-clicks." + click.name().toLowerCase(Locale.ROOT);
    }

    //the translation key of a click-create mode's name, lower-cased and hyphenated
    private static String clickCreateKey(PlayerShopClickCreate mode) {
        // Unlike tradeClickKey, underscores are also turned into hyphens, so a two-word mode name
        // gives a hyphenated key segment.
        return "editor." + SCREEN + ".click-creates." + mode.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private void add(ContainerView view, String option, SlotCompound slot) {
        // The lite check runs first, so a locked option gets its teaser instead of any editor and
        // never reaches the switch below.
        if (locked(view, option, slot)) {
            return;
        }
        // Every component below reads its starting value from this settings object and writes
        // changes back into the same object.
        ChestShopSettings s = shop.getChestShopSettings();
        switch (option) {
            case "click-create" -> addClickCreate(view, s, slot);
            case "creation-cost" -> addCreationCost(view, s, slot);
            case "max-per-player" -> addMaxPerPlayer(view, s, slot);
            case "refund-on-remove" -> toggle(view, slot, option, s.isPlayerShopRefund(), s::setPlayerShopRefund);
            case "sign-material" -> addSignMaterial(view, s, slot);
            case "blocked-worlds" -> list(view, slot, Material.GRASS_BLOCK, ChestShopListLayout.Kind.BLOCKED_WORLDS);
            case "allowed-containers" -> addContainers(view, s, slot);
            case "require-claim" -> toggle(view, slot, option, s.isPlayerShopRequireClaim(), s::setPlayerShopRequireClaim);
            // An unset purge period shows as zero and may be set from 0 to 3650 days, one day per
            // click or ten with shift.
            case "purge-days" -> number(view, slot, Material.CLOCK, option, "days", orZero(s.getPlayerShopPurgeDays()), 0, 3650, 1, 10, v -> s.setPlayerShopPurgeDays(v.intValue()));
            // Bounded 1 to 100,000, one per click or 64 with shift; changing it does not refresh
            // shops.
            case "max-amount" -> number(view, slot, Material.CHEST, option, "amount", s.getPlayerShopMaxAmount(), 1, 100_000, 1, 64, v -> s.setPlayerShopMaxAmount(v.intValue()));
            case "trade-click" -> addTradeClick(view, s, slot);
            case "click-confirm" -> toggle(view, slot, option, s.isPlayerShopClickConfirm(), s::setPlayerShopClickConfirm);
            // The stored value is raised to at least one before number clamps it, so a stored 0
            // shows as 1 minute.
            case "confirm-minutes" -> number(view, slot, Material.CLOCK, option, "minutes", Math.max(1, s.getPlayerShopClickConfirmMinutes()), 1, 1440, 1, 10, v -> s.setPlayerShopClickConfirmMinutes(v.intValue()));
            case "partial-trades" -> toggle(view, slot, option, s.isPlayerShopPartialTrades(), s::setPlayerShopPartialTrades);
            case "tax-percent" -> addTax(view, s, slot);
            case "sell-above-buy" -> toggle(view, slot, option, s.isPlayerShopSellAboveBuy(), s::setPlayerShopSellAboveBuy);
            case "blocked-items" -> blockedItems(view, slot);
            case "protected-names" -> list(view, slot, Material.NAME_TAG, ChestShopListLayout.Kind.PROTECTED_NAMES);
            case "currencies" -> list(view, slot, Material.SUNFLOWER, ChestShopListLayout.Kind.CURRENCIES);
            // Besides storing the flag, the PlayerShop-wide short price switch is updated before
            // shops are marked changed, so refreshed shops use the new format.
            case "short-prices" -> toggle(view, slot, option, s.isPlayerShopShortPrices(), value -> {
                s.setPlayerShopShortPrices(value);
                PlayerShop.useShortPrices(value);
                refreshShops(shop);
            });
            case "display-items" -> toggle(view, slot, option, s.isPlayerShopDisplays(), value -> {
                s.setPlayerShopDisplays(value);
                refreshShops(shop);
            });
            case "default-display-style" -> addDefaultDisplayStyle(view, s, slot);
            case "glow-distance" -> number(view, slot, Material.GLOWSTONE_DUST, option, "distance", s.getPlayerShopGlowDistance(), 1, 128, 1, 8, v -> {
                s.setPlayerShopGlowDistance(v.intValue());
                refreshShops(shop);
            });
            //opens the hologram category's own screen
            case "hologram-style" -> addComponent(view, new NavigableComponent(slot, createData(Material.OAK_HANGING_SIGN, title(SCREEN, option), description(SCREEN, option)), new ChestShopCategoryLayout(shop, Category.HOLOGRAM, this)));
            case "hologram-distance" -> number(view, slot, Material.OAK_HANGING_SIGN, option, "distance", s.getPlayerShopHologramDistance(), 1, 128, 1, 8, v -> {
                s.setPlayerShopHologramDistance(v.intValue());
                refreshShops(shop);
            });
            // Scale ranges 0.1 to 5.0 and height -3.0 to 3.0, both in steps of 0.1 or 0.5; decimal
            // rounds and refreshes shops itself.
            case "hologram-scale" -> decimal(view, slot, Material.SPYGLASS, option, "scale", s.getPlayerShopHologramScale(), 0.1, 5.0, 0.1, 0.5, v -> s.setPlayerShopHologramScale(v));
            case "hologram-height" -> decimal(view, slot, Material.LADDER, option, "height", s.getPlayerShopHologramHeight(), -3.0, 3.0, 0.1, 0.5, v -> s.setPlayerShopHologramHeight(v));
            // The picker works on the Bukkit enum, but the setter receives the constant's name as
            // a string.
            case "hologram-billboard" -> choice(view, slot, Material.COMPASS, option, java.util.Arrays.asList(Display.Billboard.values()), s.getPlayerShopHologramBillboard(), v -> s.setPlayerShopHologramBillboard(v.name()));
            case "hologram-alignment" -> choice(view, slot, Material.WRITABLE_BOOK, option, java.util.Arrays.asList(TextDisplay.TextAlignment.values()), s.getPlayerShopHologramAlignment(), v -> s.setPlayerShopHologramAlignment(v.name()));
            case "hologram-line-width" -> number(view, slot, Material.STRING, option, "line-width", s.getPlayerShopHologramLineWidth(), 10, 1000, 10, 50, v -> {
                s.setPlayerShopHologramLineWidth(v.intValue());
                refreshShops(shop);
            });
            case "hologram-text-shadow" -> toggle(view, slot, option, s.isPlayerShopHologramShadow(), value -> {
                s.setPlayerShopHologramShadow(value);
                refreshShops(shop);
            });
            case "hologram-see-through" -> toggle(view, slot, option, s.isPlayerShopHologramSeeThrough(), value -> {
                s.setPlayerShopHologramSeeThrough(value);
                refreshShops(shop);
            });
            case "hologram-background" -> addHologramBackground(view, s, slot);
            case "hologram-text-opacity" -> number(view, slot, Material.GLASS, option, "percent", s.getPlayerShopHologramTextOpacity(), 10, 100, 5, 25, v -> {
                s.setPlayerShopHologramTextOpacity(v.intValue());
                refreshShops(shop);
            });
            case "map-markers" -> toggle(view, slot, option, s.isPlayerShopMapMarkers(), value -> {
                s.setPlayerShopMapMarkers(value);
                refreshShops(shop);
            });
            case "teleport" -> toggle(view, slot, option, s.isPlayerShopTeleport(), s::setPlayerShopTeleport);
            case "teleport-countdown" -> number(view, slot, Material.ENDER_PEARL, option, "seconds", s.getPlayerShopTeleportCountdown(), 0, 60, 1, 5, v -> s.setPlayerShopTeleportCountdown(v.intValue()));
            // Every key not matched above lands here, so an unrecognised key would silently become
            // a remote-trading toggle.
            default -> toggle(view, slot, option, s.isPlayerShopRemoteTrading(), s::setPlayerShopRemoteTrading);
        }
    }

    //the shop creation cost, edited as text and validated as an amount
    private void addCreationCost(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // The cost is shown through Amounts.format, and input that Amounts.isValid rejects is
        // refused with the not-an-amount message, so parse only sees accepted text.
        addComponent(view, typed(new EditableString(slot, createData(Material.GOLD_INGOT, title(SCREEN, "creation-cost"), description(SCREEN, "creation-cost")), label("price"), Amounts.format(s.getPlayerShopCost())), true).addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount")).setOnValueChange(text -> {
            s.setPlayerShopCost(Amounts.parse(text));
            save();
        }));
    }

    //capped by the edition's limit, which lite installs see noted in the description
    private void addMaxPerPlayer(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // Lite installs get a different description key and a note; the cap is passed with the
        // %limit% placeholder.
        boolean lite = shop.isLite();
        // The cap depends on the edition and bounds both the starting value and every edit.
        int cap = Limits.playerShops(shop.getEdition());
        // A stored limit above the cap shows as the cap, so a stored 25 with a cap of 10 shows 10;
        // negatives show as 0.
        addComponent(view, new EditableNumber<>(slot, createData(Material.PLAYER_HEAD, title(SCREEN, "max-per-player"), withNote(key(SCREEN, "max-per-player", lite ?  "description-lite" : "description"), lite, "editor.lite-limits.player-chest-shops", "%limit%", cap)), label("limit"), Math.max(0, Math.min(cap, s.getPlayerShopLimit()))).setNormalStep(value -> 1).setShiftStep(value -> 10).addModifier(ObjectModifiers.CLAMP(0, cap)).setOnValueChange(value -> {
            s.setPlayerShopLimit(value.intValue());
            save();
        }));
    }

    //a multi-selection of the supported container blocks; only supported stored values are preselected, once each
    private void addContainers(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // Stored names are trimmed and lower-cased, and only those CONTAINERS lists are kept, each
        // once, so a stored " Barrel " is preselected as "barrel" if that name is supported.
        List<String> chosen = new ArrayList<>();
        for (String stored : s.getPlayerShopContainers()) {
            // Null entries are guarded here rather than dereferenced.
            String name = stored == null ?  "" : stored.trim().toLowerCase(Locale.ROOT);
            if (ChestShopSettings.CONTAINERS.contains(name) && !chosen.contains(name)) {
                chosen.add(name);
            }
        }
        addComponent(view, new EditableListMultiOption<>(slot, createData(Material.BARREL, title(SCREEN, "allowed-containers"), description(SCREEN, "allowed-containers")), ChestShopSettings.CONTAINERS, chosen).setItemFormatter(name -> Translatable.key("editor." + SCREEN + ".containers." + name)).setOnOptionChange(value -> {
            // Stores a fresh copy so the settings do not share the picker's own list.
            s.setPlayerShopContainers(new ArrayList<>(value));
            save();
        }));
    }

    //the wood name of the configured wall sign material
    private static String woodOf(ChestShopSettings s) {
        // The configured material must be a wall sign, since exactly the length of "_WALL_SIGN" is
        // cut from the end of its name.
        String wall = s.getPlayerShopSignMaterial().name();
        return wall.substring(0, wall.length() - WALL_SIGN.length());
    }

    private void addSignMaterial(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        String current = woodOf(s);
        List<String> woods = new ArrayList<>();
        for (String wood : WOODS) {
            //only woods whose wall and standing signs both exist on this server version are offered
            if (Material.matchMaterial(wood + WALL_SIGN) != null && Material.matchMaterial(wood + SIGN) != null) {
                woods.add(wood);
            }
        }
        //the current wood stays selectable even if it is not among the offered ones
        if (!woods.contains(current)) {
            // Appended last, so the picker can open on the current value even if the server has
            // neither of its signs.
            woods.add(current);
        }
        // The icon starts as the current wood's sign, falling back to an oak sign through signOf.
        EditableListSingleOption<String> picker = new EditableListSingleOption<>(slot, createData(signOf(current), title(SCREEN, "sign-material"), description(SCREEN, "sign-material")), woods, current);
        // Labels come from the standing sign's name, so each wood is shown as its sign rather than
        // as a bare wood name.
        picker.setItemFormatter(name -> Translatable.literal(StringUtil.humanize(name + SIGN)));
        picker.setOnOptionChange(name -> {
            // Stores the standing sign name, for example "SPRUCE_SIGN", not the wall sign name
            // that woodOf reads back.
            s.setPlayerShopSignMaterial(name + SIGN);
            //the icon follows the chosen wood
            picker.getData().setItem(signOf(name));
            // Saved after the icon change, as every editor here does after updating settings.
            save();
        });
        addComponent(view, picker);
    }

    //an item of the wood's sign, falling back to an oak sign when the material is unknown
    private static org.bukkit.inventory.ItemStack signOf(String wood) {
        // Used both for the starting icon and after each pick, so an unknown wood still yields a
        // usable item.
        Material sign = Material.matchMaterial(wood + SIGN);
        return new org.bukkit.inventory.ItemStack(sign == null ?  Material.OAK_SIGN : sign);
    }

    //only the instant and prompt modes are offered
    private void addTradeClick(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // The starting value is the stored mode, and only INSTANT and PROMPT are listed as
        // choices.
        addComponent(view, new EditableListSingleOption<>(slot, createData(Material.COMPARATOR, title(SCREEN, "trade-click"), description(SCREEN, "trade-click")), Arrays.asList(PlayerShopTradeClick.INSTANT, PlayerShopTradeClick.PROMPT), s.getPlayerShopTradeClick()).setItemFormatter(click -> Translatable.key(tradeClickKey(click))).setOnOptionChange(value -> {
            s.setPlayerShopTradeClick(value);
            save();
        }));
    }

    private void addClickCreate(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // Every PlayerShopClickCreate constant is offered, each labelled through clickCreateKey.
        addComponent(view, new EditableListSingleOption<>(slot, createData(Material.WOODEN_AXE, title(SCREEN, "click-create"), description(SCREEN, "click-create")), Arrays.asList(PlayerShopClickCreate.values()), s.getPlayerShopClickCreate()).setItemFormatter(mode -> Translatable.key(clickCreateKey(mode))).setOnOptionChange(value -> {
            s.setPlayerShopClickCreate(value);
            save();
        }));
    }

    //an unset tax shows as zero percent
    private void addTax(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // Read as a boxed Double, so an unset tax can be told apart from zero.
        Double stored = s.getPlayerShopTax();
        // A stored 150 shows as 100 and a stored -5 as 0; edits move by 1 or 10 and are clamped to
        // 0 to 100.
        addComponent(view, new EditableNumber<>(slot, createData(Material.PAPER, title(SCREEN, "tax-percent"), description(SCREEN, "tax-percent")), label("percent"), stored == null ?  0.0 : Math.max(0.0, Math.min(100.0, stored))).setNormalStep(value -> 1.0).setShiftStep(value -> 10.0).addModifier(ObjectModifiers.CLAMP(0.0, 100.0)).setOnValueChange(value -> {
            s.setPlayerShopTax(value.doubleValue());
            save();
        }));
    }

    /**
     * On a lite install, some options are shown as a locked teaser naming their feature instead of an editor.
     *
     * @return whether {@code option} is locked here and its teaser has been added
     */
    private boolean locked(ContainerView view, String option, SlotCompound slot) {
        // Full installs never lock anything, so every option falls through to its editor.
        if (!shop.isLite()) {
            return false;
        }
        Material icon;
        String feature;
        // Four options are locked on lite: remote trading, map markers, currencies and purge days;
        // each is paired with a feature key naming what it unlocks.
        switch (option) {
            case "remote-trading" -> {
                icon = Material.ENDER_EYE;
                feature = "chest-shop-remote-trading";
            }
            case "map-markers" -> {
                icon = Material.FILLED_MAP;
                feature = "chest-shop-map-markers";
            }
            case "currencies" -> {
                icon = Material.SUNFLOWER;
                feature = "chest-shop-currencies";
            }
            case "purge-days" -> {
                icon = Material.CLOCK;
                feature = "chest-shop-purge";
            }
            default -> {
                // Options not in the locked set get their normal editor even on lite.
                return false;
            }
        }
        // The teaser uses the same title and description keys as the real editor, but with no
        // value or change handler.
        addComponent(view, teaser(createComponent(slot, createData(icon, title(SCREEN, option), description(SCREEN, option))), feature));
        // Tells add the slot is already filled, so no editor is built over it.
        return true;
    }

    private void toggle(ContainerView view, SlotCompound slot, String key, boolean value, java.util.function.Consumer<Boolean> sink) {
        // The icon is picked from the value at build time, lime when on and gray when off.
        addComponent(view, new EditableBoolean(slot, createData(value ?  Material.LIME_DYE : Material.GRAY_DYE, title(SCREEN, key), description(SCREEN, key)), label("enabled"), value).setOnValueChange(changed -> {
            sink.accept(changed);
            save();
        }));
    }

    private void number(ContainerView view, SlotCompound slot, Material icon, String key, String type, int value, int min, int max, int minorStep, int majorStep, java.util.function.Consumer<Number> sink) {
        // The starting value is clamped into range first, so a stored purge period of 5000 shows
        // as 3650; the step lambdas ignore their argument and always return the fixed step.
        addComponent(view, new EditableNumber<>(slot, createData(icon, title(SCREEN, key), description(SCREEN, key)), label(type), Math.max(min, Math.min(max, value))).setNormalStep(step -> minorStep).setShiftStep(step -> majorStep).addModifier(ObjectModifiers.CLAMP(min, max)).setOnValueChange(changed -> {
            // The setter runs before the save is queued, so the queued save sees the new value.
            sink.accept(changed);
            save();
        }));
    }

    //a decimal counterpart to the whole number above; the value is rounded to two decimals
    private void decimal(ContainerView view, SlotCompound slot, Material icon, String key, String type, double value, double min, double max, double minorStep, double majorStep, java.util.function.Consumer<Double> sink) {
        addComponent(view, new EditableNumber<>(slot, createData(icon, title(SCREEN, key), description(SCREEN, key)), label(type), Math.max(min, Math.min(max, value))).setNormalStep(step -> minorStep).setShiftStep(step -> majorStep).addModifier(ObjectModifiers.CLAMP(min, max)).setOnValueChange(changed -> {
            // Rounding to two decimals removes float noise from stepping, so 0.30000000000000004
            // is stored as 0.3; unlike number, every decimal change also refreshes shops.
            sink.accept(Math.round(changed.doubleValue() * 100.0) / 100.0);
            save();
            refreshShops(shop);
        }));
    }

    //an enumeration cycled by a click, each value labelled by its own translation key
    private <E extends Enum<E>> void choice(ContainerView view, SlotCompound slot, Material icon, String key, List<E> values, E value, java.util.function.Consumer<E> sink) {
        // Each label key joins the option key and the constant's lower-cased name, so CENTER on
        // hologram-billboard gives "editor.chest-shop-settings.hologram-billboard-values.center".
        addComponent(view, new EditableListSingleOption<>(slot, createData(icon, title(SCREEN, key), description(SCREEN, key)), values, value).setItemFormatter(option -> Translatable.key("editor." + SCREEN + "." + key + "-values." + option.name().toLowerCase(Locale.ROOT))).setOnOptionChange(changed -> {
            sink.accept(changed);
            save();
            // Every enum choice here affects holograms, so shops are refreshed after each pick.
            refreshShops(shop);
        }));
    }

    /**
     * The display style given to shops by default.
     */
    private void addDefaultDisplayStyle(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        // Labels use each style's own key under the player shop display texts, while the setter
        // stores the constant's name.
        addComponent(view, new EditableListSingleOption<>(slot, createData(Material.ARMOR_STAND, title(SCREEN, "default-display-style"), description(SCREEN, "default-display-style")), Arrays.asList(PlayerShopDisplayStyle.values()), s.getPlayerShopDefaultDisplayStyle()).setItemFormatter(style -> Translatable.key("editor.player-shop.display.styles." + style.key())).setOnOptionChange(value -> {
            s.setPlayerShopDefaultDisplayStyle(value.name());
            save();
        }));
    }

    /**
     * The hologram background colour, edited as text and validated before it is stored.
     * A stored value that is not a valid background is shown as default.
     */
    private void addHologramBackground(ContainerView view, ChestShopSettings s, SlotCompound slot) {
        String stored = s.getPlayerShopHologramBackground();
        // The literal "default" is shown when the stored value fails the check, and edits that
        // fail it are refused with the not-a-hologram-background message.
        addComponent(view, typed(new EditableString(slot, createData(Material.BLACK_STAINED_GLASS, title(SCREEN, "hologram-background"), description(SCREEN, "hologram-background")), label("color"), ChestShopSettings.isHologramBackground(stored) ?  stored.trim() : "default"), true).addValidator(ChestShopSettings::isHologramBackground, Translatable.key("editor.validation.not-a-hologram-background")).setOnValueChange(text -> {
            // Stored trimmed, matching how a valid stored value is shown.
            s.setPlayerShopHologramBackground(text.trim());
            save();
            refreshShops(shop);
        }));
    }

    private void blockedItems(ContainerView view, SlotCompound slot) {
        // Captured by the rules object below, which reads the same settings instance whenever the
        // item rules screen asks for items.
        ChestShopSettings s = shop.getChestShopSettings();
        //opens the item rules screen for the blocked items
        addComponent(view, new NavigableComponent(slot, createData(Material.BARRIER, title(SCREEN, "blocked-items"), description(SCREEN, "blocked-items")), new ItemRulesLayout(shop, Translatable.key("editor.titles.chest-shop-blocked-items"), this, new ItemRulesLayout.Rules("editor.chest-shop-lists.blocked-", "editor.chest-shop-lists.blocked-", "editor.chest-shop-lists.remove", "editor.chest-shop-lists.not-an-item") {
            @Override
            public List<org.bukkit.inventory.ItemStack> items() {
                // An unset list is replaced with an empty one first, so the rules screen always
                // receives a list it can change.
                if (s.getPlayerShopBlockedItems() == null) {
                    s.setPlayerShopBlockedItems(new ArrayList<>());
                }
                // Returns the settings' own list rather than a copy, so additions and removals on
                // that screen edit the settings directly.
                return s.getPlayerShopBlockedItems();
            }

            @Override
            public void save() {
                // The anonymous class's own save, which queues a write on the same worker as the
                // layout's save.
                shop.getChestShopSettingsWorker().queueSave();
            }
        })));
    }

    //the string lists share one list screen, chosen by kind
    private void list(ContainerView view, SlotCompound slot, Material icon, ChestShopListLayout.Kind kind) {
        // One list screen serves blocked worlds, protected names and currencies; the kind picks
        // its contents, and its key supplies this option's title and description.
        addComponent(view, new NavigableComponent(slot, createData(icon, title(SCREEN, kind.key()), description(SCREEN, kind.key())), new ChestShopListLayout(shop, kind, this)));
    }

    private static int orZero(Integer stored) {
        // Unboxes a stored Integer, turning an unset value into zero so number can clamp it.
        return stored == null ?  0 : stored;
    }

    //marks every player shop as changed so the current settings reach them
    static void refreshShops(PhoenixShop plugin) {
        //iterates over a copy of the shops
        PlayerShopsManager shops = plugin.getPlayerShopsManager();
        // Iterating a fresh list means any change changed makes to the manager's collection cannot
        // disturb the loop.
        for (PlayerShop chest : new ArrayList<>(shops.all())) {
            shops.changed(chest);
        }
    }

    private void save() {
        // Queues the write on the settings worker, so each edit only schedules a save rather than
        // writing at once.
        shop.getChestShopSettingsWorker().queueSave();
    }

}
