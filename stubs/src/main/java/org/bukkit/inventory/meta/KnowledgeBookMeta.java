// Stand-in for the Bukkit API (org.bukkit.inventory.meta.KnowledgeBookMeta): a knowledge book and its recipes.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.NamespacedKey;

public interface KnowledgeBookMeta extends ItemMeta {

    boolean hasRecipes();

    List<NamespacedKey> getRecipes();

    void setRecipes(List<NamespacedKey> recipes);

    void addRecipe(NamespacedKey... recipes);
}
