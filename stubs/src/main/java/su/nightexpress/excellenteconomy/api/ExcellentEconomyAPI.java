// Stand-in for ExcellentEconomy's API (su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI).
package su.nightexpress.excellenteconomy.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

/**
 * Balances per player and currency, in memory. Unknown currencies, negative amounts and
 * overdrafts are refused; a currency that is not decimal only moves whole amounts.
 */
public class ExcellentEconomyAPI {
    private final Map<String, ExcellentCurrency> currencies;
    private final Map<String, Map<UUID, Double>> balances = new HashMap<>();

    public ExcellentEconomyAPI(Map<String, ExcellentCurrency> currencies) {
        this.currencies = currencies;
    }

    public Collection<ExcellentCurrency> getCurrencies() {
        return currencies.values();
    }

    public boolean hasCurrency(String id) {
        return currencies.containsKey(id);
    }

    public ExcellentCurrency getCurrency(String id) {
        return currencies.get(id);
    }

    public synchronized double getBalance(Player player, String currency) {
        return balances.getOrDefault(currency, Map.of()).getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized boolean deposit(Player player, String currency, double amount) {
        return amount >= 0 && setBalance(player, currency, getBalance(player, currency) + amount);
    }

    public synchronized boolean withdraw(Player player, String currency, double amount) {
        double balance = getBalance(player, currency);
        return amount >= 0 && amount <= balance && setBalance(player, currency, balance - amount);
    }

    public synchronized boolean setBalance(Player player, String currency, double amount) {
        ExcellentCurrency type = currencies.get(currency);
        if (type == null || amount < 0 || (!type.isDecimal() && amount != Math.floor(amount))) return false;
        balances.computeIfAbsent(currency, id -> new HashMap<>()).put(player.getUniqueId(), amount);
        return true;
    }
}
