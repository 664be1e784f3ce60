package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * When a shop item is on offer, in the values the editor's pickers write: weekdays, a time window
 * and a date range. The core only keeps them; the hook set on {@code ShopFacade.setAvailability}
 * is what checks them.
 */
@NoArgsConstructor
@EqualsAndHashCode
@CompactConfig
public class AvailabilityConfig {

    /** Weekday names; empty for every day. */
    @ConfigField
    private List<String> days = new ArrayList<>();

    /** A time of day window, e.g. 08:00-20:00; empty for all day. */
    @ConfigField
    private String hours = "";

    /** The first moment, yyyy-MM-dd HH:mm; empty for no start. */
    @ConfigField
    private String from = "";

    /** The last moment, yyyy-MM-dd HH:mm; empty for no end. */
    @ConfigField
    private String until = "";

    /**
     * Whether the block limits the item at all.
     */
    public boolean isSet() {
        return !days.isEmpty() || !hours.isEmpty() || !from.isEmpty() || !until.isEmpty();
    }

    /**
     * A copy that shares nothing with this one.
     */
    public AvailabilityConfig copy() {
        AvailabilityConfig copy = new AvailabilityConfig();
        copy.days = new ArrayList<>(days);
        copy.hours = hours;
        copy.from = from;
        copy.until = until;
        return copy;
    }
}
