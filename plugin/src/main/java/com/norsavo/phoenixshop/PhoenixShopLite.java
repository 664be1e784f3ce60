package com.norsavo.phoenixshop;

/**
 * The Lite edition's entry point (plug-in PhoenixShopLite): no license, it starts straight away.
 */
public class PhoenixShopLite extends ShopPlatform {

    @Override
    protected Edition getEdition() {
        return Edition.LITE;
    }
}
