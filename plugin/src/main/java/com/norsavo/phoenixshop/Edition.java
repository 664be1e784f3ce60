/*
 * Two product tiers: LITE gets fixed caps in Limits, and any other tier is uncapped.
 */
package com.norsavo.phoenixshop;

public enum Edition {
  LITE,
  PREMIUM
}
