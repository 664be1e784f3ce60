package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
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
 * Settings for player-owned chest shops (file: {@code chest-shops.yml}).
 */
@Getter
@Setter
public class ChestShopSettings extends Configuration {
    /** Backing file name. */
    public static final String FILE = "chest-shops.yml";
    /** Name of the legacy section these settings were stored under. */
    public static final String LEGACY_SECTION = "player-shops";

    /** Preset background keyword: the default panel. */
    public static final String HOLOGRAM_BACKGROUND_DEFAULT = "default";
    /** Preset background keyword: fully transparent. */
    public static final String HOLOGRAM_BACKGROUND_TRANSPARENT = "transparent";
    /** Default text scale. */
    public static final double DEFAULT_HOLOGRAM_SCALE = 0.6;
    /** Smallest allowed text scale; lower values are clamped up. */
    public static final double MIN_HOLOGRAM_SCALE = 0.1;
    /** Largest allowed text scale. */
    public static final double MAX_HOLOGRAM_SCALE = 5.0;
    /** Largest allowed vertical offset, in either direction. */
    public static final double MAX_HOLOGRAM_HEIGHT = 3.0;
    /** Default wrap width in pixels. */
    public static final int DEFAULT_HOLOGRAM_LINE_WIDTH = 200;
    /** Smallest allowed wrap width. */
    public static final int MIN_HOLOGRAM_LINE_WIDTH = 10;
    /** Largest allowed wrap width. */
    public static final int MAX_HOLOGRAM_LINE_WIDTH = 1000;
    /** Bounds for the text opacity, in percent. */
    public static final int MIN_HOLOGRAM_TEXT_OPACITY = 10;
    public static final int MAX_HOLOGRAM_TEXT_OPACITY = 100;

    // ---------------------------------------------------------------------------------------------
    // Master switch & economics.
    // ---------------------------------------------------------------------------------------------

    /** Master switch for the whole module. */
    @ConfigField(path = "enabled")
    private boolean playerShopsEnabled = false;

    /** Flat charge a player pays to create a shop; {@code 0} makes them free. */
    @ConfigField(path = "creation-cost")
    private Double playerShopCost = 0d;
    /** How many shops a player may own at once. */
    @ConfigField(path = "max-per-player")
    private Integer playerShopLimit = 0;
    /** Whether removing a shop refunds its creation cost. */
    @ConfigField(path = "refund-on-remove")
    private Boolean playerShopRefund = true;
    /** Cap on one transaction's quantity. */
    @ConfigField(path = "max-amount")
    private int playerShopMaxAmount = 3456;
    /** Items that can't be traded through a chest shop. */
    @ConfigField(path = "blocked-items")
    private List<ItemStack> playerShopBlockedItems = new ArrayList<>();
    /** Worlds where chest shops can't be created. */
    @ConfigField(path = "blocked-worlds")
    private List<String> playerShopBlockedWorlds = new ArrayList<>();
    /** Whether to show a floating item display above a chest shop. */
    @ConfigField(path = "display-items")
    private Boolean playerShopDisplays = true;
    /** Percentage of each completed transaction kept as tax. */
    @ConfigField(path = "tax-percent")
    private Double playerShopTax = 0d;
    /** Whether a shop's sell price may exceed its buy price. */
    @ConfigField(path = "allow-sell-above-buy")
    private Boolean playerShopSellAboveBuy = false;
    /** Per-item bounds on shop prices. */
    @ConfigField(path = "price-limits")
    private Map<String, PlayerShopPriceLimit> playerShopPriceLimits = new LinkedHashMap<>();

    // ---------------------------------------------------------------------------------------------
    // Placement and upkeep.
    // ---------------------------------------------------------------------------------------------

    /** Whether a chest shop may only be created inside a claim. */
    @ConfigField(path = "claims.require-claim")
    private Boolean playerShopRequireClaim = false;
    /** Whether shops appear as map markers. */
    @ConfigField(path = "map-markers.enabled")
    private Boolean playerShopMapMarkers = true;
    /** Whether a trade may go through for less than the requested quantity. */
    @ConfigField(path = "partial-trades")
    private Boolean playerShopPartialTrades = true;
    /** Days of inactivity after which a shop is purged. */
    @ConfigField(path = "purge.inactive-days")
    private Integer playerShopPurgeDays = 0;

    // ---------------------------------------------------------------------------------------------
    // Appearance and interaction.
    // ---------------------------------------------------------------------------------------------

    /** Sign type used for shop signs; see {@link #getPlayerShopSignMaterial()}. */
    @ConfigField(path = "sign-material")
    private String playerShopSignMaterial = "OAK_SIGN";
    /** Protected shop names. */
    @ConfigField(path = "protected-names")
    private List<String> playerShopProtectedNames = new ArrayList<>();
    /** Short-prices toggle; on unless explicitly set to false. */
    @ConfigField(path = "short-prices")
    private Boolean playerShopShortPrices = true;
    /** Whether a shop click must be confirmed before trading. */
    @ConfigField(path = "click-confirm.enabled")
    private Boolean playerShopClickConfirm = true;
    /** How long a click confirmation stays valid, in minutes. */
    @ConfigField(path = "click-confirm.minutes")
    private Integer playerShopClickConfirmMinutes = 5;
    /** How close a player must be for a shop's outline to glow, in blocks; at least 1. */
    @ConfigField(path = "glow-distance")
    private Integer playerShopGlowDistance = 6;
    /** How close a player must be to see a shop's hologram, in blocks; at least 1. */
    @ConfigField(path = "hologram-distance")
    private Integer playerShopHologramDistance = 6;
    /** Scale of hologram text (see {@link #DEFAULT_HOLOGRAM_SCALE}). */
    @ConfigField(path = "hologram-style.scale")
    private Double playerShopHologramScale = DEFAULT_HOLOGRAM_SCALE;
    /** Vertical shift of the hologram, in blocks. */
    @ConfigField(path = "hologram-style.height-offset")
    private Double playerShopHologramHeight = 0d;
    /** How the hologram turns to face the viewer: {@code CENTER}, {@code FIXED}, {@code HORIZONTAL} or {@code VERTICAL}. */
    @ConfigField(path = "hologram-style.billboard")
    private String playerShopHologramBillboard = Display.Billboard.CENTER.name();
    /** Hologram text alignment: `CENTER` or `LEFT`/`RIGHT`. */
    @ConfigField(path = "hologram-style.alignment")
    private String playerShopHologramAlignment = TextDisplay.TextAlignment.CENTER.name();
    /** Where a hologram line wraps, in pixels. */
    @ConfigField(path = "hologram-style.line-width")
    private Integer playerShopHologramLineWidth = DEFAULT_HOLOGRAM_LINE_WIDTH;
    /** Whether hologram text is drawn with a shadow. */
    @ConfigField(path = "hologram-style.text-shadow")
    private Boolean playerShopHologramShadow = false;
    /** Whether hologram text shows through blocks. */
    @ConfigField(path = "hologram-style.see-through")
    private Boolean playerShopHologramSeeThrough = false;
    /**
     * Background behind the hologram: {@code default}, {@code transparent}, or an explicit
     * {@code #AARRGGBB}/{@code #RRGGBB} color. A color without alpha is fully opaque.
     */
    @ConfigField(path = "hologram-style.background")
    private String playerShopHologramBackground = HOLOGRAM_BACKGROUND_DEFAULT;
    /** Text opacity in percent, where {@code 100} is fully opaque. */
    @ConfigField(path = "hologram-style.text-opacity")
    private Integer playerShopHologramTextOpacity = 100;
    /** What a click on a shop does. */
    @ConfigField(path = "trade-click")
    private PlayerShopTradeClick playerShopTradeClick = PlayerShopTradeClick.INSTANT;
    /** What click starts shop creation from a chest. */
    @ConfigField(path = "click-create")
    private PlayerShopClickCreate playerShopClickCreate = PlayerShopClickCreate.SHIFT_LEFT_CLICK;
    /** Whether players may teleport to shops. */
    @ConfigField(path = "teleport")
    private Boolean playerShopTeleport = true;
    /** Seconds to wait before a shop teleport. */
    @ConfigField(path = "teleport-countdown")
    private Integer playerShopTeleportCountdown = 3;
    /** Whether remote trading with shops is enabled. */
    @ConfigField(path = "remote-trading")
    private Boolean playerShopRemoteTrading = false;
    /** Currencies a shop price may use. */
    @ConfigField(path = "currencies")
    private List<String> playerShopCurrencies = new ArrayList<>(Collections.singletonList("money"));

    /** On unless explicitly set to false. */
    public boolean isPlayerShopShortPrices() {
        // This is the opposite null handling from the Boolean.TRUE checks below: a null setting
        // reads as on here.
        return !Boolean.FALSE.equals(playerShopShortPrices);
    }

    /** Whether shop clicks need confirmation. */
    public boolean isPlayerShopClickConfirm() {
        // A null setting reads as off, even though the field default is true.
        return Boolean.TRUE.equals(playerShopClickConfirm);
    }

    /** Never negative; a missing value reads as 0. */
    public int getPlayerShopClickConfirmMinutes() {
        // A negative value is clamped to 0, and a missing value also gives 0 rather than the field
        // default of 5.
        return playerShopClickConfirmMinutes == null ? 0 : Math.max(0, playerShopClickConfirmMinutes);
    }

    /** Radius in blocks, at least 1; defaults to 6. */
    public int getPlayerShopGlowDistance() {
        // A null setting gives 6, the same as the field default. Zero or negative values read as
        // 1.
        return playerShopGlowDistance == null ? 6 : Math.max(1, playerShopGlowDistance);
    }

    /** Radius in blocks, at least 1; defaults to 6. */
    public int getPlayerShopHologramDistance() {
        // Same rules as the glow distance: a null setting gives 6, and anything below 1 reads as
        // 1.
        return playerShopHologramDistance == null ? 6 : Math.max(1, playerShopHologramDistance);
    }

    /** Clamped to {@link #MIN_HOLOGRAM_SCALE}..{@link #MAX_HOLOGRAM_SCALE}; a missing value falls back to the default. */
    public double getPlayerShopHologramScale() {
        // Out-of-range values are clamped, not rejected: 0.05 reads as 0.1 and 8 reads as 5.0.
        return playerShopHologramScale == null ? DEFAULT_HOLOGRAM_SCALE
                : Math.max(MIN_HOLOGRAM_SCALE, Math.min(MAX_HOLOGRAM_SCALE, playerShopHologramScale));
    }

    /** Clamped to plus or minus {@link #MAX_HOLOGRAM_HEIGHT}. */
    public double getPlayerShopHologramHeight() {
        // A null setting reads as no offset. Something like 4.5 reads as 3.0, and -10 reads as
        // -3.0.
        return playerShopHologramHeight == null ? 0d
                : Math.max(-MAX_HOLOGRAM_HEIGHT, Math.min(MAX_HOLOGRAM_HEIGHT, playerShopHologramHeight));
    }

    /**
     * Unknown or null names fall back to CENTER, so this never returns null.
     */
    public Display.Billboard getPlayerShopHologramBillboard() {
        return enumOf(Display.Billboard.class, playerShopHologramBillboard, Display.Billboard.CENTER);
    }

    /**
     * Unknown or null names fall back to CENTER alignment.
     */
    public TextDisplay.TextAlignment getPlayerShopHologramAlignment() {
        return enumOf(TextDisplay.TextAlignment.class, playerShopHologramAlignment, TextDisplay.TextAlignment.CENTER);
    }

    /** Clamped to {@link #MIN_HOLOGRAM_LINE_WIDTH}..{@link #MAX_HOLOGRAM_LINE_WIDTH}. */
    public int getPlayerShopHologramLineWidth() {
        // Out-of-range values are clamped, so 5 reads as 10 and 2000 reads as 1000.
        return playerShopHologramLineWidth == null ? DEFAULT_HOLOGRAM_LINE_WIDTH
                : Math.max(MIN_HOLOGRAM_LINE_WIDTH, Math.min(MAX_HOLOGRAM_LINE_WIDTH, playerShopHologramLineWidth));
    }

    /**
     * A null setting reads as no shadow.
     */
    public boolean isPlayerShopHologramShadow() {
        return Boolean.TRUE.equals(playerShopHologramShadow);
    }

    /**
     * A null setting reads as not see-through.
     */
    public boolean isPlayerShopHologramSeeThrough() {
        return Boolean.TRUE.equals(playerShopHologramSeeThrough);
    }

    /**
     * The configured background as a color, or {@code null} when it is neither a color nor
     * {@code transparent} (for example {@code default}).
     */
    public Color getPlayerShopHologramBackgroundColor() {
        // Returns null for "default", for unparsable text and for a null setting, so callers must
        // treat null as "keep the default panel".
        Integer argb = argbOf(playerShopHologramBackground);
        return argb == null ? null : Color.fromARGB(argb);
    }

    /** Clamped to {@link #MIN_HOLOGRAM_TEXT_OPACITY}..{@link #MAX_HOLOGRAM_TEXT_OPACITY}; a missing value means fully opaque. */
    public int getPlayerShopHologramTextOpacity() {
        // Clamped at 10, so a configured 0 reads as 10 and the text never fully disappears.
        return playerShopHologramTextOpacity == null ? MAX_HOLOGRAM_TEXT_OPACITY
                : Math.max(MIN_HOLOGRAM_TEXT_OPACITY, Math.min(MAX_HOLOGRAM_TEXT_OPACITY, playerShopHologramTextOpacity));
    }

    /**
     * Whether a configured background is {@code default}, {@code transparent} or a valid color.
     */
    public static boolean isHologramBackground(String value) {
        // "default" is accepted here even though argbOf returns null for it. "transparent" and
        // colors pass through argbOf.
        return value != null && (HOLOGRAM_BACKGROUND_DEFAULT.equalsIgnoreCase(value.trim())
                || argbOf(value) != null);
    }

    /**
     * Parses a background value into an {@code 0xAARRGGBB} int: the {@code transparent} keyword is
     * {@code 0}, and a {@code #RRGGBB} or {@code 0xRRGGBB} with no alpha byte is fully opaque.
     * Anything else, {@code default} included, gives {@code null}.
     */
    private static Integer argbOf(String value) {
        if (value == null) {
            return null;
        }
        // Trimmed and lower-cased first, so " Transparent " and "#FFAA00" match the same way as
        // their lower-case forms.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        // Checked before the hex parsing, so "transparent" maps to ARGB 0: alpha 0, nothing drawn.
        if (trimmed.equals(HOLOGRAM_BACKGROUND_TRANSPARENT)) {
            return 0;
        }
        // A "#" or "0x" prefix is stripped, and a bare "80ff0000" is accepted too.
        String hex = trimmed.startsWith("#") ? trimmed.substring(1)
                : trimmed.startsWith("0x") ? trimmed.substring(2) : trimmed;
        // Only exactly 6 or 8 lower-case hex digits pass, and the text was lower-cased above, so
        // "#ABC" or "#12345" gives null rather than a partial color.
        if ((hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-f]+")) {
            return null;
        }
        // Parsed as a long because an eight-digit value with a high alpha byte, such as ff000000,
        // is above Integer.MAX_VALUE and would overflow an int parse. The cast keeps the low 32
        // bits, so the bit pattern comes through unchanged.
        int parsed = (int) Long.parseLong(hex, 16);
        // A six-digit color gets an opaque alpha byte ORed on: "#00ff00" gives 0xFF00FF00. An
        // eight-digit value is taken as written: "#80FF0000" gives 0x80FF0000, half-transparent
        // red.
        return hex.length() == 6 ? 0xFF000000 | parsed : parsed;
    }

    /**
     * Upper-cases {@code name} to find the constant, and falls back rather than throwing.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT, so "center" and " Vertical " resolve,
            // independent of the server's default locale.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public List<String> getPlayerShopProtectedNames() {
        // A null list is replaced by an immutable empty list, so callers cannot add to the result
        // in that case.
        return playerShopProtectedNames == null ? Collections.emptyList() : playerShopProtectedNames;
    }

    /** Falls back to {@code INSTANT} when unset. */
    public PlayerShopTradeClick getPlayerShopTradeClick() {
        // This guards against a config value that leaves the field null.
        return playerShopTradeClick == null ? PlayerShopTradeClick.INSTANT : playerShopTradeClick;
    }

    public PlayerShopClickCreate getPlayerShopClickCreate() {
        // A null setting falls back to SHIFT_LEFT_CLICK, the field default.
        return playerShopClickCreate == null ? PlayerShopClickCreate.SHIFT_LEFT_CLICK : playerShopClickCreate;
    }

    /** Clamped at zero. */
    public int getPlayerShopTeleportCountdown() {
        // A null setting reads as 0, which means no wait rather than the field default of 3.
        return playerShopTeleportCountdown == null ? 0 : Math.max(0, playerShopTeleportCountdown);
    }

    /** Off when unset. */
    public boolean isPlayerShopTeleport() {
        return Boolean.TRUE.equals(playerShopTeleport);
    }

    public boolean isPlayerShopRemoteTrading() {
        return Boolean.TRUE.equals(playerShopRemoteTrading);
    }

    /**
     * Trimmed, lower-cased copies of the configured currencies, blanks skipped; a new list each call.
     */
    public List<String> getPlayerShopCurrencies() {
        // A new list is built on every call, so changes made by a caller never reach the stored
        // setting.
        List<String> currencies = new ArrayList<>();
        if (playerShopCurrencies != null) {
            for (String currency : playerShopCurrencies) {
                if (currency != null && !currency.trim().isEmpty()) {
                    // Currencies are lower-cased with Locale.ENGLISH, so "Money" and " MONEY "
                    // both become "money".
                    currencies.add(currency.trim().toLowerCase(java.util.Locale.ENGLISH));
                }
            }
        }
        return currencies;
    }

    // Null-safe accessors for the boxed numbers.

    public double getPlayerShopCost() {
        // A null setting reads as 0, which means shop creation is free.
        return playerShopCost == null ? 0d : playerShopCost;
    }

    public int getPlayerShopLimit() {
        // A null setting reads as 0.
        return playerShopLimit == null ? 0 : playerShopLimit;
    }

    public boolean isPlayerShopRefund() {
        // A null setting reads as no refund, even though the field default is true.
        return Boolean.TRUE.equals(playerShopRefund);
    }

    public List<String> getPlayerShopBlockedWorlds() {
        // A null list is replaced by an immutable empty list.
        return playerShopBlockedWorlds == null ? Collections.emptyList() : playerShopBlockedWorlds;
    }

    /**
     * The configured sign as its wall-mounted variant (`OAK_SIGN` becomes `OAK_WALL_SIGN`). Falls
     * back to {@link Material#OAK_WALL_SIGN} for anything that isn't a wall sign block.
     */
    public Material getPlayerShopSignMaterial() {
        // A null setting becomes the empty string, which matches no material and so ends at the
        // OAK_WALL_SIGN fallback.
        String name = playerShopSignMaterial == null ? "" : playerShopSignMaterial.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "");
        // A name that already ends in _WALL_SIGN, or doesn't end in _SIGN at all, is passed on
        // unchanged. Only a standing sign name is rewritten, so "minecraft:spruce_sign" becomes
        // "SPRUCE_WALL_SIGN".
        String wall = name.endsWith("_WALL_SIGN") || !name.endsWith("_SIGN")
                ? name
                : name.substring(0, name.length() - "_SIGN".length()) + "_WALL_SIGN";
        Material material = Material.matchMaterial(wall);
        // isBlock is checked first so createBlockData is only called on block materials. The
        // instanceof test then rejects any block whose data is not a wall sign.
        return material != null && material.isBlock() && material.createBlockData() instanceof WallSign
                ? material
                : Material.OAK_WALL_SIGN;
    }

    public boolean isPlayerShopDisplays() {
        // A null setting reads as off, even though the field default is true.
        return Boolean.TRUE.equals(playerShopDisplays);
    }

    /** Off when unset. */
    public boolean isPlayerShopSellAboveBuy() {
        return Boolean.TRUE.equals(playerShopSellAboveBuy);
    }

    public boolean isPlayerShopRequireClaim() {
        // A null setting reads as no claim required.
        return Boolean.TRUE.equals(playerShopRequireClaim);
    }

    public boolean isPlayerShopMapMarkers() {
        // A null setting reads as off, even though the field default is true.
        return Boolean.TRUE.equals(playerShopMapMarkers);
    }

    public boolean isPlayerShopPartialTrades() {
        // A null setting reads as off, even though the field default is true.
        return Boolean.TRUE.equals(playerShopPartialTrades);
    }

    @Override
    public Configuration clone() {
        // Returns a fresh instance holding the field defaults; the current values are not copied
        // into it.
        return new ChestShopSettings();
    }
}
