/*
 * Edits a single ItemStack in place through chained calls, each returning the builder. Most
 * setters share one pattern: fetch the meta (Bukkit hands out a copy), change it, then write it
 * back with setItemMeta, since edits to the copy never reach the stack otherwise. Type-specific
 * setters check the meta's type and return unchanged on a mismatch. Lore methods swallow
 * IllegalArgumentException. Tag methods store strings or ints in the persistent data container
 * under a key taken from "namespace:key" or from the plugin's namespace.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.NMSFactoryImpl;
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
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilderImpl implements ItemBuilder {

    /**
     * build returns this same object, so the caller and the builder keep sharing one stack.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        this.item = new ItemStack(material, 1);
    }

    /**
     * This uses the four-argument constructor with damage 0 and the given legacy data byte.
     */
    public ItemBuilderImpl(Material material, byte data) {
        item = new ItemStack(material, 1, (short) 0, Byte.valueOf(data));
    }

    @Override
    public ItemBuilder setType(Material material) {
        // Only the material changes; the amount set earlier stays.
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
        // The meta is written back even when it is not PotionMeta, which is then an unchanged
        // round trip.
        ItemMeta meta = this.item.getItemMeta();
        if (meta instanceof PotionMeta) {
            ((PotionMeta) meta).setColor(color);
        }
        this.item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchantment, int level) {
        // The unsafe variant skips Bukkit's level and item-type checks, so for example Sharpness
        // 10 on a stick is accepted.
        this.item.addUnsafeEnchantment(enchantment, level);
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
        // A result of 0 means no custom model data, so an actual value of 0 cannot be told apart
        // from none.
        return (meta != null && meta.hasCustomModelData()) ? meta.getCustomModelData() : 0;
    }

    @Override
    public ItemBuilder setItemModel(String itemModel) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Null clears the model. NamespacedKey.fromString reads "ns:key" or a bare key in the
            // minecraft namespace, and returns null for text it cannot parse, which also clears.
            meta.setItemModel(itemModel == null ? null : NamespacedKey.fromString(itemModel));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        return (meta != null && meta.getItemModel() != null) ? meta.getItemModel().toString() : null;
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
        // The fallback order is the custom display name, then the item name, then the humanized
        // material name. The result is never null.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName())
                return meta.getDisplayName();
            else if (meta.hasItemName())
                return meta.getItemName();
        }
        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Existing color codes are stripped and the new color is prefixed, so a green name
        // recolored with RED keeps its text but turns red.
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
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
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
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null || !meta.hasLore())
                return this;

            // The lore is copied into a modifiable list. remove(Object) deletes only the first
            // equal line, so duplicates stay.
            final List<String> lore = new ArrayList<>(meta.getLore());
            if (!lore.contains(line))
                return this;
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                final List<String> lore = new ArrayList<>(meta.getLore());
                // hasLore guards this, so the last line exists to remove.
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null || !meta.hasLore())
                return this;

            final List<String> lore = new ArrayList<>(meta.getLore());
            // An out-of-range index is ignored instead of throwing.
            if (index < 0 || index >= lore.size())
                return this;
            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLines(String... lines) {
        // Each line gets its own meta fetch and write-back.
        for (String line : lines) {
            addLoreLine(line);
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // This starts empty when there is no lore, so the first call creates it.
                List<String> lore = new ArrayList<>();
                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                lore.add(line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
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
                // The index must be in 0..size: with two lines, 2 appends and 3 throws
                // IndexOutOfBoundsException, which the IllegalArgumentException catch does not
                // cover.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();
            // This needs existing lore; on an item without lore nothing happens.
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Overwrites an existing line rather than inserting; a pos outside the lore is
                // ignored.
                if (pos < 0 || pos >= lore.size())
                    return this;
                lore.set(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ex) {
            // Item can't have lore
        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        // Items whose meta is not LeatherArmorMeta are left unchanged.
        if (!(item.getItemMeta() instanceof LeatherArmorMeta))
            return this;

        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
        if (materialNamespace == null || patternNamespace == null) {
            return this;
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (!(itemMeta instanceof ArmorMeta)) {
            return this;
        }

        // The key is tried as given first. If parsing fails and there is no colon, it falls back
        // to the minecraft namespace in lower case, so "GOLD" becomes minecraft:gold. Text with a
        // colon that fails stays null and aborts below.
        NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);
        if (materialKey == null && !materialNamespace.contains(":")) {
            materialKey = NamespacedKey.minecraft(materialNamespace.toLowerCase(Locale.ROOT));
        }

        NamespacedKey patternKey = NamespacedKey.fromString(patternNamespace);
        if (patternKey == null && !patternNamespace.contains(":")) {
            patternKey = NamespacedKey.minecraft(patternNamespace.toLowerCase(Locale.ROOT));
        }

        if (materialKey == null || patternKey == null) {
            return this;
        }

        // Keys unknown to the registries give null, and the item is then left unchanged.
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);

        if (trimMaterial == null || trimPattern == null) {
            return this;
        }

        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        item.setItemMeta(armorMeta);

        return this;
    }

    @Override
    public String getArmorTrimMaterial() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        // The key is returned as "namespace:key" text, for example minecraft:gold.
        return trim == null ? null : trim.getMaterial().getKey().toString();
    }

    @Override
    public String getArmorTrimPattern() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        return trim == null ? null : trim.getPattern().getKey().toString();
    }

    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return this;
        }

        ((ArmorMeta) meta).setTrim((ArmorTrim) null);
        // Setting the trim to null above removes any trim; the write-back makes that stick.
        this.item.setItemMeta(meta);
        return this;
    }

    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        // Same lookup as getArmorTrimPattern but returns the key object instead of its text.
        return trim == null ? null : trim.getPattern().getKey();
    }

    @Override
    public NamespacedKey getArmorTrimMaterialKey() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        return trim == null ? null : trim.getMaterial().getKey();
    }

    @Override
    public boolean isArmorMeta() {
        return this.item.getItemMeta() instanceof ArmorMeta;
    }

    @Override
    public ItemBuilder setHeadOwner(String owner) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        // This looks the owner up by name string, whereas the next overload takes an
        // OfflinePlayer.
        meta.setOwner(owner);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer owner) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(owner);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = item.getItemMeta();
        // An item with no meta, such as AIR, is left breakable.
        if (meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addItemFlag(ItemFlag flag) {
        // AIR has no meta, so it is excluded first. The other types are assumed to have meta here.
        if (item.getType() == Material.AIR)
            return this;

        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(flag);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR)
            return this;

        ItemMeta meta = item.getItemMeta();
        for (ItemFlag flag : flags) {
            meta.addItemFlags(flag);
        }

        item.setItemMeta(meta);
        return this;
    }

    @Override
    public List<String> getLore() {
        // This returns an empty list when there is no meta or no lore. Otherwise it returns the
        // lore of a fetched meta copy, so editing the list does not change the item.
        return item.getItemMeta() == null || item.getItemMeta().getLore() == null
                ? new ArrayList<>()
                : item.getItemMeta().getLore();
    }

    @Override
    public ItemBuilder addTag(String tag) {
        // The tag is stored with itself as the value, so addTag("shop_item") stores "shop_item"
        // under the plugin's shop_item key.
        return this.setNbtTag(tag, tag);
    }

    @Override
    public ItemBuilder setNbtTag(String tag, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        final ItemMeta meta = item.getItemMeta();

        NamespacedKey key;
        // The text is split at the first colon only: "shop:price" gives namespace shop and key
        // price, while a bare name uses the namespace of
        // NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal().
        if (tag.contains(":")) {
            String[] parts = tag.split(":", 2);
            key = new NamespacedKey(parts[0], parts[1]);
        } else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }

        PersistentDataContainer data = meta.getPersistentDataContainer();
        // The value is stored with the STRING type, so it is read back with getNbtTagString; the
        // int methods use the INTEGER type.
        data.set(key, PersistentDataType.STRING, value);

        item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getNbtTagString(String tag) {
        // Null covers AIR, no meta, a missing key and any exception, which is printed.
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return null;

        try {
            final ItemMeta meta = item.getItemMeta();

            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public ItemBuilder setNbtTag(String tag, int value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        try {
            final ItemMeta meta = item.getItemMeta();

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
        // -1 is the sentinel for AIR, no meta, a missing key or an error, so a stored -1 cannot be
        // told apart.
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return -1;

        try {
            final ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            return value == null ? -1 : value;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        final ItemMeta meta = item.getItemMeta();
        // Meta that is not BookMeta is ignored and the item is left as it was.
        if (meta instanceof BookMeta) {
            final BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        final ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            final BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] content) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        final ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            final BookMeta bookMeta = (BookMeta) meta;
            // The Spigot API appends the formatted components as a new last page.
            bookMeta.spigot().addPage(content);
            item.setItemMeta(bookMeta);
            return this;
        }
        return this;
    }

    @Override
    public ItemStack build() {
        // This returns the live stack, not a copy, so later builder calls still change it.
        return item;
    }

}
