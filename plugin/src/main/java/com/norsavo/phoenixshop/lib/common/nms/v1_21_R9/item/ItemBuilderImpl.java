/*
 * Fluent builder that edits one ItemStack in place and hands it back from build. Almost every
 * setter reads the stack's meta through getItemMeta, changes it, and writes it back with
 * setItemMeta, because the meta returned is a copy. Most meta methods skip null meta or a meta of
 * the wrong kind and return the builder unchanged. Lore edits work on an ArrayList copy and
 * swallow IllegalArgumentException. Tag methods store strings or integers in the meta's persistent
 * data container. Their key is "namespace:key" when the tag has a colon, or the plugin's own
 * namespace otherwise.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.NMSFactoryImpl;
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
     * The stack that every call edits. The ItemStack constructor keeps the caller's reference, so
     * the caller's stack changes too.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material mat) {
        item = new ItemStack(mat, 1);
    }

    public ItemBuilderImpl(Material mat, byte data) {
        // Amount 1 and durability 0, with the given legacy data byte.
        item = new ItemStack(mat, 1, (short) 0, (byte) data);
    }


    public ItemBuilder setType(Material mat) {
        item.setType(mat);
        return this;
    }


    public ItemBuilder setAmount(int amount) {
        item.setAmount(amount);
        return this;
    }


    public ItemBuilder setPotionColor(Color color) {
        // Must cache item meta and set it BACK in order for it to work
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof PotionMeta) {
            ((PotionMeta) meta).setColor(color);
        }

        item.setItemMeta(meta);
        return this;
    }


    public ItemBuilder addEnchant(Enchantment ench, int level) {
        // The unsafe variant skips the level and item-type checks, so a level above the normal
        // maximum, or an enchantment on an unrelated item, is still applied.
        item.addUnsafeEnchantment(ench, level);
        return this;
    }


    public ItemBuilder removeEnchant(Enchantment ench) {
        item.removeEnchantment(ench);
        return this;
    }


    public ItemBuilder setCustomModelData(int customModelData) {
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }

        return this;
    }


    /**
     * Returns 0 both when there is no meta and when no model data is set, so an explicit 0 cannot
     * be told apart from none.
     */
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            if (meta.hasCustomModelData()) {
                return meta.getCustomModelData();
            }
        }

        return 0;
    }

    @Override
    public ItemBuilder setItemModel(String itemModel) {
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            // Null clears the model, and so does any string that NamespacedKey.fromString rejects.
            // A string without a colon such as "stick" becomes minecraft:stick.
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

        // Returned in "namespace:key" form.
        return meta.getItemModel().toString();
    }

    @Override
    public boolean isItemModelSupported() {
        // Item models are always reported as supported by this implementation.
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
     * Uses the custom display name first, then the item name, then the humanized material name, so
     * it does not return null.
     */
    public String getDisplayName() {
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            if (meta.hasDisplayName()) {
                return meta.getDisplayName();
            }

            if (meta.hasItemName()) {
                return meta.getItemName();
            }
        }

        return StringUtil.humanize(item.getType());
    }


    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Every existing color code is stripped and the single given color is prefixed, so earlier
        // formatting in the name is lost.
        meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
        item.setItemMeta(meta);

        return this;
    }


    public ItemBuilder setLore(List<String> lore) {
        // An IllegalArgumentException leaves the lore as it was and still returns the builder; the
        // other lore methods do the same.
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder setLore(String... lore) {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                meta.setLore(Arrays.asList(lore));
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta == null || !meta.hasLore()) {
                return this;
            }

            // Edits a mutable copy of the lore and writes it back through the meta.
            List<String> lore = new ArrayList<>(meta.getLore());

            if (!lore.contains(line)) {
                return this;
            }

            // Removes only the first equal line; for example, lore [a, b, a] minus a becomes [b,
            // a].
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta == null || !meta.hasLore()) {
                return this;
            }

            List<String> lore = new ArrayList<>(meta.getLore());

            // An index outside the current lore is ignored instead of throwing.
            if (index < 0 || index >= lore.size()) {
                return this;
            }

            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder addLoreLines(String... lines) {
        // Each line goes through addLoreLine, so the meta is read and written once per line.
        for (String line : lines)
            addLoreLine(line);

        return this;
    }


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
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder addLoreLine(int index, String line) {
        try {
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                List<String> lore = new ArrayList<>();

                if (meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }

                // Inserts and shifts later lines down. The index must be between 0 and the current
                // size inclusive, so on empty lore only 0 is accepted.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();

            // With no existing lore there is nothing to replace, so the call does nothing.
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore());
                // Replaces the line at pos instead of inserting; a pos outside the lore is ignored.
                if (pos < 0 || pos >= lore.size()) {
                    return this;
                }
                lore.set(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}

        return this;
    }


    public ItemBuilder setLeatherColor(Color color) {
        // Items whose meta is not leather armor meta, such as non-dyeable items, are left
        // untouched.
        if (!(item.getItemMeta() instanceof LeatherArmorMeta)) return this;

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

        // NamespacedKey.fromString returns null for invalid text such as upper-case letters.
        NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);

        // The fallback applies only without a colon. "GOLD" fails to parse, is lower-cased, and
        // becomes minecraft:gold, while an invalid "a:B" is rejected.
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

        // Keys not found in the trim registries leave the item unchanged.
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);

        if (trimMaterial == null || trimPattern == null) {
            return this;
        }

        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        // Replaces any existing trim on the item.
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        item.setItemMeta(armorMeta);

        return this;
    }

    @Override
    public String getArmorTrimMaterial() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) itemMeta).getTrim();

        // Returns the material key in "namespace:key" form, or null when the item is not armor or
        // has no trim.
        return trim == null ? null : trim.getMaterial().getKey().toString();
    }

    @Override
    public String getArmorTrimPattern() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) itemMeta).getTrim();

        return trim == null ? null : trim.getPattern().getKey().toString();
    }

    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta)) {
            return this;
        }

        ((ArmorMeta) itemMeta).setTrim(null);
        item.setItemMeta(itemMeta);

        return this;
    }

    /**
     * Same lookup as getArmorTrimPattern but returns the key object instead of its string.
     */
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) itemMeta).getTrim();
        return trim == null ? null : trim.getPattern().getKey();
    }

    /**
     * Same lookup as getArmorTrimMaterial but returns the key object.
     */
    public NamespacedKey getArmorTrimMaterialKey() {
        ItemMeta itemMeta = item.getItemMeta();

        if (!(itemMeta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) itemMeta).getTrim();
        return trim == null ? null : trim.getMaterial().getKey();
    }

    public boolean isArmorMeta() {
        ItemMeta itemMeta = item.getItemMeta();
        return itemMeta instanceof ArmorMeta;
    }

    public ItemBuilder setHeadOwner(String name) {
        if (!(item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(name);
        item.setItemMeta(meta);

        return this;
    }

    public ItemBuilder setHeadOwner(OfflinePlayer player) {
        if (!(item.getItemMeta() instanceof SkullMeta)) {
            return this;
        }

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        item.setItemMeta(meta);

        return this;
    }

    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return this;
    }

    public ItemBuilder addItemFlag(ItemFlag flag) {
        // AIR has no item meta in Bukkit, so it is skipped before the meta is used.
        if (item.getType() == Material.AIR) return this;

        ItemMeta im = item.getItemMeta();
        im.addItemFlags(flag);
        item.setItemMeta(im);
        return this;
    }

    /**
     * add multiple ItemFlags to the ItemStack
     *
     * @param flags flags to add
     */
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR) return this;

        ItemMeta im = item.getItemMeta();

        for (ItemFlag flag : flags)
            im.addItemFlags(flag);

        item.setItemMeta(im);
        return this;
    }

    /**
     * @return a LIST object of collected Lore lines
     */
    public List<String> getLore() {
        // Gives an empty mutable list when there is no lore. Because the meta is a copy, changes
        // to the returned list do not reach the item.
        return item.getItemMeta() != null && item.getItemMeta().getLore() != null ? item.getItemMeta().getLore() : new ArrayList<>();
    }

    public ItemBuilder addTag(String tag) {
        // Stores the tag with itself as the value, so getNbtTagString(tag) then returns the tag.
        return setNbtTag(tag, tag);
    }

    public ItemBuilder setNbtTag(String tag, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;

        ItemMeta meta = item.getItemMeta();

        NamespacedKey namespacedKey;

        // "shop:price" becomes namespace shop and key price. The split limit of 2 keeps any
        // further colons in the key, so "a:b:c" gives key "b:c".
        if (tag.contains(":")) {
            String[] beforeAfter = tag.split(":", 2);
            namespacedKey = new NamespacedKey(beforeAfter[0], beforeAfter[1]);
        } else {
            // A tag without a colon is placed under the plugin's own namespace.
            namespacedKey = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }

        // Stored as STRING. The same key under the INTEGER methods is a separate typed value, and
        // reading it with the other type fails.
        meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return this;
    }

    public String getNbtTagString(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return null;

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey namespacedKey;

            if (tag.contains(":")) {
                String[] beforeAfter = tag.split(":", 2);
                namespacedKey = new NamespacedKey(beforeAfter[0], beforeAfter[1]);
            } else {
                namespacedKey = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            // A key stored with another type makes get throw. That exception is printed and null
            // is returned, the same as a missing key.
            return meta.getPersistentDataContainer().get(namespacedKey, PersistentDataType.STRING);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public ItemBuilder setNbtTag(String tag, int value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey namespacedKey;

            if (tag.contains(":")) {
                String[] beforeAfter = tag.split(":", 2);
                namespacedKey = new NamespacedKey(beforeAfter[0], beforeAfter[1]);
            } else {
                namespacedKey = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            // Stored as INTEGER under the same key rules as the string variant.
            meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.INTEGER, value);
            item.setItemMeta(meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }

    public int getNbtTagInt(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) {
            return -1;
        }

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey namespacedKey;

            if (tag.contains(":")) {
                String[] beforeAfter = tag.split(":", 2);
                namespacedKey = new NamespacedKey(beforeAfter[0], beforeAfter[1]);
            } else {
                namespacedKey = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            Integer value = meta.getPersistentDataContainer().get(namespacedKey, PersistentDataType.INTEGER);
            // -1 stands for missing, for a failed read and for AIR, so a stored -1 looks the same
            // as no value.
            return value == null ? -1 : value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;
        ItemMeta meta = item.getItemMeta();

        // Non-book items are left unchanged; the title is written back through the book meta.
        if (meta instanceof BookMeta bookMeta) {
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BookMeta bookMeta) {
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    public ItemBuilder addBookPage(BaseComponent[] page) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null) return this;
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof BookMeta bookMeta) {
            // The whole component array becomes one new page, added after any existing pages.
            bookMeta.spigot().addPage(page);
            item.setItemMeta(bookMeta);
        }

        return this;
    }

    public ItemStack build() {
        // Returns the same stack the builder holds, not a copy, so later builder calls still
        // change it.
        return item;
    }
}
