/*
 * Wraps one Bukkit ItemStack and edits it in place through chained calls that each return the same
 * builder; build returns that same stack, not a copy. Nearly every meta change follows one
 * pattern: fetch the ItemMeta, which Bukkit returns as a copy, change it, then write it back with
 * setItemMeta, since skipping the write-back loses the change. Calls for potion, leather, armour,
 * skull and book meta check the meta subtype and return quietly when it does not match. Lore edits
 * swallow IllegalArgumentException, and tag methods keep strings and integers in the item's
 * persistent data container.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.NMSFactoryImpl;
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

    private ItemStack item;

    /**
     * Keeps the given stack rather than copying it, so the caller's ItemStack changes along with
     * every builder call.
     */
    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        this.item = new ItemStack(material, 1);
    }

    /**
     * Uses the legacy constructor with amount 1, damage 0 and the given data byte.
     */
    public ItemBuilderImpl(final Material material, final byte data) {
        this.item = new ItemStack(material, 1, (short) 0, data);
    }

    @Override
    public ItemBuilder setType(Material material) {
        this.item.setType(material);
        return this;
    }

    @Override
    public ItemBuilder setAmount(int amount) {
        this.item.setAmount(amount);
        return this;
    }

    @Override
    public ItemBuilder setPotionColor(Color color) {
        ItemMeta meta = this.item.getItemMeta();
        // Only potion items take the colour; for other items the unchanged meta copy is written
        // back.
        if (meta instanceof PotionMeta) {
            ((PotionMeta) meta).setColor(color);
        }
        this.item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchantment, int level) {
        // The unsafe variant skips Bukkit's level and item-type checks, so for example level 10 on
        // a stick is accepted.
        this.item.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchantment) {
        this.item.removeEnchantment(enchantment);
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
        // Returns 0 both when there is no meta and when no custom model data is set, so a stored 0
        // cannot be told apart from none.
        if (meta != null && meta.hasCustomModelData()) {
            return meta.getCustomModelData();
        }
        return 0;
    }

    @Override
    public ItemBuilder setItemModel(String itemModel) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A null argument clears the model, and a string fromString cannot parse also becomes
            // null and clears it; a string without a colon, such as "diamond", resolves under the
            // minecraft namespace.
            meta.setItemModel(itemModel == null ? null : NamespacedKey.fromString(itemModel));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getItemModel() == null) {
            return null;
        }
        return meta.getItemModel().toString();
    }

    /**
     * This implementation backs setItemModel and getItemModel with ItemMeta's item model, so it
     * reports support unconditionally.
     */
    @Override
    public boolean isItemModelSupported() {
        return true;
    }

    @Override
    public ItemBuilder setDisplayName(String name) {
        ItemMeta meta = this.item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            this.item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getDisplayName() {
        // Falls back in order: explicit display name, then item name, then the humanized material
        // name.
        ItemMeta meta = this.item.getItemMeta();
        if (meta == null) {
            return StringUtil.humanize(this.item.getType());
        }
        if (meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        if (meta.hasItemName()) {
            return meta.getItemName();
        }
        return StringUtil.humanize(this.item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Strips any colour codes from the current name and prefixes the new colour, so a green
        // name recoloured with RED keeps its text with only the red code; the item must have meta,
        // as there is no null check.
        meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setLore(List<String> lore) {
        // Each lore setter swallows IllegalArgumentException and leaves the item as it was.
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null) {
                meta.setLore(lore);
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder setLore(String... lore) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null) {
                meta.setLore(Arrays.asList(lore));
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta == null || !meta.hasLore()) {
                return this;
            }
            // Copied into a new ArrayList so it can be edited before being set back on the meta.
            List<String> lore = new ArrayList<>(meta.getLore());

            if (!lore.contains(line)) {
                return this;
            }

            // Removes only the first equal line: with ["a", "b", "a"] and "a" the lore becomes
            // ["b", "a"].
            lore.remove(line);
            meta.setLore(lore);
            this.item.setItemMeta(meta);
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Drops the final line, so ["x", "y"] becomes ["x"].
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta == null || !meta.hasLore()) {
                return this;
            }
            List<String> lore = new ArrayList<>(meta.getLore());

            // Out-of-range indexes are ignored rather than thrown; with three lines only 0 to 2
            // remove anything.
            if (index < 0 || index >= lore.size()) {
                return this;
            }

            lore.remove(index);
            meta.setLore(lore);
            this.item.setItemMeta(meta);
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLines(String... lines) {
        // Each line makes its own meta round trip, so lines are appended in argument order.
        for (String s : lines) {
            addLoreLine(s);
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null) {

                // An item without lore starts from an empty list, so the first call creates a
                // one-line lore.
                List<String> lore = new ArrayList<>();

                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }

                lore.add(line);
                meta.setLore(lore);
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(int index, String line) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null) {

                List<String> lore = new ArrayList<>();

                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }

                // The index must lie between 0 and the current lore size: with two lines, 2
                // appends at the end, while 3 throws IndexOutOfBoundsException, which the
                // IllegalArgumentException catch below does not handle.
                lore.add(index, line);
                meta.setLore(lore);
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    /**
     * Despite the name, this replaces the line at pos rather than inserting; a pos that is not an
     * existing index is ignored.
     */
    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = this.item.getItemMeta();

            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                if (pos < 0 || pos >= lore.size()) {
                    return this;
                }
                lore.set(pos, line);
                meta.setLore(lore);
                this.item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException e) {

        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        // getItemMeta is called again below, giving a second copy; that second copy is the one
        // edited and written back.
        if (!(this.item.getItemMeta() instanceof LeatherArmorMeta)) {
            return this;
        }

        LeatherArmorMeta meta = (LeatherArmorMeta) this.item.getItemMeta();
        meta.setColor(color);
        this.item.setItemMeta(meta);

        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(final String materialNamespace, final String patternNamespace) {
        if (materialNamespace == null || patternNamespace == null) {
            return this;
        }

        ItemMeta itemMeta = this.item.getItemMeta();
        if (!(itemMeta instanceof ArmorMeta)) {
            return this;
        }

        // fromString accepts names like "minecraft:iron" or "iron". When it rejects a name without
        // a colon, such as "IRON" with its uppercase letters, the name is lowercased into the
        // minecraft namespace. A rejected name that contains a colon stays null, and the call
        // returns.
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

        // A key that names no registered trim material or pattern leaves the item unchanged.
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);
        if (trimMaterial == null || trimPattern == null) {
            return this;
        }

        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        this.item.setItemMeta(armorMeta);
        return this;
    }

    @Override
    public String getArmorTrimMaterial() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        // Gives the full namespaced key as a string, or null when the item is not armour or has no
        // trim.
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
        // Setting the trim to null removes it; non-armour items are left alone.
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return this;
        }
        ((ArmorMeta) meta).setTrim(null);
        this.item.setItemMeta(meta);
        return this;
    }

    /**
     * Same lookup as the string getters, but this returns the NamespacedKey itself.
     */
    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = this.item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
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
        if (!(this.item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }

        SkullMeta meta = (SkullMeta) this.item.getItemMeta();
        // Sets the owner by name through SkullMeta.setOwner; the OfflinePlayer overload below sets
        // the owning player directly.
        meta.setOwner(owner);
        this.item.setItemMeta(meta);

        return this;
    }

    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer owner) {
        if (!(this.item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }

        SkullMeta meta = (SkullMeta) this.item.getItemMeta();
        meta.setOwningPlayer(owner);
        this.item.setItemMeta(meta);

        return this;
    }

    @Override
    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = this.item.getItemMeta();

        if (meta != null) {
            meta.setUnbreakable(true);
            this.item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addItemFlag(ItemFlag flag) {
        // AIR has no meta, so without this check getItemMeta would give null and the addItemFlags
        // call would fail.
        if (this.item.getType() == Material.AIR) {
            return this;
        }
        ItemMeta im = this.item.getItemMeta();
        im.addItemFlags(flag);
        this.item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (this.item.getType() == Material.AIR) {
            return this;
        }
        ItemMeta im = this.item.getItemMeta();
        for (ItemFlag flag : flags) {
            im.addItemFlags(flag);
        }
        this.item.setItemMeta(im);
        return this;
    }

    @Override
    public List<String> getLore() {
        // Returns the lore read from a fresh meta copy, or a new empty list; changing the returned
        // list does not alter the item.
        return this.item.getItemMeta() != null && this.item.getItemMeta().getLore() != null ? this.item.getItemMeta().getLore() : new ArrayList<>();
    }

    @Override
    public ItemBuilder addTag(String tag) {
        // Uses the tag as both key and value, so addTag("sale") stores the string "sale" under key
        // sale in the plugin namespace.
        return setNbtTag(tag, tag);
    }

    @Override
    public ItemBuilder setNbtTag(String tag, String value) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = this.item.getItemMeta();
        NamespacedKey key;
        // A tag with a colon is split at the first colon into namespace and key, so "shop:price"
        // gives namespace shop and key price; without a colon, the key falls under the plugin held
        // by NMSFactoryImpl. This variant has no try, so a namespace or key that NamespacedKey
        // rejects throws to the caller.
        if (tag.contains(":")) {
            String[] parts = tag.split(":", 2);
            key = new NamespacedKey(parts[0], parts[1]);
        } else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        this.item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getNbtTagString(String tag) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return null;
        }
        try {
            ItemMeta meta = this.item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            // A missing key gives null; any exception during the lookup is printed and also gives
            // null.
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public ItemBuilder setNbtTag(String tag, int value) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return this;
        }
        try {
            ItemMeta meta = this.item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            // Stored with the INTEGER type; getNbtTagInt is the matching reader.
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
            this.item.setItemMeta(meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public int getNbtTagInt(String tag) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return -1;
        }
        try {
            ItemMeta meta = this.item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            // -1 stands for no value, AIR, missing meta or an error, so a stored -1 cannot be told
            // apart from absence.
            return value == null ? -1 : value.intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = this.item.getItemMeta();
        // Title and author apply only when the meta is a BookMeta; other items are left unchanged.
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setTitle(title);
            this.item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = this.item.getItemMeta();
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setAuthor(author);
            this.item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] content) {
        if (this.item.getType() == Material.AIR || this.item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = this.item.getItemMeta();
        if (meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            // Appends one page built from chat components through BookMeta's Spigot extension.
            bookMeta.spigot().addPage(content);
            this.item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemStack build() {
        // Returns the same stack the builder edits, so later builder calls keep changing it; clone
        // it for an independent item.
        return this.item;
    }
}
