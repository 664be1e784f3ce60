// Stand-in for the PhoenixCurrencies plug-in: serves its currencies service while enabled.
package com.norsavo.phoenixcurrencies;

import com.norsavo.phoenixcurrencies.api.CurrenciesService;
import com.norsavo.phoenixcurrencies.api.Currency;
import com.norsavo.phoenixcurrencies.api.PhoenixCurrenciesAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.StandIns;

/**
 * Currencies come from the {@code currencies} section of its config.yml
 * ({@code <id>: {decimals: 0, format: "%amount% Gems"}}); without one there is a "gems" currency
 * with no decimals.
 */
public class PhoenixCurrencies extends JavaPlugin {
    @Override
    public void onEnable() {
        Map<String, Currency> currencies = new LinkedHashMap<>();
        ConfigurationSection section = StandIns.config(this).getConfigurationSection("currencies");
        if (section == null) {
            currencies.put("gems", new Currency("gems", 0, "%amount% Gems"));
        } else {
            for (String id : section.getKeys(false))
                currencies.put(id, new Currency(id, section.getInt(id + ".decimals", 2),
                        section.getString(id + ".format", "%amount% " + id)));
        }
        PhoenixCurrenciesAPI.set(new CurrenciesService(currencies));
    }

    @Override
    public void onDisable() {
        PhoenixCurrenciesAPI.set(null);
    }
}
