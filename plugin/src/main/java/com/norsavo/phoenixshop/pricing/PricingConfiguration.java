package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

/** pricing.yml: the pricing runs, kept so they can be reviewed and undone. */
@Getter
@NoArgsConstructor
public class PricingConfiguration extends Configuration {

    /**
     * Oldest first, newest last; {@link Pricing} trims it to the runs it keeps.
     */
    @ConfigField
    private List<PriceRun> history = new ArrayList<>();

    @Override
    public Configuration clone() {
        return new PricingConfiguration();
    }
}
