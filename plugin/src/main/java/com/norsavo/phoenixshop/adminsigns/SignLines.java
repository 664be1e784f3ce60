package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the four lines of an admin sign from the {@code sign-shops.lines} formats of
 * settings.yml.
 */
public final class SignLines {

    private static final int LINES = 4;

    private SignLines() {
    }

    /**
     * The lines for the sign's mode, or the not-linked lines while its shop, category or item is
     * missing. A stock of -1 means unlimited.
     */
    public static String[] of(SettingsFile settings, AdminSign sign, Shop shop, Category category, ShopItem item,
                              Currency currency, int stock) {
        boolean linked = shop != null && category != null && item != null;
        List<String> format = !linked ? settings.getSignNotLinkedLines() : switch (sign.getMode()) {
            case SELL -> settings.getSignSellLines();
            case BOTH -> settings.getSignBothLines();
            default -> settings.getSignBuyLines();
        };
        String[] lines = blank();
        if (format == null) return lines;
        for (int i = 0; i < LINES && i < format.size(); i++) {
            String line = format.get(i) == null ? "" : format.get(i).replace("%id%", sign.getId());
            if (linked) {
                // One click trades the sign's amount in lots; a SELL sign counts its amount in sell
                // lots, the other modes in buy lots.
                line = line.replace("%item%", Text.itemName(item.build()))
                        .replace("%amount%", String.valueOf(sign.getAmount() * item.getLot(sign.getMode() != SignMode.SELL)))
                        .replace("%buy_price%", item.isFree() ? Translations.t("price.free")[0]
                                : money(currency, item.getBuyPrice() * sign.getAmount()))
                        .replace("%sell_price%", money(currency, item.getSellPrice() * sign.getAmount()))
                        .replace("%stock%", stock == -1 ? Translations.t("stock-unlimited")[0] : String.valueOf(stock));
            }
            lines[i] = Text.color(line);
        }
        return lines;
    }

    /** Four empty lines. */
    public static String[] blank() {
        String[] lines = new String[LINES];
        Arrays.fill(lines, "");
        return lines;
    }

    private static String money(Currency currency, double amount) {
        return currency == null ? Amounts.format(amount) : currency.format(amount);
    }
}
