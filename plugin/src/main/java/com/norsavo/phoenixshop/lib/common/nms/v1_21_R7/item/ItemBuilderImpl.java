/*
 * Fluent builder that edits one wrapped Bukkit ItemStack in place and returns it from build.
 * Nearly every setter follows the same cycle: fetch the item meta, which Bukkit hands out as a
 * copy, change it, then write it back with setItemMeta. A change is lost if that last step is
 * skipped. Edits that need a particular meta subtype (potion, leather, armor, skull, book) are
 * quietly skipped on other items. Custom tags live in the meta's persistent data container, keyed
 * by an explicit namespace or by the plugin's own.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.NMSFactoryImpl;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilderImpl implements ItemBuilder {
    /**
     * Changed directly by every setter; build hands back this same object, not a copy.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        this.item = new ItemStack(material, 1);
    }

    public ItemBuilderImpl(Material material, byte data) {
        // Uses the legacy four-argument constructor: amount 1, damage 0 and the given data byte.
        item = new ItemStack(material, 1, (short) 0, data);
    }

    @Override
    public ItemBuilder setType(Material material) {
        item.setType(material);
        return this;
    }

    @Override
    public ItemBuilder setAmount(int amount) {
        item.setAmount(amount);
        return this;
    }

    @Override
    public ItemBuilder setPotionColor(Color color) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta)
            ((PotionMeta) meta).setColor(color);
        // Runs even for non-potion items and then writes back an unchanged copy of the meta.
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchantment, int level) {
        item.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchantment) {
        item.removeEnchantment(enchantment);
        return this;
    }

    @Override
    public ItemBuilder setCustomModelData(int customModelData) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();
        // Returns 0 both when no custom model data is set and when it is set to 0.
        if (meta != null && meta.hasCustomModelData()) {
            return meta.getCustomModelData();
        }
        return 0;
    }

    @Override
    public ItemBuilder setItemModel(String itemModel) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A string that NamespacedKey.fromString cannot parse also gives a null key, so it
            // clears the model just as null does.
            org.bukkit.NamespacedKey itemModelKey = itemModel == null ? null : org.bukkit.NamespacedKey.fromString(itemModel);
            meta.setItemModel(itemModelKey);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.getItemModel() != null) {
            // Returned as namespace:key text, for example minecraft:diamond.
            return meta.getItemModel().toString();
        }
        return null;
    }

    @Override
    public boolean isItemModelSupported() {
        return true;
    }

    @Override
    public ItemBuilder setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getDisplayName() {
        ItemMeta meta = item.getItemMeta();
        // Falls back from the custom display name to the item name and finally to a humanized
        // material name, so the method always yields a string.
        if (meta != null) {
            if (meta.hasDisplayName()) {
                return meta.getDisplayName();
            } else {
                if (meta.hasItemName())
                    return meta.getItemName();
            }
        }
        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Existing color codes are stripped before the new color is prefixed; for example a name
        // "§aShop" with RED becomes "§cShop".
        meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setLore(List<String> lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder setLore(String... lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setLore(Arrays.asList(lore));
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }


    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null)
                return this;
            if (!meta.hasLore())
                return this;
            // Works on a copy of the lore; List.remove(Object) drops only the first line equal to
            // the argument, so later duplicates remain.
            List<String> lore = new ArrayList<>(meta.getLore());
            if (!lore.contains(line))
                return this;
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null)
                return this;
            if (!meta.hasLore())
                return this;
            List<String> lore = new ArrayList<>(meta.getLore());
            // Out-of-range indexes are ignored rather than thrown.
            if (index < 0 || index >= lore.size())
                return this;
            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLines(String... lines) {
        // Each line gets its own meta read and write, in order, so the lines end up at the bottom
        // in argument order.
        for (String s : lines) {
            addLoreLine((s));
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Starts from an empty list when the item has no lore, so the first call creates a
                // one-line lore.
                List<String> lore = new ArrayList<>();
                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                lore.add(line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(int index, String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                // Inserts and shifts later lines down; index must lie in 0..size, otherwise
                // IndexOutOfBoundsException escapes because only IllegalArgumentException is
                // caught.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();
            // Replaces the line at pos rather than inserting, and only when lore exists and pos is
            // in range; with three lines, pos 3 leaves the item unchanged.
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                if (pos < 0 || pos >= lore.size())
                    return this;
                lore.set(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {
            // Rejected lore leaves the item unchanged.
        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        if (!(item.getItemMeta() instanceof LeatherArmorMeta)) {
            return this;
        }
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
        if (materialNamespace == null || patternNamespace == null)
            return this;

        ItemMeta itemMeta = item.getItemMeta();
        if (!(itemMeta instanceof ArmorMeta))
            return this;

        // Each key is resolved in two steps. A string that parses is used as it is. A bare name
        // that fails to parse is lowercased under the minecraft namespace, so "GOLD", rejected for
        // its capitals, becomes minecraft:gold. A string with a colon that fails to parse stays
        // null and the call does nothing.
        NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);
        if (materialKey == null && !materialNamespace.contains(":"))
            materialKey = NamespacedKey.minecraft(materialNamespace.toLowerCase(Locale.ROOT));

        NamespacedKey patternKey = NamespacedKey.fromString(patternNamespace);
        if (patternKey == null && !patternNamespace.contains(":"))
            patternKey = NamespacedKey.minecraft(patternNamespace.toLowerCase(Locale.ROOT));

        if (materialKey == null || patternKey == null)
            return this;

        // Unknown keys give null from the registries, which leaves the item untouched.
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);

        if (trimMaterial == null || trimPattern == null)
            return this;

        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        item.setItemMeta(armorMeta);
        return this;
    }

    @Override
    public String getArmorTrimMaterial() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        // Gives the material key as namespace:key text, or null for non-armor items and for items
        // without a trim.
        return trim == null ? null : trim.getMaterial().getKey().toString();
    }

    @Override
    public String getArmorTrimPattern() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        return trim == null ? null : trim.getPattern().getKey().toString();
    }

    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return this;
        ((ArmorMeta) meta).setTrim(null);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        // Same lookup as getArmorTrimPattern, but returns the key object instead of its text.
        return trim == null ? null : trim.getPattern().getKey();
    }

    @Override
    public NamespacedKey getArmorTrimMaterialKey() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        return trim == null ? null : trim.getMaterial().getKey();
    }

    @Override
    public boolean isArmorMeta() {
        return item.getItemMeta() instanceof ArmorMeta;
    }

    @Override
    public ItemBuilder setHeadOwner(String owner) {
        if (!(item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(owner);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer owner) {
        if (!(item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(owner);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addItemFlag(ItemFlag flag) {
        // Air is skipped because Bukkit returns no meta for air items.
        if (item.getType() == Material.AIR) {
            return this;
        }
        ItemMeta im = item.getItemMeta();
        im.addItemFlags(flag);
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR) {
            return this;
        }
        ItemMeta im = item.getItemMeta();
        for (ItemFlag flag : flags) {
            im.addItemFlags(flag);
        }
        item.setItemMeta(im);
        return this;
    }

    @Override
    public List<String> getLore() {
        // Never returns null. The list comes from a meta copy, so edits to it reach the item only
        // when passed back through setLore.
        return item.getItemMeta() != null && item.getItemMeta().getLore() != null ?
                item.getItemMeta().getLore() : new ArrayList<>();
    }

    @Override
    public ItemBuilder addTag(String tag) {
        // The tag is stored as its own value, so a present tag reads back as the tag string.
        return setNbtTag(tag, tag);
    }

    @Override
    public ItemBuilder setNbtTag(String tag, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();
        NamespacedKey key;
        // A colon splits the tag at its first occurrence into namespace and key: "shop:price"
        // gives namespace shop and key price, while a bare "price" uses the plugin's namespace.
        // This method has no try, unlike the int setter and the getters, so an invalid key throws
        // to the caller.
        if (tag.contains(":")) {
            String[] parts = tag.split(":", 2);
            key = new NamespacedKey(parts[0], parts[1]);
        } else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getNbtTagString(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return null;

        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            // Null when the tag is absent; a bad key or a value stored under another type is
            // printed and also gives null.
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public ItemBuilder setNbtTag(String tag, int value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
            item.setItemMeta(meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public int getNbtTagInt(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return -1;

        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            // -1 stands for a missing tag, so a stored -1 reads the same as no tag.
            return value == null ? -1 : value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();
        // The title is applied only when the meta is a BookMeta; other items are left as they are.
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] content) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            // Appends one page built from the given components through the Spigot book API.
            bookMeta.spigot().addPage(content);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemStack build() {
        // Returns the wrapped stack itself, so later builder calls still change it.
        return item;
    }
}
