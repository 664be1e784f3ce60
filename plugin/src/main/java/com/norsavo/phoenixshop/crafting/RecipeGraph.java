package com.norsavo.phoenixshop.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Indexes every recipe registered in the server so the engine can answer, for an {@link ItemKey},
 * "how can I make you" ({@link #waysToMake(ItemKey)}) and "what can I go on to make"
 * ({@link #usesOf(ItemKey)}). {@link #load(ItemKeys)} rebuilds it from scratch.
 */
public class RecipeGraph {

    private final Map<ItemKey, List<Recipe>> byOutput = new HashMap<>();
    private final Map<ItemKey, List<Recipe>> byIngredient = new HashMap<>();

    /** Rebuilds the graph from every recipe currently registered on the server. */
    public void load(ItemKeys keys) {
        // Clearing first keeps recipes that are no longer registered from staying indexed.
        clear();
        Iterator<org.bukkit.inventory.Recipe> recipes = Bukkit.recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = RecipeReader.read(recipes.next(), keys);
            if (recipe != null) {
                add(recipe);
            }
        }
        // Brewing steps are not part of Bukkit's recipe iterator, so they are added by hand after
        // the server recipes.
        for (Recipe recipe : RecipeReader.brewing()) {
            add(recipe);
        }
    }

    public void clear() {
        byOutput.clear();
        byIngredient.clear();
    }

    /** The recipes that produce {@code output} (how you can make it). Empty if none register it. */
    public List<Recipe> waysToMake(ItemKey output) {
        return get(byOutput, output);
    }

    /** The recipes that consume {@code ingredient} as an input (what you can make with it). */
    public List<Recipe> usesOf(ItemKey ingredient) {
        return get(byIngredient, ingredient);
    }

    public void add(Recipe recipe) {
        // A recipe is indexed by output once, even if it also lists its output as an ingredient.
        byOutput.computeIfAbsent(recipe.getOutput(), k -> new ArrayList<>()).add(recipe);
        for (Ingredient ingredient : recipe.getIngredients()) {
            // The same item can appear in several ingredients; index the recipe only once per item.
            for (ItemKey option : ingredient.getOptions()) {
                List<Recipe> uses = byIngredient.computeIfAbsent(option, k -> new ArrayList<>());
                // Without this check, a recipe that accepts the same key in two ingredients would
                // be listed twice under that key.
                if (!uses.contains(recipe)) {
                    uses.add(recipe);
                }
            }
        }
    }

    private List<Recipe> get(Map<ItemKey, List<Recipe>> index, ItemKey key) {
        List<Recipe> found = index.get(key);
        // Callers get a read-only view, so they cannot change the index through it.
        return found == null ? Collections.emptyList() : Collections.unmodifiableList(found);
    }
}
