/*
 * Holds what one pricing run used: shop, category and economy as strings, a time value, and one
 * entry per changed price; every field defaults to empty or zero.
 */
package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Record of a pricing run and the prices it wrote. */
@Getter
@Setter
@NoArgsConstructor
public class PriceRun {

    @ConfigField
    private String shop = "";

    @ConfigField
    private String category = "";

    @ConfigField
    private String economy = "";

    @ConfigField
    private long time = 0;

    @ConfigField
    private List<PriceRunEntry> prices = new ArrayList<>();
}
