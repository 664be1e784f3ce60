package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.Recipe;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a single item costs to obtain in the best case, either bought
 * outright or turned out of a chain of recipes.
 */
@Getter
@AllArgsConstructor
public class Route {

    private final ItemKey key;

    /** Per unit, cheapest ingredient sums already folded in. */
    private final double cost;

    /**
     * Null when the item is bought outright. In that case parts is empty.
     */
    private final Recipe recipe;

    /** One per ingredient, index aligned with recipe.getIngredients(). */
    private final List<Route> parts;

}
