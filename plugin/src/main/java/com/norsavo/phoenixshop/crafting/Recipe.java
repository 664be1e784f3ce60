package com.norsavo.phoenixshop.crafting;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A single recipe: how {@code amount} of {@code output} is produced from its {@code ingredients}. */
@Getter
@RequiredArgsConstructor
public class Recipe {

    private final RecipeKind kind;
    /**
     * Output key; amount is how many one run of the recipe yields.
     */
    private final ItemKey output;
    private final int amount;
    private final List<Ingredient> ingredients;
}
