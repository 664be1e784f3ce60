/*
 * Wraps the ExcellentEconomy API for currency lookups and balance changes keyed by currency id.
 * load fetches the API from the installed plugin when it is an EconomyPlugin and stores null
 * otherwise. Every query goes through getApi, so calls made before load or after unload fail.
 */
package com.norsavo.phoenixshop.sdk.hooks.excellenteconomy;

import com.google.common.base.Preconditions;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import su.nightexpress.excellenteconomy.EconomyPlugin;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public class ExcellentEconomyHook extends ServerHook {
    private ExcellentEconomyAPI api;

    protected ExcellentEconomyHook() {}

    @Override
    public void init() {}

    @Override
    public void load() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ExcellentEconomy");
        // A missing plugin, or a plugin of another type, leaves api null instead of failing here.
        api = plugin instanceof EconomyPlugin economyPlugin ? economyPlugin.getAPI() : null;
    }

    @Override
    public void unload() {
        if (api != null) {
            api = null;
        }
    }

    @Override
    public void reload() {
        unload();
        load();
    }

    @Override
    public ExcellentEconomyHookProvider getProvider() {
        // Narrows the inherited provider by a cast to the ExcellentEconomy provider type.
        return (ExcellentEconomyHookProvider) super.getProvider();
    }

    private ExcellentEconomyAPI getApi() {
        // Throws IllegalArgumentException with this message when load found no usable plugin.
        Preconditions.checkArgument(api != null, "ExcellentEconomy not found or initialized.");
        return api;
    }

    public Set<String> getCurrencyIds() {
        // Collects the ids into a set, so a duplicate id from the API appears only once.
        Set<String> ids = new HashSet<>();
        for (ExcellentCurrency currency : getApi().getCurrencies()) {
            ids.add(currency.getId());
        }
        return ids;
    }

    public boolean hasCurrency(String currencyId) {
        return getApi().hasCurrency(currencyId);
    }

    public ExcellentCurrency getCurrency(String currencyId) {
        return getApi().getCurrency(currencyId);
    }

    public double getBalance(Player player, String currencyId) {
        return getApi().getBalance(player, currencyId);
    }

    public boolean has(Player player, String currencyId, double amount) {
        // The check is inclusive: a balance of 10 against an amount of 10 returns true.
        return getBalance(player, currencyId) >= amount;
    }

    public boolean deposit(Player player, String currencyId, double amount) {
        return getApi().deposit(player, currencyId, amount);
    }

    public boolean withdraw(Player player, String currencyId, double amount) {
        return getApi().withdraw(player, currencyId, amount);
    }

    public boolean setBalance(Player player, String currencyId, double amount) {
        return getApi().setBalance(player, currencyId, amount);
    }

    public String format(String currencyId, double amount) {
        ExcellentCurrency currency = getCurrency(currencyId);
        // An unknown currency falls back to the raw number, so 2.5 formats as "2.5".
        return currency != null ? currency.format(amount) : String.valueOf(amount);
    }

    public boolean isDecimal(String currencyId) {
        ExcellentCurrency currency = getCurrency(currencyId);
        // An unknown currency counts as decimal, so this returns true.
        return currency == null || currency.isDecimal();
    }
}
