/*
 * Holds a category's sale settings as bound from configuration: a started flag, a percent, from
 * and until strings, a list of days and a time window. isSet looks only at percent, and copy
 * builds an instance with its own day list, so changing the copy's days leaves this one untouched.
 */
package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@CompactConfig
public class CategorySale {
    @ConfigField(always = true)
    private boolean started = false;

    @ConfigField
    private int percent = 0;

    @ConfigField
    private String from = "";

    @ConfigField
    private String until = "";

    @ConfigField
    private List<String> days = new ArrayList<>();

    @ConfigField(path = "time-window")
    private String timeWindow = "";

    /**
     * A percent of zero or below counts as no sale, whatever started, the dates or the days hold.
     */
    public boolean isSet() {
        return percent > 0;
    }

    public CategorySale copy() {
        CategorySale copy = new CategorySale();
        copy.started = started;
        copy.percent = percent;
        copy.from = from;
        copy.until = until;
        copy.days = new ArrayList<>(days);
        copy.timeWindow = timeWindow;
        return copy;
    }
}
