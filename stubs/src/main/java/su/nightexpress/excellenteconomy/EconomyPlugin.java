// Stand-in for the ExcellentEconomy plug-in (su.nightexpress.excellenteconomy.EconomyPlugin).
package su.nightexpress.excellenteconomy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

import stubs.plugins.StandIns;

/**
 * Currencies come from the {@code currencies} section of its config.yml
 * ({@code <id>: {decimal: true, format: "%amount% Coins"}}); without one there is a decimal
 * "coins" currency.
 */
public class EconomyPlugin extends JavaPlugin {
    private ExcellentEconomyAPI api;

    @Override
    public void onEnable() {
        Map<String, ExcellentCurrency> currencies = new LinkedHashMap<>();
        ConfigurationSection section = StandIns.config(this).getConfigurationSection("currencies");
        if (section == null) {
            currencies.put("coins", new ExcellentCurrency("coins", true, "%amount% Coins"));
        } else {
            for (String id : section.getKeys(false))
                currencies.put(id, new ExcellentCurrency(id, section.getBoolean(id + ".decimal", true),
                        section.getString(id + ".format", "%amount% " + id)));
        }
        api = new ExcellentEconomyAPI(currencies);
    }

    public ExcellentEconomyAPI getAPI() {
        return api;
    }
}
