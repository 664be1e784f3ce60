package com.norsavo.phoenixshop.facades;

/**
 * The sell-price multipliers (boosters) of the plugin, one per run; they are added by the add-on
 * that runs them, none is in the core.
 */
public class SellMultipliers {
}
