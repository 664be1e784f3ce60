/*
 * Wraps a single Bukkit ItemStack and edits it in place through chainable setters that return the
 * same builder, plus getters that read meta values back. Most edits follow one pattern: fetch the
 * item meta, which Bukkit hands out as a copy, change it, then write it back with setItemMeta;
 * skipping the write-back would lose the change. Persistent-data tags accept either a
 * "namespace:key" name or a bare key in the plugin's own namespace. build returns the wrapped
 * stack itself rather than a copy, so later builder calls still change it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.NMSFactoryImpl;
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
     * This field is assigned only in the constructors, and every method mutates this one stack.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material m) {
        this.item = new ItemStack(m, 1);
    }

    /**
     * Creates a stack of one with durability 0 and the given data byte.
     */
    public ItemBuilderImpl(Material m, byte data) {
        this.item = new ItemStack(m, 1, (short) 0, data);
    }

    @Override
    public ItemBuilder setType(Material material) {
        this.item.setType(material);
        return this;
    }

    @Override
    public ItemBuilder setAmount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /**
     * Meta that is not potion meta is written back unchanged, so only potions get a color.
     */
    @Override
    public ItemBuilder setPotionColor(Color color) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta)
            ((PotionMeta)meta).setColor(color);

        item.setItemMeta(meta);
        return this;
    }

    /**
     * The unsafe variant skips Bukkit's level and item-type checks, so for example a level 10
     * enchantment on any item is accepted.
     */
    @Override
    public ItemBuilder addEnchant(Enchantment enchant, int level) {
        item.addUnsafeEnchantment(enchant, level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchant) {
        item.removeEnchantment(enchant);
        return this;
    }

    @Override
    public ItemBuilder setCustomModelData(int model) {
        ItemMeta meta = item.getItemMeta();

        if (meta == null)
            return this;

        meta.setCustomModelData(model);
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Returns 0 both when the item has no meta and when no custom model data is set, so a stored 0
     * cannot be told apart from unset.
     */
    @Override
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasCustomModelData())
            return 0;
        return meta.getCustomModelData();
    }

    @Override
    public ItemBuilder setItemModel(String namespace) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;

        // A null name clears the model. NamespacedKey.fromString also returns null for a string it
        // cannot parse, which likewise clears it.
        meta.setItemModel(namespace == null ? null : NamespacedKey.fromString(namespace));
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Returns the key as "namespace:key", or null when there is no meta or no model.
     */
    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getItemModel() == null)
            return null;
        return meta.getItemModel().toString();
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

    /**
     * Falls back from the custom display name to the item name, and then to StringUtil.humanize of
     * the material when neither is set.
     */
    @Override
    public String getDisplayName() {
        ItemMeta meta = this.item.getItemMeta();

        if (meta != null) {
            if (meta.hasDisplayName())
                return meta.getDisplayName();

            if (meta.hasItemName())
                return meta.getItemName();
        }

        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor newColor) {
        ItemMeta meta = this.item.getItemMeta();
        // Existing color and format codes are stripped and the new color is prefixed, so "§aSword"
        // recolored with RED becomes "§cSword".
        meta.setDisplayName(newColor + ChatColor.stripColor(meta.getDisplayName()));
        this.item.setItemMeta(meta);
        return this;
    }

    /**
     * An IllegalArgumentException from the meta is swallowed, leaving the item as it was while
     * still returning the builder.
     */
    @Override
    public ItemBuilder setLore(List<String> lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {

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
        } catch (IllegalArgumentException ignored) {

        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null)
                return this;

            // An item without lore is left as it is.
            if (!meta.hasLore())
                return this;
            // The lore is copied into an ArrayList so it can be edited before being written back.
            List<String> lore = new ArrayList<>(meta.getLore());

            if (!lore.contains(line))
                return this;

            // List.remove(Object) drops only the first equal line, so a duplicate further down
            // stays.
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        } catch (IllegalArgumentException ignored) {
            return this;
        }
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Items without lore, or with empty lore, are left alone.
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {

        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta == null || !meta.hasLore())
                return this;

            List<String> lore = new ArrayList<>(meta.getLore());

            // An out-of-range index is ignored instead of throwing; for example, index 3 on a
            // two-line lore does nothing.
            if (index < 0 || index >= lore.size())
                return this;
            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        } catch (IllegalArgumentException ignored) {
            return this;
        }
    }

    /**
     * Each line goes through addLoreLine separately, so the meta is read and written once per
     * line, and the lines are appended in the given order.
     */
    @Override
    public ItemBuilder addLoreLines(String... lines) {
        for (String line :lines) {
            addLoreLine(line);
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                lore.add(line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {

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
                // The index may range from 0 to the lore size inclusive: with lore [A, B], index 1
                // gives [A, X, B] and index 2 appends.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {

        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                // Despite the name, this replaces the line at pos; nothing changes unless the
                // existing lore already has that index.
                List<String> lore = new ArrayList<>(meta.getLore());
                if (pos < 0 || pos >= lore.size())
                    return this;
                lore.set(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {

        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        if (!(item.getItemMeta() instanceof LeatherArmorMeta))
            return this;
        // The instanceof test and this cast work on two separate meta copies; only this second
        // copy is edited and written back.
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        item.setItemMeta(meta);

        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialName, String patternName) {

        if (materialName == null || patternName == null)
            return this;

        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return this;

        ArmorMeta armorMeta;
        NamespacedKey namespacedKeyMaterial;
        TrimMaterial material;
        NamespacedKey namespacedKeyPattern;
        TrimPattern pattern;

        // A string that is already a valid key is used as it is, so "iron" becomes minecraft:iron
        // directly.
        namespacedKeyMaterial = NamespacedKey.fromString(materialName);

        // For example, "IRON" is not a valid key, so fromString gives null; having no colon, it
        // falls back to minecraft:iron. A name with a colon that fails to parse stays null and the
        // method stops below.
        if (namespacedKeyMaterial == null && !materialName.contains(":"))
            namespacedKeyMaterial = NamespacedKey.minecraft(materialName.toLowerCase(Locale.ROOT));

        namespacedKeyPattern = NamespacedKey.fromString(patternName);

        if (namespacedKeyPattern == null && !patternName.contains(":"))
            namespacedKeyPattern = NamespacedKey.minecraft(patternName.toLowerCase(Locale.ROOT));

        if (namespacedKeyMaterial == null || namespacedKeyPattern == null)
            return this;

        // Registry.get returns null for unknown keys, so an unrecognised material or pattern
        // leaves the item untouched.
        material = Registry.TRIM_MATERIAL.get(namespacedKeyMaterial);
        pattern = Registry.TRIM_PATTERN.get(namespacedKeyPattern);

        if (material == null || pattern == null)
            return this;

        armorMeta = (ArmorMeta) itemMeta;

        armorMeta.setTrim(new ArmorTrim(material, pattern));

        item.setItemMeta(armorMeta);
        return this;
    }

    @Override
    public String getArmorTrimMaterial() {

        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return null;

        ArmorTrim armorTrim = ((ArmorMeta) itemMeta).getTrim();
        // The key is rendered as "namespace:key", for example minecraft:iron.
        return armorTrim == null ? null : armorTrim.getMaterial().getKey().toString();
    }

    @Override
    public String getArmorTrimPattern() {

        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return null;

        ArmorTrim armorTrim = ((ArmorMeta) itemMeta).getTrim();
        return armorTrim == null ? null : armorTrim.getPattern().getKey().toString();
    }

    /**
     * Setting the trim to null removes it, and items without armor meta are left alone.
     */
    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return this;

        ((ArmorMeta) itemMeta).setTrim(null);
        item.setItemMeta(itemMeta);
        return this;
    }

    /**
     * This uses the same lookup as getArmorTrimPattern but returns the key object instead of its
     * string.
     */
    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return null;

        ArmorTrim armorTrim = ((ArmorMeta) itemMeta).getTrim();
        return armorTrim == null ? null : armorTrim.getPattern().getKey();
    }

    @Override
    public NamespacedKey getArmorTrimMaterialKey() {

        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta))
            return null;

        ArmorTrim armorTrim = ((ArmorMeta) itemMeta).getTrim();
        return armorTrim == null ? null : armorTrim.getMaterial().getKey();
    }

    @Override
    public boolean isArmorMeta() {
        return item.getItemMeta() instanceof ArmorMeta;
    }

    /**
     * Sets the skull owner by player name; items whose meta is not SkullMeta are skipped.
     */
    @Override
    public ItemBuilder setHeadOwner(String playerName) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(playerName);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer player) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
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

    /**
     * Air has no item meta, so the type check keeps the following meta calls from working on null.
     */
    @Override
    public ItemBuilder addItemFlag(ItemFlag flag) {
        if (item.getType() == Material.AIR)
            return this;

        ItemMeta im = item.getItemMeta();
        im.addItemFlags(flag);
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR)
            return this;

        // All flags are added to one meta copy, which is written back once.
        ItemMeta im = item.getItemMeta();
        for (ItemFlag itemFlag : flags) {
            im.addItemFlags(itemFlag);
        }
        item.setItemMeta(im);
        return this;
    }

    /**
     * Returns lore taken from a meta copy, or a fresh empty list, so editing the result never
     * changes the item; use the setters to change lore.
     */
    @Override
    public List<String> getLore() {
        return item.getItemMeta() != null && item.getItemMeta().getLore() != null ? item.getItemMeta().getLore() : new ArrayList<>();
    }

    /**
     * Stores the name as both key and value, so addTag("vip") later reads back "vip" from
     * getNbtTagString("vip").
     */
    @Override
    public ItemBuilder addTag(String namespace) {
        return setNbtTag(namespace, namespace);
    }

    @Override
    public ItemBuilder setNbtTag(String namespace, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();

        NamespacedKey key;

        // The split is on the first colon only: "shop:price" gives namespace shop and key price,
        // while a bare "price" is placed under the plugin's own namespace.
        if (namespace.contains(":")) {
            String[] split = namespace.split(":", 2);
            key = new NamespacedKey(split[0], split[1]);
        } else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), namespace);
        }

        // The value is stored as STRING, so it must be read back with the string getter; the int
        // getter reads INTEGER.
        meta.getPersistentDataContainer()
                .set(key, PersistentDataType.STRING, value);
        item.setItemMeta(meta);

        return this;
    }

    @Override
    public String getNbtTagString(String namespace) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return null;

        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;

            if (namespace.contains(":")) {
                String[] split = namespace.split(":", 2);
                key = new NamespacedKey(split[0], split[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), namespace);
            }

            // Returns null when nothing is stored under the key. Bukkit throws if the stored type
            // differs, and the catch turns that into a printed trace and null.
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public ItemBuilder setNbtTag(String namespace, int value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey key;

            if (namespace.contains(":")) {
                String[] split = namespace.split(":", 2);
                key = new NamespacedKey(split[0], split[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), namespace);
            }

            meta.getPersistentDataContainer()
                    .set(key, PersistentDataType.INTEGER, value);
            item.setItemMeta(meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }

    @Override
    public int getNbtTagInt(String namespace) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return -1;

        try {
            ItemMeta meta = item.getItemMeta();
            // A "ns:key" name is read from that namespace and a bare name from the plugin's own,
            // matching setNbtTag.
            Integer bb = meta.getPersistentDataContainer().get(NamespacedKey.fromString(namespace, NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal()), PersistentDataType.INTEGER);
            // -1 means the tag is absent or unreadable, so a stored -1 looks the same as a missing
            // tag.
            return bb == null ? -1 : bb;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Meta that is not BookMeta is ignored, and air or items without meta return early.
     */
    @Override
    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;

        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] pageContent) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            // The component array is wrapped as a single page, so each call adds exactly one page.
            bookMeta.spigot().addPage(new BaseComponent[][]{pageContent});
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    @Override
    public ItemStack build() {
        return item;
    }
}
