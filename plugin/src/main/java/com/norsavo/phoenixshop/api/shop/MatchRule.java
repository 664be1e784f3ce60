package com.norsavo.phoenixshop.api.shop;

/**
 * How a shop price decides which item it prices.
 */
public enum MatchRule {
    EXACT,
    MATERIAL_AND_NAME,
    MATERIAL
}
