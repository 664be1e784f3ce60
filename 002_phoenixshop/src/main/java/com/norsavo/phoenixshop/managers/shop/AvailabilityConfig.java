package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;

import lombok.NoArgsConstructor;

/**
 * When a shop item is on offer. The core keeps no availability rules of its own (they are checked
 * by the hook set on {@code ShopFacade.setAvailability}), so the block holds nothing here.
 */
@NoArgsConstructor
@CompactConfig
public class AvailabilityConfig {

    /**
     * Whether the block limits the item at all.
     */
    public boolean isSet() {
        return false;
    }

    /**
     * A copy that shares nothing with this one.
     */
    public AvailabilityConfig copy() {
        return new AvailabilityConfig();
    }
}
