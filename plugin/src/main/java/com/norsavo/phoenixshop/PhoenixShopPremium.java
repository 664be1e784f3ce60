package com.norsavo.phoenixshop;

/**
 * The Premium edition's entry point (plug-in PhoenixShop): it authenticates its license before starting.
 */
public class PhoenixShopPremium extends ShopPlatform {

    @Override
    protected Edition getEdition() {
        return Edition.PREMIUM;
    }
}
