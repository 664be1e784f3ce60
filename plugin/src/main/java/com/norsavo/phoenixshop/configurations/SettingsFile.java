/*
 * Holds the plugin's settings, each field bound to a config path by @ConfigField, with defaults
 * given in the field initialisers. Lombok supplies accessors, while hand-written getters read the
 * IP-limit fields, which stripPremium sets to null, as disabled or zero. clone builds a fresh
 * default instance and carries over only the stripped state.
 */
package com.norsavo.phoenixshop.configurations;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok skips any accessor whose name is already declared by hand, so isIpLimitEnabled and
 * getIpLimitAccounts below replace the generated ones.
 */
@Getter
@Setter
public class SettingsFile extends Configuration {

    @ConfigField(path = "transactions.feedback")
    private String transactionFeedback = "CHAT";
    @ConfigField(path = "transactions.confirm-above")
    private double confirmAbove = 0;
    @ConfigField(path = "menus.escape-back")
    private boolean escapeBack = false;
    @ConfigField(path = "categories.locked-display")
    private String categoryLockedDisplay = "LOCKED";

    /** Premium-only feature: set to null by stripPremium(). */
    @ConfigField(path = "ip-limit.enabled")
    private Boolean ipLimitEnabled = true;
    /**
     * Boxed like ipLimitEnabled so stripPremium can set it to null.
     */
    @ConfigField(path = "ip-limit.accounts")
    private Integer ipLimitAccounts = 1;
    @ConfigField(path = "sign-shops.click-cooldown-millis")
    private int signClickCooldown = 250;
    @ConfigField(path = "sign-shops.sounds.enabled")
    private boolean signSoundsEnabled = true;
    @ConfigField(path = "sign-shops.sounds.success")
    private String signSuccessSound = "minecraft:entity.experience_orb.pickup";
    @ConfigField(path = "sign-shops.sounds.failure")
    private String signFailureSound = "minecraft:block.note_block.bass";
    @ConfigField(path = "sign-shops.lines.buy")
    private List<String> signBuyLines = Lists.newArrayList("&5&l[Shop]", "&0%item% &fx%amount%", "&cBuy %buy_price%", "");
    @ConfigField(path = "sign-shops.lines.sell")
    private List<String> signSellLines = Lists.newArrayList("&5&l[Shop]", "&0%item% &fx%amount%", "&aSell %sell_price%", "");
    @ConfigField(path = "sign-shops.lines.both")
    private List<String> signBothLines = Lists.newArrayList("&5&l[Shop]", "&0%item% &fx%amount%", "&cBuy %buy_price%", "&aSell %sell_price%");
    @ConfigField(path = "sign-shops.lines.not-linked")
    private List<String> signNotLinkedLines = Lists.newArrayList("&5&l[Shop]", "&cNot Linked", "&8%id%", "&8Ask an Admin");
    /** Currency id to settings. */
    @ConfigField(path = "currencies")
    private Map<String, CurrencySettings> currencies = new LinkedHashMap<>();

    /** Set once stripPremium() has run. */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean premiumStripped;

    /**
     * Removes the Premium-only features (IP limit) so they read as disabled.
     */
    public void stripPremium() {
        premiumStripped = true;
        // Nulls rather than false and 1, so both getters below fall back to their disabled values.
        ipLimitEnabled = null;
        ipLimitAccounts = null;
    }

    public boolean isIpLimitEnabled() {
        // Boolean.TRUE.equals reads a null (stripped) value as false without unboxing it.
        return Boolean.TRUE.equals(ipLimitEnabled);
    }

    public int getIpLimitAccounts() {
        // A stripped value of null gives 0 here, where unboxing it would throw.
        return ipLimitAccounts == null ? 0 : ipLimitAccounts;
    }

    /**
     * True when locked categories are hidden rather than shown. Anything but HIDE
     * (case-insensitive) shows them, including a blank or missing setting.
     */
    public boolean isHidingLockedCategories() {
        // Trimming first lets " hide " become "hide" and match; null becomes "" and gives false.
        return "HIDE".equalsIgnoreCase(categoryLockedDisplay == null ? "" : categoryLockedDisplay.trim());
    }

    @Override
    public Configuration clone() {
        // The copy starts from field defaults, not this instance's loaded values.
        SettingsFile clone = new SettingsFile();
        // Keep the stripped state on the copy.
        if (premiumStripped) {
            clone.stripPremium();
        }
        return clone;
    }
}
