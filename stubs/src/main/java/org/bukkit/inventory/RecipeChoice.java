// Stand-in for the Bukkit API (org.bukkit.inventory.RecipeChoice): what one recipe slot accepts.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {

    /** Accepts any stack of one of the materials. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            this.choices = new ArrayList<>(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack != null && choices.contains(stack.getType());
        }
    }

    /** Accepts only stacks similar to one of the given stacks. */
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> stacks) {
            this.choices = new ArrayList<>(stacks);
        }

        public List<ItemStack> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack stack) {
            for (ItemStack choice : choices) {
                if (choice.isSimilar(stack)) {
                    return true;
                }
            }
            return false;
        }
    }
}
