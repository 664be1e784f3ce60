/*
 * Holds the plugin's settings, each field bound to a configuration path through @ConfigField, with
 * defaults set by field initializers and by the instance initializer block. Lombok generates
 * accessors for every field except edition, and many hand-written getters replace the generated
 * ones so that null boxed values become fixed defaults and numbers are clamped to a floor. The
 * edition given to the constructor sets the inherited productLicense slot and, for LITE, nulls the
 * premium-only settings through stripPremium. clone builds a fresh instance for the same edition
 * and carries over only the license.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.plugin.PluginConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SettingsConfiguration extends PluginConfiguration implements com.norsavo.phoenixshop.sdk.api.config.PluginConfiguration {

    /**
     * Has no Lombok accessors; within this class it is read only by clone, to rebuild a copy for
     * the same edition.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Edition edition;

    /**
     * Leaves edition null and productLicense untouched, so every default from the initializers
     * stays in place and clone uses this constructor again.
     */
    public SettingsConfiguration() {
    }

    public SettingsConfiguration(Edition edition) {
        this.edition = edition;
        // Premium gets an empty license slot; lite drops the premium-only settings.
        this.productLicense = edition == Edition.PREMIUM ? "" : null;
        // Field initializers and the instance block have already run by this point, so
        // stripPremium overwrites the defaults they set rather than being undone by them.
        if (edition == Edition.LITE) {
            stripPremium();
        }
    }

    /**
     * After this runs, isUndoEnabled and the isAlerts getters return false, getDatabase hands out
     * a new DatabaseSettings, and the Lombok getters for searchExcludedShops, alertsSound and
     * undoWindowSeconds return null. Callers of those getters must allow for null on a lite
     * instance.
     */
    public void stripPremium() {
        database = null;
        undoEnabled = null;
        undoWindowSeconds = null;
        searchExcludedShops = null;
        alertsEnabled = null;
        alertsChat = null;
        alertsTitle = null;
        alertsSound = null;
    }

    /**
     * Primitive with an initializer, so it reads 10 whenever the path is absent and stripPremium
     * never touches it.
     */
    @ConfigField(path = "performance.internal-pool-size")
    private int internalPoolSize = 10;

    @ConfigField
    private boolean debug = false;

    @ConfigField(path = "join-reminder")
    private boolean joinReminder = true;

    /**
     * getDatabase below replaces the generated getter and covers the null that stripPremium leaves
     * here.
     */
    @ConfigField
    private DatabaseSettings database = new DatabaseSettings();

    /**
     * Boxed types are used for the premium-only and optional settings so they can hold null; each
     * matching getter decides what null means.
     */
    @ConfigField(path = "undo.enabled")
    private Boolean undoEnabled;
    @ConfigField(path = "undo.window-seconds")
    private Integer undoWindowSeconds;

    /**
     * Primitive, so it can never be null; the instance block sets it to false, which leaves player
     * shops off until the configuration turns them on.
     */
    @ConfigField(path = "player-shops.enabled")
    private boolean playerShopsEnabled;
    @ConfigField(path = "player-shops.creation-cost")
    private Double playerShopCost;
    @ConfigField(path = "player-shops.max-per-player")
    private Integer playerShopLimit;
    @ConfigField(path = "player-shops.refund-on-remove")
    private Boolean playerShopRefund;
    /**
     * Default of 3456 comes from the instance block, not from a getter fallback, and there is no
     * clamp on this value.
     */
    @ConfigField(path = "player-shops.max-amount")
    private int playerShopMaxAmount;
    @ConfigField(path = "player-shops.blocked-items")
    private List<String> playerShopBlockedItems;
    @ConfigField(path = "player-shops.blocked-worlds")
    private List<String> playerShopBlockedWorlds;
    @ConfigField(path = "player-shops.display-items")
    private Boolean playerShopDisplays;
    @ConfigField(path = "player-shops.tax-percent")
    private Double playerShopTax;
    @ConfigField(path = "player-shops.allow-sell-above-buy")
    private Boolean playerShopSellAboveBuy;
    /**
     * Starts as an empty insertion-ordered map from the instance block; keys are strings and
     * nothing here checks them.
     */
    @ConfigField(path = "player-shops.price-limits")
    private Map<String, PlayerShopPriceLimit> playerShopPriceLimits;
    @ConfigField(path = "player-shops.claims.require-claim")
    private Boolean playerShopRequireClaim;
    @ConfigField(path = "player-shops.map-markers.enabled")
    private Boolean playerShopMapMarkers;
    @ConfigField(path = "player-shops.partial-trades")
    private Boolean playerShopPartialTrades;
    @ConfigField(path = "player-shops.purge.inactive-days")
    private Integer playerShopPurgeDays;
    @ConfigField(path = "player-shops.sign-material")
    private String playerShopSignMaterial;
    @ConfigField(path = "player-shops.protected-names")
    private List<String> playerShopProtectedNames;
    @ConfigField(path = "player-shops.short-prices")
    private Boolean playerShopShortPrices;
    @ConfigField(path = "player-shops.click-confirm.enabled")
    private Boolean playerShopClickConfirm;
    @ConfigField(path = "player-shops.click-confirm.minutes")
    private Integer playerShopClickConfirmMinutes;
    @ConfigField(path = "player-shops.glow-distance")
    private Integer playerShopGlowDistance;
    @ConfigField(path = "player-shops.hologram-distance")
    private Integer playerShopHologramDistance;
    /**
     * getPlayerShopTradeClick returns INSTANT when this is null.
     */
    @ConfigField(path = "player-shops.trade-click")
    private PlayerShopTradeClick playerShopTradeClick;
    @ConfigField(path = "player-shops.teleport")
    private Boolean playerShopTeleport;
    @ConfigField(path = "player-shops.teleport-countdown")
    private Integer playerShopTeleportCountdown;
    @ConfigField(path = "player-shops.remote-trading")
    private Boolean playerShopRemoteTrading;
    @ConfigField(path = "player-shops.currencies")
    private List<String> playerShopCurrencies;

    @ConfigField(path = "commands.chest-shop.enabled")
    private Boolean chestShopCommandEnabled;
    @ConfigField(path = "commands.chest-shop.alternative")
    private String chestShopCommandName;
    @ConfigField(path = "commands.chest-shop.aliases")
    private List<String> chestShopCommandAliases;

    /**
     * Primitive defaulting to 7 days from the instance block.
     */
    @ConfigField(path = "history.keep-days")
    private int historyKeepDays;

    @ConfigField(path = "sell.shops-whitelisted")
    private List<String> sellShops;
    @ConfigField(path = "sell.sounds.sold")
    private String sellSoldSound;
    @ConfigField(path = "sell.sounds.deny")
    private String sellDenySound;
    @ConfigField(path = "sell.sold.title.enabled")
    private boolean sellSoldTitle;
    @ConfigField(path = "sell.sold.title.fade-in")
    private int sellTitleFadeIn;
    @ConfigField(path = "sell.sold.title.stay")
    private int sellTitleStay;
    @ConfigField(path = "sell.sold.title.fade-out")
    private int sellTitleFadeOut;
    @ConfigField(path = "sell.sold.message")
    private boolean sellSoldMessage;
    /**
     * Whether selling happens when the sell menu is closed. On by default.
     */
    @ConfigField(path = "sell.sell-on-close")
    private boolean sellOnClose = true;
    /**
     * Whether the contents of shulker boxes are included when selling. On by default.
     */
    @ConfigField(path = "sell.shulker-boxes")
    private boolean sellInShulkers = true;

    /**
     * LinkedHashMap keeps the four default mappings in insertion order, and it must be created
     * here, before the instance block that fills it, or the put calls would throw a
     * NullPointerException.
     */
    @ConfigField(path = "click-mappings")
    private Map<String, String> clickMappings = new LinkedHashMap<>();

    @ConfigField(path = "search.excluded-shops")
    private List<String> searchExcludedShops;

    @ConfigField(path = "alerts.enabled")
    private Boolean alertsEnabled;
    @ConfigField(path = "alerts.chat")
    private Boolean alertsChat;
    @ConfigField(path = "alerts.title")
    private Boolean alertsTitle;
    @ConfigField(path = "alerts.sound")
    private String alertsSound;

    @ConfigField(path = "bedrock.forms")
    private boolean bedrockForms;
    @ConfigField(path = "bedrock.input-modes")
    private List<String> bedrockInputModes;
    @ConfigField(path = "bedrock.allow-opt-out")
    private boolean bedrockOptOut;
    @ConfigField(path = "bedrock.resize-chest-menus")
    private boolean bedrockResizeMenus;
    @ConfigField(path = "bedrock.after-transaction")
    private String bedrockAfterTransaction;
    /**
     * At 0.0 by default; whatever compares prices against it decides whether the bound is
     * inclusive.
     */
    @ConfigField(path = "bedrock.confirm-above")
    private double bedrockConfirmAbove;
    @ConfigField(path = "bedrock.custom-amount")
    private boolean bedrockCustomAmount;
    @ConfigField(path = "bedrock.show-balance")
    private boolean bedrockShowBalance;
    @ConfigField(path = "bedrock.sell-form")
    private boolean bedrockSellForm;
    @ConfigField(path = "bedrock.icons.enabled")
    private boolean bedrockIcons;
    @ConfigField(path = "bedrock.icons.fallback-url")
    private String bedrockIconFallbackUrl;
    @ConfigField(path = "bedrock.icons.head-url")
    private String bedrockHeadUrl;

    @ConfigField(path = "currency-symbols")
    private Map<String, String> currencySymbols;

    {
        // This block runs after every field initializer above it because it comes last in the
        // class text, so these assignments win over any initializer for the same field. Moving it
        // above the field declarations would break the clickMappings puts.
        clickMappings.put("LEFT", "BUY");
        clickMappings.put("RIGHT", "SELL");
        clickMappings.put("SHIFT_LEFT", "BUY");
        clickMappings.put("SHIFT_RIGHT", "SELL_ALL");

        searchExcludedShops = new java.util.ArrayList<>();

        alertsEnabled = true;
        alertsChat = true;
        alertsTitle = true;
        alertsSound = "BLOCK_NOTE_BLOCK_PLING, 1, 1";

        bedrockForms = true;
        bedrockInputModes = new java.util.ArrayList<>();
        bedrockOptOut = true;
        bedrockResizeMenus = true;
        bedrockAfterTransaction = "CATEGORY";
        bedrockConfirmAbove = 0.0D;
        bedrockCustomAmount = true;
        bedrockShowBalance = true;
        bedrockSellForm = true;
        bedrockIcons = true;
        bedrockIconFallbackUrl = "";
        bedrockHeadUrl = "https://mc-heads.net/head/%texture%";

        undoEnabled = true;
        undoWindowSeconds = 30;

        // Player shops start disabled; the remaining player-shop defaults below only matter once
        // this is switched on.
        playerShopsEnabled = false;
        playerShopCost = 0.0D;
        playerShopLimit = 0;
        playerShopRefund = true;
        playerShopMaxAmount = 3456;
        playerShopBlockedItems = new java.util.ArrayList<>();
        playerShopBlockedWorlds = new java.util.ArrayList<>();
        playerShopDisplays = true;
        playerShopTax = 0.0D;
        playerShopSellAboveBuy = false;
        playerShopPriceLimits = new LinkedHashMap<>();
        playerShopRequireClaim = false;
        playerShopMapMarkers = true;
        playerShopPartialTrades = true;
        playerShopPurgeDays = 0;
        playerShopSignMaterial = "OAK_SIGN";
        playerShopProtectedNames = new java.util.ArrayList<>();
        playerShopShortPrices = true;
        playerShopClickConfirm = true;
        playerShopClickConfirmMinutes = 5;
        playerShopGlowDistance = 6;
        playerShopHologramDistance = 6;
        playerShopTradeClick = PlayerShopTradeClick.INSTANT;
        playerShopTeleport = true;
        playerShopTeleportCountdown = 3;
        playerShopRemoteTrading = false;
        // A mutable ArrayList is copied from the immutable singletonList so the resulting list can
        // still be changed later; the same pattern is used for the aliases.
        playerShopCurrencies = new java.util.ArrayList<>(java.util.Collections.singletonList("money"));
        chestShopCommandEnabled = true;
        chestShopCommandName = "chestshop";
        chestShopCommandAliases = new java.util.ArrayList<>(java.util.Collections.singletonList("cs"));

        historyKeepDays = 7;

        sellShops = new java.util.ArrayList<>();
        sellShops.add("shop");
        sellSoldSound = "ENTITY_PLAYER_LEVELUP, 1, 1";
        sellDenySound = "BLOCK_NOTE_BLOCK_BASS, 1, 1";
        sellSoldTitle = true;
        sellTitleFadeIn = 5;
        sellTitleStay = 40;
        sellTitleFadeOut = 10;
        sellSoldMessage = true;

        // Insertion order is kept, so the map iterates money, points, experience, levels,
        // votepoints.
        currencySymbols = new LinkedHashMap<>();
        currencySymbols.put("money", "$");
        currencySymbols.put("points", "Points");
        currencySymbols.put("experience", "XP");
        currencySymbols.put("levels", "Levels");
        currencySymbols.put("votepoints", "Vote Points");
    }

    public boolean isPlayerShopShortPrices() {
        // Unlike the other boolean getters, this one treats null as true; only an explicit false
        // turns short prices off.
        return !Boolean.FALSE.equals(this.playerShopShortPrices);
    }

    public boolean isPlayerShopClickConfirm() {
        // Null counts as false, as in every Boolean.TRUE.equals getter in this class.
        return Boolean.TRUE.equals(this.playerShopClickConfirm);
    }

    public int getPlayerShopClickConfirmMinutes() {
        // Null gives 0 and negatives are raised to 0, so -3 becomes 0 while 5 stays 5.
        return this.playerShopClickConfirmMinutes == null ? 0 : Math.max(0, this.playerShopClickConfirmMinutes);
    }

    public int getPlayerShopGlowDistance() {
        // Null falls back to 6 and anything below 1 is raised to 1, so 0 or -4 both give 1; the
        // hologram distance getter follows the same rule.
        return this.playerShopGlowDistance == null ? 6 : Math.max(1, this.playerShopGlowDistance);
    }

    public int getPlayerShopHologramDistance() {
        return this.playerShopHologramDistance == null ? 6 : Math.max(1, this.playerShopHologramDistance);
    }

    public List<String> getPlayerShopProtectedNames() {
        // Null yields an immutable empty list; otherwise the stored list itself is returned, so
        // changes to it affect this configuration.
        return this.playerShopProtectedNames == null ? java.util.Collections.emptyList() : this.playerShopProtectedNames;
    }

    public PlayerShopTradeClick getPlayerShopTradeClick() {
        return this.playerShopTradeClick == null ? PlayerShopTradeClick.INSTANT : this.playerShopTradeClick;
    }

    public int getPlayerShopTeleportCountdown() {
        // A null countdown gives 0 rather than the default of 3 from the instance block, and
        // negative values are clamped to 0.
        return this.playerShopTeleportCountdown == null ? 0 : Math.max(0, this.playerShopTeleportCountdown);
    }

    public boolean isPlayerShopTeleport() {
        return Boolean.TRUE.equals(this.playerShopTeleport);
    }

    public boolean isPlayerShopRemoteTrading() {
        return Boolean.TRUE.equals(this.playerShopRemoteTrading);
    }

    /** Trimmed, lowercased currency names a player chest shop may be priced in; blank entries are skipped. */
    public List<String> getPlayerShopCurrencies() {
        // A new list is built on every call, so callers may modify it freely. For example ["
        // Money ", "", null, "XP"] yields ["money", "xp"]. The fixed locale keeps lowercasing from
        // depending on the server's default locale.
        List<String> currencies = new java.util.ArrayList<>();
        if (this.playerShopCurrencies != null) {
            for (String name : this.playerShopCurrencies) {
                if (name != null && !name.trim().isEmpty()) {
                    currencies.add(name.trim().toLowerCase(java.util.Locale.ENGLISH));
                }
            }
        }
        return currencies;
    }

    public boolean isChestShopCommandEnabled() {
        return Boolean.TRUE.equals(this.chestShopCommandEnabled);
    }

    public String getChestShopCommandName() {
        // Null gives an empty string; " ChestShop " gives "chestshop". An empty result is returned
        // as is, and nothing here checks for it.
        return this.chestShopCommandName == null ? "" : this.chestShopCommandName.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public List<String> getChestShopCommandAliases() {
        // Works the same way as getPlayerShopCurrencies, but lowercases with Locale.ROOT; ["  CS",
        // " "] gives ["cs"].
        List<String> aliases = new java.util.ArrayList<>();
        if (this.chestShopCommandAliases != null) {
            for (String alias : this.chestShopCommandAliases) {
                if (alias != null && !alias.trim().isEmpty()) {
                    aliases.add(alias.trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return aliases;
    }

    public double getPlayerShopCost() {
        // Null gives 0.0; negative costs are passed through unchanged.
        return this.playerShopCost == null ? 0.0D : this.playerShopCost;
    }

    public int getPlayerShopLimit() {
        // Null gives 0; no clamp is applied, and what 0 means is left to the caller.
        return this.playerShopLimit == null ? 0 : this.playerShopLimit;
    }

    public boolean isPlayerShopRefund() {
        return Boolean.TRUE.equals(this.playerShopRefund);
    }

    public List<String> getPlayerShopBlockedWorlds() {
        // Null gives an immutable empty list; otherwise the live stored list is returned.
        return this.playerShopBlockedWorlds == null ? java.util.Collections.emptyList() : this.playerShopBlockedWorlds;
    }

    /** Configured sign type as a wall sign, falling back to OAK_WALL_SIGN when it is not a valid wall sign. */
    public org.bukkit.Material getPlayerShopSignMaterial() {
        // The name is uppercased before the namespace prefix is removed, so
        // "minecraft:spruce_sign" becomes "SPRUCE_SIGN". A null setting becomes an empty name,
        // which still goes through the checks below.
        String name = this.playerShopSignMaterial == null ? "" : this.playerShopSignMaterial.trim()
                .toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "");
        // Standing sign names are turned into wall sign names: "SPRUCE_SIGN" becomes
        // "SPRUCE_WALL_SIGN", while a name already ending in "_WALL_SIGN" is left unchanged.
        if (!name.endsWith("_WALL_SIGN") && name.endsWith("_SIGN"))
            name = name.substring(0, name.length() - "_SIGN".length()) + "_WALL_SIGN";
        org.bukkit.Material material = org.bukkit.Material.matchMaterial(name);
        // The isBlock test comes first, so createBlockData is only called on block materials. Any
        // name that does not resolve to a block whose data is a WallSign falls back to the oak
        // wall sign.
        if (material == null || !material.isBlock() || !(material.createBlockData() instanceof org.bukkit.block.data.type.WallSign))
            return org.bukkit.Material.OAK_WALL_SIGN;
        return material;
    }

    public boolean isUndoEnabled() {
        // Null, including the null left by stripPremium, reads as disabled; the boolean getters
        // that follow use the same rule.
        return Boolean.TRUE.equals(this.undoEnabled);
    }

    public boolean isPlayerShopDisplays() {
        return Boolean.TRUE.equals(this.playerShopDisplays);
    }

    public boolean isPlayerShopSellAboveBuy() {
        return Boolean.TRUE.equals(this.playerShopSellAboveBuy);
    }

    public boolean isPlayerShopRequireClaim() {
        return Boolean.TRUE.equals(this.playerShopRequireClaim);
    }

    public boolean isPlayerShopMapMarkers() {
        return Boolean.TRUE.equals(this.playerShopMapMarkers);
    }

    public boolean isPlayerShopPartialTrades() {
        return Boolean.TRUE.equals(this.playerShopPartialTrades);
    }

    public boolean isAlertsEnabled() {
        return Boolean.TRUE.equals(this.alertsEnabled);
    }

    public boolean isAlertsChat() {
        return Boolean.TRUE.equals(this.alertsChat);
    }

    public boolean isAlertsTitle() {
        return Boolean.TRUE.equals(this.alertsTitle);
    }

    @Override
    public com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration getDatabase() {
        // The fallback is a new default instance on each call and is not stored, so changes made
        // to it are lost.
        return this.database == null ? new DatabaseSettings() : this.database;
    }

    @Override
    public Configuration clone() {
        // Using the edition constructor runs stripPremium again for LITE. Only default values are
        // set on the copy; the configured field values of this instance are not carried over.
        SettingsConfiguration copy = this.edition == null ? new SettingsConfiguration() : new SettingsConfiguration(this.edition);
        // Assigned after the constructor, because the constructor resets productLicense to an
        // empty string or null depending on the edition.
        copy.productLicense = this.productLicense;
        return copy;
    }

}
