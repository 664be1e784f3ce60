package com.norsavo.phoenixshop.crafting;

/** The station or method a recipe uses. */
public enum RecipeKind {
    /**
     * CRAFTING is also the fallback that kindOf() gives any type it does not recognise.
     */
    CRAFTING,
    SMELTING,
    BLASTING,
    SMOKING,
    CAMPFIRE,
    STONECUTTING,
    SMITHING,
    BREWING
}
