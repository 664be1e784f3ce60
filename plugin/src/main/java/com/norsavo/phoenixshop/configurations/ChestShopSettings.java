package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.playershops.PlayerShopDisplayStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/**
 * The chest-shops.yml config: player shops, hologram styling, click confirm.
 */
@Getter
@Setter
public class ChestShopSettings extends Configuration {

    public static final String FILE = "chest-shops.yml"; // chest-shop settings file
    public static final String LEGACY_SECTION = "player-shops"; // legacy section name
    public static final String SHULKER_BOX = "shulker_box";

    /**
     * Container block types a chest shop may be placed on, as lowercased material names;
     * every shulker box colour maps to {@code shulker_box}.
     */
    public static final List<String> CONTAINERS = Collections.unmodifiableList(Arrays.asList(
            "chest", "trapped_chest", "barrel", "shulker_box", "ender_chest"));

    // Hologram background sentinels for `chest-shops.yml > hologram-style.background`.
    /**
     * Use the default background behind the lines.
     */
    public static final String HOLOGRAM_BACKGROUND_DEFAULT = "default";

    /**
     * Show no background at all.
     */
    public static final String HOLOGRAM_BACKGROUND_TRANSPARENT = "transparent";

    /**
     * Default hologram scale.
     */
    public static final double DEFAULT_HOLOGRAM_SCALE = 0.6D;
    public static final double MIN_HOLOGRAM_SCALE = 0.1D;
    public static final double MAX_HOLOGRAM_SCALE = 5.0D;
    /**
     * Bound on the height offset in either direction.
     */
    public static final double MAX_HOLOGRAM_HEIGHT = 3.0D;

    public static final int DEFAULT_HOLOGRAM_LINE_WIDTH = 200;
    public static final int MIN_HOLOGRAM_LINE_WIDTH = 10;
    public static final int MAX_HOLOGRAM_LINE_WIDTH = 1_000;
    public static final int MIN_HOLOGRAM_TEXT_OPACITY = 10;
    public static final int MAX_HOLOGRAM_TEXT_OPACITY = 100;

    /**
     * Enables the player-owned shop system at all.
     */
    @ConfigField(path = "enabled")
    private boolean playerShopsEnabled = false;
    /**
     * Fee charged to create a shop.
     */
    @ConfigField(path = "creation-cost")
    private Double playerShopCost = 0D;
    /**
     * Max shops per player.
     */
    @ConfigField(path = "max-per-player")
    private Integer playerShopLimit = 0;
    /**
     * Refund the creation fee when a shop is removed.
     */
    @ConfigField(path = "refund-on-remove")
    private Boolean playerShopRefund = true;
    /**
     * Stock cap, 54 stacks of 64.
     */
    @ConfigField(path = "max-amount")
    private int playerShopMaxAmount = 54 * 64;
    /**
     * Items that can't be listed.
     */
    @ConfigField(path = "blocked-items")
    private List<ItemStack> playerShopBlockedItems = new ArrayList<>();
    /**
     * Worlds where shops can't be created.
     */
    @ConfigField(path = "blocked-worlds")
    private List<String> playerShopBlockedWorlds = new ArrayList<>();
    /**
     * Container types shops may be created on, as names from {@link #CONTAINERS};
     * {@code shulker_box} matches every colour.
     */
    @ConfigField(path = "allowed-containers")
    private List<String> playerShopContainers = new ArrayList<>(CONTAINERS);
    /**
     * Whether shops show their item display.
     */
    @ConfigField(path = "display-items")
    private Boolean playerShopDisplays = true;
    /**
     * The default item display style; dashes are read as underscores.
     */
    @ConfigField(path = "default-display-style")
    private String playerShopDefaultDisplayStyle = PlayerShopDisplayStyle.FLOATING.name();
    /**
     * Tax percentage on trades.
     */
    @ConfigField(path = "tax-percent")
    private Double playerShopTax = 0D;
    /**
     * Whether the sell price may be above the buy price.
     */
    @ConfigField(path = "allow-sell-above-buy")
    private Boolean playerShopSellAboveBuy = false;
    /**
     * Optional price limits, keyed by item.
     */
    @ConfigField(path = "price-limits")
    private Map<String, PlayerShopPriceLimit> playerShopPriceLimits = new LinkedHashMap<>();

    /**
     * Require a claim to create shops.
     */
    @ConfigField(path = "claims.require-claim")
    private Boolean playerShopRequireClaim = false;
    /**
     * Show shops as map markers.
     */
    @ConfigField(path = "map-markers.enabled")
    private Boolean playerShopMapMarkers = true;
    /**
     * Allow partial trades.
     */
    @ConfigField(path = "partial-trades")
    private Boolean playerShopPartialTrades = true;
    /**
     * Days of inactivity after which a shop is purged.
     */
    @ConfigField(path = "purge.inactive-days")
    private Integer playerShopPurgeDays = 0;
    /**
     * The sign material a new shop's marker uses; resolved to its wall-sign form,
     * invalid values fall back to oak.
     */
    @ConfigField(path = "sign-material")
    private String playerShopSignMaterial = "OAK_SIGN";

    /**
     * Names that shops may not use.
     */
    @ConfigField(path = "protected-names")
    private List<String> playerShopProtectedNames = new ArrayList<>();

    /**
     * Whether short price notation is used.
     */
    @ConfigField(path = "short-prices")
    private Boolean playerShopShortPrices = true;
    /**
     * Whether trades ask for confirmation on click.
     */
    @ConfigField(path = "click-confirm.enabled")
    private Boolean playerShopClickConfirm = true;
    /**
     * How long a click confirmation stays pending, in minutes.
     */
    @ConfigField(path = "click-confirm.minutes")
    private Integer playerShopClickConfirmMinutes = 5;
    @ConfigField(path = "glow-distance")
    private Integer playerShopGlowDistance = 6;
    @ConfigField(path = "hologram-distance")
    private Integer playerShopHologramDistance = 6;
    /**
     * Global hologram scale override; null falls back to {@link #DEFAULT_HOLOGRAM_SCALE}.
     */
    @ConfigField(path = "hologram-style.scale")
    private Double playerShopHologramScale = DEFAULT_HOLOGRAM_SCALE;
    /**
     * Global vertical offset added to the hologram's position.
     */
    @ConfigField(path = "hologram-style.height-offset")
    private Double playerShopHologramHeight = 0D;
    /**
     * How the hologram turns to face the player; null falls back to {@link Display.Billboard#CENTER}.
     */
    @ConfigField(path = "hologram-style.billboard")
    private String playerShopHologramBillboard = Display.Billboard.CENTER.name();
    /**
     * How the hologram text lines are aligned; null falls back to {@link TextDisplay.TextAlignment#CENTER}.
     */
    @ConfigField(path = "hologram-style.alignment")
    private String playerShopHologramAlignment = TextDisplay.TextAlignment.CENTER.name();
    /**
     * Width (in pixels) before a TextDisplay wraps the hologram text; null falls back to
     * {@link #DEFAULT_HOLOGRAM_LINE_WIDTH}.
     */
    @ConfigField(path = "hologram-style.line-width")
    private Integer playerShopHologramLineWidth = DEFAULT_HOLOGRAM_LINE_WIDTH;
    /**
     * Falls back to off if loading a config where this key was missing.
     */
    @ConfigField(path = "hologram-style.text-shadow")
    private Boolean playerShopHologramShadow = false;
    /**
     * Falls back to off if loading a config where this key was missing.
     */
    @ConfigField(path = "hologram-style.see-through")
    private Boolean playerShopHologramSeeThrough = false;
    /**
     * A 6- or 8-digit hex colour (optionally prefixed with {@code #} or {@code 0x}),
     * or the sentinels {@code default}/{@code transparent}.
     */
    @ConfigField(path = "hologram-style.background")
    private String playerShopHologramBackground = HOLOGRAM_BACKGROUND_DEFAULT;
    /**
     * Text opacity percentage, read through the clamped getter.
     */
    @ConfigField(path = "hologram-style.text-opacity")
    private Integer playerShopHologramTextOpacity = 100;
    /**
     * What a trade click does by default.
     */
    @ConfigField(path = "trade-click")
    private PlayerShopTradeClick playerShopTradeClick = PlayerShopTradeClick.INSTANT;

    /**
     * The click that starts shop creation on a valid container.
     */
    @ConfigField(path = "click-create")
    private PlayerShopClickCreate playerShopClickCreate = PlayerShopClickCreate.SHIFT_LEFT_CLICK;
    /**
     * Allows teleporting to shops.
     */
    @ConfigField(path = "teleport")
    private Boolean playerShopTeleport = true;
    /**
     * Teleport countdown in seconds.
     */
    @ConfigField(path = "teleport-countdown")
    private Integer playerShopTeleportCountdown = 3;
    /**
     * Whether trades can be made without being at the shop.
     */
    @ConfigField(path = "remote-trading")
    private Boolean playerShopRemoteTrading = false;
    /**
     * The currency ids shops can use.
     */
    @ConfigField(path = "currencies")
    private List<String> playerShopCurrencies = new ArrayList<>(Collections.singletonList("money"));

    // Null-safe getters below: a config saved before a key existed leaves the field null.
    public boolean isPlayerShopShortPrices() {
        // This is inverted compared to the other flags: a missing key (null) means on, and only an
        // explicit false turns it off.
        return !Boolean.FALSE.equals(playerShopShortPrices);
    }

    public boolean isPlayerShopClickConfirm() {
        // A missing key means off here, even though the field's default is true for a new config.
        return Boolean.TRUE.equals(playerShopClickConfirm);
    }

    public int getPlayerShopClickConfirmMinutes() {
        // A null or negative value gives 0 minutes rather than the field default of 5.
        return playerShopClickConfirmMinutes == null ? 0 : Math.max(0, playerShopClickConfirmMinutes);
    }

    public int getPlayerShopGlowDistance() {
        // The value is floored at 1 so that a 0 or negative distance cannot disable glow; null
        // falls back to 6.
        return playerShopGlowDistance == null ? 6 : Math.max(1, playerShopGlowDistance);
    }

    public int getPlayerShopHologramDistance() {
        // The value is floored at 1; null falls back to 6, the same as the glow distance.
        return playerShopHologramDistance == null ? 6 : Math.max(1, playerShopHologramDistance);
    }

    /**
     * Returns the global hologram scale, clamped to the safe range, or the default when unset.
     */
    public double getPlayerShopHologramScale() {
        // The scale is clamped to the 0.1-5.0 range, so a config value of 10 renders at 5.0 and 0
        // renders at 0.1.
        return playerShopHologramScale == null ? DEFAULT_HOLOGRAM_SCALE
                : Math.max(MIN_HOLOGRAM_SCALE, Math.min(MAX_HOLOGRAM_SCALE, playerShopHologramScale));
    }

    /**
     * Returns the global height offset, clamped to {@code ±MAX_HOLOGRAM_HEIGHT}.
     */
    public double getPlayerShopHologramHeight() {
        // The offset is clamped to -3.0..3.0, so 4.5 becomes 3.0.
        return playerShopHologramHeight == null ? 0D
                : Math.max(-MAX_HOLOGRAM_HEIGHT, Math.min(MAX_HOLOGRAM_HEIGHT, playerShopHologramHeight));
    }

    /**
     * Returns the saved billboard mode, or {@link Display.Billboard#CENTER} when unset/invalid.
     */
    public Display.Billboard getPlayerShopHologramBillboard() {
        return enumOf(Display.Billboard.class, playerShopHologramBillboard, Display.Billboard.CENTER);
    }

    /**
     * Returns the saved text alignment, or {@link TextDisplay.TextAlignment#CENTER} when unset/invalid.
     */
    public TextDisplay.TextAlignment getPlayerShopHologramAlignment() {
        return enumOf(TextDisplay.TextAlignment.class, playerShopHologramAlignment, TextDisplay.TextAlignment.CENTER);
    }

    /**
     * Returns the saved line width in pixels, clamped to the 10-1000 range.
     */
    public int getPlayerShopHologramLineWidth() {
        // The width is clamped to the 10-1000 range, so 5 becomes 10.
        return playerShopHologramLineWidth == null ? DEFAULT_HOLOGRAM_LINE_WIDTH
                : Math.max(MIN_HOLOGRAM_LINE_WIDTH, Math.min(MAX_HOLOGRAM_LINE_WIDTH, playerShopHologramLineWidth));
    }

    public boolean isPlayerShopHologramShadow() {
        return Boolean.TRUE.equals(playerShopHologramShadow);
    }

    public boolean isPlayerShopHologramSeeThrough() {
        return Boolean.TRUE.equals(playerShopHologramSeeThrough);
    }

    /**
     * Returns the saved background as a {@link Color}, or {@code null} when the value is the
     * 'default' sentinel or unset/unparseable.
     */
    public Color getPlayerShopHologramBackgroundColor() {
        // A null result covers three cases: the default sentinel, an unset value, and garbage.
        // Callers only learn "use the default background", never that the value was invalid.
        Integer argb = argbOf(playerShopHologramBackground);
        return argb == null ? null : Color.fromARGB(argb);
    }

    /**
     * Returns the saved text opacity, clamped to the 10-100 range.
     */
    public int getPlayerShopHologramTextOpacity() {
        // Opacity is floored at 10 so that text cannot become fully invisible; null gives full
        // opacity.
        return playerShopHologramTextOpacity == null ? MAX_HOLOGRAM_TEXT_OPACITY
                : Math.max(MIN_HOLOGRAM_TEXT_OPACITY, Math.min(MAX_HOLOGRAM_TEXT_OPACITY, playerShopHologramTextOpacity));
    }

    /**
     * True when the value is one of the accepted hologram-background forms - a 6- or 8-digit hex
     * colour (with optional {@code #} or {@code 0x} prefix), or one of the sentinels.
     */
    public static boolean isHologramBackground(String value) {
        // "default" is accepted here even though argbOf returns null for it; this is the only
        // place the sentinel counts as valid, while unparseable strings also give null from
        // argbOf.
        return value != null && (HOLOGRAM_BACKGROUND_DEFAULT.equalsIgnoreCase(value.trim())
                || argbOf(value) != null);
    }

    /**
     * Parses a hologram background config value to its ARGB integer, or {@code null} when the value
     * is the 'default' sentinel, blank, or unparseable.
     */
    private static Integer argbOf(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        // "transparent" maps to ARGB 0, which has zero alpha. The getter turns it into a fully
        // clear Color rather than null, so callers can tell it apart from the 'default' sentinel.
        if (trimmed.equals(HOLOGRAM_BACKGROUND_TRANSPARENT)) {
            return 0;
        }
        // Input is already lowercased, so "0X" and "#FFAA00" are also accepted. Only one prefix is
        // stripped, so "#0x..." is left with a non-hex character and fails the regex.
        String hex = trimmed.startsWith("#") ? trimmed.substring(1)
                : trimmed.startsWith("0x") ? trimmed.substring(2)
                : trimmed;
        // The length check caps the value at 8 hex digits, so the long parse cannot overflow. The
        // regex rejects signs and spaces that Long.parseLong would otherwise accept or throw on.
        if ((hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-f]+")) {
            return null;
        }
        // Parsed as a long because 8-digit values above 7fffffff overflow Integer.parseInt; the
        // cast keeps the low 32 bits, so "80ff0000" becomes the negative int 0x80FF0000 and still
        // carries alpha 0x80.
        int parsed = (int) Long.parseLong(hex, 16);
        // 6-digit hex is made fully opaque; 8-digit hex is taken as ARGB as written.
        return hex.length() == 6 ? (0xFF << 24) | parsed : parsed;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Names are trimmed and uppercased, so "fixed" or " Center " still resolve. Any other
            // misspelling silently falls back instead of failing the load.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    public List<String> getPlayerShopProtectedNames() {
        // The stored list is returned as is when present; the empty fallback is immutable.
        return playerShopProtectedNames == null ? Collections.emptyList() : playerShopProtectedNames;
    }

    public PlayerShopTradeClick getPlayerShopTradeClick() {
        return playerShopTradeClick == null ? PlayerShopTradeClick.INSTANT : playerShopTradeClick;
    }

    public PlayerShopClickCreate getPlayerShopClickCreate() {
        return playerShopClickCreate == null ? PlayerShopClickCreate.SHIFT_LEFT_CLICK : playerShopClickCreate;
    }

    public int getPlayerShopTeleportCountdown() {
        // Null or negative values give 0, which means no countdown, rather than the default of 3.
        return playerShopTeleportCountdown == null ? 0 : Math.max(0, playerShopTeleportCountdown);
    }

    // Null-safe: a config saved before the teleport key existed leaves the field null.
    public boolean isPlayerShopTeleport() {
        // A null value reads as off even though the field defaults to true.
        return Boolean.TRUE.equals(playerShopTeleport);
    }

    public boolean isPlayerShopRemoteTrading() {
        return Boolean.TRUE.equals(playerShopRemoteTrading);
    }

    /**
     * The configured currency ids, trimmed and lowercased; blank entries are skipped.
     */
    public List<String> getPlayerShopCurrencies() {
        // A fresh list is built on every call, so edits by callers never reach the stored config
        // list.
        List<String> currencies = new ArrayList<>();
        if (playerShopCurrencies != null) {
            for (String currency : playerShopCurrencies) {
                if (currency != null && !currency.trim().isEmpty()) {
                    // Each id is trimmed and lowercased with the ENGLISH locale, so "Money "
                    // matches "money". Duplicates are kept, and an empty result is possible.
                    currencies.add(currency.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return currencies;
    }

    public double getPlayerShopCost() {
        // A null cost is treated as free.
        return playerShopCost == null ? 0D : playerShopCost;
    }

    public int getPlayerShopLimit() {
        // A null limit reads as 0.
        return playerShopLimit == null ? 0 : playerShopLimit;
    }

    public boolean isPlayerShopRefund() {
        return Boolean.TRUE.equals(playerShopRefund);
    }

    public List<String> getPlayerShopContainers() {
        // When the list is null, the unmodifiable CONTAINERS is returned, so callers must not
        // modify the result. An empty configured list allows no container at all.
        return playerShopContainers == null ? CONTAINERS : playerShopContainers;
    }

    /**
     * Maps a placed material to its {@link #CONTAINERS} entry: the lowercased enum name, with the
     * colour collapsed for shulker boxes.
     */
    public static String containerOf(Material type) {
        String name = type.name().toLowerCase(Locale.ROOT);
        // Every coloured variant, e.g. RED_SHULKER_BOX, collapses to "shulker_box" so that one
        // allow-list entry covers all of them.
        return name.endsWith("shulker_box") ? "shulker_box" : name;
    }

    /**
     * True when the configured allow-list includes the given material's container id.
     */
    public boolean allowsContainer(Material type) {
        String wanted = containerOf(type);
        for (String allowed : getPlayerShopContainers()) {
            // Entries are trimmed and compared case-insensitively, so " Chest " in the config
            // still matches. Null entries are skipped rather than throwing.
            if (allowed != null && allowed.trim().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getPlayerShopBlockedWorlds() {
        // The stored list is returned as is when present; the empty fallback is immutable.
        return playerShopBlockedWorlds == null ? Collections.emptyList() : playerShopBlockedWorlds;
    }

    /**
     * The wall-sign material new markers use - names normalize, bare floor {@code *_SIGN}
     * values become their wall-sign sibling, and anything unparsable or non-wall (like {@code STONE})
     * falls back to oak.
     */
    public Material getPlayerShopSignMaterial() {
        // Stripping "MINECRAFT:" after uppercasing lets namespaced ids like minecraft:birch_sign
        // resolve. A null value becomes "", which matches nothing and yields oak.
        String name = playerShopSignMaterial == null ? "" : playerShopSignMaterial.trim()
                .toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        // OAK_SIGN becomes OAK_WALL_SIGN. OAK_WALL_SIGN passes through unchanged. STONE stays
        // STONE and then fails the WallSign check.
        String wall = !name.endsWith("_WALL_SIGN") && name.endsWith("_SIGN")
                ? name.substring(0, name.length() - "_SIGN".length()) + "_WALL_SIGN" : name;
        Material material = Material.matchMaterial(wall);
        // createBlockData is only called on blocks, because it does not apply to items. Hanging
        // wall signs do not create WallSign data, so they fall back to oak.
        return material != null && material.isBlock() && material.createBlockData() instanceof WallSign
                ? material : Material.OAK_WALL_SIGN;
    }

    // Null-safe getters below: a config saved before a key existed leaves the field null.
    public boolean isPlayerShopDisplays() {
        return Boolean.TRUE.equals(playerShopDisplays);
    }

    public PlayerShopDisplayStyle getPlayerShopDefaultDisplayStyle() {
        // Dashes are swapped for underscores before the lookup, so a value written like "my-style"
        // matches the enum constant MY_STYLE.
        return enumOf(PlayerShopDisplayStyle.class,
                playerShopDefaultDisplayStyle == null ? null : playerShopDefaultDisplayStyle.replace('-', '_'),
                PlayerShopDisplayStyle.FLOATING);
    }

    public boolean isPlayerShopSellAboveBuy() {
        return Boolean.TRUE.equals(playerShopSellAboveBuy);
    }

    public boolean isPlayerShopRequireClaim() {
        return Boolean.TRUE.equals(playerShopRequireClaim);
    }

    public boolean isPlayerShopMapMarkers() {
        return Boolean.TRUE.equals(playerShopMapMarkers);
    }

    public boolean isPlayerShopPartialTrades() {
        return Boolean.TRUE.equals(playerShopPartialTrades);
    }

    @Override
    public Configuration clone() {
        // This returns a fresh instance with field defaults, not a copy of the current values.
        return new ChestShopSettings();
    }
}
