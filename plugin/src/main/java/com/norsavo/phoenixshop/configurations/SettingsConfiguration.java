/*
 * Holds the plugin's settings as fields with defaults, each tagged with a @ConfigField path, and
 * exposes them through Lombok-generated accessors plus hand-written getters that turn nullable
 * values into plain results. The edition passed to the constructor sets the starting state. For
 * Lite, stripPremium nulls the premium-only fields, and the getters then read those nulls as off,
 * zero, blank or excluded. Map and list defaults are filled by instance initializer blocks, which
 * run in textual order before any constructor body. clone rebuilds an instance from the edition
 * alone and carries over only the license.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.plugin.PluginConfiguration;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
     * Kept out of the Lombok accessors, so only the constructor sets it; clone reads it to choose
     * which constructor to call.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Edition edition;

    // performance tuning
    @ConfigField(path = "performance.internal-pool-size")
    private int internalPoolSize = 10;
    @ConfigField(path = "performance.text-cache-size")
    private int textCacheSize = 2048;
    @ConfigField(path = "performance.display-sweep-cache-size")
    private int displaySweepCacheSize = 8192;

    @ConfigField
    private boolean debug = false;
    @ConfigField(path = "join-reminder")
    private boolean joinReminder = true;
    @ConfigField(path = "notify-if-new-version")
    private boolean notifyIfNewVersion = true;
    /**
     * Has no default, so it stays null unless the Lite constructor or a configured value sets it;
     * its Lombok getter can therefore return null.
     */
    @ConfigField(path = "send-server-statistics")
    private Boolean sendServerStatistics;
    @ConfigField(path = "error-reports")
    private Boolean errorReports = true;

    /**
     * Only an explicit TRUE gives true; null and FALSE both give false.
     */
    public boolean isErrorReports() {
        return Boolean.TRUE.equals(errorReports);
    }

    // web dashboard
    @ConfigField(path = "dashboard.enabled")
    private boolean webDashboardEnabled = true;
    @ConfigField(path = "dashboard.api-url")
    private String webDashboardUrl = "https://api.norsavo.com/v4/shop";
    @ConfigField(path = "dashboard.network-uploader")
    private boolean dashboardNetworkUploader = true;

    // premium-only; nulled in Lite by stripPremium
    @ConfigField
    private DatabaseSettings database = new DatabaseSettings();

    // purchase undo
    @ConfigField(path = "undo.enabled")
    private Boolean undoEnabled = true;
    @ConfigField(path = "undo.window-seconds")
    private Integer undoWindowSeconds = 30;

    // player commands by id
    @ConfigField(path = "commands")
    private Map<String, CommandSettings> commands = new LinkedHashMap<>();

    {
        // Each entry maps a command id to CommandSettings.of(name, aliases). This block must come
        // after the commands field, whose initializer has already created the map. For example, id
        // "auction-house" gets the name "ah" and the aliases "auction" and "auctionhouse".
        commands.put("chest-shop", CommandSettings.of("chestshop", Collections.singletonList("cs")));
        commands.put("sell", CommandSettings.of("sell", Collections.emptyList()));
        commands.put("auction-house", CommandSettings.of("ah", Arrays.asList("auction", "auctionhouse")));
    }

    // days to keep shop transaction history
    @ConfigField(path = "history.keep-days")
    private int historyKeepDays = 7;

    @ConfigField(path = "sell.shops-whitelisted")
    private List<String> sellShops = new ArrayList<>();

    {
        // Runs after sellShops is created, so the default whitelist holds the single entry "shop".
        sellShops.add("shop");
    }

    @ConfigField(path = "sell.sounds.sold")
    private String sellSoldSound = "ENTITY_PLAYER_LEVELUP, 1, 1";
    @ConfigField(path = "sell.sounds.deny")
    private String sellDenySound = "BLOCK_NOTE_BLOCK_BASS, 1, 1";

    // on-screen title when a sale completes
    @ConfigField(path = "sell.sold.title.enabled")
    private boolean sellSoldTitle = true;
    @ConfigField(path = "sell.sold.title.fade-in")
    private int sellTitleFadeIn = 5;
    @ConfigField(path = "sell.sold.title.stay")
    private int sellTitleStay = 40;
    @ConfigField(path = "sell.sold.title.fade-out")
    private int sellTitleFadeOut = 10;
    // chat message when a sale completes
    @ConfigField(path = "sell.sold.message")
    private boolean sellSoldMessage = true;

    @ConfigField(path = "sell.sell-on-close")
    private boolean sellOnClose = true;
    @ConfigField(path = "sell.shulker-boxes")
    private boolean sellInShulkers = true;

    // "Sell Everything" settings
    @ConfigField(path = "sell.sell-everything.enabled")
    private Boolean sellEverythingEnabled = false;
    // per-item price
    @ConfigField(path = "sell.sell-everything.price")
    private Double sellEverythingPrice = 0.1;
    // currency the payout is made in; blank by default
    @ConfigField(path = "sell.sell-everything.currency")
    private String sellEverythingCurrency = "";
    // sell automatically; off by default
    @ConfigField(path = "sell.sell-everything.autosell")
    private Boolean sellEverythingAutoSell = false;
    // per-property exclusions; each defaults to TRUE (excluded), set one false to
    // opt that property back in
    @ConfigField(path = "sell.sell-everything.exclude.damaged")
    private Boolean sellEverythingExcludeDamaged = true;
    @ConfigField(path = "sell.sell-everything.exclude.enchanted")
    private Boolean sellEverythingExcludeEnchanted = true;
    @ConfigField(path = "sell.sell-everything.exclude.renamed")
    private Boolean sellEverythingExcludeRenamed = true;
    @ConfigField(path = "sell.sell-everything.exclude.custom-model-data")
    private Boolean sellEverythingExcludeCustomModelData = true;
    @ConfigField(path = "sell.sell-everything.exclude.item-model")
    private Boolean sellEverythingExcludeItemModel = true;
    @ConfigField(path = "sell.sell-everything.exclude.plugin-data")
    private Boolean sellEverythingExcludePluginData = true;

    // click type -> shop action
    @ConfigField(path = "click-mappings")
    private Map<String, String> clickMappings = new LinkedHashMap<>();

    {
        // The LinkedHashMap keeps insertion order, so iteration goes LEFT, RIGHT, SHIFT_LEFT,
        // SHIFT_RIGHT. Plain and shift left both map to BUY, while shift right maps to SELL_ALL
        // instead of SELL.
        clickMappings.put("LEFT", "BUY");
        clickMappings.put("RIGHT", "SELL");
        clickMappings.put("SHIFT_LEFT", "BUY");
        clickMappings.put("SHIFT_RIGHT", "SELL_ALL");
    }

    // --- search and alerts are premium-only; nulled in Lite by stripPremium ---

    @ConfigField(path = "search.excluded-shops")
    private List<String> searchExcludedShops = new ArrayList<>();

    @ConfigField(path = "alerts.enabled")
    private Boolean alertsEnabled = true;
    @ConfigField(path = "alerts.chat")
    private Boolean alertsChat = true;
    @ConfigField(path = "alerts.title")
    private Boolean alertsTitle = true;
    @ConfigField(path = "alerts.sound")
    private String alertsSound = "BLOCK_NOTE_BLOCK_PLING, 1, 1";

    @ConfigField(path = "bedrock.forms")
    private boolean bedrockForms = true;
    // input modes a Bedrock player must be using to get the form UI
    @ConfigField(path = "bedrock.input-modes")
    private List<String> bedrockInputModes = new ArrayList<>();
    @ConfigField(path = "bedrock.allow-opt-out")
    private boolean bedrockOptOut = true;
    @ConfigField(path = "bedrock.resize-chest-menus")
    private boolean bedrockResizeMenus = true;
    @ConfigField(path = "bedrock.after-transaction")
    private String bedrockAfterTransaction = "CATEGORY";
    @ConfigField(path = "bedrock.confirm-above")
    private double bedrockConfirmAbove = 0;
    @ConfigField(path = "bedrock.custom-amount")
    private boolean bedrockCustomAmount = true;
    // forms show the player's balance
    @ConfigField(path = "bedrock.show-balance")
    private boolean bedrockShowBalance = true;
    @ConfigField(path = "bedrock.sell-form")
    private boolean bedrockSellForm = true;
    // skin-head icons on the Bedrock forms
    @ConfigField(path = "bedrock.icons.enabled")
    private boolean bedrockIcons = true;
    @ConfigField(path = "bedrock.icons.fallback-url")
    private String bedrockIconFallbackUrl = "";
    @ConfigField(path = "bedrock.icons.head-url")
    private String bedrockHeadUrl = "https://mc-heads.net/head/%texture%";

    @ConfigField(path = "currency-symbols")
    private Map<String, String> currencySymbols = new LinkedHashMap<>();

    {
        // Maps currency ids to display text, some of it a symbol ("$") and some of it words ("Vote
        // Points"); insertion order is kept.
        currencySymbols.put("money", "$");
        currencySymbols.put("points", "Points");
        currencySymbols.put("experience", "XP");
        currencySymbols.put("levels", "Levels");
        currencySymbols.put("votepoints", "Vote Points");
    }

    /** Settings for a player command, looked up/created on demand. */
    public CommandSettings command(String id, String name, List<String> aliases) {
        // The map can be null here, for example after the Lombok setter was given null, so it is
        // recreated empty before the lookup.
        if (commands == null) commands = new LinkedHashMap<>();
        // Creates an entry only when the id is missing. An existing entry is returned unchanged
        // and the name and aliases passed in are ignored. For example, command("sell", "sellall",
        // aliases) returns the default entry, whose name stays "sell".
        return commands.computeIfAbsent(id, key -> CommandSettings.of(name, aliases));
    }

    /**
     * Leaves edition null and keeps every field at its default, including the premium-only ones;
     * clone uses this constructor when no edition was set.
     */
    public SettingsConfiguration() {
    }

    /**
     * Field initializers and the initializer blocks have already run when this body starts, so
     * stripPremium below overwrites finished defaults.
     */
    public SettingsConfiguration(Edition edition) {
        this.edition = edition;
        // empty license only for Premium
        this.productLicense = edition == Edition.PREMIUM ? "" : null;
        // Only LITE is stripped; PREMIUM and any other edition keep the premium defaults. The two
        // values set afterwards are not among the fields stripPremium nulls.
        if (edition == Edition.LITE) {
            stripPremium();
            // Lite defaults: server statistics on, error reports off
            this.sendServerStatistics = true;
            this.errorReports = false;
        }
    }

    /** clears premium-only fields so they read as absent rather than defaulted */
    public void stripPremium() {
        // Nulls are used instead of false or zero so that the getters below can tell an absent
        // value from a configured one. Undo, alerts and Sell Everything flags then read as false,
        // the price as 0, the currency as blank and each exclusion as true, while getDatabase
        // supplies a new DatabaseSettings. searchExcludedShops and alertsSound have no such
        // getter, so their accessors return null.
        database = null;
        undoEnabled = null;
        undoWindowSeconds = null;
        searchExcludedShops = null;
        alertsEnabled = null;
        alertsChat = null;
        alertsTitle = null;
        alertsSound = null;
        sellEverythingEnabled = null;
        sellEverythingPrice = null;
        sellEverythingCurrency = null;
        sellEverythingAutoSell = null;
        sellEverythingExcludeDamaged = null;
        sellEverythingExcludeEnchanted = null;
        sellEverythingExcludeRenamed = null;
        sellEverythingExcludeCustomModelData = null;
        sellEverythingExcludeItemModel = null;
        sellEverythingExcludePluginData = null;
    }

    /** false when the key is unset */
    public boolean isUndoEnabled() {
        // Null, as after stripPremium, and FALSE both give false.
        return Boolean.TRUE.equals(undoEnabled);
    }

    /** whether the sell-screen "Sell Everything" button is offered — off by default */
    public boolean isSellEverythingEnabled() {
        return Boolean.TRUE.equals(sellEverythingEnabled);
    }

    /** the per-item "Sell Everything" price; 0 when never configured */
    public double getSellEverythingPrice() {
        // Unboxes only after the null check. Null gives 0; otherwise the configured value comes
        // back, for example the default 0.1.
        return sellEverythingPrice == null ? 0 : sellEverythingPrice;
    }

    /** the configured "Sell Everything" currency name, trimmed; blank when unset */
    public String getSellEverythingCurrency() {
        // Trims surrounding whitespace, so " money " becomes "money"; both null and the default ""
        // give "".
        return sellEverythingCurrency == null ? "" : sellEverythingCurrency.trim();
    }

    /** whether "Sell Everything" sells automatically — off by default */
    public boolean isSellEverythingAutoSell() {
        return Boolean.TRUE.equals(sellEverythingAutoSell);
    }

    // per-property exclusions for "Sell Everything" — each defaults true (excluded)
    // when the key is absent, false only when the player explicitly sets it false.
    public boolean isSellEverythingExcludeDamaged() {
        // The inverted test makes null and TRUE both give true, so a Lite config with these fields
        // nulled still excludes every property. The five getters below follow the same rule.
        return !Boolean.FALSE.equals(sellEverythingExcludeDamaged);
    }

    public boolean isSellEverythingExcludeEnchanted() {
        return !Boolean.FALSE.equals(sellEverythingExcludeEnchanted);
    }

    public boolean isSellEverythingExcludeRenamed() {
        return !Boolean.FALSE.equals(sellEverythingExcludeRenamed);
    }

    public boolean isSellEverythingExcludeCustomModelData() {
        return !Boolean.FALSE.equals(sellEverythingExcludeCustomModelData);
    }

    public boolean isSellEverythingExcludeItemModel() {
        return !Boolean.FALSE.equals(sellEverythingExcludeItemModel);
    }

    public boolean isSellEverythingExcludePluginData() {
        return !Boolean.FALSE.equals(sellEverythingExcludePluginData);
    }

    /** false when the key is unset */
    public boolean isAlertsEnabled() {
        // Null, as after stripPremium in Lite, reads as false, so alerts stay off unless a value
        // of TRUE is present.
        return Boolean.TRUE.equals(alertsEnabled);
    }

    /** false when the key is unset */
    public boolean isAlertsChat() {
        return Boolean.TRUE.equals(alertsChat);
    }

    /**
     * Same null-to-false rule as the two alert flags above.
     */
    public boolean isAlertsTitle() {
        return Boolean.TRUE.equals(alertsTitle);
    }

    @Override
    public DatabaseConfiguration getDatabase() {
        // A null database, as after stripPremium, is replaced by a new DatabaseSettings on each
        // call. That object is not stored, so changes made to it are gone by the next call.
        return database != null ? database : new DatabaseSettings();
    }

    @Override
    public Configuration clone() {
        // The copy is built fresh from the edition. Its fields come from the defaults, and the
        // Lite strip when it applies, not from this instance, so values changed on this object are
        // not carried over.
        SettingsConfiguration copy = edition == null ? new SettingsConfiguration()
                : new SettingsConfiguration(edition);
        // Overwrites the license the constructor chose, so a Premium copy gets this instance's
        // license instead of "".
        copy.productLicense = productLicense;
        return copy;
    }

}
