// Stand-in for the server's item metas (CraftBukkit's CraftMetaItem): name, lore, enchantments, flags, model data, damage and data container of an item.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.craftbukkit.v1_21_R7.persistence.CraftPersistentDataContainer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.persistence.PersistentDataContainer;

@SerializableAs("ItemMeta")
public class CraftMetaItem implements ItemMeta, Damageable, Repairable {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private String displayName;
    private String itemName;
    private List<String> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private boolean hideTooltip;
    private Boolean glintOverride;
    private int damage;
    private Integer repairCost;
    private CraftPersistentDataContainer persistentData = new CraftPersistentDataContainer();
    protected Material material;

    protected CraftMetaItem(Material material) {
        this.material = material;
    }

    /** The meta type name written when serialized. */
    protected String metaType() {
        return "UNSPECIFIC";
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : LEGACY.deserialize(displayName);
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? null : LEGACY.serialize(displayName);
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    @Override
    public String getItemName() {
        return itemName;
    }

    @Override
    public void setItemName(String name) {
        this.itemName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public List<Component> lore() {
        if (lore == null) {
            return null;
        }
        List<Component> result = new ArrayList<>();
        for (String line : lore) {
            result.add(LEGACY.deserialize(line));
        }
        return result;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore == null) {
            this.lore = null;
            return;
        }
        this.lore = new ArrayList<>();
        for (Component line : lore) {
            this.lore.add(LEGACY.serialize(line));
        }
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasEnchants() {
        return !enchantments.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchantments.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchantments.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchantments);
    }

    /** Adds or replaces the enchantment; false if the level is out of range and not forced, or nothing changed. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreRestrictions) {
        if (ignoreRestrictions || level >= ench.getStartLevel() && level <= ench.getMaxLevel()) {
            Integer old = enchantments.put(ench, level);
            return old == null || old != level;
        }
        return false;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchantments.remove(ench) != null;
    }

    @Override
    public boolean hasConflictingEnchant(Enchantment ench) {
        for (Enchantment other : enchantments.keySet()) {
            if (other.conflictsWith(ench)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) {
            flags.add(flag);
        }
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) {
            flags.remove(flag);
        }
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean isHideTooltip() {
        return hideTooltip;
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasMaxDamage() {
        return material != null && material.getMaxDurability() > 0;
    }

    @Override
    public int getMaxDamage() {
        return material == null ? 0 : material.getMaxDurability();
    }

    @Override
    public boolean hasRepairCost() {
        return repairCost != null;
    }

    @Override
    public int getRepairCost() {
        return repairCost == null ? 0 : repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        this.repairCost = cost;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** Whether nothing is set (an item with an empty meta is a plain item). */
    public boolean isEmpty() {
        return equals(CraftItemFactory.newMeta(material));
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem clone = (CraftMetaItem) super.clone();
            clone.lore = lore == null ? null : new ArrayList<>(lore);
            clone.enchantments = new LinkedHashMap<>(enchantments);
            clone.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            clone.persistentData = persistentData.copy();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** This meta moved onto another material: the common values are kept, the kind-specific ones only if the kind fits. */
    CraftMetaItem copyFor(Material target) {
        CraftMetaItem result = CraftItemFactory.newMeta(target);
        if (result.getClass() == getClass()) {
            result = clone();
            result.material = target;
            return result;
        }
        result.displayName = displayName;
        result.itemName = itemName;
        result.lore = lore == null ? null : new ArrayList<>(lore);
        result.customModelData = customModelData;
        result.itemModel = itemModel;
        result.enchantments = new LinkedHashMap<>(enchantments);
        result.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
        result.unbreakable = unbreakable;
        result.hideTooltip = hideTooltip;
        result.glintOverride = glintOverride;
        result.damage = damage;
        result.repairCost = repairCost;
        result.persistentData = persistentData.copy();
        return result;
    }

    /** Values of the kind-specific meta, compared by equals. */
    protected Object extra() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CraftMetaItem) || obj.getClass() != getClass()) {
            return false;
        }
        CraftMetaItem that = (CraftMetaItem) obj;
        return Objects.equals(displayName, that.displayName) && Objects.equals(itemName, that.itemName)
                && Objects.equals(emptyToNull(lore), emptyToNull(that.lore)) && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(itemModel, that.itemModel) && enchantments.equals(that.enchantments) && flags.equals(that.flags)
                && unbreakable == that.unbreakable && hideTooltip == that.hideTooltip
                && Objects.equals(glintOverride, that.glintOverride) && damage == that.damage
                && Objects.equals(repairCost, that.repairCost) && persistentData.equals(that.persistentData)
                && Objects.equals(extra(), that.extra());
    }

    private static List<String> emptyToNull(List<String> lines) {
        return lines == null || lines.isEmpty() ? null : lines;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, emptyToNull(lore), customModelData, enchantments, flags, unbreakable, damage, extra());
    }

    @Override
    public String toString() {
        return metaType() + "_META:" + serialize();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", metaType());
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (itemName != null) {
            map.put("item-name", itemName);
        }
        if (hasLore()) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (itemModel != null) {
            map.put("item-model", itemModel.toString());
        }
        if (!enchantments.isEmpty()) {
            map.put("enchants", enchantmentMap(enchantments));
        }
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ItemFlag flag : flags) {
                names.add(flag.name());
            }
            map.put("ItemFlags", names);
        }
        if (unbreakable) {
            map.put("Unbreakable", true);
        }
        if (hideTooltip) {
            map.put("hide-tool-tip", true);
        }
        if (glintOverride != null) {
            map.put("enchantment-glint-override", glintOverride);
        }
        if (damage > 0) {
            map.put("Damage", damage);
        }
        if (repairCost != null) {
            map.put("repair-cost", repairCost);
        }
        if (!persistentData.isEmpty()) {
            map.put("PublicBukkitValues", persistentData.serialize());
        }
        serializeExtra(map);
        return map;
    }

    protected void serializeExtra(Map<String, Object> map) {
    }

    protected void deserializeExtra(Map<String, Object> map) {
    }

    static Map<String, Object> enchantmentMap(Map<Enchantment, Integer> enchantments) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            result.put(entry.getKey().getName(), entry.getValue());
        }
        return result;
    }

    static Map<Enchantment, Integer> readEnchantments(Object raw) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (raw instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
                Enchantment enchantment = Enchantment.getByName(entry.getKey().toString());
                if (enchantment == null) {
                    enchantment = Enchantment.getByKey(NamespacedKey.fromString(entry.getKey().toString().toLowerCase()));
                }
                if (enchantment != null && entry.getValue() instanceof Number) {
                    result.put(enchantment, ((Number) entry.getValue()).intValue());
                }
            }
        }
        return result;
    }

    /** Rebuilds a meta from its serialized map; the meta type picks the kind. */
    @SuppressWarnings("unchecked")
    public static CraftMetaItem deserialize(Map<String, Object> map) {
        CraftMetaItem meta = CraftItemFactory.newMetaOfType(String.valueOf(map.getOrDefault("meta-type", "UNSPECIFIC")));
        meta.displayName = (String) map.get("display-name");
        meta.itemName = (String) map.get("item-name");
        if (map.get("lore") instanceof List) {
            meta.lore = new ArrayList<>();
            for (Object line : (List<?>) map.get("lore")) {
                meta.lore.add(String.valueOf(line));
            }
        }
        if (map.get("custom-model-data") instanceof Number) {
            meta.customModelData = ((Number) map.get("custom-model-data")).intValue();
        }
        if (map.get("item-model") != null) {
            meta.itemModel = NamespacedKey.fromString(map.get("item-model").toString());
        }
        meta.enchantments = readEnchantments(map.get("enchants"));
        if (map.get("ItemFlags") instanceof List) {
            for (Object flag : (List<?>) map.get("ItemFlags")) {
                try {
                    meta.flags.add(ItemFlag.valueOf(flag.toString()));
                } catch (IllegalArgumentException ignored) {
                    // a flag this server does not have
                }
            }
        }
        meta.unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        meta.hideTooltip = Boolean.TRUE.equals(map.get("hide-tool-tip"));
        if (map.get("enchantment-glint-override") instanceof Boolean) {
            meta.glintOverride = (Boolean) map.get("enchantment-glint-override");
        }
        if (map.get("Damage") instanceof Number) {
            meta.damage = ((Number) map.get("Damage")).intValue();
        }
        if (map.get("repair-cost") instanceof Number) {
            meta.repairCost = ((Number) map.get("repair-cost")).intValue();
        }
        if (map.get("PublicBukkitValues") instanceof Map) {
            meta.persistentData = CraftPersistentDataContainer.deserialize((Map<String, Object>) map.get("PublicBukkitValues"));
        }
        meta.deserializeExtra(map);
        return meta;
    }
}
