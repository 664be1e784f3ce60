package com.norsavo.phoenixshop.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

/**
 * Reads the server's registered {@link org.bukkit.inventory.Recipe}s into this model. Holds no
 * state. It is a stateless bridge between the Bukkit recipe API and
 * {@link com.norsavo.phoenixshop.crafting.Recipe}, used while {@link RecipeGraph#load}
 * builds the index.
 */
final class RecipeReader {

    private RecipeReader() {
    }

    /**
     * Reads {@code recipe} into one of our {@link com.norsavo.phoenixshop.crafting.Recipe}s,
     * or {@code null} if it is not a supported type, has no result, or declares no real ingredients.
     */
    static com.norsavo.phoenixshop.crafting.Recipe read(Recipe recipe, ItemKeys keys) {
        ItemStack result = recipe.getResult();
        // Results that are air or have an amount below 1 cannot be keyed or counted, so the recipe
        // is skipped.
        if (result == null || result.getType() == Material.AIR || result.getAmount() < 1) {
            return null;
        }
        List<Ingredient> ingredients = readIngredients(recipe, keys);
        // A recipe whose slots are all empty or air has no ingredients and is dropped.
        if (ingredients.isEmpty()) {
            return null;
        }
        return new com.norsavo.phoenixshop.crafting.Recipe(kindOf(recipe), keys.of(result), result.getAmount(), ingredients);
    }

    /**
     * The basic brewing steps: potion, splash potion and lingering potion. Inputs are vanilla, so
     * every {@link ItemKey} here is the plain {@link ItemKey#of(Material)} form.
     */
    static List<com.norsavo.phoenixshop.crafting.Recipe> brewing() {
        return Arrays.asList(
                brew(Material.POTION, Material.GLASS_BOTTLE, Material.NETHER_WART),
                brew(Material.SPLASH_POTION, Material.POTION, Material.GUNPOWDER),
                brew(Material.LINGERING_POTION, Material.SPLASH_POTION, Material.DRAGON_BREATH));
    }

    private static com.norsavo.phoenixshop.crafting.Recipe brew(Material output, Material bottle, Material catalyst) {
        // One brewing run fills three bottle slots with one catalyst, so 3 bottles and 1 catalyst
        // give 3 outputs.
        return new com.norsavo.phoenixshop.crafting.Recipe(RecipeKind.BREWING, ItemKey.of(output), 3, Arrays.asList(
                new Ingredient(Collections.singletonList(ItemKey.of(bottle)), 3),
                new Ingredient(Collections.singletonList(ItemKey.of(catalyst)), 1)));
    }

    /**
     * Reads a recipe's input slots into merged {@link Ingredient}s. Shaped and shapeless recipes
     * yield one slot per crafting-grid position (then merged); furnace-family, stonecutter and
     * smithing recipes expose their inputs directly. Recipes of any other type come back empty.
     */
    private static List<com.norsavo.phoenixshop.crafting.Ingredient> readIngredients(Recipe recipe, ItemKeys keys) {
        if (recipe instanceof ShapedRecipe) {
            return shaped((ShapedRecipe) recipe, keys);
        }
        if (recipe instanceof ShapelessRecipe) {
            return merge(((ShapelessRecipe) recipe).getChoiceList(), keys);
        }
        if (recipe instanceof CookingRecipe) {
            return merge(Arrays.asList(((CookingRecipe<?>) recipe).getInputChoice()), keys);
        }
        if (recipe instanceof StonecuttingRecipe) {
            return merge(Arrays.asList(((StonecuttingRecipe) recipe).getInputChoice()), keys);
        }
        if (recipe instanceof SmithingRecipe) {
            return smithing((SmithingRecipe) recipe, keys);
        }
        return new ArrayList<>();
    }

    private static List<com.norsavo.phoenixshop.crafting.Ingredient> shaped(ShapedRecipe recipe, ItemKeys keys) {
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        List<RecipeChoice> slots = new ArrayList<>();
        for (String row : recipe.getShape()) {
            for (char symbol : row.toCharArray()) {
                // Shape symbols with no entry in the choice map are empty grid cells and are
                // skipped.
                RecipeChoice choice = choices.get(symbol);
                if (choice != null) {
                    slots.add(choice);
                }
            }
        }
        // Slots are merged, so a shape with four planks becomes one ingredient of amount 4.
        return merge(slots, keys);
    }

    private static List<com.norsavo.phoenixshop.crafting.Ingredient> smithing(SmithingRecipe recipe, ItemKeys keys) {
        List<RecipeChoice> slots = new ArrayList<>();
        slots.add(recipe.getBase());
        slots.add(recipe.getAddition());
        if (recipe instanceof SmithingTransformRecipe) {
            // Only transform recipes add a template slot; a plain smithing recipe reads just base
            // and addition.
            slots.add(((SmithingTransformRecipe) recipe).getTemplate());
        }
        return merge(slots, keys);
    }

    /** Combines slots with identical alternatives into one {@link Ingredient} whose amount is the count. */
    private static List<com.norsavo.phoenixshop.crafting.Ingredient> merge(List<RecipeChoice> slots, ItemKeys keys) {
        // The key is the whole option list, so two slots merge only when their alternatives are
        // equal in the same order. A LinkedHashMap keeps the slots in first-seen order.
        Map<List<ItemKey>, Integer> counted = new LinkedHashMap<>();
        for (RecipeChoice choice : slots) {
            List<ItemKey> options = optionsOf(choice, keys);
            if (!options.isEmpty()) {
                // Each slot adds 1, so three identical slots give one ingredient of amount 3.
                counted.merge(options, 1, Integer::sum);
            }
        }
        List<Ingredient> ingredients = new ArrayList<>();
        for (Map.Entry<List<ItemKey>, Integer> entry : counted.entrySet()) {
            ingredients.add(new Ingredient(entry.getKey(), entry.getValue()));
        }
        return ingredients;
    }

    private static List<ItemKey> optionsOf(RecipeChoice choice, ItemKeys keys) {
        List<ItemKey> options = new ArrayList<>();
        if (choice instanceof RecipeChoice.MaterialChoice) {
            for (Material material : ((RecipeChoice.MaterialChoice) choice).getChoices()) {
                // Air in a material choice means no item, so it adds no option.
                add(options, material == Material.AIR ? null : ItemKey.of(material));
            }
        } else if (choice instanceof RecipeChoice.ExactChoice) {
            for (ItemStack stack : ((RecipeChoice.ExactChoice) choice).getChoices()) {
                // Exact choices go through ItemKeys, so a hook-recognised item gets its custom
                // key.
                add(options, stack == null || stack.getType() == Material.AIR ? null : keys.of(stack));
            }
        }
        return options;
    }

    private static void add(List<ItemKey> options, ItemKey key) {
        // Duplicate keys are dropped, so two stacks that map to the same key give a single option.
        if (key != null && !options.contains(key)) {
            options.add(key);
        }
    }

    private static RecipeKind kindOf(Recipe recipe) {
        // The cooking subclasses are checked before the general fallback; anything unrecognised is
        // reported as CRAFTING.
        if (recipe instanceof FurnaceRecipe) {
            return RecipeKind.SMELTING;
        }
        if (recipe instanceof BlastingRecipe) {
            return RecipeKind.BLASTING;
        }
        if (recipe instanceof SmokingRecipe) {
            return RecipeKind.SMOKING;
        }
        if (recipe instanceof CampfireRecipe) {
            return RecipeKind.CAMPFIRE;
        }
        if (recipe instanceof StonecuttingRecipe) {
            return RecipeKind.STONECUTTING;
        }
        if (recipe instanceof SmithingRecipe) {
            return RecipeKind.SMITHING;
        }
        return RecipeKind.CRAFTING;
    }
}
