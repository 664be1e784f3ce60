package com.norsavo.phoenixshop.managers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.adminsigns.AdminSign;
import com.norsavo.phoenixshop.pricing.PriceRun;
import com.norsavo.phoenixshop.pricing.PriceRunEntry;

import lombok.RequiredArgsConstructor;

/**
 * Carries a renamed shop or category into what keeps its identifier besides the shop files,
 * which {@link ShopsManager} moves itself: the sign shops and the pricing runs. Identifiers are
 * matched ignoring case, as the shops manager looks them up.
 */
@RequiredArgsConstructor
public class ShopRenames {

    private final PhoenixShop plugin;

    public void shopRenamed(String previous, String identifier) {
        AdminSign signs = null;
        for (AdminSign sign : plugin.getAdminSigns().all()) {
            if (previous.equalsIgnoreCase(sign.getShop())) {
                sign.setShop(identifier);
                signs = sign;
            }
        }
        boolean runs = false;
        for (PriceRun run : plugin.getPricing().getConfiguration().getHistory()) {
            if (previous.equalsIgnoreCase(run.getShop())) {
                run.setShop(identifier);
                runs = true;
            }
        }
        saved(signs, runs);
    }

    public void categoryRenamed(String shop, String previous, String identifier) {
        AdminSign signs = null;
        for (AdminSign sign : plugin.getAdminSigns().all()) {
            if (shop.equalsIgnoreCase(sign.getShop()) && previous.equalsIgnoreCase(sign.getCategory())) {
                sign.setCategory(identifier);
                signs = sign;
            }
        }
        boolean runs = false;
        for (PriceRun run : plugin.getPricing().getConfiguration().getHistory()) {
            if (!shop.equalsIgnoreCase(run.getShop())) {
                continue;
            }
            // A whole-shop run has an empty category of its own, but its entries name theirs.
            if (previous.equalsIgnoreCase(run.getCategory())) {
                run.setCategory(identifier);
                runs = true;
            }
            for (PriceRunEntry entry : run.getPrices()) {
                if (previous.equalsIgnoreCase(entry.getCategory())) {
                    entry.setCategory(identifier);
                    runs = true;
                }
            }
        }
        saved(signs, runs);
    }

    /**
     * Stores what changed ({@code signs} is a changed sign, or null; saving one stores them all).
     * The signs are repainted, since their lines may name the shop.
     */
    private void saved(AdminSign signs, boolean runs) {
        if (signs != null) {
            plugin.getAdminSigns().save(signs);
            plugin.getAdminSigns().render();
        }
        if (runs) {
            plugin.getPricing().save();
        }
    }
}
