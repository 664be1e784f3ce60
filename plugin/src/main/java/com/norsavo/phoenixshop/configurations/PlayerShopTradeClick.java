/*
 * Enumerates whether a player shop trade click prompts first or completes at once.
 */
package com.norsavo.phoenixshop.configurations;

public enum PlayerShopTradeClick {
    PROMPT,
    INSTANT
}
