package com.norsavo.phoenixshop.crafting;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A recipe ingredient: one or more alternative {@link ItemKey}s the player may supply, and the
 * amount needed.
 */
@Getter
@RequiredArgsConstructor
public class Ingredient {

    /**
     * Alternatives in the order they were read, with no duplicates when built by RecipeReader.
     */
    private final List<ItemKey> options;
    private final int amount;

    /** True if {@code item} is one of the accepted alternatives. */
    public boolean isSatisfiedBy(ItemKey item) {
        // Matching uses ItemKey equality, so a custom key never equals the vanilla key of the same
        // material.
        return options.contains(item);
    }
}
