package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The restock block of a shop item, as written in its file; {@link Restock#of} reads it and
 * {@link Restock#toConfig} writes it. Only the fields of the {@link #type} are read.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@CompactConfig
public class RestockConfig {

    @ConfigField(always = true)
    private Type type = Type.NEVER;

    /**
     * For {@link Type#INTERVAL}: how long after running out, e.g. 1h30m.
     */
    @ConfigField
    private String every = "";

    /**
     * For the calendar types: the time of day, HH:mm.
     */
    @ConfigField
    private String time = "";

    /**
     * For {@link Type#WEEKLY} the weekday, e.g. MONDAY; for {@link Type#MONTHLY} the day of the month.
     */
    @ConfigField
    private String day = "";

    /**
     * A copy that shares nothing with this one.
     */
    public RestockConfig copy() {
        RestockConfig copy = new RestockConfig();
        copy.type = type;
        copy.every = every;
        copy.time = time;
        copy.day = day;
        return copy;
    }

    public enum Type {
        NEVER, INTERVAL, DAILY, WEEKLY, MONTHLY
    }
}
