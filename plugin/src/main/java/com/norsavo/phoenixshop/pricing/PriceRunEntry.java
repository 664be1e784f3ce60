/*
 * Holds one changed price of a run, keyed by category and item strings, with its buy and sell
 * values before and after.
 */
package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One price that a run changed, with what it read before. */
@Getter
@Setter
@NoArgsConstructor
public class PriceRunEntry {

    @ConfigField
    private String category = "";

    @ConfigField
    private String item = "";

    /**
     * Stored under the dashed path old-buy, not the field name.
     */
    @ConfigField(path = "old-buy")
    private double oldBuy;

    @ConfigField(path = "old-sell")
    private double oldSell;

    @ConfigField(path = "new-buy")
    private double newBuy;

    @ConfigField(path = "new-sell")
    private double newSell;
}
