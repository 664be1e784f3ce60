package com.norsavo.phoenixshop.economy;

import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

/**
 * A shop's currency, delegating balance movements and formatting to its {@link CurrencyProvider}.
 */
@Getter
@AllArgsConstructor
public class Currency {

    private final String identifier;
    private final String displayName;
    private final String source;
    private final String pluginName;
    private final CurrencyProvider provider;

    /** User-facing amount; a bare number when the provider is unavailable. */
    public String format(double amount) {
        // When the provider is unavailable, its formatter is never called and the amount is shown
        // as a plain number.
        return provider.isAvailable() ? provider.format(amount) : Amounts.format(amount);
    }

    /** Rounds a charge or a payout the way the provider settles it. */
    public double round(double amount, boolean taking) {
        // Charges go through charged, which rounds up so the price is covered. Payouts go through
        // paid, which rounds down so no more than is owed is paid.
        return taking ? provider.charged(amount) : provider.paid(amount);
    }

    /** Like {@link #format(double)}, honouring a pricing pattern when one was given. */
    public String format(double amount, String pricePattern) {
        // A valid pricing pattern takes precedence over the provider's own formatting, even when
        // the provider is available.
        if (Amounts.isPattern(pricePattern)) {
            return Amounts.format(amount, pricePattern);
        }
        return format(amount);
    }

    /** Whether this currency's plugin can label movements. */
    public boolean labels() {
        return provider.labels();
    }

    /** Below-line detail for an item, or {@code null} when there is none or labels are unsupported. */
    public String detail(ItemStack item, int quantity) {
        // A null item gives no detail, and no translation lookup is made.
        if (item == null || !labels()) {
            return null;
        }
        return detail(Text.itemName(item), quantity, null, null);
    }

    /**
     * Below-line detail for an item movement, optionally naming the other party.
     */
    public String detail(String itemName, int quantity, String reason, String person) {
        if (!labels()) {
            return null;
        }
        // The party phrase is built only when both reason and person are given; if either is null
        // there is no party.
        String party = reason == null || person == null ? null
                : Translations.t("currencies-detail." + reason, "%player%", Text.strip(person))[0];
        // With no item name, the detail is just the party phrase, which may itself be null.
        if (itemName == null) {
            return party;
        }
        // Without a party a separate key is used, so no party placeholder is left in the text;
        // %party% is then filled with an empty string.
        String key = party == null ? "currencies-detail.item" : "currencies-detail.item-party";
        String line = Translations.t(key, "%item%", Text.strip(itemName), "%amount%", quantity,
                "%party%", party == null ? "" : party)[0];
        // An empty translation means no below-line detail, and null is returned.
        return line.isEmpty() ? null : line;
    }

    /**
     * Takes, labelled when the plugin supports it.
     *
     * @param reason the classification key the plugin should show,
     * @param detail the below-line text, or {@code null} when the movement adds nothing.
     */
    public void take(OfflinePlayer player, double amount, String reason, String detail) {
        take(player, amount, reason, detail, null);
    }

    public void take(OfflinePlayer player, double amount, String reason, String detail, String actor) {
        if (!labels()) {
            provider.take(player, amount);
            return;
        }
        // The synchronous take has no result, so the supplier returns null only to fit the
        // labelled signature.
        provider.labelled(reason, detail, actor, () -> {
            provider.take(player, amount);
            return null;
        });
    }

    /** Gives, labelled when the plugin supports it. */
    public void give(OfflinePlayer player, double amount, String reason, String detail) {
        give(player, amount, reason, detail, null);
    }

    public void give(OfflinePlayer player, double amount, String reason, String detail, String actor) {
        if (!labels()) {
            provider.give(player, amount);
            return;
        }
        provider.labelled(reason, detail, actor, () -> {
            provider.give(player, amount);
            return null;
        });
    }

    /**
     * The asynchronous forms of {@link #take} / {@link #give}, resolving whether the movement went through.
     */
    public CompletableFuture<Boolean> takeAsync(OfflinePlayer player, double amount, String reason, String detail) {
        return takeAsync(player, amount, reason, detail, null);
    }

    public java.util.concurrent.CompletableFuture<Boolean> takeAsync(
            OfflinePlayer player, double amount, String reason, String detail, String actor) {
        // labelled returns whatever the supplier returns, so the provider's future comes back
        // unchanged whether or not the movement is labelled.
        return labels()
                ? provider.labelled(reason, detail, actor, () -> provider.takeAsync(player, amount))
                : provider.takeAsync(player, amount);
    }

    public CompletableFuture<Boolean> giveAsync(OfflinePlayer player, double amount, String reason, String detail) {
        return giveAsync(player, amount, reason, detail, null);
    }

    public java.util.concurrent.CompletableFuture<Boolean> giveAsync(
            OfflinePlayer player, double amount, String reason, String detail, String actor) {
        return labels()
                ? provider.labelled(reason, detail, actor, () -> provider.giveAsync(player, amount))
                : provider.giveAsync(player, amount);
    }
}
