// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members PhoenixShop calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, ConfigurationSerializable, PersistentDataHolder {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    Component displayName();

    void displayName(Component displayName);

    boolean hasItemName();

    String getItemName();

    void setItemName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment ench);

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    boolean hasConflictingEnchant(Enchantment ench);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    void addItemFlags(ItemFlag... itemFlags);

    void removeItemFlags(ItemFlag... itemFlags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean isHideTooltip();

    void setHideTooltip(boolean hideTooltip);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}
