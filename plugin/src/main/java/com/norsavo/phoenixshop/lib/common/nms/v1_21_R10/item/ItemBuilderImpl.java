/*
 * A fluent builder wraps one Bukkit ItemStack. It edits its meta for display name, lore,
 * enchantments, custom model data, item model, armor trims, skull owners, books, item flags, and
 * string or integer persistent-data tags, and build returns that same stack. Setters that touch
 * meta follow one cycle: fetch a meta copy with getItemMeta, change it, then write it back with
 * setItemMeta, because changes to the copy alone do not reach the item. Setters return this for
 * chaining, and many skip quietly when the meta is absent or of the wrong kind. Tag keys without a
 * colon are placed under NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal().
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.NMSFactoryImpl;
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
     * The ItemStack constructor stores the caller's reference, so edits made here show on the
     * caller's stack.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        this.item = new ItemStack(material, 1);
    }

    public ItemBuilderImpl(Material material, byte data) {
        // The durability is fixed at 0, and the byte goes into the ItemStack's data argument.
        this.item = new ItemStack(material, 1, (short) 0, data);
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
        // Meta that is not potion meta is written back unchanged.
        if (meta instanceof PotionMeta) ((PotionMeta) meta).setColor(color);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchant, int level) {
        // This is the unsafe variant, so levels above the enchantment's normal maximum, and
        // enchantments not normally allowed on this item type, are accepted.
        item.addUnsafeEnchantment(enchant, level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchant) {

        item.removeEnchantment(enchant);
        return this;
    }

    @Override
    public ItemBuilder setCustomModelData(int data) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(data);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();
        // The method returns 0 when there is no meta or no custom model data, so a stored 0 cannot
        // be told apart from absence.
        if (meta != null && meta.hasCustomModelData()) {
            return meta.getCustomModelData();
        } else {
            return 0;
        }
    }

    @Override
    public ItemBuilder setItemModel(String modelKey) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // fromString parses "namespace:key" and puts bare keys under minecraft. A null
            // modelKey passes null, and malformed input also makes fromString return null.
            meta.setItemModel(modelKey == null ? null : NamespacedKey.fromString(modelKey));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.getItemModel() != null) {
            return meta.getItemModel().toString();
        }
        return null;
    }

    @Override
    public boolean isItemModelSupported() {
        // This always returns true, because this implementation calls setItemModel directly.
        return true;
    }

    @Override
    public ItemBuilder setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getDisplayName() {
        ItemMeta meta = item.getItemMeta();

        // The name is resolved in order: explicit display name, then item name, then the material
        // name humanized by StringUtil.
        if (meta != null) {
            if (meta.hasDisplayName()) {
                return meta.getDisplayName();
            } else if (meta.hasItemName()) {
                return meta.getItemName();
            }
        }

        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Existing colour and format codes are stripped before the new colour is prefixed, so
        // repeated calls do not stack codes. For example, "§aSword" with RED becomes "§cSword".
        meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setLore(List<String> lore) {
        // An IllegalArgumentException from the meta calls is swallowed. The item is left as it was
        // and the chain continues. The other lore methods handle it the same way.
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
                // This is the varargs form of setLore(List), with the same handling.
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
            if (meta == null || !meta.hasLore()) return this;
            // Edits are made on a copy of the lore, and the whole list is then written back with
            // setLore.
            List<String> lore = new ArrayList<>(meta.getLore());
            if (!lore.contains(line)) return this;
            // This removes only the first line equal to the argument. For example, lore [A, B, A]
            // with line A becomes [B, A].
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        }
        catch (IllegalArgumentException ex) {
            return this;
        }
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Only items that have lore reach here, so the last line always exists.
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
            if (meta == null || !meta.hasLore()) return this;
            List<String> lore = new ArrayList<>(meta.getLore());
            // Out-of-range indexes return early. Otherwise List.remove would throw
            // IndexOutOfBoundsException, which the catch below does not cover.
            if (index < 0 || index >= lore.size()) return this;
            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        }
        catch (IllegalArgumentException ex) {
            return this;
        }
    }

    @Override
    public ItemBuilder addLoreLines(String... lores) {
        // Each line goes through addLoreLine, so the meta is fetched and written back once per
        // line.
        for (String lore : lores) {
            addLoreLine(lore);
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // An item without lore starts from an empty list, so the first call produces a
                // one-line lore.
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
    public ItemBuilder addLoreLine(int pos, String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                // This inserts rather than replaces, and pos must lie between 0 and the lore size.
                // A pos equal to the size appends. For example, [A, B] with pos 2 gives [A, B,
                // line].
                lore.add(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String text, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                if (pos < 0 || pos >= lore.size()) return this;
                lore.set(pos, text);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        // Only leather armor meta holds a colour, so other items are returned untouched.
        if (!(item.getItemMeta() instanceof LeatherArmorMeta)) {
            return this;
        }
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        this.item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialKeyStr, String patternKeyStr) {
        if (materialKeyStr == null || patternKeyStr == null)
            return this;

        ItemMeta itemMeta = item.getItemMeta();
        if (!(itemMeta instanceof ArmorMeta))
            return this;

        // fromString accepts "ns:key" or a bare key. A bare key that fails to parse, for example
        // because of upper-case letters, is retried lower-cased under minecraft, so "COPPER"
        // becomes minecraft:copper.
        NamespacedKey materialKey = NamespacedKey.fromString(materialKeyStr);
        if (materialKey == null && !materialKeyStr.contains(":")) {
            materialKey = NamespacedKey.minecraft(materialKeyStr.toLowerCase(Locale.ROOT));
        }

        NamespacedKey patternKey = NamespacedKey.fromString(patternKeyStr);
        if (patternKey == null && !patternKeyStr.contains(":")) {
            patternKey = NamespacedKey.minecraft(patternKeyStr.toLowerCase(Locale.ROOT));
        }

        // A key that contains a colon but failed to parse is not retried, and the call ends here.
        if (materialKey == null || patternKey == null)
            return this;

        // Both keys must exist in the server registries. An unknown material or pattern leaves any
        // current trim in place.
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
        // The value is returned in "namespace:key" form, the same form setArmorTrim accepts.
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
        ArmorMeta armorMeta = (ArmorMeta) meta;
        // Passing null removes any trim the item had.
        armorMeta.setTrim(null);
        item.setItemMeta(meta);
        return this;
    }

    /**
     * These are the key-object forms of the two string getters above, and they return null in the
     * same cases.
     */
    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta))
            return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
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
        // This sets the owner by name. The OfflinePlayer overload below uses setOwningPlayer
        // instead.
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
        // AIR items are skipped because they carry no meta.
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
        // All flags go into one meta copy, which is written back with a single setItemMeta.
        for (ItemFlag flag : flags) {
            im.addItemFlags(flag);
        }
        item.setItemMeta(im);
        return this;
    }

    @Override
    public List<String> getLore() {
        // An empty list stands in for missing meta or missing lore. Changes made to the returned
        // list are not written back to the item.
        return item.getItemMeta() == null || item.getItemMeta().getLore() == null ? new ArrayList<>() : item.getItemMeta().getLore();
    }

    @Override
    public ItemBuilder addTag(String tag) {
        // The tag is stored with its own name as the value. For example, addTag("shop") stores
        // "shop" under key shop in the plugin namespace.
        return setNbtTag(tag, tag);
    }

    @Override
    public ItemBuilder setNbtTag(String tag, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        NamespacedKey key;
        // This key rule is shared by every tag method. "ns:key" is split at the first colon, so
        // "shop:price" gives namespace shop and key price. A tag without a colon is keyed under
        // the plugin object from NMSFactoryImpl.
        if (tag.contains(":")) {
            String[] parts = tag.split(":", 2);
            key = new NamespacedKey(parts[0], parts[1]);
        }
        else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getNbtTagString(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return null;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            }
            else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            // Returns null when the key is absent. Exceptions, for example from an invalid
            // namespace or key, are printed and also give null.
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    @Override
    public ItemBuilder setNbtTag(String tag, int value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return this;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            }
            else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            // The value is stored with the INTEGER type. Read it back with getNbtTagInt using the
            // same tag string.
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
            item.setItemMeta(meta);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public int getNbtTagInt(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return -1;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            // Uses the same namespace rule as the setter, so a tag written as "ns:key" is found here.
            String[] parts = tag.split(":", 2);
            NamespacedKey key = parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            // -1 stands for both missing meta and a missing tag, so a stored -1 cannot be told
            // apart from absence.
            return value == null ? -1 : value;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        // Title, author and pages apply only to book meta, and any other item is left as it is.
        if (meta instanceof BookMeta) {
            ((BookMeta) meta).setTitle(title);
            item.setItemMeta((BookMeta) meta);
        }
        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            ((BookMeta) meta).setAuthor(author);
            item.setItemMeta((BookMeta) meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] content) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta) {
            ((BookMeta) meta).spigot().addPage(content);
            item.setItemMeta((BookMeta) meta);
        }
        return this;
    }

    @Override
    public ItemStack build() {
        // build returns the live stack held by the builder, so later builder calls still change
        // it.
        return this.item;
    }
}
